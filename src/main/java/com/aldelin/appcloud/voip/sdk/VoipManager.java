/*
 * Runs voice and video calls for the app. init checks the config, starts the engine, applies codec
 * entries and registers three push-message listeners. Outgoing calls build an Intent for a
 * waiting, conversation or web page, fill it from the config, start it, and send a call message
 * through CallMessageSender. Incoming "callvideo" messages pick a page by status, while "callResp"
 * and "kickResp" payloads are parsed and reposted on EventBus. The flags isRoomCreator and
 * isActiveJoinRoom are set by one call and read when a later Intent is built, and a main-looper
 * Handler posts a timeout event that cancelWaitDeadLine clears.
 */
package com.aldelin.appcloud.voip.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.aldelin.appcloud.msgpush.sdk.MsgPushManager;
import com.aldelin.appcloud.msgpush.sdk.listener.IMsgListener;
import com.aldelin.appcloud.voip.sdk.codec.VideoDecoderProperty;
import com.aldelin.appcloud.voip.sdk.codec.VideoEncoderProperty;
import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.calllib.CallAction;
import com.aldelin.message.CallMessageSender;
import com.aldelin.message.CallStateConstant;
import com.aldelin.message.common.MessageBean;
import com.aldelin.message.common.TextUtil;
import com.aldelin.messagecenter.api.data.CallRespData;
import com.aldelin.messagecenter.api.data.CallVideoData;
import com.aldelin.voip.CallActivity;
import com.aldelin.voip.WaitingActivity;
import com.aldelin.voip.WebCallActivity;
import com.aldelin.voip.util.WebRtcLog;

import java.util.List;
import java.util.UUID;

import org.greenrobot.eventbus.EventBus;

public class VoipManager implements IVoipManager {

    /**
     * Built lazily by getInstance; every caller shares this one object and so shares its flags and
     * handler.
     */
    private static VoipManager instance;
    /**
     * Saved by init and used for every startActivity call and page class.
     */
    private Context context;
    /**
     * Created in init on the main looper and null until then, which is why cancelWaitDeadLine
     * checks it.
     */
    private Handler handler;
    private MsgPushManager msgPushManager;
    /**
     * Null until init succeeds; the call and page methods read URLs, keys, timeouts and custom
     * page classes from it.
     */
    private VoipConfig voipConfig;
    /**
     * True from a successful init until close or forceClose; it makes init run only once and gates
     * the connect and invite methods.
     */
    private boolean isInited;
    /**
     * Sent to the page as EXTRA_ROOM_CREATOR; set true when this side creates a room and invites
     * others, and false when an incoming calling message arrives.
     */
    private boolean isRoomCreator;
    /**
     * Chooses between the conversation page and the waiting page in getManyPeopleIntent; it starts
     * true so a plain join opens the conversation page.
     */
    private boolean isActiveJoinRoom;

    private VoipManager() {
        // The push client is fetched once here; every listener, login check and logout goes
        // through it.
        msgPushManager = MsgPushManager.getInstance();
        isInited = false;
        isRoomCreator = false;
        isActiveJoinRoom = true;
    }

    public Context getContext() {
        return context;
    }

    public static VoipManager getInstance() {
        // The outer check skips the lock once the instance exists; the inner check stops two
        // threads that both passed the outer one from each building an instance.
        if (instance == null) {
            synchronized (VoipManager.class) {
                if (instance == null) {
                    instance = new VoipManager();
                }
            }
        }
        return instance;
    }

    @Override
    public void init(Context context, VoipConfig voipConfig) throws Exception {
        // A repeated init returns without touching the stored context or config, so a different
        // config passed later is ignored.
        if (isInited) {
            return;
        }
        // Precondition: the config must be non-null and report ready; otherwise the exception
        // leaves all state unchanged.
        if (!voipConfig.isReady()) {
            throw new Exception("初始化参数不全：必须设置appKey,cmpServer,snifferServer");
        }
        // Set before the engine and listener setup, so a second call returns early even if a step
        // below throws.
        isInited = true;
        this.context = context;
        this.voipConfig = voipConfig;
        // Bound to the main looper so the timeout runnable runs on the UI thread whichever thread
        // called init.
        handler = new Handler(context.getMainLooper());
        VoipEngine.init(context, voipConfig.getCmpServer(), voipConfig.getSnifferServer());
        initCodecHwProperties(this.voipConfig);
        // Listeners are registered only after the config and handler are stored, because their
        // callbacks read both.
        onCallVideoListener();
        onCallResp();
        onKickResp();
    }

