/*
 * Stands in for the app's server, for the tests and the start command: an HTTP server on
 * 127.0.0.1 that answers the app's requests from an in-memory store seeded from
 * stubs/server/seed.json. Each path the app calls is one entry in the routes map.
 */
package com.aldelin.sgcp.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.math.BigDecimal;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AppServer {

    public static final String DEFAULT_SEED = "stubs/server/seed.json";
    public static final String LOGIN = "/sessionManage/login.action";
    private static final String SESSION_COOKIE = "JSESSIONID";
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern PART_NAME = Pattern.compile("(?i)content-disposition:[^\r\n]*?[;\\s]name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i)filename=\"([^\"]*)\"");
    private static final String UPLOAD_DIR = "/uploadFile/";

    public interface Handler {
        Reply handle(Request request);
    }

    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> params;
        public final String sessionId;
        public final JsonObject user;
        public final List<FilePart> files = new ArrayList<>();

        Request(String method, String path, Map<String, String> params, String sessionId, JsonObject user) {
            this.method = method;
            this.path = path;
            this.params = params;
            this.sessionId = sessionId;
            this.user = user;
        }

        public String param(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        public int intParam(String name, int fallback) {
            try {
                return param(name) == null ? fallback : Integer.parseInt(param(name).trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
    }

    /** A file part of a multipart request: its field name, file name and bytes. */
    public static final class FilePart {
        public final String name;
        public final String fileName;
        public final byte[] bytes;

        FilePart(String name, String fileName, byte[] bytes) {
            this.name = name;
            this.fileName = fileName;
            this.bytes = bytes;
        }
    }

    public static final class Reply {
        final int status;
        final String contentType;
        final String body;
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] bytes;

        Reply(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Reply json(Object value) {
            return json(200, value);
        }

        public static Reply json(int status, Object value) {
            return new Reply(status, "application/json;charset=UTF-8", GSON.toJson(value));
        }

        public static Reply text(int status, String text) {
            return new Reply(status, "text/plain;charset=UTF-8", text);
        }

        public static Reply bytes(String contentType, byte[] data) {
            Reply reply = new Reply(200, contentType, "");
            reply.bytes = data;
            return reply;
        }

        public Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Handler> routes = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, JsonObject> organizations = new LinkedHashMap<>();
    private final List<JsonObject> contacts = new ArrayList<>();
    private final JsonObject gpsLocation;
    private final List<JsonObject> issues = new ArrayList<>();
    private final JsonArray issueTypeDomains;
    private final List<JsonObject> messages = new ArrayList<>();
    private final List<JsonObject> veterans = new ArrayList<>();
    private final List<JsonObject> petitioners = new ArrayList<>();
    private final List<JsonObject> nineSmalls = new ArrayList<>();
    private final List<JsonObject> keyUnits = new ArrayList<>();
    private final List<JsonObject> myEvents = new ArrayList<>();
    private final JsonObject myEventTypes;
    private final List<JsonObject> sentMessages = new ArrayList<>();
    private final List<JsonObject> serviceTeams = new ArrayList<>();
    private final List<JsonObject> serviceTeamMembers = new ArrayList<>();
    private final List<JsonObject> myGroups = new ArrayList<>();
    private final Map<String, byte[]> storedFiles = new ConcurrentHashMap<>();
    private final List<JsonObject> punches = new ArrayList<>();
    private final JsonObject signDayConfig;
    private final JsonObject dictionaries;
    private final List<JsonObject> baseInfo = new ArrayList<>();
    private final List<JsonObject> disputes = new ArrayList<>();
    private final List<JsonObject> homePagePictures = new ArrayList<>();
    private final List<JsonObject> homePageJobs = new ArrayList<>();
    private final List<JsonObject> workDiaries = new ArrayList<>();
    private final List<JsonObject> serviceRecords = new ArrayList<>();
    private final List<JsonObject> serviceTeamMemberships = new ArrayList<>();
    private final List<JsonObject> serviceObjects = new ArrayList<>();
    private final List<JsonObject> peopleLogs = new ArrayList<>();
    private final List<JsonObject> peopleLogComments = new ArrayList<>();

    private AppServer(String seedPath) throws IOException {
        JsonObject seed;
        try (Reader reader = Files.newBufferedReader(Paths.get(seedPath), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(reader).getAsJsonObject();
        }
        for (JsonElement user : seed.getAsJsonArray("users")) {
            users.put(user.getAsJsonObject().get("userName").getAsString(), user.getAsJsonObject());
        }
        for (JsonElement org : seed.getAsJsonArray("organizations")) {
            organizations.put(org.getAsJsonObject().get("id").getAsString(), org.getAsJsonObject());
        }
        for (JsonElement contact : seed.getAsJsonArray("contacts")) {
            contacts.add(contact.getAsJsonObject());
        }
        gpsLocation = seed.getAsJsonObject("gpsLocation");
        for (JsonElement issue : seed.getAsJsonArray("issues")) {
            issues.add(issue.getAsJsonObject());
        }
        issueTypeDomains = seed.getAsJsonArray("issueTypeDomains");
        for (JsonElement team : seed.getAsJsonArray("serviceTeams")) {
            serviceTeams.add(team.getAsJsonObject());
        }
        for (JsonElement member : seed.getAsJsonArray("serviceTeamMembers")) {
            serviceTeamMembers.add(member.getAsJsonObject());
        }
        for (JsonElement group : seed.getAsJsonArray("myGroups")) {
            myGroups.add(group.getAsJsonObject());
        }
        for (JsonElement message : seed.getAsJsonArray("messages")) {
            messages.add(message.getAsJsonObject());
        }
        for (JsonElement message : seed.getAsJsonArray("sentMessages")) {
            sentMessages.add(message.getAsJsonObject());
        }
        for (Map.Entry<String, JsonElement> file : seed.getAsJsonObject("storedFiles").entrySet()) {
            storedFiles.put(file.getKey(), java.util.Base64.getDecoder().decode(file.getValue().getAsString()));
        }
        for (JsonElement record : seed.getAsJsonArray("baseInfo")) {
            baseInfo.add(record.getAsJsonObject());
        }
        for (JsonElement dispute : seed.getAsJsonArray("disputes")) {
            disputes.add(dispute.getAsJsonObject());
        }
        for (JsonElement picture : seed.getAsJsonArray("homePagePictures")) {
            homePagePictures.add(picture.getAsJsonObject());
        }
        for (JsonElement job : seed.getAsJsonArray("homePageJobs")) {
            homePageJobs.add(job.getAsJsonObject());
        }
        dictionaries = seed.getAsJsonObject("dictionaries");
        for (String list : new String[] {"workDiaries", "serviceRecords", "serviceTeamMemberships", "serviceObjects",
                "peopleLogs", "peopleLogComments"}) {
            for (JsonElement record : seed.getAsJsonArray(list)) {
                workRecordStore(list).add(record.getAsJsonObject());
            }
        }
        for (JsonObject job : homePageJobs) {
            for (Map.Entry<String, JsonElement> field : seed.getAsJsonObject("jobContentDetails")
                    .getAsJsonObject(job.get("id").getAsString()).entrySet()) {
                job.add(field.getKey(), field.getValue());
            }
        }

        signDayConfig = seed.getAsJsonObject("signDayConfig");
        for (JsonElement record : seed.getAsJsonArray("signRecords")) {
            JsonObject punch = record.getAsJsonObject().deepCopy();
            String day = LocalDate.now().minusMonths(punch.remove("monthsAgo").getAsInt())
                    .withDayOfMonth(punch.remove("dayOfMonth").getAsInt()).toString();
            punch.addProperty("userId", users.get(punch.remove("userName").getAsString()).get("id").getAsString());
            punch.addProperty("day", day);
            for (String side : new String[] {"first", "last"}) {
                if (punch.has(side + "Time")) {
                    punch.addProperty(side + "Time", day + " " + punch.get(side + "Time").getAsString());
                }
            }
            punches.add(punch);
        }

        myEventTypes = seed.getAsJsonObject("myEventTypes");
        for (JsonElement record : seed.getAsJsonArray("myEvents")) {
            JsonObject event = record.getAsJsonObject().deepCopy();
            event.addProperty("userId", users.get(event.remove("userName").getAsString()).get("id").getAsString());
            event.addProperty("acceptDate", LocalDate.now().minusDays(event.remove("daysAgo").getAsInt()).toString());
            myEvents.add(event);
        }
        for (String register : new String[] {"veterans", "petitioners", "nineSmalls", "keyUnits"}) {
            for (JsonElement record : seed.getAsJsonArray(register)) {
                register(register).add(record.getAsJsonObject());
            }
        }
        String[] veteranFlags = {"isInLocal", "isAssist"};
        String[] petitionerFlags = {"isInLocal", "isAssist", "isAgainPetition"};
        routes.put("/baseinfo/veteranMobileManage/findVeterans.json", r -> registerPeopleList(veterans, null, r));
        routes.put("/baseinfo/veteranMobileManage/searchVeterans.json", r -> registerPeopleList(veterans, "searchVeteranVo.fastSearchKeyWords", r));
        routes.put("/baseinfo/veteranMobileManage/viewVeteran.json", r -> registerPersonView(veterans, r));
        routes.put("/baseinfo/veteranMobileManage/maintainVeteran.json", r -> registerPersonSave(veterans, "veteran", veteranFlags, "placement", r));
        routes.put("/baseinfo/veteranMobileManage/deleteVeterans.json", r -> registerDelete(veterans, r.param("populationIds")));
        routes.put("/baseinfo/petitionerMobileManage/findPetitioners.json", r -> registerPeopleList(petitioners, null, r));
        routes.put("/baseinfo/petitionerMobileManage/searchPetitioners.json", r -> registerPeopleList(petitioners, "searchPetitionerVo.fastSearchKeyWords", r));
        routes.put("/baseinfo/petitionerMobileManage/viewPetitioner.json", r -> registerPersonView(petitioners, r));
        routes.put("/baseinfo/petitionerMobileManage/maintainPetitioner.json", r -> registerPersonSave(petitioners, "petitioner", petitionerFlags, null, r));
        routes.put("/baseinfo/petitionerMobileManage/deletePetitioners.json", r -> registerDelete(petitioners, r.param("populationIds")));
        routes.put("/baseinfo/nineSmallMobileManage/findNineSmalls.json", r -> registerPlaceList(nineSmalls, "nineSmall", r));
        routes.put("/baseinfo/nineSmallMobileManage/viewNineSmall.json", r -> registerPlaceView(nineSmalls, "nineSmall", r));
        routes.put("/baseinfo/nineSmallMobileManage/maintainNineSmall.json", r -> registerPlaceSave(nineSmalls, "nineSmall", "nineSmallType", "九小场所", r));
        routes.put("/baseinfo/nineSmallMobileManage/deleteNineSmalls.json", r -> registerDelete(nineSmalls, r.param("ids")));
        routes.put("/baseinfo/keyUnitMobileManage/findKeyUnits.json", r -> registerPlaceList(keyUnits, "keyUnit", r));
        routes.put("/baseinfo/keyUnitMobileManage/viewKeyUnit.json", r -> registerPlaceView(keyUnits, "keyUnit", r));
        routes.put("/baseinfo/keyUnitMobileManage/maintainKeyUnit.json", r -> registerPlaceSave(keyUnits, "keyUnit", "keyUnitType", "重点单位类型", r));
        routes.put("/baseinfo/keyUnitMobileManage/deleteKeyUnits.json", r -> registerDelete(keyUnits, r.param("ids")));
        routes.put("/issue/issueNewMobileManage/findMyGriderInfos.json", this::myEventList);
        routes.put("/issue/issueNewMobileManage/getGriderInfo.json", this::myEventDetail);
        routes.put("/issue/issueNewMobileManage/addGriderInfo.json", this::addMyEvent);
        routes.put("/issue/issueNewMobileManage/updateGriderInfo.json", this::updateMyEvent);
        routes.put("/issue/issueNewMobileManage/deleteGriderInfoAttach.json", this::deleteMyEventAttach);
        routes.put("/issue/issueNewMobileManage/deleteGriderInfo.json", this::deleteMyEvent);
        routes.put("/issue/issueNewMobileManage/getIssueTypeNames.json", this::myEventTypeNames);
        routes.put("/issue/issueNewMobileManage/getIssueTypes.json", this::myEventTypesOf);
        routes.put("/issue/issueNewMobileManage/findGriderInfoDealLogs.json", this::myEventDealLogs);
        routes.put("/issue/issueNewMobileManage/verifyGriderInfo.json", this::verifyMyEvent);
        routes.put(LOGIN, this::login);
        routes.put("/attach/uploadImage.json", this::upload);
        routes.put("/attach/uploadFile.json", this::upload);
        routes.put("/attach/getAttachUrl.json", this::attachUrl);
        routes.put("/attendance/userPunchMobileManage/punch.json", this::userPunch);
        routes.put("/attendance/userSignMobileManage/findMonthSigns.json", this::signList);
        routes.put("/attendance/userSignMobileManage/countMonthSigns.json", this::signCount);
        routes.put("/attendance/userSignMobileManage/getDaySignConfig.json", this::signDayConfig);
        routes.put("/attendance/userSignMobileManage/signIn.json", this::signIn);
        routes.put("/attendance/userSignMobileManage/signOut.json", this::signOut);
        routes.put("/dictionary/dictionaryMobileManage/findDicts.json", this::dicts);
        routes.put("/sessionManage/logout.action", this::logout);
        routes.put("/orgInfo.json", this::orgInfo);
        routes.put("/sysadmin/userManage/getCurrentUser.json", this::currentUser);
        routes.put("/sysadmin/userManage/updatePassword.action", this::updatePassword);
        routes.put("/sysadmin/userManage/updateUser.action", this::updateUser);
        for (String page : new String[] {"householdStaff", "floatingPopulation", "longBan", "actualHouse", "rentalHouse", "newEconomicOrganizations"}) {
            routes.put("/mobile/baseinfo/" + page + ".html", this::basePage);
        }
        routes.put("/contact/contactMobileManage/findContacts.json", this::contacts);
        routes.put("/gps/gpsMobileManage/isGpsLocation.json", this::gpsLocation);
        routes.put("/message/messageMobileManage/getMsgNum.json", this::msgNum);
        routes.put("/platformMessage/platformMessageMobileManage/findReceiveMessages.json", this::receivedMessages);
        routes.put("/platformMessage/platformMessageMobileManage/searchReceiveMessages.json", this::searchReceivedMessages);
        routes.put("/platformMessage/platformMessageMobileManage/findSendMessages.json", this::sentMessageList);
        routes.put("/platformMessage/platformMessageMobileManage/viewReceiveMessage.json", this::viewReceivedMessage);
        routes.put("/platformMessage/platformMessageMobileManage/viewSendMessage.json", this::viewSentMessage);
        routes.put("/platformMessage/platformMessageMobileManage/deleteReceiveMessages.json", this::deleteReceivedMessages);
        routes.put("/platformMessage/platformMessageMobileManage/deleteSendMessages.json", this::deleteSentMessages);
        routes.put("/platformMessage/platformMessageMobileManage/sendMessage.json", this::sendMessage);
        routes.put("/platformMessage/platformMessageMobileManage/replyMessage.json", this::replyMessage);
        routes.put("/commonPopulation/getLeaderViewCurrentData.json", this::leaderViewCurrentData);
        routes.put("/commonPopulation/getLineStatisticsData.json", this::lineStatisticsData);
        routes.put("/commonPopulation/getPieStatisticsData.json", this::pieStatisticsData);
        routes.put("/commonPopulation/getAreaSurveyData.json", this::areaSurvey);
        routes.put("/sysadmin/orgManage/findJurisdictionList.json", this::jurisdictionList);
        routes.put("/issueStatistic/findIssueTrendData.json", this::disputeTrend);
        routes.put("/issueStatistic/findIssueStateData.json", this::disputeState);
        routes.put("/issueStatistic/findIssueTypeData.json", this::disputeTypes);
        routes.put("/mobileHomePage/getHomePageData.json", this::homePage);
        routes.put("/issues/issueMobileManage/getIssueCount.json", this::eventCount);
        routes.put("/issue/issueNewMobileManage/findMyNeedDoForMobile.json", this::issueTodoList);
        routes.put("/issue/issueNewMobileManage/findMyDoneForMobile.json", this::issueDoneList);
        routes.put("/issue/issueNewMobileManage/findMyCompletedForMobile.json", this::issueCompletedList);
        routes.put("/issue/issueNewMobileManage/findClosingAuditForMobile.json", this::issueClosingAuditList);
        routes.put("/issue/issueNewMobileManage/searchReturnIssue.json", this::issueReturnedList);
        routes.put("/issue/issueNewMobileManage/findPublicityCasesForMobile.json", this::issuePublicityCases);
        routes.put("/issueStatistic/findIssueThroughData.json", this::issueThroughData);
        routes.put("/issue/issueNewMobileManage/viewIssueForMobile.json", this::issueInfo);
        routes.put("/issue/issueTypeManage/findIssueTypeDomains.json", this::issueTypeDomainList);
        routes.put("/issue/issueTypeManage/findIssueTypesByDomain.json", this::issueTypesOfDomain);
        routes.put("/issue/issueNewMobileManage/addIssue.json", this::addIssue);
        routes.put("/issue/issueNewMobileManage/updateIssue.json", this::updateIssue);
        routes.put("/issue/issueNewMobileManage/deleteIssueAttachFile.json", this::deleteIssueAttachFile);
        routes.put("/issue/issueNewMobileManage/acceptIssue.json", this::acceptIssue);
        routes.put("/issue/issueNewMobileManage/getSuperviseOperation.json", this::superviseOperation);
        routes.put("/issue/issueNewMobileManage/dealIssue.json", this::dealIssue);
        routes.put("/issue/issueNewMobileManage/urgeIssue.json", this::urgeIssue);
        routes.put("/issue/issueNewMobileManage/instructIssue.json", this::instructIssue);
        routes.put("/issue/issueNewMobileManage/getIssueBtnPermission.json", this::issueBtnPermission);
        routes.put("/issue/issueNewMobileManage/getReturnIssueBtnPermission.json", this::returnIssueBtnPermission);
        routes.put("/issue/issueNewMobileManage/findHostUnits.json", this::hostUnits);
        routes.put("/issue/issueNewMobileManage/findTransferUnits.json", this::transferUnits);
        routes.put("/issue/issueNewMobileManage/findHostUnitContacts.json", this::hostUnitContacts);
        routes.put("/issue/issueNewMobileManage/handleIssue.json", this::handleIssue);
        routes.put("/issue/issueNewMobileManage/xbHandleIssue.json", this::xbHandleIssue);
        routes.put("/issue/issueNewMobileManage/backIssue.json", this::backIssue);
        routes.put("/issue/issueNewMobileManage/reportIssueToTown.json", this::reportIssueToTown);
        routes.put("/issue/issueNewMobileManage/completeIssue.json", this::completeIssue);
        routes.put("/issue/issueNewMobileManage/assignIssue.json", this::assignIssue);
        routes.put("/issue/issueNewMobileManage/delayIssue.json", this::delayIssue);
        routes.put("/issue/issueNewMobileManage/transferIssue.json", this::transferIssue);
        routes.put("/issue/issueNewMobileManage/getPendingIssueBtn.json", this::pendingIssueBtn);
        routes.put("/issue/issueNewMobileManage/extensionCompleteApplyIssue.json", this::closingAuditIssue);
        routes.put("/issue/issueNewMobileManage/completePunshIssue.json", this::withdrawCompletedIssue);
        routes.put("/issue/issueNewMobileManage/evaluateIssue.json", this::evaluateIssue);
        routes.put("/serviceTeam/serviceTeamManage/findServiceTeams.json", this::findServiceTeams);
        routes.put("/serviceTeam/serviceTeamManage/viewServiceTeam.json", this::viewServiceTeam);
        routes.put("/serviceTeam/serviceTeamManage/addServiceTeam.json", this::addServiceTeam);
        routes.put("/serviceTeam/serviceTeamManage/editServiceTeam.json", this::editServiceTeam);
        routes.put("/serviceTeam/serviceTeamManage/deleteServiceTeam.json", this::deleteServiceTeams);
        routes.put("/serviceTeam/serviceTeamMemberManage/findServiceTeamMembers.json", this::findServiceTeamMembers);
        routes.put("/serviceTeam/serviceTeamMemberManage/viewServiceTeamMember.json", this::viewServiceTeamMember);
        routes.put("/serviceTeam/serviceTeamMemberManage/addServiceTeamMember.json", this::addServiceTeamMember);
        routes.put("/serviceTeam/serviceTeamMemberManage/updateServiceTeamMember.json", this::updateServiceTeamMember);
        routes.put("/serviceTeam/serviceTeamMemberManage/deleteServiceTeamMembers.json", this::deleteServiceTeamMembers);
        routes.put("/contact/myGroupMobileManage/findMyGroups.json", this::findMyGroups);
        routes.put("/contact/myGroupMobileManage/getGroupMembers.json", this::groupMembers);
        routes.put("/contact/myGroupMobileManage/addMyGroup.json", this::addMyGroup);
        routes.put("/contact/myGroupMobileManage/editMyGroup.json", this::editMyGroup);
        routes.put("/contact/myGroupMobileManage/deleteMyGroup.json", this::deleteMyGroup);
        routes.put("/workDiary/workDiaryMobileManage/findWorkDiarys.json", this::workDiaryList);
        routes.put("/workDiary/workDiaryMobileManage/viewWorkDiary.json", this::viewWorkDiary);
        routes.put("/workDiary/workDiaryMobileManage/addWorkDiary.json", this::addWorkDiary);
        routes.put("/workDiary/workDiaryMobileManage/updateWorkDiary.json", this::updateWorkDiary);
        routes.put("/workDiary/workDiaryMobileManage/deleteWorkDiarys.json", this::deleteWorkDiaries);
        routes.put("/workDiary/workDiaryMobileManage/deleteWorkDiaryAttachFile.json", this::deleteWorkDiaryFile);
        routes.put("/serviceRecord/serviceRecordMobileManage/findServiceRecords.json", this::serviceRecordList);
        routes.put("/serviceRecord/serviceRecordMobileManage/viewServiceRecord.json", this::viewServiceRecord);
        routes.put("/serviceRecord/serviceRecordMobileManage/prepareUpdateServiceRecord.json", this::viewServiceRecord);
        routes.put("/serviceRecord/serviceRecordMobileManage/addServiceRecord.json", this::addServiceRecord);
        routes.put("/serviceRecord/serviceRecordMobileManage/updateServiceRecord.json", this::updateServiceRecord);
        routes.put("/serviceRecord/serviceRecordMobileManage/deleteServiceRecords.json", this::deleteServiceRecords);
        routes.put("/serviceRecord/serviceRecordMobileManage/deleteServiceRecordAttachment.json", this::deleteServiceRecordFile);
        routes.put("/serviceRecord/serviceRecordMobileManage/addServiceRecordToPeopleLog.json", this::serviceRecordToPeopleLog);
        routes.put("/serviceRecord/serviceRecordMobileManage/findServiceTeamMembers.json", this::searchServiceMembers);
        routes.put("/serviceRecord/serviceRecordMobileManage/findServiceObjects.json", this::searchServiceObjects);
        routes.put("/peopleLog/peopleLogMobileManage/findMyPeopleLogs.json", this::myPeopleLogs);
        routes.put("/peopleLog/peopleLogMobileManage/findCommentedPeopleLogs.json", this::myPeopleLogComments);
        routes.put("/peopleLog/peopleLogMobileManage/findSubordinatePeopleLogs.json", this::subordinatePeopleLogs);
        routes.put("/peopleLog/peopleLogMobileManage/viewPeopleLog.json", this::viewPeopleLog);
        routes.put("/peopleLog/peopleLogMobileManage/addPeopleLog.json", this::addPeopleLog);
        routes.put("/peopleLog/peopleLogMobileManage/updatePeopleLog.json", this::updatePeopleLog);
        routes.put("/peopleLog/peopleLogMobileManage/deletePeopleLog.json", this::deletePeopleLogs);
        routes.put("/peopleLog/peopleLogMobileManage/deletePeopleLogAttachFile.json", this::deletePeopleLogFile);
        routes.put("/peopleLog/peopleLogMobileManage/addComment.json", this::addPeopleLogComment);
        routes.put("/jobContent/jobContentMobileManage/findJobContents.json", this::jobContentList);
        routes.put("/jobContent/jobContentMobileManage/findInformatizationContents.json", this::jobContentList);
        routes.put("/jobContent/jobContentMobileManage/viewJobContent.json", this::viewJobContent);
        routes.put("/jobContent/jobContentMobileManage/viewInformatizationContent.json", this::viewJobContent);

        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
    }

    public static AppServer start() throws IOException {
        return start(DEFAULT_SEED);
    }

    public static AppServer start(String seedPath) throws IOException {
        AppServer appServer = new AppServer(seedPath);
        appServer.server.start();
        return appServer;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        AppServer appServer = start(args.length > 0 ? args[0] : DEFAULT_SEED);
        System.out.println(appServer.port());
        System.out.flush();
    }

    private Reply login(Request request) {
        JsonObject user = users.get(request.param("userName"));
        if (user == null || !user.get("password").getAsString().equals(request.param("password"))) {
            JsonObject error = new JsonObject();
            error.addProperty("userName", "用户名或密码错误");
            return Reply.json(401, error);
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        sessions.put(sessionId, user.get("userName").getAsString());
        return Reply.json(true).header("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; HttpOnly");
    }

    private Reply logout(Request request) {
        sessions.remove(request.sessionId);
        return Reply.json(true);
    }

    private Reply orgInfo(Request request) {
        String orgId = request.param("orgId");
        JsonObject current = organizations.get(orgId != null ? orgId : userOrgId(request.user));
        if (current == null) {
            return Reply.text(404, "no organization " + orgId);
        }
        JsonObject result = new JsonObject();
        result.add("currentOrg", current.deepCopy());
        JsonArray children = new JsonArray();
        for (JsonObject child : children(current)) {
            children.add(child.deepCopy());
        }
        result.add("childOrgList", children);
        return Reply.json(result);
    }

    private Reply currentUser(Request request) {
        JsonObject user = request.user.deepCopy();
        user.remove("password");
        user.remove("orgId");
        user.remove("gpsLocation");
        user.add("organization", organizations.get(userOrgId(request.user)).deepCopy());
        return Reply.json(user);
    }

    private Reply updatePassword(Request request) {
        if (!request.user.get("password").getAsString().equals(request.param("oldPassword"))) {
            return Reply.text(400, "当前密码不正确");
        }
        request.user.addProperty("password", request.param("currentPassword"));
        return Reply.json(true);
    }

    private Reply updateUser(Request request) {
        for (String field : new String[] {"name", "mobile", "workPhone", "homePhone", "workCompany"}) {
            if (request.param("user." + field) != null) {
                request.user.addProperty(field, request.param("user." + field));
            }
        }
        return currentUser(request);
    }

    /** The H5 page of a base-information module: a plain page naming the module and the search. */
    private Reply basePage(Request request) {
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body><h3>" + request.path
                + "</h3><p>" + String.valueOf(request.param("searchValue")).replace("<", "&lt;") + "</p></body></html>";
        return Reply.bytes("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private Reply contacts(Request request) {
        String orgId = request.param("contacterVo.organization.id");
        JsonObject org = organizations.get(orgId != null ? orgId : userOrgId(request.user));
        if (org == null) {
            return Reply.text(404, "no organization " + orgId);
        }
        List<String> orgIds = new ArrayList<>();
        String gridType = String.valueOf(request.param("contacterVo.gridType"));
        switch (gridType) {
            case "currentGrid":
                orgIds.add(org.get("id").getAsString());
                break;
            case "previousGrid":
                if (!org.get("parentId").isJsonNull()) {
                    orgIds.add(org.get("parentId").getAsString());
                }
                break;
            case "nextGrid":
                for (JsonObject child : children(org)) {
                    orgIds.add(child.get("id").getAsString());
                }
                break;
            default:
                return Reply.text(400, "unknown contacterVo.gridType " + gridType);
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject contact : contacts) {
            if (orgIds.contains(contact.get("orgId").getAsString())) {
                JsonObject row = contact.deepCopy();
                row.remove("orgId");
                if (row.has("headerUrl")) {
                    row.addProperty("headerUrl", "http://127.0.0.1:" + port() + row.get("headerUrl").getAsString());
                }
                found.add(row);
            }
        }
        found.sort((a, b) -> a.get("firstZm").getAsString().compareTo(b.get("firstZm").getAsString()));
        return Reply.json(page(found, request));
    }

    private Reply gpsLocation(Request request) {
        JsonObject setting = request.user.has("gpsLocation") ? request.user.getAsJsonObject("gpsLocation") : gpsLocation;
        return Reply.json(setting);
    }

    /** Issues waiting at the user's organisation and messages to the user that are still unread. */
    private Reply msgNum(Request request) {
        int needDo = 0;
        for (JsonObject issue : issues) {
            if (issue.get("currentOrgId").getAsString().equals(userOrgId(request.user)) && !issue.get("done").getAsBoolean()) {
                needDo++;
            }
        }
        int unread = 0;
        for (JsonObject message : messages) {
            if (message.get("receiver").getAsString().equals(request.user.get("userName").getAsString())
                    && !message.get("read").getAsBoolean()) {
                unread++;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("myNeedDoNum", needDo);
        result.addProperty("personnelMessageNum", unread);
        return Reply.json(result);
    }

    /** Per administrative child of orgId: the module's records in all, this month and today, then the 总计 row for orgId. */
    private Reply leaderViewCurrentData(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject child : administrativeChildren(org)) {
            rows.add(baseInfoCountRow(child, request.param("type"), child.get("orgName").getAsString()));
        }
        rows.add(baseInfoCountRow(org, request.param("type"), "总计"));
        return Reply.json(page(rows, request));
    }

    private JsonObject baseInfoCountRow(JsonObject org, String type, String label) {
        String today = java.time.LocalDate.now().toString();
        int all = 0;
        int thisMonth = 0;
        int todayAdd = 0;
        for (JsonObject record : baseInfoOfType(type)) {
            if (inOrg(record.get("orgId").getAsString(), org)) {
                String created = record.get("createDate").getAsString();
                all++;
                thisMonth += created.startsWith(today.substring(0, 7)) ? 1 : 0;
                todayAdd += created.equals(today) ? 1 : 0;
            }
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", org.get("id").getAsString());
        row.add("parentId", org.get("parentId"));
        row.addProperty("orgLevel", org.getAsJsonObject("orgLevel").get("internalId").getAsInt());
        row.addProperty("statisticsType", label);
        row.addProperty("allCount", all);
        row.addProperty("thisMonthCount", thisMonth);
        row.addProperty("todayAddCount", todayAdd);
        return row;
    }

    /** The module's records in orgId at the end of each of the 12 months up to yearMonth (blank: this month). */
    private Reply lineStatisticsData(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        JsonArray result = new JsonArray();
        java.time.YearMonth end = yearMonth(request.param("yearMonth"));
        for (int back = 11; back >= 0; back--) {
            String month = end.minusMonths(back).toString();
            result.add(statisticRow(month, baseInfoUntil(org, request.param("type"), month)));
        }
        return Reply.json(result);
    }

    /** The module's records at the end of yearMonth in each administrative child of orgId (a grid: in itself). */
    private Reply pieStatisticsData(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        String month = yearMonth(request.param("yearMonth")).toString();
        List<JsonObject> parts = administrativeChildren(org);
        if (parts.isEmpty()) {
            parts.add(org);
        }
        JsonArray result = new JsonArray();
        for (JsonObject part : parts) {
            result.add(statisticRow(part.get("orgName").getAsString(), baseInfoUntil(part, request.param("type"), month)));
        }
        return Reply.json(result);
    }

    private static JsonObject statisticRow(String label, int count) {
        JsonObject row = new JsonObject();
        row.addProperty("statisticsType", label);
        row.addProperty("thisMonthCount", count);
        return row;
    }

    private int baseInfoUntil(JsonObject org, String type, String month) {
        int count = 0;
        for (JsonObject record : baseInfoOfType(type)) {
            if (inOrg(record.get("orgId").getAsString(), org)
                    && record.get("createDate").getAsString().substring(0, 7).compareTo(month) <= 0) {
                count++;
            }
        }
        return count;
    }

    /** rentalHouse is the rented part of actualHouse; every other module name is a record type. */
    private List<JsonObject> baseInfoOfType(String type) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject record : baseInfo) {
            String recordType = record.get("type").getAsString();
            if ("rentalHouse".equals(type) ? recordType.equals("actualHouse") && record.get("rental").getAsBoolean()
                    : recordType.equals(type)) {
                result.add(record);
            }
        }
        return result;
    }

    /** Houses, people, households, floating people, rented houses and the people living in them, in orgId. */
    private Reply areaSurvey(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        return Reply.json(areaSurveyOf(org));
    }

    private JsonObject areaSurveyOf(JsonObject org) {
        int household = 0;
        int floating = 0;
        int rentalPeople = 0;
        for (JsonObject record : baseInfo) {
            String type = record.get("type").getAsString();
            if ((type.equals("householdStaff") || type.equals("floatingPopulation"))
                    && inOrg(record.get("orgId").getAsString(), org)) {
                household += type.equals("householdStaff") ? 1 : 0;
                floating += type.equals("floatingPopulation") ? 1 : 0;
                for (JsonObject house : baseInfoOfType("rentalHouse")) {
                    if (house.get("id").equals(record.get("houseId"))) {
                        rentalPeople++;
                    }
                }
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("statisticsType", org.get("orgName").getAsString());
        result.addProperty("houseCount", baseInfoUntil(org, "actualHouse", "9999-12"));
        result.addProperty("peopleCount", household + floating);
        result.addProperty("householdStaffCount", household);
        result.addProperty("floatingPopulationCount", floating);
        result.addProperty("rentalHouseCount", baseInfoUntil(org, "rentalHouse", "9999-12"));
        result.addProperty("rentalPeopleCount", rentalPeople);
        return result;
    }

    /** The organisations directly under organization.id. */
    private Reply jurisdictionList(Request request) {
        JsonObject org = organizations.get(request.param("organization.id"));
        if (org == null) {
            return Reply.text(400, "no organization " + request.param("organization.id"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject child : children(org)) {
            rows.add(child.deepCopy());
        }
        return Reply.json(page(rows, request));
    }

    /** Disputes reported in orgId in each of the 12 months up to dateStr (blank: this month). */
    private Reply disputeTrend(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        java.time.YearMonth end = yearMonth(request.param("dateStr"));
        JsonArray result = new JsonArray();
        for (int back = 11; back >= 0; back--) {
            String month = end.minusMonths(back).toString();
            JsonObject row = new JsonObject();
            row.addProperty("month", month);
            row.addProperty("num", disputesIn(org, month).size());
            result.add(row);
        }
        return Reply.json(result);
    }

    /** Of the disputes reported in orgId in dateStr's month: how many are handled, completed, scored and supervised. */
    private Reply disputeState(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        int[] counts = new int[4];
        for (JsonObject dispute : disputesIn(org, yearMonth(request.param("dateStr")).toString())) {
            counts[0] += dispute.get("handled").getAsBoolean() ? 1 : 0;
            counts[1] += dispute.get("completed").getAsBoolean() ? 1 : 0;
            counts[2] += dispute.get("scored").getAsBoolean() ? 1 : 0;
            counts[3] += dispute.get("supervised").getAsBoolean() ? 1 : 0;
        }
        JsonObject row = new JsonObject();
        row.addProperty("assisthandle", counts[0]);
        row.addProperty("completed", counts[1]);
        row.addProperty("score", counts[2]);
        row.addProperty("supervise", counts[3]);
        JsonArray result = new JsonArray();
        result.add(row);
        return Reply.json(result);
    }

    /**
     * Disputes reported in the month `time` and how many of them are handled: per domain when orgId names an
     * organisation, per type of the domain (in the user's organisation) when it names a domain; then the 总计 row.
     */
    private Reply disputeTypes(Request request) {
        String id = String.valueOf(request.param("orgId"));
        JsonObject org = organizations.get(id);
        boolean byDomain = org != null;
        if (!byDomain) {
            org = organizations.get(userOrgId(request.user));
        }
        Map<String, String> groups = new LinkedHashMap<>();
        for (JsonObject dispute : disputes) {
            if (byDomain) {
                groups.put(dispute.get("domainId").getAsString(), dispute.get("domainName").getAsString());
            } else if (dispute.get("domainId").getAsString().equals(id)) {
                groups.put(dispute.get("typeName").getAsString(), dispute.get("typeName").getAsString());
            }
        }
        if (groups.isEmpty()) {
            return Reply.text(404, "no organization or dispute domain " + id);
        }
        List<JsonObject> month = disputesIn(org, yearMonth(request.param("time")).toString());
        JsonArray result = new JsonArray();
        for (Map.Entry<String, String> group : groups.entrySet()) {
            List<JsonObject> inGroup = new ArrayList<>();
            for (JsonObject dispute : month) {
                if (dispute.get(byDomain ? "domainId" : "typeName").getAsString().equals(group.getKey())
                        && dispute.get("domainId").getAsString().equals(byDomain ? group.getKey() : id)) {
                    inGroup.add(dispute);
                }
            }
            result.add(disputeTypeRow(byDomain ? group.getKey() : id + "/" + group.getKey(), group.getValue(), inGroup));
        }
        List<JsonObject> all = new ArrayList<>();
        for (JsonObject dispute : month) {
            if (byDomain || dispute.get("domainId").getAsString().equals(id)) {
                all.add(dispute);
            }
        }
        result.add(disputeTypeRow(byDomain ? id : id + "/", "总计", all));
        return Reply.json(result);
    }

    private static JsonObject disputeTypeRow(String id, String name, List<JsonObject> disputes) {
        int handled = 0;
        for (JsonObject dispute : disputes) {
            handled += dispute.get("handled").getAsBoolean() ? 1 : 0;
        }
        JsonObject row = new JsonObject();
        row.addProperty("id", id);
        row.addProperty("domainName", name);
        row.addProperty("issueadd", disputes.size());
        row.addProperty("assisthandle", handled);
        return row;
    }

    private List<JsonObject> disputesIn(JsonObject org, String month) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject dispute : disputes) {
            if (inOrg(dispute.get("orgId").getAsString(), org) && dispute.get("createDate").getAsString().startsWith(month)) {
                result.add(dispute);
            }
        }
        return result;
    }

    /**
     * The home survey tab: a cadre gets the area survey of orgId; a leader gets the dynamic work and information
     * progress of orgId, the issues waiting there and the publicity cases (pages by rows/page). Both get the pictures.
     */
    private Reply homePage(Request request) {
        JsonObject org = organizations.get(request.param("orgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        JsonObject result = new JsonObject();
        if ("leader".equals(request.param("actionType"))) {
            result.add("workList", page(homePageJobs(org, "dynmaic_work"), request));
            result.add("informatizationList", page(homePageJobs(org, "info_progress"), request));
            List<JsonObject> needDo = new ArrayList<>();
            for (JsonObject issue : issues) {
                if (issue.get("currentOrgId").getAsString().equals(org.get("id").getAsString()) && !issue.get("done").getAsBoolean()) {
                    needDo.add(subjectRow(issue));
                }
            }
            result.add("needDoIssuePage", page(needDo, request));
            List<JsonObject> publicity = new ArrayList<>();
            for (JsonObject dispute : disputes) {
                if (inOrg(dispute.get("orgId").getAsString(), org) && dispute.get("publicity").getAsBoolean()) {
                    publicity.add(subjectRow(dispute));
                }
            }
            result.add("publicltyCassIssues", page(publicity, request));
        } else {
            result.add("gridInfoStatistics", areaSurveyOf(org));
        }
        JsonArray pictures = new JsonArray();
        for (JsonObject picture : homePagePictures) {
            pictures.add(picture.deepCopy());
        }
        result.add("enablePicture", pictures);
        return Reply.json(result);
    }

    private List<JsonObject> homePageJobs(JsonObject org, String moduleType) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject job : homePageJobs) {
            if (job.get("moduleType").getAsString().equals(moduleType) && inOrg(job.get("orgId").getAsString(), org)) {
                JsonObject row = new JsonObject();
                row.add("id", job.get("id"));
                row.add("jobContentTitle", job.get("jobContentTitle"));
                result.add(row);
            }
        }
        return result;
    }

    private static JsonObject subjectRow(JsonObject issue) {
        JsonObject row = new JsonObject();
        row.add("id", issue.get("id"));
        row.add("subject", issue.get("subject"));
        return row;
    }

    /**
     * The home tab's counters over the disputes in dealOrgId: not yet handled, handled but not completed,
     * completed and waiting for the closing audit (not scored), completed; and those userId reported.
     */
    private Reply eventCount(Request request) {
        JsonObject org = organizations.get(request.param("dealOrgId"));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("dealOrgId"));
        }
        int toDo = 0;
        int done = 0;
        int pending = 0;
        int complete = 0;
        int mine = 0;
        for (JsonObject dispute : disputes) {
            if (inOrg(dispute.get("orgId").getAsString(), org)) {
                boolean handled = dispute.get("handled").getAsBoolean();
                boolean completed = dispute.get("completed").getAsBoolean();
                toDo += handled ? 0 : 1;
                done += handled && !completed ? 1 : 0;
                pending += completed && !dispute.get("scored").getAsBoolean() ? 1 : 0;
                complete += completed ? 1 : 0;
                mine += String.valueOf(request.param("userId")).equals(dispute.get("reporterId").getAsString()) ? 1 : 0;
            }
        }
        JsonObject result = new JsonObject();
        result.addProperty("myGriderClueNum", mine);
        result.addProperty("toDoIssueNum", toDo);
        result.addProperty("alreadyDoneIssueNum", done);
        result.addProperty("pendingIssueNum", pending);
        result.addProperty("completeIssueNum", complete);
        return Reply.json(result);
    }

    private List<JsonObject> administrativeChildren(JsonObject org) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject child : children(org)) {
            if (child.getAsJsonObject("orgType").get("internalId").getAsInt() == 0) {
                result.add(child);
            }
        }
        return result;
    }

    private boolean inOrg(String recordOrgId, JsonObject org) {
        JsonObject recordOrg = organizations.get(recordOrgId);
        return recordOrg != null && recordOrg.get("orgInternalCode").getAsString()
                .startsWith(org.get("orgInternalCode").getAsString());
    }

    private static java.time.YearMonth yearMonth(String text) {
        return text == null ? java.time.YearMonth.now() : java.time.YearMonth.parse(text.trim());
    }

    /** The entries of the dictionary domain named by domainName, in display order; none for an unknown domain. */
    private Reply dicts(Request request) {
        JsonArray entries = dictionaries.getAsJsonArray(String.valueOf(request.param("domainName")));
        return Reply.json(entries == null ? new JsonArray() : entries);
    }

    private static final DateTimeFormatter PUNCH_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /** The punch record of a user on a day (yyyy-MM-dd), or null before the day's clock-in. */
    private JsonObject punchOf(String userId, String day) {
        for (JsonObject punch : punches) {
            if (punch.get("userId").getAsString().equals(userId) && punch.get("day").getAsString().equals(day)) {
                return punch;
            }
        }
        return null;
    }

    private Reply clockIn(JsonObject user, String position, String address, String image) {
        String today = LocalDate.now().toString();
        if (punchOf(user.get("id").getAsString(), today) != null) {
            return Reply.text(200, "今日已打卡，不必重复打卡！");
        }
        JsonObject punch = new JsonObject();
        punch.addProperty("userId", user.get("id").getAsString());
        punch.addProperty("day", today);
        punch.addProperty("firstTime", LocalDateTime.now().format(PUNCH_TIME));
        punch.addProperty("firstPosition", position);
        punch.addProperty("firstAddress", address);
        punch.addProperty("firstImg", image);
        punches.add(punch);
        return Reply.json(true);
    }

    /** Each clock-out of the day replaces the one before. */
    private Reply clockOut(JsonObject user, String position, String address, String image) {
        JsonObject punch = punchOf(user.get("id").getAsString(), LocalDate.now().toString());
        if (punch == null) {
            return Reply.text(200, "请先打上班卡");
        }
        punch.addProperty("lastTime", LocalDateTime.now().format(PUNCH_TIME));
        punch.addProperty("lastPosition", position);
        punch.addProperty("lastAddress", address);
        punch.addProperty("lastImg", image);
        return Reply.json(true);
    }

    /** Photo punch: userPunch.checkType=1 asks whether today's clock-in is still open; else cardType 1 clocks in, 2 out. */
    private Reply userPunch(Request request) {
        if ("1".equals(request.param("userPunch.checkType"))) {
            return Reply.json(punchOf(request.user.get("id").getAsString(), LocalDate.now().toString()) == null);
        }
        if ("1".equals(request.param("cardType"))) {
            return clockIn(request.user, latLon(request.param("userPunch.clockInLat"), request.param("userPunch.clockInLon")),
                    null, request.param("userPunch.clockInTimeImg"));
        }
        if ("2".equals(request.param("cardType"))) {
            return clockOut(request.user, latLon(request.param("userPunch.clockOutLat"), request.param("userPunch.clockOutLon")),
                    null, request.param("userPunch.clockOutTimeImg"));
        }
        return Reply.text(400, "unknown cardType " + request.param("cardType"));
    }

    private static String latLon(String latitude, String longitude) {
        return latitude == null || longitude == null ? null : latitude + "," + longitude;
    }

    private Reply signIn(Request request) {
        return clockIn(request.user, request.param("position"), request.param("address"), null);
    }

    private Reply signOut(Request request) {
        return clockOut(request.user, request.param("position"), request.param("address"), null);
    }

    /** The punches of statisticsParamVo.userId in statisticsParamVo.month (yyyyMM), latest day first. */
    private List<JsonObject> monthPunches(Request request) {
        String userId = request.param("statisticsParamVo.userId") != null ? request.param("statisticsParamVo.userId")
                : request.user.get("id").getAsString();
        String month = String.valueOf(request.param("statisticsParamVo.month"));
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject punch : punches) {
            if (punch.get("userId").getAsString().equals(userId) && punch.get("day").getAsString().replace("-", "").startsWith(month)) {
                found.add(punch);
            }
        }
        found.sort((a, b) -> b.get("day").getAsString().compareTo(a.get("day").getAsString()));
        return found;
    }

    /** Hours from clock-in to clock-out, 0 without a clock-out. */
    private static double workHours(JsonObject punch) {
        if (!punch.has("lastTime")) {
            return 0;
        }
        return Duration.between(LocalDateTime.parse(punch.get("firstTime").getAsString(), PUNCH_TIME),
                LocalDateTime.parse(punch.get("lastTime").getAsString(), PUNCH_TIME)).toMinutes() / 60.0;
    }

    private static String oneDecimal(double value) {
        return new BigDecimal(String.valueOf(Math.round(value * 10) / 10.0)).stripTrailingZeros().toPlainString();
    }

    /** A month's days, 20 to a page, as the sign card lists them. */
    private Reply signList(Request request) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject punch : monthPunches(request)) {
            LocalDate day = LocalDate.parse(punch.get("day").getAsString());
            JsonObject row = new JsonObject();
            row.addProperty("dayseq", day.getMonthValue() + "月" + day.getDayOfMonth() + "日");
            row.addProperty("weekDay", "星期" + "一二三四五六日".charAt(day.getDayOfWeek().getValue() - 1));
            row.add("workStart", signDayConfig.get("workStart"));
            row.add("workEnd", signDayConfig.get("workEnd2"));
            for (String side : new String[] {"first", "last"}) {
                if (punch.has(side + "Time")) {
                    row.add(side + "Time", punch.get(side + "Time"));
                    row.addProperty(side + "TimeString", punch.get(side + "Time").getAsString().substring(11, 16));
                    row.add(side + "Position", punch.get(side + "Position"));
                    row.add(side + "Address", punch.get(side + "Address"));
                }
            }
            row.addProperty("workHours", oneDecimal(workHours(punch)) + "h");
            rows.add(row);
        }
        request.params.putIfAbsent("rows", "20");
        return Reply.json(page(rows, request));
    }

    /** The month's days clocked in and hours worked. */
    private Reply signCount(Request request) {
        double hours = 0;
        List<JsonObject> month = monthPunches(request);
        for (JsonObject punch : month) {
            hours += workHours(punch);
        }
        JsonObject result = new JsonObject();
        result.addProperty("days", String.valueOf(month.size()));
        result.addProperty("hours", oneDecimal(hours));
        return Reply.json(result);
    }

    private Reply signDayConfig(Request request) {
        JsonObject config = signDayConfig.deepCopy();
        config.addProperty("day", request.param("statisticsParamVo.day"));
        return Reply.json(config);
    }

    /** The punch records, for tests to look into. */
    public List<JsonObject> punches() {
        return punches;
    }

    /** Keeps each file part under a new name in UPLOAD_DIR and answers the paths, comma-separated. */
    private Reply upload(Request request) {
        if (request.files.isEmpty()) {
            return Reply.text(400, "no file part");
        }
        List<String> paths = new ArrayList<>();
        for (FilePart part : request.files) {
            int dot = part.fileName.lastIndexOf('.');
            String path = UPLOAD_DIR + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : part.fileName.substring(dot));
            storedFiles.put(path, part.bytes);
            paths.add(path);
        }
        return Reply.text(200, String.join(",", paths));
    }

    /** The absolute URL at which this server serves the stored file whose path is "url". */
    private Reply attachUrl(Request request) {
        String path = request.param("url");
        if (path == null) {
            return Reply.text(400, "no url");
        }
        return Reply.text(200, "http://127.0.0.1:" + port() + path);
    }

    /** A stored file by GET, without a session; its "(slImg)" thumbnail is the file itself. */
    private Reply storedFile(String path) {
        byte[] data = storedFiles.get(path.replace("(slImg)", ""));
        if (data == null) {
            return Reply.text(404, "no file " + path);
        }
        return Reply.bytes("application/octet-stream", data);
    }

    /** Service teams of serviceTeamVo.org.id in serviceTeamVo.displayLevel (sameGrade, directJurisdiction, allJurisdiction, all), paged. */
    private Reply findServiceTeams(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("serviceTeamVo.org.id")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("serviceTeamVo.org.id"));
        }
        String logOut = request.param("serviceTeamVo.logOut");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject team : serviceTeams) {
            if (inScope(team.get("orgId").getAsString(), org, request.param("serviceTeamVo.displayLevel"))
                    && (logOut == null || logOut.equals(team.get("logOut").getAsString()))) {
                rows.add(teamRow(team));
            }
        }
        return Reply.json(page(sortedById(rows, request), request));
    }

    private Reply viewServiceTeam(Request request) {
        JsonObject team = byId(serviceTeams, "id", request.param("serviceTeam.id"));
        if (team == null) {
            return Reply.text(404, "no service team " + request.param("serviceTeam.id"));
        }
        JsonObject result = teamRow(team);
        result.add("allTeamMembers", result.remove("teamMembers"));
        return Reply.json(result);
    }

    private Reply addServiceTeam(Request request) {
        JsonObject team = new JsonObject();
        team.addProperty("id", nextId(serviceTeams));
        String error = readServiceTeam(request, team);
        if (error != null) {
            return Reply.text(400, error);
        }
        team.addProperty("memberCount", 0);
        team.addProperty("logOut", "0");
        serviceTeams.add(team);
        return Reply.json(teamRow(team));
    }

    private Reply editServiceTeam(Request request) {
        JsonObject team = byId(serviceTeams, "id", request.param("serviceTeam.id"));
        if (team == null) {
            return Reply.text(404, "no service team " + request.param("serviceTeam.id"));
        }
        String error = readServiceTeam(request, team);
        return error != null ? Reply.text(400, error) : Reply.json(teamRow(team));
    }

    /** Removes the teams of the comma-separated selectedIds; answers how many went. */
    private Reply deleteServiceTeams(Request request) {
        return deleteSelected(serviceTeams, "id", request.param("selectedIds"));
    }

    /** Checks the serviceTeam.* fields and, when they pass, writes them into team; else the reason. */
    private String readServiceTeam(Request request, JsonObject team) {
        String name = request.param("serviceTeam.teamName");
        JsonObject org = organizations.get(String.valueOf(request.param("serviceTeam.org.id")));
        if (name == null || name.trim().isEmpty()) {
            return "团队名称不能为空";
        }
        if (dictEntry("服务团队类型-插件", request.param("serviceTeam.teamType.id")) == null) {
            return "团队类别不正确";
        }
        if (org == null) {
            return "所属辖区不存在";
        }
        for (JsonObject other : serviceTeams) {
            if (other != team && other.get("orgId").getAsString().equals(org.get("id").getAsString())
                    && other.get("teamName").getAsString().equals(name.trim())) {
                return "该辖区已有同名服务团队";
            }
        }
        team.addProperty("orgId", org.get("id").getAsString());
        team.addProperty("teamName", name.trim());
        team.addProperty("teamTypeId", request.param("serviceTeam.teamType.id"));
        team.addProperty("buildDate", String.valueOf(request.param("serviceTeam.buildDate")));
        team.addProperty("remark", String.valueOf(request.param("serviceTeam.remark")));
        return null;
    }

    private JsonObject teamRow(JsonObject team) {
        JsonObject row = new JsonObject();
        row.addProperty("id", team.get("id").getAsString());
        row.addProperty("teamName", team.get("teamName").getAsString());
        row.add("teamType", dictEntry("服务团队类型-插件", team.get("teamTypeId").getAsString()).deepCopy());
        row.add("org", orgRef(team.get("orgId").getAsString()));
        row.addProperty("teamMembers", team.get("memberCount").getAsInt());
        row.addProperty("buildDate", team.get("buildDate").getAsString());
        row.addProperty("remark", team.get("remark").getAsString());
        return row;
    }

    /** Service team members of serviceTeamMemberVo.org.id in serviceTeamMemberVo.orgScope, paged. */
    private Reply findServiceTeamMembers(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("serviceTeamMemberVo.org.id")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("serviceTeamMemberVo.org.id"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject member : serviceTeamMembers) {
            if (inScope(member.get("orgId").getAsString(), org, request.param("serviceTeamMemberVo.orgScope"))) {
                rows.add(memberRow(member));
            }
        }
        return Reply.json(page(sortedById(rows, request), request));
    }

    private Reply viewServiceTeamMember(Request request) {
        JsonObject member = byId(serviceTeamMembers, "baseId", request.param("serviceTeamMemberBase.id"));
        if (member == null) {
            return Reply.text(404, "no service team member " + request.param("serviceTeamMemberBase.id"));
        }
        return Reply.json(memberRow(member));
    }

    private Reply addServiceTeamMember(Request request) {
        JsonObject member = new JsonObject();
        String id = nextId(serviceTeamMembers);
        member.addProperty("id", id);
        member.addProperty("baseId", "b" + id);
        String error = readServiceTeamMember(request, member);
        if (error != null) {
            return Reply.text(400, error);
        }
        serviceTeamMembers.add(member);
        return Reply.json(memberRow(member));
    }

    private Reply updateServiceTeamMember(Request request) {
        JsonObject member = byId(serviceTeamMembers, "baseId", request.param("serviceTeamMemberBase.id"));
        if (member == null) {
            return Reply.text(404, "no service team member " + request.param("serviceTeamMemberBase.id"));
        }
        String error = readServiceTeamMember(request, member);
        return error != null ? Reply.text(400, error) : Reply.json(memberRow(member));
    }

    /** Removes the members whose baseId is in the comma-separated selectedIds. */
    private Reply deleteServiceTeamMembers(Request request) {
        return deleteSelected(serviceTeamMembers, "baseId", request.param("selectedIds"));
    }

    /** Checks the serviceTeamMemberBase.* fields and, when they pass, writes them into member; else the reason. */
    private String readServiceTeamMember(Request request, JsonObject member) {
        String name = request.param("serviceTeamMemberBase.name");
        String mobile = request.param("serviceTeamMemberBase.mobile");
        JsonObject org = organizations.get(String.valueOf(request.param("serviceTeamMemberBase.org.id")));
        if (name == null || name.trim().isEmpty()) {
            return "姓名不能为空";
        }
        if (dictEntry("性别", request.param("serviceTeamMemberBase.gender.id")) == null) {
            return "性别不正确";
        }
        if (org == null) {
            return "所属辖区不存在";
        }
        if (mobile != null && !mobile.matches("1[3-9]\\d{9}")) {
            return "手机号码格式不正确";
        }
        for (JsonObject other : serviceTeamMembers) {
            if (other != member && mobile != null && mobile.equals(other.get("mobile").getAsString())) {
                return "该手机号码已登记为团队成员";
            }
        }
        member.addProperty("orgId", org.get("id").getAsString());
        member.addProperty("name", name.trim());
        member.addProperty("genderId", request.param("serviceTeamMemberBase.gender.id"));
        for (String field : new String[] {"birthday", "job", "unit", "unitJob", "mobile", "homePhone", "remark"}) {
            String value = request.param("serviceTeamMemberBase." + field);
            member.addProperty(field, value == null ? "" : value);
        }
        return null;
    }

    private JsonObject memberRow(JsonObject member) {
        JsonObject row = member.deepCopy();
        row.remove("orgId");
        row.remove("genderId");
        row.add("gender", dictEntry("性别", member.get("genderId").getAsString()).deepCopy());
        row.add("org", orgRef(member.get("orgId").getAsString()));
        return row;
    }

    /** The signed-in user's groups, as contacts: id and name. */
    private Reply findMyGroups(Request request) {
        JsonArray rows = new JsonArray();
        for (JsonObject group : myGroups) {
            if (group.get("owner").getAsString().equals(request.user.get("userName").getAsString())) {
                JsonObject row = new JsonObject();
                row.addProperty("id", group.get("id").getAsString());
                row.addProperty("name", group.get("name").getAsString());
                rows.add(row);
            }
        }
        return Reply.json(rows);
    }

    /** One of the user's groups (groupId) with its members. */
    private Reply groupMembers(Request request) {
        JsonObject group = groupOf(request, request.param("groupId"));
        if (group == null) {
            return Reply.text(404, "no group " + request.param("groupId"));
        }
        JsonObject result = new JsonObject();
        result.addProperty("myGroup_id", Long.parseLong(group.get("id").getAsString()));
        result.addProperty("myGroup_name", group.get("name").getAsString());
        result.addProperty("myGroup_remark", group.get("remark").getAsString());
        JsonArray members = new JsonArray();
        for (JsonElement contactId : group.getAsJsonArray("contacterIds")) {
            JsonObject contact = byId(contacts, "id", contactId.getAsString());
            JsonObject member = new JsonObject();
            member.addProperty("id", contact.get("id").getAsString());
            member.addProperty("name", contact.get("name").getAsString());
            member.addProperty("mobile", contact.get("mobile").getAsString());
            members.add(member);
        }
        result.add("singleContacters", members);
        return Reply.json(result);
    }

    private Reply addMyGroup(Request request) {
        JsonObject group = new JsonObject();
        group.addProperty("id", nextId(myGroups));
        group.addProperty("owner", request.user.get("userName").getAsString());
        String error = readMyGroup(request, group);
        if (error != null) {
            return Reply.text(400, error);
        }
        myGroups.add(group);
        return Reply.json(true);
    }

    private Reply editMyGroup(Request request) {
        JsonObject group = groupOf(request, request.param("myGroup.id"));
        if (group == null) {
            return Reply.text(404, "no group " + request.param("myGroup.id"));
        }
        String error = readMyGroup(request, group);
        return error != null ? Reply.text(400, error) : Reply.json(true);
    }

    private Reply deleteMyGroup(Request request) {
        JsonObject group = groupOf(request, request.param("myGroup.id"));
        if (group == null) {
            return Reply.text(404, "no group " + request.param("myGroup.id"));
        }
        myGroups.remove(group);
        return Reply.json(true);
    }

    /** Checks myGroup.name, myGroup.remark and contacterIdss and, when they pass, writes them into group; else the reason. */
    private String readMyGroup(Request request, JsonObject group) {
        String name = request.param("myGroup.name");
        if (name == null || name.trim().length() < 2) {
            return "群组名称不能少于2个字";
        }
        JsonArray ids = new JsonArray();
        for (String id : String.valueOf(request.param("contacterIdss")).split(",")) {
            if (byId(contacts, "id", id.trim()) == null) {
                return "请选择群组成员";
            }
            ids.add(id.trim());
        }
        for (JsonObject other : myGroups) {
            if (other != group && other.get("owner").getAsString().equals(group.get("owner").getAsString())
                    && other.get("name").getAsString().equals(name.trim())) {
                return "已有同名群组";
            }
        }
        group.addProperty("name", name.trim());
        group.addProperty("remark", request.param("myGroup.remark") == null ? "" : request.param("myGroup.remark"));
        group.add("contacterIds", ids);
        return null;
    }

    private JsonObject groupOf(Request request, String id) {
        JsonObject group = byId(myGroups, "id", id);
        return group != null && group.get("owner").getAsString().equals(request.user.get("userName").getAsString())
                ? group : null;
    }

    /** Whether a record of recordOrgId lies in the scope of org: sameGrade, directJurisdiction, allJurisdiction, or else all. */
    private boolean inScope(String recordOrgId, JsonObject org, String scope) {
        JsonObject recordOrg = organizations.get(recordOrgId);
        String orgId = org.get("id").getAsString();
        switch (String.valueOf(scope)) {
            case "sameGrade":
                return recordOrgId.equals(orgId);
            case "directJurisdiction":
                return recordOrg != null && !recordOrg.get("parentId").isJsonNull()
                        && recordOrg.get("parentId").getAsString().equals(orgId);
            case "allJurisdiction":
                return !recordOrgId.equals(orgId) && inOrg(recordOrgId, org);
            default:
                return inOrg(recordOrgId, org);
        }
    }

    private JsonObject orgRef(String orgId) {
        JsonObject org = organizations.get(orgId);
        JsonObject ref = new JsonObject();
        ref.addProperty("id", orgId);
        ref.addProperty("orgName", org.get("orgName").getAsString());
        return ref;
    }

    private JsonObject dictEntry(String domain, String id) {
        JsonArray entries = dictionaries.getAsJsonArray(domain);
        for (JsonElement entry : entries) {
            if (entry.getAsJsonObject().get("id").getAsString().equals(id)) {
                return entry.getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject byId(List<JsonObject> records, String idField, String id) {
        for (JsonObject record : records) {
            if (record.get(idField).getAsString().equals(id)) {
                return record;
            }
        }
        return null;
    }

    private static String nextId(List<JsonObject> records) {
        long max = 0;
        for (JsonObject record : records) {
            max = Math.max(max, Long.parseLong(record.get("id").getAsString()));
        }
        return String.valueOf(max + 1);
    }

    /** The rows ordered by their numeric id when sidx is id, descending when sord is desc. */
    private static List<JsonObject> sortedById(List<JsonObject> rows, Request request) {
        if ("id".equals(request.param("sidx"))) {
            rows.sort((a, b) -> Long.compare(Long.parseLong(a.get("id").getAsString()), Long.parseLong(b.get("id").getAsString())));
            if ("desc".equals(request.param("sord"))) {
                java.util.Collections.reverse(rows);
            }
        }
        return rows;
    }

    private static Reply deleteSelected(List<JsonObject> records, String idField, String selectedIds) {
        if (selectedIds == null) {
            return Reply.text(400, "no selectedIds");
        }
        int removed = 0;
        for (String id : selectedIds.split(",")) {
            JsonObject record = byId(records, idField, id.trim());
            if (record != null) {
                records.remove(record);
                removed++;
            }
        }
        return removed == 0 ? Reply.text(404, "nothing to delete: " + selectedIds) : Reply.json(removed);
    }

    /**
     * The user's inbox, newest first. Stored entries: one per receiver, {id, title, content,
     * sendDate, sender (user name or null), receiver (user name, or "contact:" + id for a contact
     * without an account), read, ...}.
     */
    private Reply receivedMessages(Request request) {
        return receivedMessages(request, null);
    }

    /** The user's inbox of the types messageTypes (comma-separated codes), newest first. */
    private Reply searchReceivedMessages(Request request) {
        return receivedMessages(request, java.util.Arrays.asList(String.valueOf(request.param("messageTypes")).split(",")));
    }

    private Reply receivedMessages(Request request, List<String> types) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject message : messages) {
            if (message.get("receiver").getAsString().equals(request.user.get("userName").getAsString())
                    && (types == null || types.contains(message.get("messageType").getAsString()))) {
                rows.add(messageRow(message, message.get("read").getAsBoolean()));
            }
        }
        rows.sort((a, b) -> b.get("sendDate").getAsString().compareTo(a.get("sendDate").getAsString()));
        return Reply.json(page(rows, request));
    }

    /** The user's outbox, newest first. */
    private Reply sentMessageList(Request request) {
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject message : sentMessages) {
            if (message.get("sender").getAsString().equals(request.user.get("userName").getAsString())) {
                rows.add(messageRow(message, true));
            }
        }
        rows.sort((a, b) -> b.get("sendDate").getAsString().compareTo(a.get("sendDate").getAsString()));
        return Reply.json(page(rows, request));
    }

    /** One message of the user's inbox (platformMessage.id), which is then read. */
    private Reply viewReceivedMessage(Request request) {
        for (JsonObject message : messages) {
            if (message.get("id").getAsString().equals(request.param("platformMessage.id"))
                    && message.get("receiver").getAsString().equals(request.user.get("userName").getAsString())) {
                message.addProperty("read", true);
                return Reply.json(messageRow(message, true));
            }
        }
        return Reply.text(404, "no message " + request.param("platformMessage.id"));
    }

    /** One message of the user's outbox (platformMessage.id). */
    private Reply viewSentMessage(Request request) {
        for (JsonObject message : sentMessages) {
            if (message.get("id").getAsString().equals(request.param("platformMessage.id"))
                    && message.get("sender").getAsString().equals(request.user.get("userName").getAsString())) {
                return Reply.json(messageRow(message, true));
            }
        }
        return Reply.text(404, "no message " + request.param("platformMessage.id"));
    }

    /** Removes the messages "ids" (comma-separated) from the user's inbox only. */
    private Reply deleteReceivedMessages(Request request) {
        List<String> ids = java.util.Arrays.asList(String.valueOf(request.param("ids")).split(","));
        messages.removeIf(message -> ids.contains(message.get("id").getAsString())
                && message.get("receiver").getAsString().equals(request.user.get("userName").getAsString()));
        return Reply.json(true);
    }

    /** Removes the messages "deleteIds" (comma-separated) from the user's outbox only. */
    private Reply deleteSentMessages(Request request) {
        List<String> ids = java.util.Arrays.asList(String.valueOf(request.param("deleteIds")).split(","));
        sentMessages.removeIf(message -> ids.contains(message.get("id").getAsString())
                && message.get("sender").getAsString().equals(request.user.get("userName").getAsString()));
        return Reply.json(true);
    }

    /** A new or forwarded message to userReceivers (contact ids, or ids of the sender's groups for their members), with its file parts. */
    private Reply sendMessage(Request request) {
        String ids = request.param("userReceivers");
        if (ids != null) {
            java.util.Set<String> receivers = new java.util.LinkedHashSet<>();
            for (String id : ids.split(",")) {
                JsonObject group = groupOf(request, id.trim());
                if (group == null) {
                    receivers.add(id.trim());
                } else {
                    group.getAsJsonArray("contacterIds").forEach(member -> receivers.add(member.getAsString()));
                }
            }
            ids = String.join(",", receivers);
        }
        return deliver(request, ids);
    }

    /** A reply to platformMessage.replyMessageId, to its sender platformMessage.receiverId. */
    private Reply replyMessage(Request request) {
        if (request.param("platformMessage.replyMessageId") == null) {
            return Reply.text(400, "no message to reply to");
        }
        return deliver(request, request.param("platformMessage.receiverId"));
    }

    /**
     * Stores the message once in the sender's outbox and once in each receiver's inbox, unread.
     * A receiver id is a user's id, or a contact's, whose account is the user with the same mobile.
     */
    private Reply deliver(Request request, String receiverIds) {
        if (receiverIds == null) {
            return Reply.text(400, "收件人不能为空");
        }
        if (request.param("platformMessage.title") == null) {
            return Reply.text(400, "标题不能为空");
        }
        List<String> receivers = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (String id : receiverIds.split(",")) {
            JsonObject receiver = messageReceiver(id.trim());
            if (receiver == null) {
                return Reply.text(400, "no receiver " + id);
            }
            receivers.add(receiver.get("userName").getAsString());
            names.add(receiver.get("name").getAsString());
        }
        JsonArray attachFiles = new JsonArray();
        for (FilePart part : request.files) {
            String fileName = URLDecoder.decode(part.fileName, StandardCharsets.UTF_8);
            int dot = fileName.lastIndexOf('.');
            String path = UPLOAD_DIR + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : fileName.substring(dot));
            storedFiles.put(path, part.bytes);
            JsonObject file = new JsonObject();
            file.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            file.addProperty("fileName", fileName);
            file.addProperty("fileActualUrl", path);
            attachFiles.add(file);
        }
        JsonObject sent = new JsonObject();
        sent.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
        sent.addProperty("title", request.param("platformMessage.title"));
        sent.addProperty("content", String.valueOf(request.params.getOrDefault("platformMessage.content", "")));
        sent.addProperty("sendDate", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
        sent.addProperty("sender", request.user.get("userName").getAsString());
        sent.addProperty("receiverNames", String.join(",", names));
        sent.addProperty("receiverType", "user");
        sent.addProperty("messageType", request.intParam("platformMessage.messageType", 0));
        sent.addProperty("sendType", request.intParam("platformMessage.sendType", 0));
        sent.add("attachFiles", attachFiles);
        sentMessages.add(sent);
        for (String receiver : receivers) {
            JsonObject received = sent.deepCopy();
            received.addProperty("id", UUID.randomUUID().toString().replace("-", ""));
            received.addProperty("receiver", receiver);
            received.addProperty("read", false);
            messages.add(received);
        }
        return Reply.json(true);
    }

    /** The user with that id, or the account of the contact with that id (by mobile), or the contact itself. */
    private JsonObject messageReceiver(String id) {
        for (JsonObject user : users.values()) {
            if (user.get("id").getAsString().equals(id)) {
                return user;
            }
        }
        for (JsonObject contact : contacts) {
            if (contact.get("id").getAsString().equals(id)) {
                for (JsonObject user : users.values()) {
                    if (user.get("mobile").getAsString().equals(contact.get("mobile").getAsString())) {
                        return user;
                    }
                }
                JsonObject outsider = new JsonObject();
                outsider.addProperty("userName", "contact:" + id);
                outsider.addProperty("name", contact.get("name").getAsString());
                return outsider;
            }
        }
        return null;
    }

    /** A stored message as the app reads it (PlatformMessage), its sender as a user with organization. */
    private JsonObject messageRow(JsonObject message, boolean read) {
        JsonObject row = new JsonObject();
        row.addProperty("id", message.get("id").getAsString());
        row.addProperty("title", message.get("title").getAsString());
        row.addProperty("content", message.get("content").getAsString());
        row.addProperty("sendDate", message.get("sendDate").getAsString());
        JsonObject sender = message.get("sender").isJsonNull() ? null : users.get(message.get("sender").getAsString());
        if (sender != null) {
            JsonObject user = sender.deepCopy();
            user.remove("password");
            user.remove("orgId");
            user.remove("gpsLocation");
            user.add("organization", organizations.get(userOrgId(sender)).deepCopy());
            row.add("sender", user);
            row.addProperty("senderName", sender.get("name").getAsString());
        } else {
            row.add("sender", null);
            row.addProperty("senderName", "系统");
        }
        row.addProperty("receiverNames", message.get("receiverNames").getAsString());
        row.addProperty("receiverType", message.get("receiverType").getAsString());
        row.addProperty("messageType", message.get("messageType").getAsInt());
        row.addProperty("sendType", message.get("sendType").getAsInt());
        row.addProperty("readState", read ? 1 : 0);
        row.addProperty("hasAttachFiles", message.getAsJsonArray("attachFiles").size() > 0);
        row.add("pmAttachFiles", message.getAsJsonArray("attachFiles").deepCopy());
        return row;
    }

    /** The current user's events (myEvent.*), newest accepted first, filtered by griderClueInformationsVo.* and paged. */
    private Reply myEventList(Request request) {
        String address = request.param("griderClueInformationsVo.griderClueInformations.address");
        String state = request.param("griderClueInformationsVo.griderClueInformations.state");
        String from = request.param("griderClueInformationsVo.acceptDateStart");
        String to = request.param("griderClueInformationsVo.acceptDateEnd");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = myEvents.size() - 1; i >= 0; i--) {
            JsonObject event = myEvents.get(i);
            String day = event.get("acceptDate").getAsString();
            if (ownsEvent(request, event)
                    && (address == null || event.get("address").getAsString().contains(address))
                    && (state == null || state.equals(event.get("state").getAsString()))
                    && (from == null || day.compareTo(from) >= 0)
                    && (to == null || day.compareTo(to) <= 0)) {
                rows.add(event);
            }
        }
        rows.sort((a, b) -> b.get("acceptDate").getAsString().compareTo(a.get("acceptDate").getAsString()));
        List<JsonObject> beans = new ArrayList<>();
        for (JsonObject event : rows) {
            beans.add(myEventBean(event));
        }
        return Reply.json(page(beans, request));
    }

    private Reply myEventDetail(Request request) {
        JsonObject event = myEventOf(request, request.param("id"));
        return event == null ? Reply.text(404, "no event " + request.param("id")) : Reply.json(myEventBean(event));
    }

    /** A new event at state 0 from the apiClueSyncVo.* fields and the file parts; {"flag":"false"} when refused. */
    private Reply addMyEvent(Request request) {
        JsonObject event = new JsonObject();
        event.addProperty("id", nextId(myEvents));
        event.addProperty("userId", request.user.get("id").getAsString());
        event.addProperty("orgId", userOrgId(request.user));
        event.addProperty("state", 0);
        event.addProperty("booPending", false);
        event.addProperty("acceptDate", LocalDate.now().toString());
        event.add("files", new JsonArray());
        event.add("dealLogs", new JsonArray());
        event.addProperty("pegBoo", "true".equals(request.param("apiClueSyncVo.pegBoo")));
        if (!readMyEvent(request, event)) {
            return Reply.json(myEventFlag(false));
        }
        myEvents.add(event);
        return Reply.json(myEventFlag(true));
    }

    /** Changes an event of the user while it is still at state 0; new file parts are added to its files. */
    private Reply updateMyEvent(Request request) {
        JsonObject event = myEventOf(request, request.param("apiClueSyncVo.informationId"));
        if (event == null || event.get("state").getAsInt() != 0) {
            return Reply.json(myEventFlag(false));
        }
        JsonObject changed = event.deepCopy();
        if (!readMyEvent(request, changed)) {
            return Reply.json(myEventFlag(false));
        }
        myEvents.set(myEvents.indexOf(event), changed);
        return Reply.json(myEventFlag(true));
    }

    /** Removes one stored file (id) from an event of the user that is still at state 0. */
    private Reply deleteMyEventAttach(Request request) {
        for (JsonObject event : myEvents) {
            JsonArray files = event.getAsJsonArray("files");
            for (JsonElement file : files) {
                if (file.getAsJsonObject().get("id").getAsString().equals(request.param("id"))) {
                    if (!ownsEvent(request, event) || event.get("state").getAsInt() != 0) {
                        return Reply.json(false);
                    }
                    files.remove(file);
                    storedFiles.remove(file.getAsJsonObject().get("physicsFullFileName").getAsString());
                    return Reply.json(true);
                }
            }
        }
        return Reply.text(404, "no attachment " + request.param("id"));
    }

    /** Deletes an event of the user (infoId) only while it is at state 0 (not yet accepted): true, else false. */
    private Reply deleteMyEvent(Request request) {
        JsonObject event = myEventOf(request, request.param("infoId"));
        if (event == null || event.get("state").getAsInt() != 0) {
            return Reply.json(false);
        }
        myEvents.remove(event);
        return Reply.json(true);
    }

    /** The big type names for the event type picker. */
    private Reply myEventTypeNames(Request request) {
        return Reply.json(myEventTypes.keySet());
    }

    /** The small types of the big type domainName. */
    private Reply myEventTypesOf(Request request) {
        JsonArray result = new JsonArray();
        int domainId = 1;
        for (Map.Entry<String, JsonElement> domain : myEventTypes.entrySet()) {
            if (domain.getKey().equals(request.param("domainName"))) {
                for (JsonElement type : domain.getValue().getAsJsonArray()) {
                    JsonObject item = type.getAsJsonObject().deepCopy();
                    JsonObject typeDomain = new JsonObject();
                    typeDomain.addProperty("id", String.valueOf(domainId));
                    typeDomain.addProperty("domainName", domain.getKey());
                    item.add("issueTypeDomain", typeDomain);
                    result.add(item);
                }
            }
            domainId++;
        }
        return Reply.json(result);
    }

    /** The deal logs of the issue an event became (keyId), oldest first. */
    private Reply myEventDealLogs(Request request) {
        JsonObject result = new JsonObject();
        JsonObject event = myEventByIssue(request, request.param("keyId"));
        result.add("issueDealLogs", event == null ? new JsonArray() : event.getAsJsonArray("dealLogs").deepCopy());
        return Reply.json(result);
    }

    /**
     * The reporter's check of a handled event (operation.issueId) that waits for it: flag 1 passes and closes it
     * (state 2), flag 0 sends it back to handling (state 1); either way a deal log is added.
     */
    private Reply verifyMyEvent(Request request) {
        JsonObject event = myEventByIssue(request, request.param("operation.issueId"));
        if (event == null || !event.get("booPending").getAsBoolean()) {
            return Reply.text(400, "该事件无需核验");
        }
        boolean passed = "1".equals(request.param("operation.flag"));
        if (request.param("operation.content") == null || passed && (request.param("operation.serviceAttitudeOpinionId") == null
                || request.param("operation.managementOpinionId") == null)) {
            return Reply.text(400, "核验信息不完整");
        }
        JsonObject log = new JsonObject();
        log.addProperty("id", String.valueOf(event.getAsJsonArray("dealLogs").size() + 1));
        log.addProperty("dealUserName", request.param("operation.dealUserName"));
        log.addProperty("mobile", request.param("operation.mobile"));
        log.addProperty("dealTime", LocalDateTime.now().format(PUNCH_TIME));
        log.addProperty("dealDescription", passed ? "核验通过" : "核验不通过");
        log.addProperty("content", request.param("operation.content"));
        if (passed) {
            log.addProperty("serviceAttitudeOpinionId", request.param("operation.serviceAttitudeOpinionId"));
            log.addProperty("managementOpinionId", request.param("operation.managementOpinionId"));
        }
        log.add("thisIssueLogAttachFiles", new JsonArray());
        event.getAsJsonArray("dealLogs").add(log);
        event.addProperty("booPending", false);
        event.addProperty("state", passed ? 2 : 1);
        return Reply.json(true);
    }

    /** The events, for tests to look into. */
    public List<JsonObject> myEvents() {
        return myEvents;
    }

    /** Writes the apiClueSyncVo.* fields given and the file parts into event; false when they do not make a report. */
    private boolean readMyEvent(Request request, JsonObject event) {
        String[][] fields = {{"name", "name"}, {"partiesName", "partiesName"}, {"mobile", "mobile"},
                {"address", "address"}, {"occurDate", "occurDate"}, {"contentText", "contentText"},
                {"issueTypeId", "issueTypeId"}, {"issueKindId", "issueKindId"}, {"x", "x"}, {"y", "y"}};
        for (String[] field : fields) {
            if (request.params.containsKey("apiClueSyncVo." + field[0])) {
                event.addProperty(field[1], request.params.get("apiClueSyncVo." + field[0]));
            }
        }
        for (FilePart part : request.files) {
            int dot = part.fileName.lastIndexOf('.');
            String path = UPLOAD_DIR + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : part.fileName.substring(dot));
            storedFiles.put(path, part.bytes);
            JsonObject file = new JsonObject();
            file.addProperty("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            file.addProperty("name", part.fileName);
            file.addProperty("physicsFullFileName", path);
            file.addProperty("part", part.name);
            event.getAsJsonArray("files").add(file);
        }
        if (!eventText(event, "contentText").isEmpty() || event.getAsJsonArray("files").size() > 0) {
            if (!event.get("pegBoo").getAsBoolean()) {
                return true;
            }
            for (String required : new String[] {"name", "issueTypeId", "issueKindId", "address", "occurDate", "contentText"}) {
                if (eventText(event, required).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private static String eventText(JsonObject event, String field) {
        return event.has(field) && !event.get(field).isJsonNull() ? event.get(field).getAsString().trim() : "";
    }

    private static JsonObject myEventFlag(boolean ok) {
        JsonObject flag = new JsonObject();
        flag.addProperty("flag", String.valueOf(ok));
        return flag;
    }

    private boolean ownsEvent(Request request, JsonObject event) {
        return event.get("userId").getAsString().equals(request.user.get("id").getAsString());
    }

    private JsonObject myEventOf(Request request, String id) {
        JsonObject event = id == null ? null : byId(myEvents, "id", id);
        return event != null && ownsEvent(request, event) ? event : null;
    }

    private JsonObject myEventByIssue(Request request, String issueId) {
        for (JsonObject event : myEvents) {
            if (event.has("issueId") && event.get("issueId").getAsString().equals(issueId) && ownsEvent(request, event)) {
                return event;
            }
        }
        return null;
    }

    /** An event as the app reads it: griderClueInformations, occurOrg, issueKind, files, issueKeyId, booPending. */
    private JsonObject myEventBean(JsonObject event) {
        JsonObject info = new JsonObject();
        info.addProperty("informationId", event.get("id").getAsLong());
        info.addProperty("issueId", event.has("issueId") ? event.get("issueId").getAsLong() : null);
        for (String field : new String[] {"name", "partiesName", "mobile", "address", "occurDate", "contentText", "answer"}) {
            info.addProperty(field, event.has(field) && !event.get(field).isJsonNull() ? event.get(field).getAsString() : null);
        }
        info.addProperty("state", event.get("state").getAsLong());
        JsonArray types = new JsonArray();
        for (Map.Entry<String, JsonElement> domain : myEventTypes.entrySet()) {
            for (JsonElement type : domain.getValue().getAsJsonArray()) {
                if (type.getAsJsonObject().get("id").getAsString().equals(eventText(event, "issueTypeId"))) {
                    JsonObject item = type.getAsJsonObject().deepCopy();
                    item.addProperty("content", item.get("issueTypeName").getAsString());
                    types.add(item);
                }
            }
        }
        info.add("issueTypes", types);
        JsonObject bean = new JsonObject();
        bean.add("griderClueInformations", info);
        bean.add("occurOrg", orgRef(event.get("orgId").getAsString()));
        bean.add("issueKind", eventText(event, "issueKindId").isEmpty() ? null : dictEntry("事件性质", eventText(event, "issueKindId")));
        JsonArray files = new JsonArray();
        for (JsonElement file : event.getAsJsonArray("files")) {
            JsonObject item = file.getAsJsonObject().deepCopy();
            item.remove("part");
            files.add(item);
        }
        bean.add("files", files);
        bean.add("issueKeyId", info.get("issueId"));
        bean.addProperty("booPending", event.get("booPending").getAsBoolean());
        return bean;
    }

    private List<JsonObject> workRecordStore(String name) {
        switch (name) {
            case "workDiaries":
                return workDiaries;
            case "serviceRecords":
                return serviceRecords;
            case "serviceTeamMemberships":
                return serviceTeamMemberships;
            case "serviceObjects":
                return serviceObjects;
            case "peopleLogs":
                return peopleLogs;
            default:
                return peopleLogComments;
        }
    }

    /** Keeps the file parts named partName (any part when null) and adds them to files as {id, fileName, fileActualUrl}. */
    private void storeParts(Request request, String partName, JsonArray files) {
        for (FilePart part : request.files) {
            if (partName != null && !partName.equals(part.name)) {
                continue;
            }
            String fileName = URLDecoder.decode(part.fileName, StandardCharsets.UTF_8);
            int dot = fileName.lastIndexOf('.');
            String path = UPLOAD_DIR + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : fileName.substring(dot));
            storedFiles.put(path, part.bytes);
            JsonObject file = new JsonObject();
            file.addProperty("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            file.addProperty("fileName", fileName);
            file.addProperty("fileActualUrl", path);
            files.add(file);
        }
    }

    /** Adds item to store once reader has read the request into it; the reader's error text answers 400. */
    private static Reply addRead(List<JsonObject> store, JsonObject item, Request request,
            BiFunction<Request, JsonObject, String> reader) {
        String error = reader.apply(request, item);
        if (error != null) {
            return Reply.text(400, error);
        }
        store.add(item);
        return Reply.json(true);
    }

    /** Replaces item in store by a copy that reader has read the request into; its error text answers 400. */
    private static Reply updateRead(List<JsonObject> store, JsonObject item, Request request,
            BiFunction<Request, JsonObject, String> reader) {
        JsonObject changed = item.deepCopy();
        String error = reader.apply(request, changed);
        if (error != null) {
            return Reply.text(400, error);
        }
        store.set(store.indexOf(item), changed);
        return Reply.json(true);
    }

    /** Removes the file id from the record of store that holds it in one of these lists. */
    private Reply deleteFile(List<JsonObject> store, String id, String... lists) {
        for (JsonObject record : store) {
            for (String list : lists) {
                if (removeFile(record.getAsJsonArray(list), id)) {
                    return Reply.json(true);
                }
            }
        }
        return Reply.text(404, "no attachment " + id);
    }

    /** Removes the file with this id from files and from the stored files; false when it is not there. */
    private boolean removeFile(JsonArray files, String id) {
        for (JsonElement file : files) {
            if (file.getAsJsonObject().get("id").getAsString().equals(id)) {
                files.remove(file);
                storedFiles.remove(file.getAsJsonObject().get("fileActualUrl").getAsString());
                return true;
            }
        }
        return false;
    }

    /** The first of the named parameters that is blank, or null when all are given. */
    private static String missing(Request request, String... names) {
        for (String name : names) {
            if (request.param(name) == null || request.param(name).trim().isEmpty()) {
                return name;
            }
        }
        return null;
    }

    private static Reply deleteByIds(List<JsonObject> records, String ids) {
        if (ids == null) {
            return Reply.text(400, "no ids");
        }
        int removed = 0;
        for (String id : ids.split(",")) {
            JsonObject record = byId(records, "id", id.trim());
            if (record != null) {
                records.remove(record);
                removed++;
            }
        }
        return removed == 0 ? Reply.text(404, "no record " + ids) : Reply.json(true);
    }

    private JsonObject diaryRow(JsonObject diary) {
        JsonObject row = new JsonObject();
        row.add("id", diary.get("id"));
        row.add("organization", orgRef(diary.get("orgId").getAsString()));
        for (String field : new String[] {"workUserName", "workTime", "workPlace", "workContent"}) {
            row.add(field, diary.get(field));
        }
        row.add("workDiaryFiles", diary.getAsJsonArray("files").deepCopy());
        return row;
    }

    /** Work diaries of organization.id in searchChild (sameGrade, allJurisdiction, directJurisdiction, all), paged. */
    private Reply workDiaryList(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("organization.id")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("organization.id"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject diary : workDiaries) {
            if (inScope(diary.get("orgId").getAsString(), org, request.param("searchChild"))) {
                rows.add(diaryRow(diary));
            }
        }
        return Reply.json(page(sortedById(rows, request), request));
    }

    private Reply viewWorkDiary(Request request) {
        JsonObject diary = byId(workDiaries, "id", String.valueOf(request.param("workDiary.id")));
        return diary == null ? Reply.text(404, "no work diary " + request.param("workDiary.id")) : Reply.json(diaryRow(diary));
    }

    /** Sets the workDiary.* fields on diary after checking the required ones; an error text, or null. */
    private String readWorkDiary(Request request, JsonObject diary) {
        String missing = missing(request, "workDiary.workUserName", "workDiary.workTime", "workDiary.workPlace",
                "workDiary.workContent", "workDiary.organization.id");
        if (missing != null) {
            return "缺少 " + missing;
        }
        if (!organizations.containsKey(request.param("workDiary.organization.id"))) {
            return "no organization " + request.param("workDiary.organization.id");
        }
        diary.addProperty("orgId", request.param("workDiary.organization.id"));
        for (String field : new String[] {"workUserName", "workTime", "workPlace", "workContent"}) {
            diary.addProperty(field, request.param("workDiary." + field));
        }
        storeParts(request, null, diary.getAsJsonArray("files"));
        return null;
    }

    private Reply addWorkDiary(Request request) {
        JsonObject diary = new JsonObject();
        diary.addProperty("id", nextId(workDiaries));
        diary.addProperty("userName", request.user.get("userName").getAsString());
        diary.add("files", new JsonArray());
        return addRead(workDiaries, diary, request, this::readWorkDiary);
    }

    private Reply updateWorkDiary(Request request) {
        JsonObject diary = byId(workDiaries, "id", String.valueOf(request.param("workDiary.id")));
        if (diary == null) {
            return Reply.text(404, "no work diary " + request.param("workDiary.id"));
        }
        return updateRead(workDiaries, diary, request, this::readWorkDiary);
    }

    private Reply deleteWorkDiaries(Request request) {
        return deleteByIds(workDiaries, request.param("selectedIds"));
    }

    private Reply deleteWorkDiaryFile(Request request) {
        return deleteFile(workDiaries, String.valueOf(request.param("workDiaryAttachFile.id")), "files");
    }

    /** A service record as the app reads it: member and object names joined by commas, and their lists. */
    private JsonObject recordRow(JsonObject record) {
        JsonObject row = new JsonObject();
        row.add("id", record.get("id"));
        row.add("organization", orgRef(record.get("orgId").getAsString()));
        for (String field : new String[] {"occurDate", "occurPlace", "serviceContent", "teamId"}) {
            row.add(field, record.get(field));
        }
        JsonObject team = byId(serviceTeams, "id", record.get("teamId").getAsString());
        row.addProperty("teamName", team == null ? "" : team.get("teamName").getAsString());
        List<String> memberNames = new ArrayList<>();
        JsonArray members = new JsonArray();
        for (JsonElement member : record.getAsJsonArray("members")) {
            JsonObject item = member.getAsJsonObject().deepCopy();
            item.addProperty("id", record.get("id").getAsString() + "-" + item.get("memberId").getAsString());
            memberNames.add(item.get("memberName").getAsString());
            members.add(item);
        }
        List<String> objectNames = new ArrayList<>();
        JsonArray objects = new JsonArray();
        for (JsonElement object : record.getAsJsonArray("objects")) {
            JsonObject item = object.getAsJsonObject().deepCopy();
            item.addProperty("id", record.get("id").getAsString() + "-" + item.get("objectId").getAsString());
            objectNames.add(item.get("objectName").getAsString());
            objects.add(item);
        }
        row.addProperty("serviceMembers", String.join(",", memberNames));
        row.addProperty("serviceObjects", String.join(",", objectNames));
        row.add("members", members);
        row.add("objects", objects);
        row.add("serviceRecordAttachments", record.getAsJsonArray("files").deepCopy());
        return row;
    }

    /**
     * Service records of serviceRecordVo.organization.id in serviceRecordVo.displayLevel, optionally only those
     * serving an object whose name contains serviceRecordVo.serviceObjects, paged.
     */
    private Reply serviceRecordList(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("serviceRecordVo.organization.id")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("serviceRecordVo.organization.id"));
        }
        String name = request.param("serviceRecordVo.serviceObjects");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject record : serviceRecords) {
            JsonObject row = recordRow(record);
            if (inScope(record.get("orgId").getAsString(), org, request.param("serviceRecordVo.displayLevel"))
                    && (name == null || row.get("serviceObjects").getAsString().contains(name.trim()))) {
                rows.add(row);
            }
        }
        return Reply.json(page(sortedById(rows, request), request));
    }

    private Reply viewServiceRecord(Request request) {
        JsonObject record = byId(serviceRecords, "id", String.valueOf(request.param("serviceRecord.id")));
        return record == null ? Reply.text(404, "no service record " + request.param("serviceRecord.id")) : Reply.json(recordRow(record));
    }

    /**
     * Sets the serviceRecord.* fields on record: members come as "memberId-memberName-teamId" and objects as
     * "objectId-objectName-objectType", comma-separated. Content or a file is required. An error text, or null.
     */
    private String readServiceRecord(Request request, JsonObject record) {
        String missing = missing(request, "serviceRecord.occurDate", "serviceRecord.occurPlace",
                "serviceRecord.serviceMembers", "serviceRecord.serviceObjects", "serviceRecord.organization.id");
        if (missing != null) {
            return "缺少 " + missing;
        }
        JsonArray members = new JsonArray();
        for (String value : request.param("serviceRecord.serviceMembers").split(",")) {
            String[] parts = value.split("-", 3);
            if (parts.length < 3) {
                return "bad member " + value;
            }
            JsonObject member = new JsonObject();
            member.addProperty("memberId", parts[0]);
            member.addProperty("memberName", parts[1]);
            member.addProperty("teamId", parts[2]);
            members.add(member);
        }
        JsonArray objects = new JsonArray();
        for (String value : request.param("serviceRecord.serviceObjects").split(",")) {
            String[] parts = value.split("-", 3);
            if (parts.length < 3) {
                return "bad object " + value;
            }
            JsonObject object = new JsonObject();
            object.addProperty("objectId", parts[0]);
            object.addProperty("objectName", parts[1]);
            object.addProperty("objectType", parts[2]);
            objects.add(object);
        }
        record.addProperty("orgId", request.param("serviceRecord.organization.id"));
        record.addProperty("occurDate", request.param("serviceRecord.occurDate"));
        record.addProperty("occurPlace", request.param("serviceRecord.occurPlace"));
        record.addProperty("serviceContent", String.valueOf(request.params.getOrDefault("serviceRecord.serviceContent", "")));
        record.addProperty("teamId", request.param("serviceRecord.teamId") != null ? request.param("serviceRecord.teamId")
                : members.get(0).getAsJsonObject().get("teamId").getAsString());
        record.add("members", members);
        record.add("objects", objects);
        storeParts(request, null, record.getAsJsonArray("files"));
        if (record.get("serviceContent").getAsString().trim().isEmpty() && record.getAsJsonArray("files").size() == 0) {
            return "请输入服务内容";
        }
        return null;
    }

    private Reply addServiceRecord(Request request) {
        JsonObject record = new JsonObject();
        record.addProperty("id", nextId(serviceRecords));
        record.add("files", new JsonArray());
        return addRead(serviceRecords, record, request, this::readServiceRecord);
    }

    private Reply updateServiceRecord(Request request) {
        JsonObject record = byId(serviceRecords, "id", String.valueOf(request.param("serviceRecord.id")));
        if (record == null) {
            return Reply.text(404, "no service record " + request.param("serviceRecord.id"));
        }
        return updateRead(serviceRecords, record, request, this::readServiceRecord);
    }

    private Reply deleteServiceRecords(Request request) {
        return deleteByIds(serviceRecords, request.param("recordIds"));
    }

    private Reply deleteServiceRecordFile(Request request) {
        return deleteFile(serviceRecords, String.valueOf(request.param("attachmentId")), "files");
    }

    /** A new mood log made from the service record peopleLog.serviceRecordId, which then names that log. */
    private Reply serviceRecordToPeopleLog(Request request) {
        JsonObject record = byId(serviceRecords, "id", String.valueOf(request.param("peopleLog.serviceRecordId")));
        if (record == null) {
            return Reply.text(404, "no service record " + request.param("peopleLog.serviceRecordId"));
        }
        Reply reply = addPeopleLog(request);
        if (reply.status == 200) {
            record.addProperty("peopleLogId", peopleLogs.get(peopleLogs.size() - 1).get("id").getAsString());
        }
        return reply;
    }

    /** Members of the service teams in serviceTeamMemberVo.org.id whose name contains serviceTeamMemberVo.nameKey, one row per team. */
    private Reply searchServiceMembers(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("serviceTeamMemberVo.org.id")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("serviceTeamMemberVo.org.id"));
        }
        String nameKey = request.params.getOrDefault("serviceTeamMemberVo.nameKey", "").trim();
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject membership : serviceTeamMemberships) {
            JsonObject team = byId(serviceTeams, "id", membership.get("teamId").getAsString());
            JsonObject member = byId(serviceTeamMembers, "id", membership.get("memberId").getAsString());
            if (team != null && member != null && inOrg(team.get("orgId").getAsString(), org)
                    && member.get("name").getAsString().contains(nameKey)) {
                JsonObject row = new JsonObject();
                row.add("label", member.get("name"));
                row.add("desc", team.get("teamName"));
                row.addProperty("value", member.get("id").getAsString() + "-" + member.get("name").getAsString() + "-"
                        + team.get("id").getAsString());
                row.add("teamId", team.get("id"));
                rows.add(row);
            }
        }
        return Reply.json(page(rows, request));
    }

    /** Service objects of the type and subType in orgId, paged. */
    private Reply searchServiceObjects(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("orgId")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject object : serviceObjects) {
            if (inOrg(object.get("orgId").getAsString(), org) && object.get("type").getAsString().equals(request.param("type"))
                    && object.get("subType").getAsString().equals(request.param("subType"))) {
                JsonObject row = object.deepCopy();
                row.remove("orgId");
                row.remove("subType");
                row.add("objectId", object.get("id"));
                row.add("objectType", object.get("type"));
                rows.add(row);
            }
        }
        return Reply.json(page(rows, request));
    }

    private JsonObject commentRow(JsonObject comment) {
        JsonObject row = new JsonObject();
        for (String field : new String[] {"id", "logId", "comments", "commentUser", "commentTime"}) {
            row.add(field, comment.get(field));
        }
        return row;
    }

    /** A mood log as the app reads it, with its comments (oldest first) and its three file lists. */
    private JsonObject peopleLogRow(JsonObject log) {
        JsonObject row = new JsonObject();
        row.add("id", log.get("id"));
        row.add("organization", orgRef(log.get("orgId").getAsString()));
        for (String field : new String[] {"title", "belonger", "publishDate", "address", "contents", "summary", "createUser"}) {
            row.add(field, log.get(field));
        }
        JsonArray comments = new JsonArray();
        for (JsonObject comment : peopleLogComments) {
            if (comment.get("logId").getAsString().equals(log.get("id").getAsString())) {
                comments.add(commentRow(comment));
            }
        }
        row.addProperty("commentNums", comments.size());
        row.add("comments", comments);
        row.add("peopleLogFiles", log.getAsJsonArray("files").deepCopy());
        row.add("peopleLogContentFiles", log.getAsJsonArray("contentFiles").deepCopy());
        row.add("peopleLogSummaryFiles", log.getAsJsonArray("summaryFiles").deepCopy());
        return row;
    }

    /** The logs that pass the searchPeopleLogVo.* filters (title, address and belonger contain; endDate is the latest day). */
    private List<JsonObject> searchedLogs(Request request, java.util.function.Predicate<JsonObject> which) {
        String title = request.param("searchPeopleLogVo.title");
        String address = request.param("searchPeopleLogVo.address");
        String belonger = request.param("searchPeopleLogVo.belonger");
        String endDate = request.param("searchPeopleLogVo.endDate");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject log : peopleLogs) {
            if (which.test(log)
                    && (title == null || log.get("title").getAsString().contains(title.trim()))
                    && (address == null || log.get("address").getAsString().contains(address.trim()))
                    && (belonger == null || log.get("belonger").getAsString().contains(belonger.trim()))
                    && (endDate == null || log.get("publishDate").getAsString().compareTo(endDate.trim()) <= 0)) {
                rows.add(peopleLogRow(log));
            }
        }
        return sortedById(rows, request);
    }

    /** The current user's own mood logs. */
    private Reply myPeopleLogs(Request request) {
        String me = request.user.get("userName").getAsString();
        return Reply.json(page(searchedLogs(request, log -> log.get("createUser").getAsString().equals(me)), request));
    }

    /** The mood logs of others in orgId and under it. */
    private Reply subordinatePeopleLogs(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("orgId")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        String me = request.user.get("userName").getAsString();
        return Reply.json(page(searchedLogs(request, log -> !log.get("createUser").getAsString().equals(me)
                && inOrg(log.get("orgId").getAsString(), org)), request));
    }

    /** The current user's comments, newest first, each with the log it is on. */
    private Reply myPeopleLogComments(Request request) {
        String me = request.user.get("userName").getAsString();
        List<JsonObject> rows = new ArrayList<>();
        for (int i = peopleLogComments.size() - 1; i >= 0; i--) {
            JsonObject comment = peopleLogComments.get(i);
            JsonObject log = byId(peopleLogs, "id", comment.get("logId").getAsString());
            if (comment.get("userName").getAsString().equals(me) && log != null) {
                JsonObject row = commentRow(comment);
                row.add("peopleLog", peopleLogRow(log));
                rows.add(row);
            }
        }
        return Reply.json(page(rows, request));
    }

    private Reply viewPeopleLog(Request request) {
        JsonObject log = byId(peopleLogs, "id", String.valueOf(request.param("peopleLog.id")));
        return log == null ? Reply.text(404, "no mood log " + request.param("peopleLog.id")) : Reply.json(peopleLogRow(log));
    }

    /**
     * Sets the peopleLog.* fields on log and keeps the attachFiles, contentAttachFiles and summaryAttachFiles parts;
     * title, belonger, publishDate and contents (or a content voice note) are required. An error text, or null.
     */
    private String readPeopleLog(Request request, JsonObject log) {
        String missing = missing(request, "peopleLog.title", "peopleLog.belonger", "peopleLog.publishDate",
                "peopleLog.organization.id");
        if (missing != null) {
            return "缺少 " + missing;
        }
        if (!organizations.containsKey(request.param("peopleLog.organization.id"))) {
            return "no organization " + request.param("peopleLog.organization.id");
        }
        log.addProperty("orgId", request.param("peopleLog.organization.id"));
        for (String field : new String[] {"title", "belonger", "publishDate", "address", "contents", "summary"}) {
            log.addProperty(field, request.params.getOrDefault("peopleLog." + field, ""));
        }
        storeParts(request, "attachFiles", log.getAsJsonArray("files"));
        storeParts(request, "contentAttachFiles", log.getAsJsonArray("contentFiles"));
        storeParts(request, "summaryAttachFiles", log.getAsJsonArray("summaryFiles"));
        if (log.get("contents").getAsString().trim().isEmpty() && log.getAsJsonArray("contentFiles").size() == 0) {
            return "请输入内容";
        }
        return null;
    }

    private Reply addPeopleLog(Request request) {
        JsonObject log = new JsonObject();
        log.addProperty("id", nextId(peopleLogs));
        log.addProperty("createUser", request.user.get("userName").getAsString());
        log.add("files", new JsonArray());
        log.add("contentFiles", new JsonArray());
        log.add("summaryFiles", new JsonArray());
        return addRead(peopleLogs, log, request, this::readPeopleLog);
    }

    /** Changes a mood log of the current user; new file parts are added to its lists. */
    private Reply updatePeopleLog(Request request) {
        JsonObject log = byId(peopleLogs, "id", String.valueOf(request.param("peopleLog.id")));
        if (log == null) {
            return Reply.text(404, "no mood log " + request.param("peopleLog.id"));
        }
        if (!log.get("createUser").getAsString().equals(request.user.get("userName").getAsString())) {
            return Reply.text(403, "只能修改自己的民情日志");
        }
        return updateRead(peopleLogs, log, request, this::readPeopleLog);
    }

    /** Deletes mood logs of the current user (logIds) with their comments. */
    private Reply deletePeopleLogs(Request request) {
        String ids = request.param("logIds");
        if (ids == null) {
            return Reply.text(400, "no logIds");
        }
        for (String id : ids.split(",")) {
            JsonObject log = byId(peopleLogs, "id", id.trim());
            if (log == null || !log.get("createUser").getAsString().equals(request.user.get("userName").getAsString())) {
                return Reply.text(404, "no mood log of yours " + id);
            }
        }
        for (String id : ids.split(",")) {
            peopleLogs.remove(byId(peopleLogs, "id", id.trim()));
            peopleLogComments.removeIf(comment -> comment.get("logId").getAsString().equals(id.trim()));
        }
        return Reply.json(true);
    }

    private Reply deletePeopleLogFile(Request request) {
        return deleteFile(peopleLogs, String.valueOf(request.param("peopleLogAttachFile.id")),
                "files", "contentFiles", "summaryFiles");
    }

    /** A comment (comment.comments, at most 100 characters) by the current user on the log logId of someone else. */
    private Reply addPeopleLogComment(Request request) {
        JsonObject log = byId(peopleLogs, "id", String.valueOf(request.param("logId")));
        String text = request.param("comment.comments");
        if (log == null || text == null || text.trim().isEmpty() || text.length() > 100
                || log.get("createUser").getAsString().equals(request.user.get("userName").getAsString())) {
            return Reply.json(false);
        }
        JsonObject comment = new JsonObject();
        comment.addProperty("id", nextId(peopleLogComments));
        comment.addProperty("logId", log.get("id").getAsString());
        comment.add("userName", request.user.get("userName"));
        comment.add("commentUser", request.user.get("name"));
        comment.addProperty("comments", text);
        comment.addProperty("commentTime", LocalDate.now().toString());
        peopleLogComments.add(comment);
        return Reply.json(true);
    }

    private JsonObject jobRow(JsonObject job) {
        JsonObject row = new JsonObject();
        row.add("id", job.get("id"));
        row.add("organization", orgRef(job.get("orgId").getAsString()));
        for (String field : new String[] {"jobContentTitle", "jobContentMatter", "isoverdate", "workEditor", "editorDate", "createDate"}) {
            row.add(field, job.get(field));
        }
        row.add("workFiles", new JsonArray());
        return row;
    }

    /**
     * Dynamic work (or, with moduleType informatization or on the information progress path, information progress)
     * of orgId itself (jobContentLevel 0) or of the organizations under it (1), newest first, paged.
     */
    private Reply jobContentList(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("orgId")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        String moduleType = "informatization".equals(request.param("moduleType")) || request.path.contains("Informatization")
                ? "info_progress" : "dynmaic_work";
        String scope = "1".equals(request.param("jobContentLevel")) ? "allJurisdiction" : "sameGrade";
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject job : homePageJobs) {
            if (job.get("moduleType").getAsString().equals(moduleType) && inScope(job.get("orgId").getAsString(), org, scope)) {
                rows.add(jobRow(job));
            }
        }
        rows.sort((a, b) -> b.get("createDate").getAsString().compareTo(a.get("createDate").getAsString()));
        return Reply.json(page(rows, request));
    }

    private Reply viewJobContent(Request request) {
        JsonObject job = byId(homePageJobs, "id", String.valueOf(request.param("jobContent.id")));
        return job == null ? Reply.text(404, "no job content " + request.param("jobContent.id")) : Reply.json(jobRow(job));
    }

    /** The issues, for tests to look into. */
    public List<JsonObject> issues() {
        return issues;
    }

    /** An issue by its id. */
    public JsonObject issue(String id) {
        return byId(issues, "id", id);
    }

    /** The id of an issue's current step: the keyId the app sends back. */
    private static String stepId(JsonObject issue) {
        return issue.get("id").getAsString() + "-" + issue.get("step").getAsInt();
    }

    private JsonObject issueByStep(String keyId) {
        for (JsonObject issue : issues) {
            if (stepId(issue).equals(keyId)) {
                return issue;
            }
        }
        return null;
    }

    /** Issue fields as IssueBase reads them. */
    private JsonObject issueBase(JsonObject issue) {
        JsonObject base = new JsonObject();
        for (String field : new String[] {"id", "serialNumber", "subject", "occurLocation", "occurDate", "issueContent",
                "relatePeopleCount", "mainCharacters", "important", "emergency", "urgency"}) {
            base.add(field, issue.get(field));
        }
        base.add("issueKind", eventText(issue, "issueKindId").isEmpty() ? null : dictEntry("事件性质", eventText(issue, "issueKindId")));
        base.add("occurOrg", orgRef(issue.get("occurOrgId").getAsString()));
        JsonArray types = new JsonArray();
        for (JsonElement typeId : issue.getAsJsonArray("issueTypes")) {
            JsonObject type = issueType(typeId.getAsString());
            if (type != null) {
                types.add(type);
            }
        }
        base.add("issueTypes", types);
        return base;
    }

    /** An issue as the lists read it: its fields, state, current step, deal logs newest first and its evaluation. */
    private JsonObject issueRow(JsonObject issue) {
        JsonObject row = issueBase(issue);
        row.add("stateCode", issue.get("stateCode"));
        row.add("supervisionState", issue.get("supervisionState"));
        row.addProperty("issueStepId", stepId(issue));
        JsonObject step = new JsonObject();
        step.addProperty("id", stepId(issue));
        row.add("issueStep", step);
        JsonArray logs = issueLogs(issue);
        JsonArray newestFirst = new JsonArray();
        for (int i = logs.size() - 1; i >= 0; i--) {
            newestFirst.add(logs.get(i));
        }
        row.add("issueDealLogs", newestFirst);
        row.add("petConfirmation", issue.get("confirmation"));
        return row;
    }

    /** The deal logs of an issue, oldest first, as IssueLogNew reads them. */
    private JsonArray issueLogs(JsonObject issue) {
        JsonArray result = new JsonArray();
        int number = 0;
        for (JsonElement element : issue.getAsJsonArray("logs")) {
            JsonObject log = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.addProperty("id", issue.get("id").getAsString() + "0" + (++number));
            for (String field : new String[] {"dealUserName", "mobile", "dealTime", "dealDescription", "content", "dealType"}) {
                row.add(field, log.get(field));
            }
            row.add("dealOrg", orgRef(log.get("dealOrgId").getAsString()));
            JsonObject ref = new JsonObject();
            ref.add("id", issue.get("id"));
            row.add("issue", ref);
            row.add("thisIssueLogAttachFiles", issueFiles(log.getAsJsonArray("files")));
            result.add(row);
        }
        return result;
    }

    /** Stored files as AttachFile reads them: the stored path is both the download url and the physical name. */
    private static JsonArray issueFiles(JsonArray files) {
        JsonArray result = new JsonArray();
        for (JsonElement element : files) {
            JsonObject file = element.getAsJsonObject();
            JsonObject row = new JsonObject();
            row.add("id", file.get("id"));
            row.add("fileName", file.get("fileName"));
            row.add("fileActualUrl", file.get("path"));
            row.add("physicsFullFileName", file.get("path"));
            result.add(row);
        }
        return result;
    }

    /** Stores the file parts of the request; the app sends names URL-encoded. */
    private JsonArray storeIssueFiles(Request request) {
        JsonArray files = new JsonArray();
        for (FilePart part : request.files) {
            int dot = part.fileName.lastIndexOf('.');
            String path = UPLOAD_DIR + UUID.randomUUID().toString().replace("-", "") + (dot < 0 ? "" : part.fileName.substring(dot));
            storedFiles.put(path, part.bytes);
            JsonObject file = new JsonObject();
            file.addProperty("id", UUID.randomUUID().toString().replace("-", "").substring(0, 12));
            file.addProperty("fileName", URLDecoder.decode(part.fileName, StandardCharsets.UTF_8));
            file.addProperty("path", path);
            files.add(file);
        }
        return files;
    }

    /** Adds a deal log by the request's user (or operation.dealUserName/mobile) for orgId, with the request's files. */
    private void addIssueLog(JsonObject issue, Request request, String orgId, Integer dealType, String description) {
        JsonObject log = new JsonObject();
        log.addProperty("dealUserName", request.param("operation.dealUserName") != null
                ? request.param("operation.dealUserName") : request.user.get("name").getAsString());
        log.addProperty("mobile", request.param("operation.mobile") != null
                ? request.param("operation.mobile") : request.user.get("mobile").getAsString());
        log.addProperty("dealTime", LocalDateTime.now().format(PUNCH_TIME));
        log.addProperty("dealDescription", "在" + organizations.get(orgId).get("orgName").getAsString() + description);
        log.addProperty("content", request.param("operation.content"));
        log.addProperty("dealType", dealType);
        log.addProperty("dealOrgId", orgId);
        log.add("files", storeIssueFiles(request));
        issue.getAsJsonArray("logs").add(log);
    }

    /** Moves the issue to a new step at orgId in stateCode. */
    private static void moveIssue(JsonObject issue, String orgId, int stateCode) {
        issue.addProperty("currentOrgId", orgId);
        issue.addProperty("stateCode", stateCode);
        issue.addProperty("step", issue.get("step").getAsInt() + 1);
    }

    private static JsonObject issueFlag(boolean ok) {
        JsonObject flag = new JsonObject();
        flag.addProperty("flag", ok);
        return flag;
    }

    private static int orgLevel(JsonObject org) {
        return org.getAsJsonObject("orgLevel").get("internalId").getAsInt();
    }

    private static boolean functional(JsonObject org) {
        return org.getAsJsonObject("orgType").get("internalId").getAsInt() == 1;
    }

    private static boolean contains(JsonArray ids, String id) {
        for (JsonElement element : ids) {
            if (element.getAsString().equals(id)) {
                return true;
            }
        }
        return false;
    }

    /** The org an issue was last passed on from (its route's end), or null. */
    private static String previousOrg(JsonObject issue) {
        JsonArray route = issue.getAsJsonArray("route");
        return route.size() == 0 ? null : route.get(route.size() - 1).getAsString();
    }

    /**
     * What dealOrgId may do with the issue at its current step (waiting there or under it, or as a co-handling org):
     * the flags the handle screen offers; null when the issue is not being handled there. A returned issue (130) is
     * passed on or closed, not handled.
     */
    private JsonObject issuePermission(Request request, JsonObject issue) {
        JsonObject dealOrg = organizations.get(String.valueOf(request.param("dealOrgId")));
        if (issue == null || dealOrg == null || issue.get("done").getAsBoolean()) {
            return null;
        }
        int state = issue.get("stateCode").getAsInt();
        boolean returned = state == 130;
        boolean own = inOrg(issue.get("currentOrgId").getAsString(), dealOrg);
        boolean coHandler = contains(issue.getAsJsonArray("coOrgIds"), dealOrg.get("id").getAsString());
        if (state != 120 && !returned || !own && !(coHandler && !returned)) {
            return null;
        }
        boolean assigned = own && previousOrg(issue) != null;
        JsonObject permission = new JsonObject();
        permission.addProperty("dealRadio", !returned && assigned);
        permission.addProperty("xbDealRadio", !returned && !own);
        permission.addProperty("backToRadio", assigned);
        permission.addProperty("reportRadio", own && !dealOrg.get("parentId").isJsonNull());
        permission.addProperty("reportXZRadio", own && orgLevel(dealOrg) < 20);
        permission.addProperty("zjhfRadio", own);
        permission.addProperty("jbRadio", own && !children(dealOrg).isEmpty());
        permission.addProperty("yqsqRadio", !returned && assigned);
        permission.addProperty("psRadio", !returned && own && request.user.get("leader").getAsBoolean());
        permission.addProperty("zbRadio", own && orgLevel(dealOrg) >= 20);
        return permission;
    }

    /** The issue at keyId when dealOrgId holds the permission flag for it; null otherwise. */
    private JsonObject permittedIssue(Request request, String flag) {
        JsonObject issue = issueByStep(request.param("keyId"));
        JsonObject permission = issuePermission(request, issue);
        return permission != null && permission.get(flag).getAsBoolean() ? issue : null;
    }

    private static Reply notPermitted() {
        return Reply.text(400, "无权进行该操作");
    }

    private Reply issueBtnPermission(Request request) {
        JsonObject issue = issueByStep(request.param("keyId"));
        JsonObject permission = issue == null || issue.get("stateCode").getAsInt() != 120 ? null : issuePermission(request, issue);
        if (permission == null) {
            return Reply.text(400, "该事件当前不能办理");
        }
        JsonObject result = new JsonObject();
        result.add("issueBtnPermission", permission);
        return Reply.json(result);
    }

    private Reply returnIssueBtnPermission(Request request) {
        JsonObject issue = issueByStep(request.param("keyId"));
        JsonObject permission = issue == null || issue.get("stateCode").getAsInt() != 130 ? null : issuePermission(request, issue);
        if (permission == null) {
            return Reply.text(400, "该事件不是退单事件");
        }
        JsonObject result = new JsonObject();
        result.add("returnIssueBtn", permission);
        return Reply.json(result);
    }

    /** Whether the issue shows in a list of targeOrgId: waiting in its jurisdiction (state given), or co-handled there. */
    private boolean waitsIn(JsonObject issue, JsonObject org, int... states) {
        boolean state = false;
        for (int code : states) {
            state |= issue.get("stateCode").getAsInt() == code;
        }
        boolean coHandled = false;
        for (JsonElement coOrg : issue.getAsJsonArray("coOrgIds")) {
            coHandled |= inOrg(coOrg.getAsString(), org);
        }
        return !issue.get("done").getAsBoolean() && state && (inOrg(issue.get("currentOrgId").getAsString(), org) || coHandled);
    }

    /** Whether an org of targeOrgId's jurisdiction dealt with the issue. */
    private boolean dealtIn(JsonObject issue, JsonObject org) {
        for (JsonElement log : issue.getAsJsonArray("logs")) {
            if (inOrg(log.getAsJsonObject().get("dealOrgId").getAsString(), org)) {
                return true;
            }
        }
        return false;
    }

    /** Filters by the search dialog's searchIssueVoApi.* fields, orders (sidx id: by id; else by the last deal) and pages. */
    private Reply issueList(Request request, List<JsonObject> found) {
        String serial = request.param("searchIssueVoApi.serialNumber");
        String person = request.param("searchIssueVoApi.sourcePerson");
        String mobile = request.param("searchIssueVoApi.sourceMobile");
        String from = request.param("searchIssueVoApi.createdateStart");
        String to = request.param("searchIssueVoApi.createdateEnd");
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject issue : found) {
            StringBuilder names = new StringBuilder(eventText(issue, "mainCharacters"));
            StringBuilder mobiles = new StringBuilder();
            for (JsonElement party : issue.getAsJsonArray("mainParties")) {
                names.append(',').append(eventText(party.getAsJsonObject(), "partyName"));
                mobiles.append(',').append(eventText(party.getAsJsonObject(), "partyLinkPattern"));
            }
            String day = issue.get("createDate").getAsString();
            if ((serial == null || eventText(issue, "serialNumber").contains(serial))
                    && (person == null || names.toString().contains(person))
                    && (mobile == null || mobiles.toString().contains(mobile))
                    && (from == null || day.compareTo(from) >= 0)
                    && (to == null || day.compareTo(to) <= 0)) {
                rows.add(issue);
            }
        }
        if ("id".equals(request.param("sidx"))) {
            rows.sort((a, b) -> Long.compare(b.get("id").getAsLong(), a.get("id").getAsLong()));
        } else {
            rows.sort((a, b) -> lastDealTime(b).compareTo(lastDealTime(a)));
        }
        List<JsonObject> beans = new ArrayList<>();
        for (JsonObject issue : rows) {
            beans.add(issueRow(issue));
        }
        return Reply.json(page(beans, request));
    }

    private static String lastDealTime(JsonObject issue) {
        JsonArray logs = issue.getAsJsonArray("logs");
        return logs.size() == 0 ? "" : logs.get(logs.size() - 1).getAsJsonObject().get("dealTime").getAsString();
    }

    private JsonObject targetOrg(Request request) {
        return organizations.get(String.valueOf(request.param("targeOrgId")));
    }

    /** 待办: waiting in targeOrgId's jurisdiction to be accepted (110), handled (120) or evaluated and audited (140). */
    private Reply issueTodoList(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (waitsIn(issue, org, 110, 120, 140)) {
                found.add(issue);
            }
        }
        return issueList(request, found);
    }

    /** 在办: not finished, dealt with in targeOrgId's jurisdiction and now waiting elsewhere. */
    private Reply issueDoneList(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (!issue.get("done").getAsBoolean() && dealtIn(issue, org) && !inOrg(issue.get("currentOrgId").getAsString(), org)) {
                found.add(issue);
            }
        }
        return issueList(request, found);
    }

    /** 已办结: finished issues that occurred or were dealt with in targeOrgId's jurisdiction. */
    private Reply issueCompletedList(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (issue.get("done").getAsBoolean() && (dealtIn(issue, org) || inOrg(issue.get("occurOrgId").getAsString(), org))) {
                found.add(issue);
            }
        }
        return issueList(request, found);
    }

    /** 结案审核件: completed issues waiting for the closing audit in targeOrgId's jurisdiction. */
    private Reply issueClosingAuditList(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (!issue.get("done").getAsBoolean() && issue.get("stateCode").getAsInt() == 140
                    && inOrg(issue.get("currentOrgId").getAsString(), org)) {
                found.add(issue);
            }
        }
        return issueList(request, found);
    }

    /** 退单审核件: issues sent back (130) to targeOrgId's jurisdiction. */
    private Reply issueReturnedList(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject issue : issues) {
            if (waitsIn(issue, org, 130)) {
                found.add(issue);
            }
        }
        return issueList(request, found);
    }

    /** A dispute of the statistics as an issue row, so the drill-down and publicity lists show the counted cases. */
    private JsonObject disputeRow(JsonObject dispute) {
        JsonObject row = new JsonObject();
        row.add("id", dispute.get("id"));
        row.add("subject", dispute.get("subject"));
        row.addProperty("issueContent", dispute.get("domainName").getAsString() + "-" + dispute.get("typeName").getAsString());
        row.add("occurDate", dispute.get("createDate"));
        row.add("occurOrg", orgRef(dispute.get("orgId").getAsString()));
        row.addProperty("stateCode", dispute.get("completed").getAsBoolean() ? 150 : dispute.get("handled").getAsBoolean() ? 120 : 110);
        row.add("supervisionState", dispute.get("supervised").getAsBoolean() ? new com.google.gson.JsonPrimitive(1) : null);
        row.add("issueStepId", dispute.get("id"));
        JsonObject step = new JsonObject();
        step.add("id", dispute.get("id"));
        row.add("issueStep", step);
        row.add("issueDealLogs", new JsonArray());
        return row;
    }

    /**
     * The disputes behind a statistics cell: reported in targeOrgId's jurisdiction in the month dateForMobile, of the
     * domain or type issueType (总计: all), and for throughType done only the handled ones.
     */
    private Reply issueThroughData(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        String type = String.valueOf(request.param("issueType"));
        boolean done = "done".equals(request.param("throughType"));
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject dispute : disputesIn(org, yearMonth(request.param("dateForMobile")).toString())) {
            if (("总计".equals(type) || type.equals(dispute.get("domainName").getAsString()) || type.equals(dispute.get("typeName").getAsString()))
                    && (!done || dispute.get("handled").getAsBoolean())) {
                rows.add(disputeRow(dispute));
            }
        }
        return Reply.json(page(rows, request));
    }

    /** 宣传案例: the publicity cases among the disputes of targeOrgId's jurisdiction. */
    private Reply issuePublicityCases(Request request) {
        JsonObject org = targetOrg(request);
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("targeOrgId"));
        }
        List<JsonObject> rows = new ArrayList<>();
        for (JsonObject dispute : disputes) {
            if (inOrg(dispute.get("orgId").getAsString(), org) && dispute.get("publicity").getAsBoolean()) {
                rows.add(disputeRow(dispute));
            }
        }
        return Reply.json(page(rows, request));
    }

    /** The detail (IssueCheck) of the issue at step keyId, or of the dispute keyId: fields, files, deal logs oldest first, parties. */
    private Reply issueInfo(Request request) {
        JsonObject result = new JsonObject();
        JsonObject issue = issueByStep(request.param("keyId"));
        if (issue != null) {
            result.add("issue", issueBase(issue));
            result.add("issueAttachFiles", issueFiles(issue.getAsJsonArray("attachFiles")));
            result.add("issueDealLogs", issueLogs(issue));
            result.add("mainPartieList", issue.getAsJsonArray("mainParties").deepCopy());
            return Reply.json(result);
        }
        JsonObject dispute = byId(disputes, "id", String.valueOf(request.param("keyId")));
        if (dispute == null) {
            return Reply.text(404, "no issue step " + request.param("keyId"));
        }
        JsonObject base = disputeRow(dispute);
        for (String field : new String[] {"stateCode", "supervisionState", "issueStepId", "issueStep", "issueDealLogs"}) {
            base.remove(field);
        }
        result.add("issue", base);
        result.add("issueAttachFiles", new JsonArray());
        result.add("issueDealLogs", new JsonArray());
        result.add("mainPartieList", new JsonArray());
        return Reply.json(result);
    }

    /** The issue type domains (big types). */
    private Reply issueTypeDomainList(Request request) {
        JsonArray result = new JsonArray();
        for (JsonElement domain : issueTypeDomains) {
            JsonObject row = new JsonObject();
            row.add("id", domain.getAsJsonObject().get("id"));
            row.add("domainName", domain.getAsJsonObject().get("domainName"));
            result.add(row);
        }
        return Reply.json(result);
    }

    /** The issue types (small types) of domain issueType.issueTypeDomain.id. */
    private Reply issueTypesOfDomain(Request request) {
        JsonArray result = new JsonArray();
        for (JsonElement domain : issueTypeDomains) {
            if (domain.getAsJsonObject().get("id").getAsString().equals(request.param("issueType.issueTypeDomain.id"))) {
                for (JsonElement type : domain.getAsJsonObject().getAsJsonArray("issueTypes")) {
                    result.add(issueType(type.getAsJsonObject().get("id").getAsString()));
                }
            }
        }
        return Reply.json(result);
    }

    /** A type with its domain, as IssueType reads it; null for an unknown id. */
    private JsonObject issueType(String typeId) {
        for (JsonElement domain : issueTypeDomains) {
            for (JsonElement type : domain.getAsJsonObject().getAsJsonArray("issueTypes")) {
                if (type.getAsJsonObject().get("id").getAsString().equals(typeId)) {
                    JsonObject row = type.getAsJsonObject().deepCopy();
                    JsonObject typeDomain = new JsonObject();
                    typeDomain.add("id", domain.getAsJsonObject().get("id"));
                    typeDomain.add("domainName", domain.getAsJsonObject().get("domainName"));
                    row.add("issueTypeDomain", typeDomain);
                    return row;
                }
            }
        }
        return null;
    }

    /**
     * Writes the report's issue.* fields, selectedTypes ("domainId,typeId,...") and mainParties[i].* into issue; the
     * refusal text when they do not make a report.
     */
    private String readIssue(Request request, JsonObject issue) {
        String[][] fields = {{"subject", "subject"}, {"occurLocation", "occurLocation"}, {"occurDate", "occurDate"},
                {"issueContent", "issueContent"}, {"mainCharacters", "mainCharacters"}, {"issueKind.id", "issueKindId"},
                {"handleOrg", "handleOrg"}, {"handleOwner", "handleOwner"}, {"handleWay.id", "handleWayId"},
                {"handleSituation", "handleSituation"}, {"handleTime", "handleTime"}, {"handleOwnerMobile", "handleOwnerMobile"},
                {"handleOwnerPhone", "handleOwnerPhone"}, {"centerLat", "centerLat"}, {"centerLon", "centerLon"}};
        for (String[] field : fields) {
            if (request.params.containsKey("issue." + field[0])) {
                issue.addProperty(field[1], request.params.get("issue." + field[0]));
            }
        }
        for (String flag : new String[] {"important", "isEmergency", "mediate", "handleSuccessed"}) {
            if (request.params.containsKey("issue." + flag)) {
                issue.addProperty(flag.equals("isEmergency") ? "emergency" : flag, "true".equals(request.params.get("issue." + flag)));
            }
        }
        if (request.param("issue.relatePeopleCount") != null) {
            issue.addProperty("relatePeopleCount", request.intParam("issue.relatePeopleCount", 0));
        }
        if (request.param("issue.occurOrg.id") != null) {
            issue.addProperty("occurOrgId", request.param("issue.occurOrg.id"));
        }
        String[] selected = String.valueOf(request.param("selectedTypes")).split(",");
        JsonArray types = new JsonArray();
        for (int i = 1; i < selected.length; i++) {
            JsonObject type = issueType(selected[i]);
            if (type != null && type.getAsJsonObject("issueTypeDomain").get("id").getAsString().equals(selected[0])) {
                types.add(selected[i]);
            }
        }
        if (types.size() > 0) {
            issue.add("issueTypes", types);
        }
        JsonArray parties = new JsonArray();
        for (int i = 0; request.params.containsKey("mainParties[" + i + "].partyName"); i++) {
            JsonObject party = new JsonObject();
            for (String field : new String[] {"partyName", "certifivateNumber", "partyLinkPattern", "partyAddress"}) {
                party.addProperty(field, request.params.get("mainParties[" + i + "]." + field));
            }
            String certificate = request.params.get("mainParties[" + i + "].certifivateType.id");
            party.add("certifivateType", dictEntry("证件类型", String.valueOf(certificate)));
            parties.add(party);
        }
        if (parties.size() > 0 || !issue.has("mainParties")) {
            issue.add("mainParties", parties);
        }
        if (eventText(issue, "subject").isEmpty()) {
            return "请输入事件名称";
        }
        if (!issue.has("occurOrgId") || organizations.get(issue.get("occurOrgId").getAsString()) == null) {
            return "请选择发生辖区";
        }
        if (eventText(issue, "occurDate").isEmpty()) {
            return "请选择发生时间";
        }
        if (!issue.has("issueTypes") || issue.getAsJsonArray("issueTypes").size() == 0) {
            return "请选择事件类型";
        }
        if (eventText(issue, "issueContent").isEmpty() && request.files.isEmpty() && issue.getAsJsonArray("attachFiles").size() == 0) {
            return "请输入事件描述";
        }
        return null;
    }

    /**
     * A new issue (true) from the report: it waits at its occurring org to be accepted (110). The refusal text
     * otherwise (400).
     */
    private Reply addIssue(Request request) {
        JsonObject issue = new JsonObject();
        String id = nextId(issues);
        issue.addProperty("id", id);
        issue.addProperty("step", 1);
        issue.addProperty("done", false);
        issue.addProperty("stateCode", 110);
        issue.addProperty("createDate", LocalDate.now().toString());
        issue.addProperty("serialNumber", "SJ" + LocalDate.now().toString().replace("-", "") + String.format("%04d", Long.parseLong(id)));
        issue.addProperty("createOrgId", userOrgId(request.user));
        issue.addProperty("important", false);
        issue.addProperty("emergency", false);
        issue.addProperty("urgency", 0);
        issue.addProperty("supervisionState", 0);
        issue.add("route", new JsonArray());
        issue.add("coOrgIds", new JsonArray());
        issue.add("attachFiles", new JsonArray());
        issue.add("logs", new JsonArray());
        String refusal = readIssue(request, issue);
        if (refusal != null) {
            return Reply.text(400, refusal);
        }
        issue.addProperty("currentOrgId", issue.get("occurOrgId").getAsString());
        issue.get("attachFiles").getAsJsonArray().addAll(storeIssueFiles(request));
        JsonObject log = new JsonObject();
        log.addProperty("dealUserName", request.user.get("name").getAsString());
        log.addProperty("mobile", request.user.get("mobile").getAsString());
        log.addProperty("dealTime", LocalDateTime.now().format(PUNCH_TIME));
        log.addProperty("dealDescription", "在" + organizations.get(userOrgId(request.user)).get("orgName").getAsString() + "上报了事件");
        log.addProperty("content", eventText(issue, "issueContent"));
        log.add("dealType", null);
        log.addProperty("dealOrgId", userOrgId(request.user));
        log.add("files", new JsonArray());
        issue.getAsJsonArray("logs").add(log);
        issues.add(issue);
        return Reply.json(true);
    }

    /** Changes an issue (issue.id) that is not finished and waits in the user's jurisdiction; new files are added. */
    private Reply updateIssue(Request request) {
        JsonObject issue = request.param("issue.id") == null ? null : byId(issues, "id", request.param("issue.id"));
        if (issue == null || issue.get("done").getAsBoolean()
                || !inOrg(issue.get("currentOrgId").getAsString(), organizations.get(userOrgId(request.user)))) {
            return Reply.text(400, "该事件不能修改");
        }
        JsonObject changed = issue.deepCopy();
        String refusal = readIssue(request, changed);
        if (refusal != null) {
            return Reply.text(400, refusal);
        }
        changed.get("attachFiles").getAsJsonArray().addAll(storeIssueFiles(request));
        issues.set(issues.indexOf(issue), changed);
        return Reply.json(true);
    }

    /** Removes the attachment attachmentId from the unfinished issue that has it. */
    private Reply deleteIssueAttachFile(Request request) {
        for (JsonObject issue : issues) {
            for (JsonElement file : issue.getAsJsonArray("attachFiles")) {
                if (file.getAsJsonObject().get("id").getAsString().equals(request.param("attachmentId"))) {
                    if (issue.get("done").getAsBoolean()) {
                        return Reply.json(false);
                    }
                    issue.getAsJsonArray("attachFiles").remove(file);
                    storedFiles.remove(file.getAsJsonObject().get("path").getAsString());
                    return Reply.json(true);
                }
            }
        }
        return Reply.text(404, "no attachment " + request.param("attachmentId"));
    }

    /** 受理: an issue waiting to be accepted (110) in dealOrgId's jurisdiction goes to handling (120); the first accepting org audits its closing. */
    private Reply acceptIssue(Request request) {
        JsonObject issue = issueByStep(request.param("keyId"));
        JsonObject dealOrg = organizations.get(String.valueOf(request.param("dealOrgId")));
        if (issue == null || dealOrg == null || issue.get("stateCode").getAsInt() != 110
                || !inOrg(issue.get("currentOrgId").getAsString(), dealOrg)) {
            return Reply.json(issueFlag(false));
        }
        addIssueLog(issue, request, dealOrg.get("id").getAsString(), 10, "受理了事件");
        if (!issue.has("acceptOrgId")) {
            issue.add("acceptOrgId", dealOrg.get("id"));
        }
        moveIssue(issue, issue.get("currentOrgId").getAsString(), 120);
        return Reply.json(issueFlag(true));
    }

    /** The supervision form's start (dealCode 81/83/86): a leader's name, mobile and org for an unfinished issue at keyId. */
    private Reply superviseOperation(Request request) {
        JsonObject issue = issueByStep(request.param("keyId"));
        if (issue == null || issue.get("done").getAsBoolean() || !request.user.get("leader").getAsBoolean()) {
            return Reply.text(400, "无督办权限");
        }
        JsonObject operation = new JsonObject();
        operation.add("dealUserName", request.user.get("name"));
        operation.add("mobile", request.user.get("mobile"));
        operation.add("dealOrg", orgRef(userOrgId(request.user)));
        JsonObject ref = new JsonObject();
        ref.add("id", issue.get("id"));
        operation.add("issue", ref);
        return Reply.json(operation);
    }

    /**
     * With dealCode: a leader's supervision (81 普通, 83 黄牌, 86 红牌) or its cancelling (88), answered true or false.
     * Without: 上报, the issue goes up to dealOrgId's parent to be accepted there.
     */
    private Reply dealIssue(Request request) {
        String dealCode = request.param("dealCode");
        if (dealCode != null) {
            JsonObject issue = issueByStep(request.param("keyId"));
            Map<String, Integer> states = Map.of("81", 1, "83", 100, "86", 200, "88", 0);
            Map<String, String> names = Map.of("81", "普通督办", "83", "黄牌督办", "86", "红牌督办", "88", "取消督办");
            if (issue == null || issue.get("done").getAsBoolean() || !request.user.get("leader").getAsBoolean()
                    || !states.containsKey(dealCode)) {
                return Reply.json(false);
            }
            issue.addProperty("supervisionState", states.get(dealCode));
            addIssueLog(issue, request, userOrgId(request.user), Integer.parseInt(dealCode), names.get(dealCode));
            return Reply.json(true);
        }
        JsonObject issue = permittedIssue(request, "reportRadio");
        if (issue == null) {
            return notPermitted();
        }
        String from = request.param("dealOrgId");
        addIssueLog(issue, request, from, 40, "上报了事件");
        issue.getAsJsonArray("route").add(from);
        moveIssue(issue, organizations.get(from).get("parentId").getAsString(), 110);
        return Reply.json(issueFlag(true));
    }

    /** 上报乡镇: up to the township (level 20) above dealOrgId. */
    private Reply reportIssueToTown(Request request) {
        JsonObject issue = permittedIssue(request, "reportXZRadio");
        if (issue == null) {
            return notPermitted();
        }
        String from = request.param("dealOrgId");
        JsonObject town = organizations.get(from);
        while (orgLevel(town) < 20) {
            town = organizations.get(town.get("parentId").getAsString());
        }
        addIssueLog(issue, request, from, 41, "上报了乡镇(街道)");
        issue.getAsJsonArray("route").add(from);
        moveIssue(issue, town.get("id").getAsString(), 110);
        return Reply.json(issueFlag(true));
    }

    /** 办理: the handling result (issueDeal.*) of an org the issue was passed to; it goes back to that org. */
    private Reply handleIssue(Request request) {
        JsonObject issue = permittedIssue(request, "dealRadio");
        if (issue == null) {
            return notPermitted();
        }
        JsonObject deal = new JsonObject();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (param.getKey().startsWith("issueDeal.")) {
                deal.addProperty(param.getKey().substring("issueDeal.".length()), param.getValue());
            }
        }
        issue.add("issueDeal", deal);
        addIssueLog(issue, request, request.param("dealOrgId"), 20, "办理了事件");
        JsonArray route = issue.getAsJsonArray("route");
        moveIssue(issue, route.remove(route.size() - 1).getAsString(), 120);
        return Reply.json(issueFlag(true));
    }

    /** 协办: a co-handling org's reply; the issue stays where it is. */
    private Reply xbHandleIssue(Request request) {
        JsonObject issue = permittedIssue(request, "xbDealRadio");
        if (issue == null) {
            return notPermitted();
        }
        addIssueLog(issue, request, request.param("dealOrgId"), 21, "协办了事件");
        issue.getAsJsonArray("coOrgIds").remove(new com.google.gson.JsonPrimitive(request.param("dealOrgId")));
        return Reply.json(issueFlag(true));
    }

    /** 回退: back to the org it was passed on from, as a returned issue (130). */
    private Reply backIssue(Request request) {
        JsonObject issue = permittedIssue(request, "backToRadio");
        if (issue == null) {
            return notPermitted();
        }
        addIssueLog(issue, request, request.param("dealOrgId"), 30, "回退了事件");
        issue.addProperty("deadlineDays", request.intParam("operation.deadlineDays", 5));
        JsonArray route = issue.getAsJsonArray("route");
        moveIssue(issue, route.remove(route.size() - 1).getAsString(), 130);
        return Reply.json(issueFlag(true));
    }

    /** 办结: completed; it goes to the org that accepted it (else the reporting org) for the evaluation and closing audit (140). */
    private Reply completeIssue(Request request) {
        JsonObject issue = permittedIssue(request, "zjhfRadio");
        if (issue == null) {
            return notPermitted();
        }
        addIssueLog(issue, request, request.param("dealOrgId"), 50, "办结了事件");
        issue.addProperty("completedOrgId", request.param("dealOrgId"));
        moveIssue(issue, (issue.has("acceptOrgId") ? issue.get("acceptOrgId") : issue.get("createOrgId")).getAsString(), 140);
        return Reply.json(issueFlag(true));
    }

    /** 交办 and 转办: to targeOrgId (a child of dealOrgId, or a functional department), with co-handling tellOrgIds. */
    private Reply passIssue(Request request, String flag, int dealType, String description) {
        JsonObject issue = permittedIssue(request, flag);
        JsonObject target = organizations.get(String.valueOf(request.param("targeOrgId")));
        String from = request.param("dealOrgId");
        if (issue == null || target == null || (dealType == 60 ? !from.equals(target.get("parentId").getAsString()) : !functional(target))) {
            return notPermitted();
        }
        addIssueLog(issue, request, from, dealType, description + target.get("orgName").getAsString());
        issue.getAsJsonArray("route").add(from);
        JsonArray coOrgs = new JsonArray();
        if (request.param("tellOrgIds") != null) {
            for (String coOrg : request.param("tellOrgIds").split(",")) {
                coOrgs.add(coOrg);
            }
        }
        issue.add("coOrgIds", coOrgs);
        issue.addProperty("deadlineDays", request.intParam("operation.deadlineDays", 0));
        moveIssue(issue, target.get("id").getAsString(), 110);
        return Reply.json(issueFlag(true));
    }

    private Reply assignIssue(Request request) {
        return passIssue(request, "jbRadio", 60, "交办给");
    }

    private Reply transferIssue(Request request) {
        return passIssue(request, "zbRadio", 61, "转办给");
    }

    /** 延期申请: the handling time grows by operation.deadlineDays. */
    private Reply delayIssue(Request request) {
        JsonObject issue = permittedIssue(request, "yqsqRadio");
        if (issue == null) {
            return notPermitted();
        }
        addIssueLog(issue, request, request.param("dealOrgId"), 70, "申请延期" + request.intParam("operation.deadlineDays", 0) + "天");
        issue.addProperty("deadlineDays", (issue.has("deadlineDays") ? issue.get("deadlineDays").getAsInt() : 0)
                + request.intParam("operation.deadlineDays", 0));
        return Reply.json(issueFlag(true));
    }

    /** 批示: a leader's instruction on an unfinished issue of the jurisdiction (operation.issueId). */
    private Reply instructIssue(Request request) {
        JsonObject issue = request.param("operation.issueId") == null ? null : byId(issues, "id", request.param("operation.issueId"));
        JsonObject dealOrg = organizations.get(String.valueOf(request.param("dealOrgId")));
        if (!request.user.get("leader").getAsBoolean()) {
            return Reply.text(400, "无批示权限");
        }
        if (issue == null || dealOrg == null || issue.get("done").getAsBoolean() || !inOrg(issue.get("currentOrgId").getAsString(), dealOrg)) {
            return notPermitted();
        }
        addIssueLog(issue, request, dealOrg.get("id").getAsString(), 71, "批示了事件");
        return Reply.json(issueFlag(true));
    }

    /** 加急: an unfinished issue not urgent yet becomes urgent (1). */
    private Reply urgeIssue(Request request) {
        JsonObject issue = request.param("operation.issueId") == null ? null : byId(issues, "id", request.param("operation.issueId"));
        if (issue == null || issue.get("done").getAsBoolean() || issue.get("urgency").getAsInt() > 0) {
            return Reply.json(issueFlag(false));
        }
        issue.addProperty("urgency", 1);
        addIssueLog(issue, request, request.param("dealOrgId"), 72, "加急了事件");
        return Reply.json(issueFlag(true));
    }

    /** The closing-audit issue at keyId in dealOrgId's jurisdiction, or null. */
    private JsonObject auditedIssue(Request request) {
        JsonObject issue = issueByStep(request.param("keyId"));
        JsonObject dealOrg = organizations.get(String.valueOf(request.param("dealOrgId")));
        return issue == null || dealOrg == null || issue.get("done").getAsBoolean() || issue.get("stateCode").getAsInt() != 140
                || !inOrg(issue.get("currentOrgId").getAsString(), dealOrg) ? null : issue;
    }

    /** The closing-audit operations: 结案审核 always, 县级退办 at county level and above, 单位申请退办 below. */
    private Reply pendingIssueBtn(Request request) {
        if (auditedIssue(request) == null) {
            return Reply.text(400, "该事件不在结案审核中");
        }
        int level = orgLevel(organizations.get(request.param("dealOrgId")));
        JsonObject buttons = new JsonObject();
        buttons.addProperty("jashRadio", true);
        buttons.addProperty("doBackRadio", level >= 30);
        buttons.addProperty("unitBackRadio", level < 30);
        JsonObject result = new JsonObject();
        result.add("pendingIssueBtn", buttons);
        return Reply.json(result);
    }

    /** 结案审核: the issue is finished (150) with the audit's opinions. */
    private Reply closingAuditIssue(Request request) {
        JsonObject issue = auditedIssue(request);
        if (issue == null || request.param("issueConfirmationApi.serviceAttitudeOpinionId") == null
                || request.param("issueConfirmationApi.managementOpinionId") == null) {
            return Reply.json(issueFlag(false));
        }
        JsonObject audit = new JsonObject();
        for (Map.Entry<String, String> param : request.params.entrySet()) {
            if (param.getKey().startsWith("issueConfirmationApi.")) {
                audit.addProperty(param.getKey().substring("issueConfirmationApi.".length()), param.getValue());
            }
        }
        issue.add("closingAudit", audit);
        addIssueLog(issue, request, request.param("dealOrgId"), 90, "结案审核通过");
        moveIssue(issue, issue.get("currentOrgId").getAsString(), 150);
        issue.addProperty("done", true);
        return Reply.json(issueFlag(true));
    }

    /** 县级退办 and 单位申请退办: back to the org that completed it, to be handled again (120). */
    private Reply withdrawCompletedIssue(Request request) {
        JsonObject issue = auditedIssue(request);
        if (issue == null) {
            return Reply.json(issueFlag(false));
        }
        addIssueLog(issue, request, request.param("dealOrgId"), 91, "退办了事件");
        issue.addProperty("deadlineDays", request.intParam("operation.deadlineDays", 5));
        moveIssue(issue, issue.get("completedOrgId").getAsString(), 120);
        return Reply.json(issueFlag(true));
    }

    /** 评价: the reporter's evaluation of a completed issue waiting for its closing audit (140); kept as its petConfirmation. */
    private Reply evaluateIssue(Request request) {
        String id = request.param("issueConfirmationApi.issueId");
        JsonObject issue = id == null ? null : byId(issues, "id", id);
        JsonObject dealOrg = organizations.get(String.valueOf(request.param("dealOrgId")));
        if (issue == null || dealOrg == null || issue.get("stateCode").getAsInt() != 140 || issue.get("done").getAsBoolean()
                || !inOrg(issue.get("currentOrgId").getAsString(), dealOrg)) {
            return Reply.json(issueFlag(false));
        }
        JsonObject confirmation = new JsonObject();
        confirmation.addProperty("id", "c" + id);
        confirmation.addProperty("feedbackPerson", request.param("issueConfirmationApi.feedbackPerson"));
        confirmation.add("serviceAttitudeOpinion", dictEntry("反映人意见", String.valueOf(request.param("issueConfirmationApi.serviceAttitudeOpinionId"))));
        confirmation.add("managementOpinion", dictEntry("反映人意见", String.valueOf(request.param("issueConfirmationApi.managementOpinionId"))));
        confirmation.addProperty("petitonEvaluate", request.param("issueConfirmationApi.petitonEvaluate"));
        issue.add("confirmation", confirmation);
        addIssueLog(issue, request, dealOrg.get("id").getAsString(), 95, "评价了事件");
        return Reply.json(issueFlag(true));
    }

    private static JsonObject unitRow(JsonObject org) {
        JsonObject unit = new JsonObject();
        unit.add("label", org.get("orgName"));
        unit.add("value", org.get("id"));
        return unit;
    }

    /** 主办单位 for 交办 (and its co-units): the units directly under dealOrgId but exceptIds. */
    private Reply hostUnits(Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("dealOrgId")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("dealOrgId"));
        }
        List<String> except = java.util.Arrays.asList(String.valueOf(request.param("exceptIds")).split(","));
        JsonArray units = new JsonArray();
        for (JsonObject child : children(org)) {
            if (!except.contains(child.get("id").getAsString())) {
                units.add(unitRow(child));
            }
        }
        JsonObject result = new JsonObject();
        result.add("autoCompletePersonnelDatas", units);
        return Reply.json(result);
    }

    /** 转办单位: the functional departments but exceptIds. */
    private Reply transferUnits(Request request) {
        List<String> except = java.util.Arrays.asList(String.valueOf(request.param("exceptIds")).split(","));
        JsonArray units = new JsonArray();
        for (JsonObject org : organizations.values()) {
            if (functional(org) && !except.contains(org.get("id").getAsString())) {
                units.add(unitRow(org));
            }
        }
        return Reply.json(units);
    }

    /** The contacts of the units orgId (comma-separated), as User rows. */
    private Reply hostUnitContacts(Request request) {
        List<String> orgIds = java.util.Arrays.asList(String.valueOf(request.param("orgId")).split(","));
        JsonArray result = new JsonArray();
        for (JsonObject contact : contacts) {
            if (orgIds.contains(contact.get("orgId").getAsString())) {
                JsonObject user = new JsonObject();
                user.add("id", contact.get("id"));
                user.add("name", contact.get("name"));
                user.add("mobile", contact.get("mobile"));
                result.add(user);
            }
        }
        return Reply.json(result);
    }

    /** A register's store (veterans, petitioners, nineSmalls, keyUnits), for tests to look into. */
    public List<JsonObject> register(String name) {
        switch (name) {
            case "veterans":
                return veterans;
            case "petitioners":
                return petitioners;
            case "nineSmalls":
                return nineSmalls;
            default:
                return keyUnits;
        }
    }

    /** The dictionary fields of a register person and their domains; stored as the entry id. */
    private static final String[][] REGISTER_DICTS = {{"gender", "性别"}, {"maritalState", "婚姻状况"}, {"nation", "民族"},
            {"politicalBackground", "政治面貌"}, {"career", "职业"}, {"faith", "宗教信仰"}};
    private static final String[] REGISTER_TEXTS = {"name", "idCardNo", "birthday", "mobileNumber", "telephone", "workUnit",
            "usedName", "schoolStr", "careerText", "province", "city", "district", "placeProvince", "placeCity",
            "placeDistrict", "presentProvince", "presentCity", "presentDistrict", "nativePlaceAddress"};

    /** People of organizationId and the organisations under it, newest first; keyField (when given) matches name, id card or mobile. */
    private Reply registerPeopleList(List<JsonObject> store, String keyField, Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("organizationId")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("organizationId"));
        }
        String keyword = keyField == null ? null : request.param(keyField);
        List<JsonObject> rows = new ArrayList<>();
        for (int i = store.size() - 1; i >= 0; i--) {
            JsonObject person = store.get(i);
            if (inOrg(person.get("orgId").getAsString(), org) && (keyword == null
                    || registerText(person, "name").contains(keyword) || registerText(person, "idCardNo").contains(keyword)
                    || registerText(person, "mobileNumber").contains(keyword))) {
                rows.add(registerPersonBean(person));
            }
        }
        return Reply.json(page(rows, request));
    }

    private Reply registerPersonView(List<JsonObject> store, Request request) {
        JsonObject person = byId(store, "id", String.valueOf(request.param("population.id")));
        return person == null ? Reply.text(404, "no person " + request.param("population.id")) : Reply.json(registerPersonBean(person));
    }

    /** mode add (of the register's attentionPopulationType) or edit (population.id); a file part is the new photo. */
    private Reply registerPersonSave(List<JsonObject> store, String type, String[] flags, String required, Request request) {
        String mode = String.valueOf(request.param("mode"));
        JsonObject person = "edit".equals(mode) ? byId(store, "id", String.valueOf(request.param("population.id"))) : new JsonObject();
        if (person == null) {
            return Reply.text(404, "no person " + request.param("population.id"));
        }
        if (!"edit".equals(mode) && !("add".equals(mode) && type.equals(request.param("population.attentionPopulationType")))) {
            return Reply.text(400, "unknown mode " + mode + " for " + request.param("population.attentionPopulationType"));
        }
        JsonObject changed = person.deepCopy();
        String error = readRegisterPerson(request, changed, flags, required);
        if (error != null) {
            return Reply.text(400, error);
        }
        if ("edit".equals(mode)) {
            store.set(store.indexOf(person), changed);
        } else {
            changed.addProperty("id", nextId(store));
            changed.addProperty("actualPopulationType", request.param("population.actualPopulationType"));
            changed.addProperty("createDate", LocalDate.now().toString());
            store.add(changed);
        }
        return Reply.json(registerPersonBean(changed));
    }

    /** Checks the population.* fields and, when they pass, writes them into person; else the reason. */
    private String readRegisterPerson(Request request, JsonObject person, String[] flags, String required) {
        for (String[] field : new String[][] {{"idCardNo", "公民身份号码"}, {"name", "姓名"}, {"birthday", "出生日期"},
                {"nativePlaceAddress", "户籍门(楼)详址"}, {required, "安置情况"}}) {
            if (field[0] != null && request.param("population." + field[0]) == null) {
                return field[1] + "不能为空";
            }
        }
        String orgId = String.valueOf(request.param("population.organization.id"));
        if (!organizations.containsKey(orgId)) {
            return "所属网格不存在";
        }
        boolean haveHouse = "true".equals(request.param("population.isHaveHouse"));
        if (haveHouse && request.param("population.currentAddress") == null) {
            return "现住门(楼)详址不能为空";
        }
        for (String[] dict : REGISTER_DICTS) {
            String id = request.param("population." + dict[0] + ".id");
            if ((id != null || dict[0].equals("gender")) && dictEntry(dict[1], id) == null) {
                return dict[1] + "不正确";
            }
        }
        person.addProperty("orgId", orgId);
        for (String[] dict : REGISTER_DICTS) {
            person.addProperty(dict[0], request.param("population." + dict[0] + ".id"));
        }
        for (String text : REGISTER_TEXTS) {
            person.addProperty(text, request.params.getOrDefault("population." + text, ""));
        }
        person.addProperty("isHaveHouse", haveHouse);
        person.addProperty("currentAddress", haveHouse ? request.param("population.currentAddress") : null);
        person.addProperty("noHouseReason", haveHouse ? null : request.param("population.noHouseReason"));
        for (String flag : flags) {
            person.addProperty(flag, "1".equals(request.param("population." + flag)) ? 1 : 0);
        }
        if (required != null) {
            person.addProperty(required, request.param("population." + required));
        }
        if (!request.files.isEmpty()) {
            person.addProperty("imgUrl", upload(request).body.split(",")[0]);
        }
        return null;
    }

    /** A stored person as the app reads it: organisation, dictionary entries, absolute photo URL and the joined addresses. */
    private JsonObject registerPersonBean(JsonObject person) {
        JsonObject bean = person.deepCopy();
        bean.add("organization", orgRef(bean.remove("orgId").getAsString()));
        for (String[] dict : REGISTER_DICTS) {
            JsonElement id = person.get(dict[0]);
            bean.add(dict[0], id == null || id.isJsonNull() ? com.google.gson.JsonNull.INSTANCE : dictEntry(dict[1], id.getAsString()).deepCopy());
        }
        if (person.has("imgUrl") && !person.get("imgUrl").isJsonNull()) {
            bean.addProperty("imgUrl", "http://127.0.0.1:" + port() + person.get("imgUrl").getAsString());
        }
        bean.addProperty("detailNativeAddress", registerText(person, "province") + registerText(person, "city") + registerText(person, "district"));
        bean.addProperty("placeDetailNativeAddress", registerText(person, "placeProvince") + registerText(person, "placeCity")
                + registerText(person, "placeDistrict"));
        bean.addProperty("presentDetailNativeAddress", registerText(person, "presentProvince") + registerText(person, "presentCity")
                + registerText(person, "presentDistrict"));
        return bean;
    }

    private static String registerText(JsonObject record, String field) {
        JsonElement value = record.get(field);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    /** Places of orgId and the organisations under it, newest first; prefix.name (when given) filters by name. */
    private Reply registerPlaceList(List<JsonObject> store, String prefix, Request request) {
        JsonObject org = organizations.get(String.valueOf(request.param("orgId")));
        if (org == null) {
            return Reply.text(404, "no organization " + request.param("orgId"));
        }
        String name = request.param(prefix + ".name");
        List<JsonObject> rows = new ArrayList<>();
        for (int i = store.size() - 1; i >= 0; i--) {
            JsonObject place = store.get(i);
            if (inOrg(place.get("orgId").getAsString(), org) && (name == null || registerText(place, "name").contains(name))) {
                rows.add(registerPlaceBean(place));
            }
        }
        return Reply.json(page(rows, request));
    }

    private Reply registerPlaceView(List<JsonObject> store, String prefix, Request request) {
        JsonObject place = byId(store, "id", String.valueOf(request.param(prefix + ".id")));
        return place == null ? Reply.text(404, "no place " + request.param(prefix + ".id")) : Reply.json(registerPlaceBean(place));
    }

    /** mode add or edit (prefix.id); the type is an entry of typeDomain under prefix.typeField.id. */
    private Reply registerPlaceSave(List<JsonObject> store, String prefix, String typeField, String typeDomain, Request request) {
        String mode = String.valueOf(request.param("mode"));
        JsonObject place = "edit".equals(mode) ? byId(store, "id", String.valueOf(request.param(prefix + ".id")))
                : "add".equals(mode) ? new JsonObject() : null;
        if (place == null) {
            return Reply.text(404, "no place " + request.param(prefix + ".id") + " for mode " + mode);
        }
        String orgId = String.valueOf(request.param(prefix + ".organization.id"));
        String typeId = request.param(prefix + "." + typeField + ".id");
        if (request.param(prefix + ".name") == null || request.param(prefix + ".address") == null) {
            return Reply.text(400, "名称和地址不能为空");
        }
        if (!organizations.containsKey(orgId)) {
            return Reply.text(400, "所属网格不存在");
        }
        if (dictEntry(typeDomain, typeId) == null) {
            return Reply.text(400, "类型不正确");
        }
        JsonObject changed = place.deepCopy();
        changed.addProperty("orgId", orgId);
        changed.addProperty("typeField", typeField);
        changed.addProperty("typeDomain", typeDomain);
        changed.addProperty("typeId", typeId);
        for (String text : new String[] {"name", "address", "principal", "principalPhone"}) {
            changed.addProperty(text, request.params.getOrDefault(prefix + "." + text, ""));
        }
        if ("edit".equals(mode)) {
            store.set(store.indexOf(place), changed);
        } else {
            changed.addProperty("id", nextId(store));
            changed.addProperty("createDate", LocalDate.now().toString());
            store.add(changed);
        }
        return Reply.json(registerPlaceBean(changed));
    }

    private JsonObject registerPlaceBean(JsonObject place) {
        JsonObject bean = place.deepCopy();
        bean.add("organization", orgRef(bean.remove("orgId").getAsString()));
        bean.remove("typeDomain");
        bean.remove("typeId");
        bean.add(bean.remove("typeField").getAsString(),
                dictEntry(place.get("typeDomain").getAsString(), place.get("typeId").getAsString()).deepCopy());
        return bean;
    }

    /** Removes the records of the comma-separated ids; answers true. */
    private static Reply registerDelete(List<JsonObject> store, String ids) {
        Reply reply = deleteSelected(store, "id", ids);
        return reply.status == 200 ? Reply.json(true) : reply;
    }

    private static JsonObject page(List<JsonObject> all, Request request) {
        int rows = Math.max(request.intParam("rows", all.size()), 1);
        int page = Math.max(request.intParam("page", 1), 1);
        JsonArray pageRows = new JsonArray();
        for (int i = (page - 1) * rows; i < Math.min(page * rows, all.size()); i++) {
            pageRows.add(all.get(i));
        }
        JsonObject result = new JsonObject();
        result.addProperty("page", page);
        result.addProperty("total", (all.size() + rows - 1) / rows);
        result.addProperty("records", all.size());
        result.add("rows", pageRows);
        return result;
    }

    private List<JsonObject> children(JsonObject parent) {
        List<JsonObject> result = new ArrayList<>();
        for (JsonObject org : organizations.values()) {
            JsonElement parentId = org.get("parentId");
            if (parentId != null && !parentId.isJsonNull() && parentId.getAsString().equals(parent.get("id").getAsString())) {
                result.add(org);
            }
        }
        return result;
    }

    private static String userOrgId(JsonObject user) {
        return user == null ? null : user.get("orgId").getAsString();
    }

    private void exchange(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (RuntimeException e) {
            reply = Reply.text(500, String.valueOf(e));
        }
        byte[] body = reply.bytes != null ? reply.bytes : reply.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        for (Map.Entry<String, String> header : reply.headers.entrySet()) {
            exchange.getResponseHeaders().add(header.getKey(), header.getValue());
        }
        exchange.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new LinkedHashMap<>();
        List<FilePart> files = new ArrayList<>();
        parseQuery(exchange.getRequestURI().getRawQuery(), params);
        byte[] body;
        try (InputStream in = exchange.getRequestBody()) {
            body = in.readAllBytes();
        }
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (contentType.startsWith("multipart/form-data") && boundary.find()) {
            parseMultipart(body, boundary.group(1), params, files);
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8), params);
        }

        if (path.startsWith(UPLOAD_DIR)) {
            return storedFile(path);
        }
        Handler handler = routes.get(path);
        if (handler == null) {
            return Reply.text(404, "no handler for " + path);
        }
        String sessionId = sessionId(exchange.getRequestHeaders().getFirst("Cookie"));
        String userName = sessionId == null ? null : sessions.get(sessionId);
        JsonObject user = userName == null ? null : users.get(userName);
        if (user == null && !path.equals(LOGIN)) {
            return Reply.text(401, "not logged in");
        }
        Request request = new Request(exchange.getRequestMethod(), path, params, sessionId, user);
        request.files.addAll(files);
        return handler.handle(request);
    }

    private static String sessionId(String cookieHeader) {
        if (cookieHeader == null) {
            return null;
        }
        for (String cookie : cookieHeader.split(";")) {
            String[] pair = cookie.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(SESSION_COOKIE)) {
                return pair[1];
            }
        }
        return null;
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            String[] nameValue = pair.split("=", 2);
            into.put(URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8),
                    nameValue.length > 1 ? URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "");
        }
    }

    private static void parseMultipart(byte[] body, String boundary, Map<String, String> into, List<FilePart> files) {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            Matcher name = PART_NAME.matcher(headers);
            if (!name.find()) {
                continue;
            }
            String value = part.substring(headerEnd + 4);
            if (value.endsWith("\r\n")) {
                value = value.substring(0, value.length() - 2);
            }
            Matcher fileName = PART_FILENAME.matcher(headers);
            if (fileName.find()) {
                files.add(new FilePart(utf8(name.group(1)), utf8(fileName.group(1)), value.getBytes(StandardCharsets.ISO_8859_1)));
                continue;
            }
            into.put(utf8(name.group(1)), utf8(value));
        }
    }

    private static String utf8(String latin1) {
        return new String(latin1.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
    }
}
