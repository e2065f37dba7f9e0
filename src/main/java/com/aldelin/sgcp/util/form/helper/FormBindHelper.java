/*
 * Supplies, for each module code, an ordered table that ties each view id on a form screen to an
 * ActionItem. The item carries the field name, the request parameter key and the label, plus
 * chained settings such as a required message, a length limit, a named validator or a handler
 * name. getFieldAnnotations builds a code's table through buildFields on first request and caches
 * it in the shared static map. Both it and removeHandler lock on the class, so building and
 * dropping never interleave. getDefaultHandlers returns fresh FieldHandler instances keyed by
 * their @Tags names, and inflateView puts a true/false value onto a checked-state view.
 */
package com.aldelin.sgcp.util.form.helper;

import android.view.View;
import android.widget.CompoundButton;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.annotation.Tags;
import com.aldelin.sgcp.util.binding.widget.CheckBoxBinder;
import com.aldelin.sgcp.util.binding.widget.MultiOptionalBinder;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder;
import com.aldelin.sgcp.util.form.FieldHandler;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.widget.SettingCheckView;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * The field definitions of each form, by module code, and the default field handlers. A form's
 * definitions are built on first use and kept until removeHandler drops them.
 */
public class FormBindHelper {

    /**
     * Names passed to ActionItem.handler in buildFields: OPTIONAL marks the option-chooser fields,
     * and CHECKBOX marks only the two flag fields of the Issue form.
     */
    private static final String OPTIONAL = "optional";
    private static final String CHECKBOX = "checkbox";

    /**
     * Cache of built tables by module code. It is touched only inside the synchronized static
     * methods, which lock on the class, so two concurrent first requests for one code still build
     * its table once.
     */
    private static final HashMap<String, LinkedHashMap<Integer, ActionItem>> forms =
            new HashMap<String, LinkedHashMap<Integer, ActionItem>>();

    /**
     * The fields of the form with this module code, keyed by view id in screen order; empty for an
     * unknown code.
     */
    public static synchronized LinkedHashMap<Integer, ActionItem> getFieldAnnotations(String key) {
        // A miss builds the table and caches it, including the empty table built for an unknown
        // code, so later calls for the same code get the very same map object. The cached map
        // itself is returned, not a copy, so a caller that changes it changes what every later
        // caller sees until removeHandler drops it.
        LinkedHashMap<Integer, ActionItem> fields = forms.get(key);
        if (fields == null) {
            fields = buildFields(key);
            forms.put(key, fields);
        }
        return fields;
    }

    /**
     * Drops a code's cached table. The next getFieldAnnotations for that code builds new
     * ActionItem objects, so items handed out before stay separate from those handed out
     * afterwards.
     */
    public static synchronized void removeHandler(String key) {
        forms.remove(key);
    }

    /**
     * One new instance of each handler, under every name its @Tags annotation gives.
     */
    public static HashMap<String, FieldHandler> getDefaultHandlers() {
        // Not synchronized and touches no shared state: each call makes its own three handler
        // instances, so no two callers share handler objects.
        HashMap<String, FieldHandler> handlers = new HashMap<String, FieldHandler>();
        FieldHandler[] instances = {
                new OptionalFieldBinder(), new MultiOptionalBinder(), new CheckBoxBinder()
        };
        for (FieldHandler handler : instances) {
            // getAnnotation returns null for a class without @Tags, so every handler class listed
            // above must carry it or this line throws NullPointerException. One instance is stored
            // under each of its names; if two classes list the same name, the later one in the
            // array wins because put replaces.
            for (String name : handler.getClass().getAnnotation(Tags.class).values()) {
                handlers.put(name, handler);
            }
        }
        return handlers;
    }

    /**
     * Puts value on views whose value is a checked state: a CheckBox or SettingCheckView takes a
     * Boolean or "true"/"false". Returns false, leaving the view as it is, for other views and
     * values.
     */
    public static boolean inflateView(ActionItem act, View view, Object value) {
        if (value == null) {
            return false;
        }
        // toString lets a Boolean and a String both pass, since Boolean.TRUE and "true" both give
        // "true". The test is case-sensitive, so "TRUE" or "1" returns false and leaves the view
        // unchanged.
        String text = value.toString();
        if (!text.equals("true") && !text.equals("false")) {
            return false;
        }
        // CompoundButton covers CheckBox and its relatives such as Switch. SettingCheckView is
        // tested afterwards, so a view that is both takes this first branch.
        if (view instanceof CompoundButton) {
            ((CompoundButton) view).setChecked(Boolean.parseBoolean(text));
            return true;
        }
        if (view instanceof SettingCheckView) {
            ((SettingCheckView) view).setChecked(Boolean.parseBoolean(text));
            return true;
        }
        return false;
    }

    /**
     * Keyed by view id, so adding an id twice in one table replaces the earlier item while that id
     * keeps its original place in the order. Returns the new item so buildFields can chain
     * settings onto it.
     */
    private static ActionItem add(LinkedHashMap<Integer, ActionItem> fields, int viewId, String name,
            String key, String label) {
        ActionItem item = new ActionItem(viewId, name, key, label);
        fields.put(viewId, item);
        return item;
    }