    /**
     * Applies the configured codec entries through the same WebRtcLog calls used by
     * addVideoHwDecoder and addVideoHwEncoder.
     */
    private void initCodecHwProperties(final VoipConfig voipConfig){
        // Each decoder entry goes to WebRtcLog.logInfo with its codec prefix only; encoder entries
        // also pass the minimum SDK version and bitrate adjustment type.
        List<VideoDecoderProperty> decoderProperties = voipConfig.getDecoderProperties();
        for(VideoDecoderProperty decoderProperty : decoderProperties){
            WebRtcLog.logInfo(decoderProperty.getCodecPrefix());
        }
        List<VideoEncoderProperty> encoderProperties = voipConfig.getEncoderProperties();
        for(VideoEncoderProperty encoderProperty : encoderProperties){
            WebRtcLog.startTracing(encoderProperty.getCodecPrefix(), encoderProperty.getMinSDKVer(), encoderProperty.getBitrateAdjustmentType());
        }
    }

    @Override
    public boolean isConnect() {
        // Delegates to the push client; false only when that reference is null.
        if (msgPushManager != null) {
            return msgPushManager.isConnect();
        } else {
            return false;
        }
    }

    @Override
    public boolean isLogined() {
        if (msgPushManager != null) {
            // Logged in means the push client holds a user name that TextUtil.isBlank does not
            // reject.
            return !TextUtil.isBlank(msgPushManager.getUserName());
        }
        return false;
    }

    /**
     * Add and remove come in pairs: decoders use logInfo and logWarning with the prefix, encoders
     * use startTracing and stopTracing, the same calls init makes for configured entries.
     */
    public void addVideoHwDecoder(final VideoDecoderProperty videoDecoderProperty){
        WebRtcLog.logInfo(videoDecoderProperty.getCodecPrefix());
    }

    public void removeVideoHwDecoder(final VideoDecoderProperty videoDecoderProperty){
        WebRtcLog.logWarning(videoDecoderProperty.getCodecPrefix());
    }

    public void addVideoHwEncoder(final VideoEncoderProperty videoEncoderProperty){
        WebRtcLog.startTracing(videoEncoderProperty.getCodecPrefix(), videoEncoderProperty.getMinSDKVer(), videoEncoderProperty.getBitrateAdjustmentType());
    }

    public void removeVideoHwEncoder(final VideoEncoderProperty videoEncoderProperty){
        WebRtcLog.stopTracing(videoEncoderProperty.getCodecPrefix());
    }

    private void onCallVideoListener() {
        // Each "callvideo" payload is turned into a string and parsed by Gson into CallVideoData,
        // whose status picks the branch below.
        msgPushManager.regListener("callvideo", new IMsgListener() {
            @Override
            public void call(Object... args) {
                try {
                    String value = CallMessageSender.toStringValue(args);
                    CallVideoData callVideoData = new Gson().fromJson(value, CallVideoData.class);
                    // Any failure while parsing or dispatching is logged by the catch. A
                    // malformed message then opens no page and schedules no timeout.
                    if (callVideoData.getStatus() == CallStateConstant.STATE_ENDED) {
                        // The ended status opens the waiting page with the camera off; the
                        // accepted branch below differs only in conversationType and the camera
                        // being on.
                        Intent intent = getSinglePageIntent();
                        // NEW_TASK is needed because the stored context may be an application
                        // context rather than an Activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("tqvoip.io.ROOMID", callVideoData.getConvId());
                        intent.putExtra("tqvoip.io.targetid", callVideoData.getSourceId());
                        intent.putExtra("tqvoip.io.EXTRA_SERVER_URL", voipConfig.getTokenServerURL());
                        intent.putExtra("tqvoip.io.EXTRA_SEND_URL", voipConfig.getSendUrl());
                        intent.putExtra("tqvoip.io.appKey", voipConfig.getAppKey());
                        intent.putExtra("tqvoip.io.clientNamespace",voipConfig.getClientNameSpace());
                        intent.putExtra("tqvoip.io.conversationType", CallStateConstant.STATE_ENDED);
                        intent.putExtra("tqvoip.io.EXTRA_CAMERA", false);
                        intent.putExtra("tqvoip.io.EXTRA_OBSERVER", false);
                        context.startActivity(intent);
                    } else if (callVideoData.getStatus() == CallStateConstant.STATE_ACCEPTED) {
                        Intent intent = getSinglePageIntent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("tqvoip.io.ROOMID", callVideoData.getConvId());
                        intent.putExtra("tqvoip.io.targetid", callVideoData.getSourceId());
                        intent.putExtra("tqvoip.io.EXTRA_SERVER_URL", voipConfig.getTokenServerURL());
                        intent.putExtra("tqvoip.io.EXTRA_SEND_URL", voipConfig.getSendUrl());
                        intent.putExtra("tqvoip.io.appKey", voipConfig.getAppKey());
                        intent.putExtra("tqvoip.io.clientNamespace",voipConfig.getClientNameSpace());
                        intent.putExtra("tqvoip.io.conversationType", CallStateConstant.STATE_ACCEPTED);
                        intent.putExtra("tqvoip.io.EXTRA_CAMERA", true);
                        intent.putExtra("tqvoip.io.EXTRA_OBSERVER", false);
                        context.startActivity(intent);
                    } else if (callVideoData.getStatus() == CallStateConstant.STATE_CALLING) {
                        // For a calling status this side is invited, not the creator, and
                        // isActiveJoinRoom false makes getManyPeopleIntent pick the waiting page;
                        // connectManyPeopleRoom reads both flags.
                        setRoomCreator(false);
                        isActiveJoinRoom = false;
                        connectManyPeopleRoom(callVideoData.getConvId(), false, false);
                    }
                    // Runs after any status, including one that matches no branch, so each
                    // callvideo message queues another closeWaitRunnable after the answer timeout.
                    handler.postDelayed(closeWaitRunnable, voipConfig.getAnswerTimeout());
                } catch (Exception e) {
                    Log.e("VoipManager", "callvideo message handling failed", e);
                }
            }
        });
    }

    private void onCallResp() {
        // A "callResp" payload is parsed into CallRespData and reposted on the default EventBus
        // for subscribers to handle.
        msgPushManager.regListener("callResp", new IMsgListener() {
            @Override
            public void call(Object... args) {
                try {
                    String value = CallMessageSender.toStringValue(args);
                    CallRespData callRespData = new Gson().fromJson(value, CallRespData.class);
                    EventBus.getDefault().post(callRespData);
                } catch (Exception e) {
                    Log.e("VoipManager", "callResp message handling failed", e);
                }
            }
        });
    }

    private void onKickResp() {
        // "kickResp" is parsed into the same CallRespData type, so subscribers cannot tell it from
        // callResp by type alone.
        msgPushManager.regListener("kickResp", new IMsgListener() {
            @Override
            public void call(Object... args) {
                try {
                    String value = CallMessageSender.toStringValue(args);
                    CallRespData callRespData = new Gson().fromJson(value, CallRespData.class);
                    EventBus.getDefault().post(callRespData);
                } catch (Exception e) {
                    Log.e("VoipManager", "kickResp message handling failed", e);
                }
            }
        });
    }

    /**
     * One shared Runnable; each postDelayed queues it again, and when it fires it posts a new
     * MessageBean on the default EventBus.
     */
    private Runnable closeWaitRunnable = new Runnable() {
        @Override
        public void run() {
            EventBus.getDefault().post(new MessageBean());
        }
    };