    /**
     * Each branch lists its form's fields in screen order, which the LinkedHashMap keeps. The code
     * match is exact and case-sensitive; any other code, including null, gives an empty table.
     * Several forms reuse the same view ids with different parameter keys, such as R.id.name and
     * R.id.address in addPerson, NineSmall and ImportantPlace, or R.id.work_attitude in both
     * evaluation forms. That reuse is why tables are kept per code rather than per view id.
     */
    private static LinkedHashMap<Integer, ActionItem> buildFields(String key) {
        LinkedHashMap<Integer, ActionItem> f = new LinkedHashMap<Integer, ActionItem>();
        if ("Issue".equals(key)) {
            add(f, R.id.issue_name, "issue_name", "issue.subject", "事件名称")
                    .required("请输入事件名称").maxLength(50);
            add(f, R.id.issue_position, "issue_position", "issue.occurLocation", "发生地点")
                    .required("请输入发生地点").maxLength(100);
            add(f, R.id.issue_time, "issue_time", "issue.occurDate", "发生时间")
                    .required("请选择发生时间");
            add(f, R.id.issue_people_count, "issue_people_count", "issue.relatePeopleCount", "涉及人数");
            add(f, R.id.issue_people, "issue_people", "issue.mainCharacters", "主要当事人").maxLength(50);
            add(f, R.id.issue_scale, "issue_scale", "issue.issueKind.id", "事件性质")
                    .handler(OPTIONAL).required("请选择事件性质");
            // The Issue form's two flag fields use the CHECKBOX handler and, unlike its text
            // fields, get no length limit.
            add(f, R.id.issue_important, "issue_important", "issue.important", "重大事件").handler(CHECKBOX);
            add(f, R.id.issue_urgency, "issue_urgency", "issue.isEmergency", "紧急事件").handler(CHECKBOX);
            add(f, R.id.mediate_department, "mediate_department", "issue.handleOrg", "化解部门").maxLength(50);
            add(f, R.id.mediate_person, "mediate_person", "issue.handleOwner", "化解责任人").maxLength(20);
            add(f, R.id.mediation_way, "mediation_way", "issue.handleWay.id", "化解方式").handler(OPTIONAL);
            add(f, R.id.mediate_description, "mediate_description", "issue.handleSituation", "化解情况")
                    .maxLength(500);
        } else if ("addPerson".equals(key)) {
            add(f, R.id.name, "name", "partyName", "姓名");
            add(f, R.id.papers_type, "papers_type", "certifivateType.id", "证件类型").handler(OPTIONAL);
            add(f, R.id.papers_number, "papers_number", "certifivateNumber", "证件号码");
            add(f, R.id.contacts, "contacts", "partyLinkPattern", "联系方式");
            add(f, R.id.address, "address", "partyAddress", "地址");
        } else if ("MyEvent".equals(key)) {
            add(f, R.id.input_issue_name, "input_issue_name", "apiClueSyncVo.name", "事件名称").maxLength(50);
            add(f, R.id.input_party_name, "input_party_name", "apiClueSyncVo.partiesName", "当事人")
                    .maxLength(20);
            // The mobile check is named by the string "isValidMobile" and paired with its error
            // message; this field gets no maxLength. The ServiceMember form reuses the same
            // validator name.
            add(f, R.id.input_mobile, "input_mobile", "apiClueSyncVo.mobile", "联系电话")
                    .validator("isValidMobile", "请输入正确的手机号码");
            add(f, R.id.input_address, "input_address", "apiClueSyncVo.address", "发生现场").maxLength(100);
        } else if ("Evaluate_My_Issue".equals(key)) {
            add(f, R.id.work_attitude, "work_attitude", "operation.serviceAttitudeOpinionId", "工作态度意见")
                    .handler(OPTIONAL);
            add(f, R.id.handle_attitude, "handle_attitude", "operation.managementOpinionId", "办理结果意见")
                    .handler(OPTIONAL);
        } else if ("Evaluate_Completed_Issue".equals(key)) {
            add(f, R.id.feedback_people, "feedback_people", "issueConfirmationApi.feedbackPerson", "反映人");
            add(f, R.id.work_attitude, "work_attitude", "issueConfirmationApi.serviceAttitudeOpinionId",
                    "工作态度意见").handler(OPTIONAL);
            add(f, R.id.handle_attitude, "handle_attitude", "issueConfirmationApi.managementOpinionId",
                    "办理结果意见").handler(OPTIONAL);
        } else if ("ServiceRecordSelectObject".equals(key)) {
            // All three search filters use OPTIONAL and are required. Their parameter keys are
            // bare names (orgId, type, subType) with no object prefix, unlike the other forms.
            add(f, R.id.service_record_object_search_org, "service_record_object_search_org", "orgId", "所属辖区")
                    .handler(OPTIONAL).required("请选择所属辖区");
            add(f, R.id.service_record_object_search_type, "service_record_object_search_type", "type", "对象类型")
                    .handler(OPTIONAL).required("请选择对象类型");
            add(f, R.id.service_record_object_search_secong_type, "service_record_object_search_secong_type",
                    "subType", "对象子类型").handler(OPTIONAL).required("请选择对象子类型");
        } else if ("WorkDiary".equals(key)) {
            add(f, R.id.inputview_workdiary_person, "inputview_workdiary_person", "workDiary.workUserName", "工作人员")
                    .required("请输入工作人员").maxLength(20);
            add(f, R.id.inputview_workdiary_time, "inputview_workdiary_time", "workDiary.workTime", "工作时间")
                    .required("请选择工作时间");
            add(f, R.id.inputview_workdiary_position, "inputview_workdiary_position", "workDiary.workPlace", "工作地点")
                    .required("请输入工作地点").maxLength(100);
            add(f, R.id.input_workdiary_content, "input_workdiary_content", "workDiary.workContent", "工作内容");
        } else if ("ServiceRecord".equals(key)) {
            add(f, R.id.service_record_time, "service_record_time", "serviceRecord.occurDate", "服务时间")
                    .required("请选择服务时间");
            add(f, R.id.service_record_position, "service_record_position", "serviceRecord.occurPlace", "服务地点")
                    .required("请输入服务地点").maxLength(100);
            add(f, R.id.service_record_members, "service_record_members", "serviceRecord.serviceMembers", "服务成员")
                    .required("请选择服务成员");
            add(f, R.id.service_record_objects, "service_record_objects", "serviceRecord.serviceObjects", "服务对象")
                    .required("请选择服务对象");
        } else if ("Moodlog".equals(key)) {
            add(f, R.id.moodlog_title, "moodlog_title", "peopleLog.title", "标题")
                    .required("请输入标题").maxLength(50);
            add(f, R.id.moodlog_belonger, "moodlog_belonger", "peopleLog.belonger", "所属人")
                    .required("请输入所属人").maxLength(20);
            add(f, R.id.moodlog_publishdate, "moodlog_publishdate", "peopleLog.publishDate", "发布日期")
                    .required("请选择发布日期");
            add(f, R.id.moodlog_address, "moodlog_address", "peopleLog.address", "地点").maxLength(100);
            add(f, R.id.moodlog_content, "moodlog_content", "peopleLog.contents", "内容").required("请输入内容");
            add(f, R.id.moodlog_summary, "moodlog_summary", "peopleLog.summary", "总结");
        } else if ("ServiceMember".equals(key)) {
            add(f, R.id.inputview_teammember_name, "inputview_teammember_name", "serviceTeamMemberBase.name", "姓名")
                    .required("请输入姓名").maxLength(20);
            add(f, R.id.inputview_teammember_gender, "inputview_teammember_gender", "serviceTeamMemberBase.gender.id",
                    "性别").handler(OPTIONAL).required("请选择性别");
            add(f, R.id.inputview_teammember_birthday, "inputview_teammember_birthday", "serviceTeamMemberBase.birthday",
                    "出生年份");
            add(f, R.id.inputview_teammember_job, "inputview_teammember_job", "serviceTeamMemberBase.job", "职务")
                    .maxLength(50);
            add(f, R.id.inputview_teammember_unit, "inputview_teammember_unit", "serviceTeamMemberBase.unit", "单位")
                    .maxLength(50);
            add(f, R.id.inputview_teammember_unitjob, "inputview_teammember_unitjob", "serviceTeamMemberBase.unitJob",
                    "单位职务").maxLength(50);
            add(f, R.id.inputview_teammember_mobile, "inputview_teammember_mobile", "serviceTeamMemberBase.mobile",
                    "手机号码").validator("isValidMobile", "请输入正确的手机号码");
            add(f, R.id.inputview_teammember_homephone, "inputview_teammember_homephone",
                    "serviceTeamMemberBase.homePhone", "固定电话").maxLength(20);
            add(f, R.id.inputview_teammember_remark, "inputview_teammember_remark", "serviceTeamMemberBase.remark",
                    "备注").maxLength(200);
        } else if ("ServiceTeamNew".equals(key)) {
            // The ServiceTeamNew table holds a single field, the team type chooser.
            add(f, R.id.fragment_add_serviceteam_team_type, "fragment_add_serviceteam_team_type",
                    "serviceTeam.teamType.id", "团队类别").handler(OPTIONAL);
        } else if ("NineSmall".equals(key)) {
            add(f, R.id.name, "name", "nineSmall.name", "名称").maxLength(50);
            add(f, R.id.address, "address", "nineSmall.address", "地址").maxLength(100);
            add(f, R.id.person, "person", "nineSmall.principal", "负责人").maxLength(20);
            add(f, R.id.phone, "phone", "nineSmall.principalPhone", "联系电话").maxLength(20);
        } else if ("ImportantPlace".equals(key)) {
            add(f, R.id.name, "name", "keyUnit.name", "名称").maxLength(50);
            add(f, R.id.address, "address", "keyUnit.address", "地址").maxLength(100);
            add(f, R.id.person, "person", "keyUnit.principal", "负责人").maxLength(20);
            add(f, R.id.phone, "phone", "keyUnit.principalPhone", "联系电话").maxLength(20);
        }
        return f;
    }
}