    /**
     * 连接多人会议
     *
     * @param roomCode 会议编码
     * @param useCamera 是否打开摄像头
     * @param isObserver 是否是观察者
     */
    @Override
    public void connectManyPeopleRoom(String roomCode, boolean useCamera, boolean isObserver) {
        // Before init it logs and returns without starting anything.
        if (!isInited) {
            Log.e("VoipManager", "未初始化");
            return;
        }
        Intent intent = getManyPeopleIntent();
        intent.putExtra("tqvoip.io.ROOMID", roomCode);
        intent.putExtra("tqvoip.io.EXTRA_SERVER_URL", voipConfig.getTokenServerURL());
        intent.putExtra("tqvoip.io.EXTRA_CAMERA", useCamera);
        intent.putExtra("tqvoip.io.EXTRA_OBSERVER", isObserver);
        // Reads the current flag rather than setting it, so its value comes from the last
        // setRoomCreator call or the incoming-call handler.
        intent.putExtra("tqvoip.io.EXTRA_ROOM_CREATOR", isRoomCreator());
        intent.putExtra("tqvoip.io.EXTRA_SEND_URL", voipConfig.getSendUrl());
        intent.putExtra("tqvoip.io.appKey", voipConfig.getAppKey());
        intent.putExtra("tqvoip.io.clientNamespace",voipConfig.getClientNameSpace());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * The flag is set before the delegate's init check, so it changes even when not initialized
     * and stays for later calls.
     */
    public void connectManyPeopleRoom(String roomCode, boolean useCamera, boolean isObserver, boolean isActiveJoinRoom) {
        this.isActiveJoinRoom = isActiveJoinRoom;
        this.connectManyPeopleRoom(roomCode, useCamera, isObserver);
    }

    private Intent getManyPeopleIntent() {
        Intent intent = new Intent();
        // Example: isActiveJoinRoom false, no custom waiting page and useH5 false give
        // WaitingActivity.
        if (isActiveJoinRoom) {
            if (voipConfig.getCustomConversationPage() == null) {
                intent.setClass(context, CallActivity.class);
            } else {
                intent.setClass(context, voipConfig.getCustomConversationPage());
            }
        } else {
            if (voipConfig.getCustomWaitingPage() == null) {
                intent.setClass(context, WaitingActivity.class);
            } else {
                intent.setClass(context, voipConfig.getCustomWaitingPage());
            }
        }
        // The H5 setting replaces whatever class was chosen above, custom pages included.
        if (voipConfig.isUseH5()) {
            intent.setClass(context, WebCallActivity.class);
        }
        return intent;
    }

    /**
     * One-to-one flows use the waiting page or its custom replacement; the H5 setting is not
     * checked here.
     */
    private Intent getSinglePageIntent() {
        Intent intent = new Intent();
        if (voipConfig.getCustomWaitingPage() == null) {
            intent.setClass(context, WaitingActivity.class);
        } else {
            intent.setClass(context, voipConfig.getCustomWaitingPage());
        }
        return intent;
    }

    /**
     * 连接多人会议，并邀请人员
     *
     * @param roomCode     会议编码
     * @param userNameList 用户列表
     * @param useCamera    是否打开摄像头
     * @param isObserver   是否是观察者
     */
    @Override
    public void connectManyPeopleRoom(String roomCode, List<String> userNameList, boolean useCamera, boolean isObserver) {
        if (!isInited) {
            Log.e("VoipManager", "未初始化");
            return;
        }
        // Both flags are set before the Intent is built, so the conversation page opens with
        // EXTRA_ROOM_CREATOR true.
        setRoomCreator(true);
        isActiveJoinRoom = true;
        Intent intent = getManyPeopleIntent();
        intent.putExtra("tqvoip.io.ROOMID", roomCode);
        intent.putExtra("tqvoip.io.EXTRA_SERVER_URL", voipConfig.getTokenServerURL());
        intent.putExtra("tqvoip.io.EXTRA_CAMERA", useCamera);
        intent.putExtra("tqvoip.io.EXTRA_OBSERVER", isObserver);
        intent.putExtra("tqvoip.io.EXTRA_ROOM_CREATOR", isRoomCreator());
        intent.putExtra("tqvoip.io.EXTRA_SEND_URL", voipConfig.getSendUrl());
        intent.putExtra("tqvoip.io.appKey", voipConfig.getAppKey());
        intent.putExtra("tqvoip.io.clientNamespace",voipConfig.getClientNameSpace());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // Invitations go out after the page starts, one STATE_CALLING message per name; an empty
        // list only starts the page.
        for (String sourceId : userNameList) {
            CallMessageSender.sendCallVideo(voipConfig.getClientNameSpace(), voipConfig.getAppKey(), roomCode, sourceId, CallStateConstant.STATE_CALLING, voipConfig.getCallServerUrl());
        }
    }

    @Override
    public void inviteConnectRoom(String roomCode, List<String> userNameList, boolean useCamera, boolean isObserver) {
        // Only sends the invitations, one STATE_CALLING message per name; it starts no page and
        // has no init check.
        for (String sourceId : userNameList) {
            CallMessageSender.sendCallVideo(voipConfig.getClientNameSpace(), voipConfig.getAppKey(), roomCode, sourceId, CallStateConstant.STATE_CALLING, voipConfig.getCallServerUrl());
        }
    }

    @Override
    public void inviteConnectAudio(String userName, boolean isVertical) {
        inviteConnectAudio(userName, isVertical, null);
    }

    public void inviteConnectAudio(String userName, boolean isVertical, String roomTitle) {
        if (!isInited) {
            Log.e("VoipManager", "未初始化");
            return;
        }
        if (!isLogined()) {
            Log.e("VoipManager", "未登录");
            return;
        }
        Intent intent = getSinglePageIntent();
        // The random UUID with its four hyphens removed leaves 32 hex characters, used as the room
        // id and sent to the callee as the conversation id.
        String inviterId = UUID.randomUUID().toString().replaceAll("-", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tqvoip.io.ROOMID", inviterId);
        intent.putExtra("tqvoip.io.targetid", userName);
        intent.putExtra("tqvoip.io.EXTRA_SERVER_URL", voipConfig.getTokenServerURL());
        intent.putExtra("tqvoip.io.EXTRA_SEND_URL", voipConfig.getSendUrl());
        intent.putExtra("tqvoip.io.appKey", voipConfig.getAppKey());
        intent.putExtra("tqvoip.io.clientNamespace",voipConfig.getClientNameSpace());
        intent.putExtra("tqvoip.io.EXTRA_CAMERA", true);
        intent.putExtra("tqvoip.io.EXTRA_OBSERVER", false);
        intent.putExtra("tqvoip.io.EXTRA_VERTICAL", isVertical);
        intent.putExtra("tqvoip.io.EXTRA_ROOM_TITLE", roomTitle);
        // The callAction extra tells the page this is an outgoing call.
        intent.putExtra("callAction", CallAction.ACTION_OUTGOING_CALL
                .getName());
        context.startActivity(intent);
        // The call message is sent after the page starts, with the new room id and status
        // STATE_ACCEPTED.
        CallMessageSender.sendCallVideo(voipConfig.getClientNameSpace(), voipConfig.getAppKey(), inviterId, userName, CallStateConstant.STATE_ACCEPTED, voipConfig.getCallServerUrl());
        // Uses the invite timeout, not the answer timeout; it stays queued until it fires or
        // cancelWaitDeadLine clears the handler.
        handler.postDelayed(closeWaitRunnable, voipConfig.getInviteTimeout());
    }

    @Override
    public void inviteConnectVideo(String userName, boolean isVertical) {
        inviteConnectVideo(userName, isVertical, null);
    }

    /**
     * Same steps as inviteConnectAudio except that EXTRA_CAMERA is false and the sent status is
     * STATE_ENDED.
     */
    public void inviteConnectVideo(String userName, boolean isVertical, String roomTitle) {
        if (!isInited) {
            Log.e("VoipManager", "未初始化");
            return;
        }
        if (!isLogined()) {
            Log.e("VoipManager", "未登录");
            return;
        }
        Intent intent = getSinglePageIntent();
        String inviterId = UUID.randomUUID().toString().replaceAll("-", "");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("tqvoip.io.ROOMID", inviterId);
        intent.putExtra("tqvoip.io.targetid", userName);
        intent.putExtra("tqvoip.io.EXTRA_SERVER_URL", voipConfig.getTokenServerURL());
        intent.putExtra("tqvoip.io.EXTRA_SEND_URL", voipConfig.getSendUrl());
        intent.putExtra("tqvoip.io.appKey", voipConfig.getAppKey());
        intent.putExtra("tqvoip.io.clientNamespace",voipConfig.getClientNameSpace());
        intent.putExtra("tqvoip.io.EXTRA_CAMERA", false);
        intent.putExtra("tqvoip.io.EXTRA_OBSERVER", false);
        intent.putExtra("tqvoip.io.EXTRA_VERTICAL", isVertical);
        intent.putExtra("tqvoip.io.EXTRA_ROOM_TITLE", roomTitle);
        intent.putExtra("callAction", CallAction.ACTION_OUTGOING_CALL
                .getName());
        context.startActivity(intent);
        CallMessageSender.sendCallVideo(voipConfig.getClientNameSpace(), voipConfig.getAppKey(), inviterId, userName, CallStateConstant.STATE_ENDED, voipConfig.getCallServerUrl());
        handler.postDelayed(closeWaitRunnable, voipConfig.getInviteTimeout());
    }

    /**
     * 退出登录和销毁资源
     */
    @Override
    public void close() {
        // Without a login nothing is torn down and isInited stays true.
        if (!isLogined()) {
            Log.e("VoipManager", "未登录");
            return;
        }
        isInited = false;
        msgPushManager.logout();
        msgPushManager.onDestroy();
    }

    @Override
    @Deprecated
    public void forceClose() {
        // Same teardown as close, without the login check.
        isInited = false;
        msgPushManager.logout();
        msgPushManager.onDestroy();
    }

    public boolean isInited() {
        return isInited;
    }

    /**
     * 获取当前用户名
     */
    @Override
    public String getUserName() {
        // Comes straight from the push client, the same value isLogined tests.
        return msgPushManager.getUserName();
    }

    public VoipConfig getVoipConfig() {
        return voipConfig;
    }

    public boolean isRoomCreator() {
        return isRoomCreator;
    }

    public void setRoomCreator(boolean roomCreator) {
        isRoomCreator = roomCreator;
    }

    /**
     * 取消所有待执行的等待超时任务
     */
    public void cancelWaitDeadLine() {
        if (handler != null) {
            // A null token removes every pending callback and message on this handler, including
            // all queued closeWaitRunnable posts from the invite and incoming-call paths.
            handler.removeCallbacksAndMessages(null);
        }
    }

}
