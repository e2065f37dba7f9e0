/*
 * Shows the ringing screen for a one-to-one voice or video call before it connects. It reads room,
 * target, server and flag extras, works out the call direction and media type, and asks for
 * microphone and camera access. Only after that does it show the accept controls and start a ring.
 * Leaving the screen goes through finishWaiting, which stops the ring, finishes and cancels the
 * wait deadline in VoipManager; accepting first starts the call page with the same extras.
 * EventBus delivers the other side's reply to onCallResp and the wait timeout to onWaitTimeout on
 * the main thread, from registration in onCreate until onDestroy.
 */
package com.aldelin.voip;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.appcloud.sdk.voip.R;
import com.aldelin.appcloud.voip.sdk.VoipConfig;
import com.aldelin.appcloud.voip.sdk.VoipManager;
import com.aldelin.calllib.CallAction;
import com.aldelin.calllib.CallTypes;
import com.aldelin.calllib.CallUserProfile;
import com.aldelin.calllib.RongCallSession;
import com.aldelin.message.CallMessageSender;
import com.aldelin.message.CallStateConstant;
import com.aldelin.message.common.MessageBean;
import com.aldelin.messagecenter.api.RespConstant;
import com.aldelin.messagecenter.api.data.CallRespData;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WaitingActivity extends Activity {

    private String roomId;
    private String targetId;
    private String serverUrl;
    private String sendUrl;
    private String appKey;
    private String clientNamespace;
    private String roomTitle;
    /**
     * Name of the CallAction for this screen. onCreate sets it to the incoming-call name when the
     * extra is absent; it is forwarded to the call page and compared in onCallResp.
     */
    private String callAction;
    private MediaPlayer mediaPlayer;

    /**
     * is mic mute
     */
    boolean muted = false;
    // is speaker on
    boolean speakerOn = false;
    LayoutInflater layoutInflater;
    Handler handler;
    /**
     * When the intent sets this, the next permission result only clears it and neither shows the
     * view nor closes the screen.
     */
    boolean checkPermissions = false;
    private boolean cameraEnabled = true;
    private boolean observer = false;
    /**
     * Media type and action worked out before the permission request, kept so
     * onRequestPermissionsResult can finish the setup once access is granted.
     */
    private CallTypes.CallMediaType pendingMediaType;
    private CallAction pendingAction;

    RongCallSession callSession;
    /**
     * Set only by the incoming-ring fallback; stopRingtone stops it.
     */
    Ringtone ringtone;

    protected int getLayoutId() {
        return R.layout.activity_waiting;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on for as long as this window is showing.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON); // 点亮屏幕
        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // A wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on when it is acquired;
        // releasing it at once leaves the window flags above to keep the screen on.
        if (!powerManager.isScreenOn()) {
            PowerManager.WakeLock mScreenLock = powerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_DIM_WAKE_LOCK, "bright");
            mScreenLock.acquire();
            mScreenLock.release();
        }
        setContentView(getLayoutId());

        // Registration is undone in onDestroy; between the two, the subscriber methods below
        // receive events.
        EventBus.getDefault().register(this);

        //可以获取intent的参数。
        Intent intent = getIntent();
        roomId = intent.getStringExtra("tqvoip.io.ROOMID");
        targetId = intent.getStringExtra("tqvoip.io.targetid");
        serverUrl = intent.getStringExtra("tqvoip.io.EXTRA_SERVER_URL");
        sendUrl = intent.getStringExtra("tqvoip.io.EXTRA_SEND_URL");
        appKey = intent.getStringExtra("tqvoip.io.appKey");
        clientNamespace = intent.getStringExtra("tqvoip.io.clientNamespace");
        // Camera and observer default to false and are passed unchanged to the call page.
        cameraEnabled = intent.getBooleanExtra("tqvoip.io.EXTRA_CAMERA", false);
        observer = intent.getBooleanExtra("tqvoip.io.EXTRA_OBSERVER", false);
        roomTitle = intent.getStringExtra("tqvoip.io.EXTRA_ROOM_TITLE");

        // Runs the delayed call-page start on the main thread.
        handler = new Handler(Looper.getMainLooper());
        checkPermissions = intent.getBooleanExtra("checkPermissions", false);


        CallTypes.CallMediaType mediaType = CallTypes.CallMediaType.VIDEO;
        callAction = intent.getStringExtra("callAction");

        CallAction action = null;

        if (callAction != null) {
            action = CallAction.valueOf(callAction);
        }

        // Without a callAction extra the call is treated as incoming, and the field takes that
        // action's name so onCallResp and the call page see it.
        if (action == null) {
            action = CallAction.ACTION_INCOMING_CALL;
            callAction = action.getName();
        }

        // Outgoing calls are audio only for the single-audio intent action, otherwise video;
        // incoming calls take the type from the parcelled session; other actions use a session
        // only if one is already held, else video.
        if (action.equals(CallAction.ACTION_OUTGOING_CALL)) {
            if ("io.rong.intent.action.voip.SINGLEAUDIO".equals(intent.getAction())) {
                mediaType = CallTypes.CallMediaType.AUDIO;
            } else {
                mediaType = CallTypes.CallMediaType.VIDEO;
            }
        } else if (action.equals(CallAction.ACTION_INCOMING_CALL)) {
            callSession = intent.getParcelableExtra("callSession");
            if (callSession != null) {
                mediaType = callSession.getMediaType();
            }
        } else {
            if (callSession != null) {
                mediaType = callSession.getMediaType();
            }
        }

        // A conversationType extra equal to STATE_ACCEPTED forces audio; the default, STATE_ENDED,
        // leaves the type chosen above.
        int conversationType = intent.getIntExtra("tqvoip.io.conversationType", CallStateConstant.STATE_ENDED);
        if (conversationType == CallStateConstant.STATE_ACCEPTED) {
            mediaType = CallTypes.CallMediaType.AUDIO;
        }

        layoutInflater = LayoutInflater.from(this);

        // When permissions are missing, a dialog or system request is now pending. Setup stops
        // here, and showIncomingView and initCallState run later from onRequestPermissionsResult.
        pendingMediaType = mediaType;
        pendingAction = action;
        if (!requestRequiredPermissions(mediaType)) {
            return;
        }


        showIncomingView(mediaType, action);

        initCallState();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * The new intent replaces the one that started the activity, because initCallState reads
     * getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        setIntent(intent);
        // The new intent goes through the same action and media-type choice as onCreate, then the
        // same permission gate before the view and call state are set up.
        checkPermissions = intent.getBooleanExtra("checkPermissions", false);

        CallTypes.CallMediaType mediaType = CallTypes.CallMediaType.VIDEO;
        String callAction = intent.getStringExtra("callAction");
        CallAction action = null;
        if (callAction != null) {
            action = CallAction.valueOf(callAction);
        }
        if (action == null) {
            action = CallAction.ACTION_INCOMING_CALL;
        }

        if (action.equals(CallAction.ACTION_OUTGOING_CALL)) {
            if ("io.rong.intent.action.voip.SINGLEAUDIO".equals(intent.getAction())) {
                mediaType = CallTypes.CallMediaType.AUDIO;
            } else {
                mediaType = CallTypes.CallMediaType.VIDEO;
            }
        } else if (action.equals(CallAction.ACTION_INCOMING_CALL)) {
            callSession = intent.getParcelableExtra("callSession");
            if (callSession != null) {
                mediaType = callSession.getMediaType();
            }

        } else {
            if (callSession != null) {
                mediaType = callSession.getMediaType();
            }
        }
        pendingMediaType = mediaType;
        pendingAction = action;
        if (!requestRequiredPermissions(mediaType)) {
            return;
        }

        showIncomingView(mediaType, action);
        initCallState();

        super.onNewIntent(intent);

    }

    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // Only request code 100 is handled here; every permission request in this class uses it.
        if (requestCode != 100) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Both permissions start as 0, which is PERMISSION_GRANTED, so one left out of the request
        // counts as granted. For example, an audio-only request answered with RECORD_AUDIO granted
        // gives {RECORD_AUDIO:0, CAMERA:0} and passes.
        Map<String, Integer> perms = new HashMap<String, Integer>();
        perms.put(Manifest.permission.RECORD_AUDIO, 0);
        perms.put(Manifest.permission.CAMERA, 0);

        for (int i = 0; i < permissions.length; i++) {
            perms.put(permissions[i], grantResults[i]);
        }

        // permission is granted
        if (grantResults.length > 0 && perms.get(Manifest.permission.RECORD_AUDIO) == 0 && perms.get(Manifest.permission.CAMERA) == 0) {
            if (checkPermissions) checkPermissions = false;
            else {
                // Completes the setup that onCreate or onNewIntent stopped early, using the saved
                // type and action.
                showIncomingView(pendingMediaType, pendingAction);
                initCallState();
            }
        } else { // permission denied
            if (checkPermissions) checkPermissions = false;
            else {
                // Without the permissions the call cannot go on, so the ringing screen closes.
                finishWaiting();
            }
        }

    }

    /**
     * Reads the current intent again to set targetId and the default speaker state, and starts the
     * outgoing ring for outgoing calls.
     */
    private void initCallState() {

        CallTypes.CallMediaType mediaType = CallTypes.CallMediaType.VIDEO;
        Intent intent = getIntent();

        String callAction = intent.getStringExtra("callAction");
        CallAction action = null;

        if (callAction != null) {
            action = CallAction.valueOf(callAction);
        }

        if (action == null) {
            action = CallAction.ACTION_INCOMING_CALL;
        }

        // A resumed call returns before any change, so targetId and speakerOn keep their values.
        if (action.equals(CallAction.ACTION_RESUME_CALL)) {
            return;
        } else if (action.equals(CallAction.ACTION_INCOMING_CALL)) {
            callSession = intent.getParcelableExtra("callSession");
            if (callSession != null) {
                mediaType = callSession.getMediaType();
                // For incoming calls the target comes from the session token and replaces the
                // extra read in onCreate.
                targetId = callSession.getToken();
            }
        } else if (action.equals(CallAction.ACTION_OUTGOING_CALL)) {
            if ("io.rong.intent.action.voip.SINGLEAUDIO".equals(intent.getAction())) {
                mediaType = CallTypes.CallMediaType.AUDIO;
            } else {
                mediaType = CallTypes.CallMediaType.VIDEO;
            }

            targetId = intent.getStringExtra("tqvoip.io.targetid");

            List<String> ids = new ArrayList<>();
            ids.add(targetId);

            // The outgoing ring loops until finishWaiting or another ring stops it.
            playOutgoingRing();
        } else {
            if (callSession != null) {
                mediaType = callSession.getMediaType();
            }
        }

        // Video calls start on the speaker, audio calls on the earpiece.
        if (mediaType.equals(CallTypes.CallMediaType.AUDIO)) {
            speakerOn = false;
        } else if (mediaType.equals(CallTypes.CallMediaType.VIDEO)) {
            speakerOn = true;
        }

    }

    /**
     * Only incoming calls show the accept controls and ring here; for any other action the accept
     * layout is hidden, and an outgoing ring comes from initCallState.
     */
    private void showIncomingView(CallTypes.CallMediaType mediaType, CallAction action) {
        if (mediaType.equals(CallTypes.CallMediaType.AUDIO)) {
            if (action.equals(CallAction.ACTION_INCOMING_CALL)) {
                ((TextView) findViewById(R.id.rc_voip_call_remind_info)).setText(R.string.rc_voip_audio_call_inviting);
                findViewById(R.id.accept_layout).setVisibility(View.VISIBLE);
                playIncomingRingtone();
            } else {
                findViewById(R.id.accept_layout).setVisibility(View.GONE);
            }
        } else {
            if (action.equals(CallAction.ACTION_INCOMING_CALL)) {
                ((TextView) findViewById(R.id.rc_voip_call_remind_info)).setText(R.string.rc_voip_video_call_inviting);
                playIncomingRingtone();

                findViewById(R.id.accept_layout).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.rc_voip_call_answer_btn)).setImageResource(R.drawable.rc_voip_vedio_answer_selector);
            } else {
                findViewById(R.id.accept_layout).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sends a reject response to the other side, then closes; onBackPressed without a session and
     * the wait timeout also come through here.
     */
    public void onHangupBtnClick(View view) {
        rejectCall();
        finishWaiting();
    }

    /**
     * acceptCall only posts the call-page start to the handler, so this screen finishes first. The
     * posted task runs afterwards, starts the call page and calls finishWaiting once more.
     */
    public void onReceiveBtnClick(View view) {
        acceptCall();
        finishWaiting();
    }

    /**
     * The button's selected state is what counts; speakerOn and muted only mirror it.
     */
    public void onHandFreeButtonClick(View view) {
        view.setSelected(!view.isSelected());
        speakerOn = view.isSelected();
    }

    public void onMuteButtonClick(View view) {
        view.setSelected(!view.isSelected());
        muted = view.isSelected();
    }

    public void onMinimizeClick(View view) {
        finishWaiting();
    }

    /**
     * 切换摄像头按钮的点击回调，此处无操作。
     */
    public void onSwitchCameraClick(View view) {
    }

    @Override
    public void onBackPressed() {
        // With a session, back only leaves once the profile whose user ID matches the channel name
        // is CONNECTED, and in any other state the press is ignored. With no session, back hangs
        // up.
        CallUserProfile callMember = null;
        if (callSession != null) {
            List<CallUserProfile> profiles = callSession.getUserProfiles();
            for (CallUserProfile profile : profiles) {
                if (profile.getUserId().equals(callSession.getChannelName())) {
                    callMember = profile;
                    break;
                }
            }
            //当通话中,按返回键可以退出到桌面
            CallTypes.CallState state = null;
            if (callMember != null) {
                state = callMember.getCallState();
            }
            if (state != null && state.equals(CallTypes.CallState.CONNECTED)) {
                super.onBackPressed();
            }
        } else {
            onHangupBtnClick(null);
        }
    }

    private void acceptCall() {
        postCallActivity(0);
    }

    /**
     * Starts the call page after the given delay in milliseconds on the main looper, copying the
     * room, server, flags and identities held by this screen.
     */
    private void postCallActivity(long time) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent bIntent = createCallIntent();

                // The start goes through the base context, not the activity, which needs the
                // new-task flag.
                bIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                bIntent.putExtra("tqvoip.io.ROOMID", roomId);
                bIntent.putExtra("tqvoip.io.EXTRA_SERVER_URL", serverUrl);
                bIntent.putExtra("tqvoip.io.EXTRA_SEND_URL", sendUrl);
                bIntent.putExtra("tqvoip.io.EXTRA_CAMERA", cameraEnabled);
                bIntent.putExtra("tqvoip.io.EXTRA_OBSERVER", observer);
                // The vertical flag is copied only when the caller supplied it; otherwise the call
                // page applies its own default.
                if (getIntent().hasExtra("tqvoip.io.EXTRA_VERTICAL")) {
                    bIntent.putExtra("tqvoip.io.EXTRA_VERTICAL", getIntent().getBooleanExtra("tqvoip.io.EXTRA_VERTICAL", true));
                }
                bIntent.putExtra("tqvoip.io.EXTRA_ROOM_TITLE", roomTitle);
                bIntent.putExtra("callAction", callAction);
                bIntent.putExtra("callType", "single");
                bIntent.putExtra("tqvoip.io.targetid", targetId);
                bIntent.putExtra("tqvoip.io.appKey", appKey);
                bIntent.putExtra("tqvoip.io.clientNamespace", clientNamespace);

                getBaseContext().startActivity(bIntent);
                finishWaiting();
            }
        }, time);
    }

    /**
     * The other side's answer to this call: an accepted outgoing call moves on to the call page,
     * any other answer (a reject, a hang-up before the answer) ends the ringing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallResp(CallRespData callRespData) {
        // Replies for other rooms are ignored; TextUtils.equals counts two nulls as a match.
        if (!TextUtils.equals(roomId, callRespData.getConvId())) {
            return;
        }
        // An OK on an incoming call changes nothing here, because the local user accepts that kind
        // of call with the button.
        if (RespConstant.STATUS_OK.equals(callRespData.getStatus())) {
            if (CallAction.ACTION_OUTGOING_CALL.getName().equals(callAction)) {
                acceptCall();
            }
        } else {
            finishWaiting();
        }
    }

    /**
     * Nobody answered in time: the call ends as if hung up.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWaitTimeout(MessageBean timeout) {
        // A timeout is handled like a local hang-up, so a reject response is sent before the
        // screen closes.
        onHangupBtnClick(null);
    }

    private void rejectCall() {
        sendCallStatus(RespConstant.STATUS_REJECT);
    }

    private void sendCallStatus(Integer type) {
        // Sends the status for this room and target to sendUrl within clientNamespace.
        CallMessageSender.sendCallResponse(clientNamespace, roomId, targetId, sendUrl, type);
    }

    /**
     * Every exit path ends here: the ring stops, the activity finishes, and the wait deadline in
     * VoipManager is cancelled.
     */
    public void finishWaiting() {
        stopRingtone();
        finish();
        VoipManager.getInstance().cancelWaitDeadLine();
    }

    private Intent createCallIntent() {
        Intent intent = new Intent();

        VoipConfig voipConfig = VoipManager.getInstance().getVoipConfig();
        // The call page is CallActivity unless the config names a custom page; the H5 setting
        // overrides both with WebCallActivity.
        if (voipConfig.getCustomConversationPage() == null) {
            intent.setClass(WaitingActivity.this, CallActivity.class);
        } else {
            intent.setClass(WaitingActivity.this, voipConfig.getCustomConversationPage());
        }

        if (voipConfig.isUseH5()) {
            intent.setClass(WaitingActivity.this, WebCallActivity.class);
        }
        return intent;

    }

    /**
     * 循环播放外呼等待铃声。
     */
    public void playOutgoingRing() {

        // Any ring already playing is released first, so only one player is held at a time.
        stopRingtone();
        mediaPlayer = MediaPlayer.create(this, R.raw.voip_outgoing_ring);
        mediaPlayer.setLooping(true);
        // If start throws IllegalStateException, the exception is logged and the ring stays
        // silent.
        try {
            mediaPlayer.start();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * 来电时，播放系统默认来电铃声。
     */
    public void playIncomingRingtone() {
        stopRingtone();
        // With no default ringtone set the URI is null and no ring plays.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
        if (uri == null) return;
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.setLooping(true);
            mediaPlayer.prepare();
            mediaPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            // The failed player is released before the fallback replaces it.
            mediaPlayer.release();
            mediaPlayer = null;
            // fall back to the ringtone's internal player, then to the outgoing ring
            try {
                // The fallback plays through the Ringtone's private mLocalPlayer, reached by
                // reflection so looping can be set. Any failure there, including a missing field,
                // falls back to the looping outgoing ring.
                ringtone = RingtoneManager.getRingtone(this, uri);
                playLocalPlayerRingtone(ringtone);
            } catch (Exception e1) {
                e1.printStackTrace();
                playOutgoingRing();
            }
        } catch (SecurityException e) {
            // A SecurityException leaves the unstarted player in mediaPlayer, and stopRingtone
            // releases it later.
            e.printStackTrace();
        }
    }

    private void playLocalPlayerRingtone(Ringtone ringtone) throws IOException, IllegalAccessException, NoSuchFieldException {
        // The field is looked up by name on the platform class; where it is absent,
        // NoSuchFieldException goes to the caller's fallback.
        final Field field = Ringtone.class.getDeclaredField("mLocalPlayer");
        field.setAccessible(true);
        mediaPlayer = (android.media.MediaPlayer) field.get(ringtone);
        mediaPlayer.setLooping(true);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

    /**
     * 停止铃声播放
     */
    public void stopRingtone() {
        // stop throws IllegalStateException on a player that was never prepared; release runs
        // either way, and clearing the field makes a second call do nothing.
        if (ringtone != null) {
            ringtone.stop();
        }
        if (mediaPlayer != null) {
            try {
                mediaPlayer.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * 动态检测权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    private boolean addIfPermissionMissing(List<String> permissionsList, String permission) {
        // Adds the permission to the list when it is not granted. It returns false only when the
        // permission is missing and no rationale should be shown, which makes the caller show its
        // own explanation dialog. Any error from the checks is swallowed and counts as true.
        try {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsList.add(permission);
                // Check for Rationale Option
                if (!shouldShowRequestPermissionRationale(permission))
                    return false;
            }
        } catch (Throwable e) {
        }

        return true;
    }

    /**
     * 动态检测权限
     */
    @TargetApi(Build.VERSION_CODES.M)
    public boolean requestRequiredPermissions(CallTypes.CallMediaType mediaType) {

        // Before Android 6.0 permissions are granted at install time, so there is nothing to ask.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;

        if (mediaType.equals(CallTypes.CallMediaType.VIDEO)) {
            List<String> requiredPerms = new ArrayList<>();
            List<String> permsMissing = new ArrayList<>();
            // Example: camera missing with no rationale due and microphone granted gives
            // permsMissing [CAMERA] and requiredPerms [Camera], so the camera dialog appears. If a
            // rationale is due instead, requiredPerms stays empty and the system request goes out
            // directly.
            if (!addIfPermissionMissing(permsMissing, Manifest.permission.RECORD_AUDIO))
                requiredPerms.add("RecordAudio");
            if (!addIfPermissionMissing(permsMissing, Manifest.permission.CAMERA))
                requiredPerms.add("Camera");

            if (permsMissing.size() > 0) {
                if (requiredPerms.size() > 0) {
                    String permsMessage = null;

                    if (requiredPerms.size() > 1) {
                        permsMessage = getResources().getString(R.string.rc_permission_grant_needed) +
                                getResources().getString(R.string.rc_permission_microphone_and_camera);
                    } else {
                        if (requiredPerms.get(0).equals("RecordAudio")) {
                            permsMessage = getResources().getString(R.string.rc_permission_grant_needed) +
                                    getResources().getString(R.string.rc_permission_microphone);
                        } else if (requiredPerms.get(0).equals("Camera")) {
                            permsMessage = getResources().getString(R.string.rc_permission_grant_needed) +
                                    getResources().getString(R.string.rc_permission_camera);
                        }
                    }

                    final List<String> finalPermsMissing = permsMissing;
                    // Confirm asks the system with code 100; cancel closes the screen without
                    // sending any response.
                    new AlertDialog.Builder(this)
                            .setMessage(permsMessage)
                            .setPositiveButton(R.string.rc_confirm,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {

                                            requestPermissions(finalPermsMissing
                                                    .toArray(new String[finalPermsMissing.size()]), 100);
                                        }
                                    })
                            .setNegativeButton(R.string.rc_cancel,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            finish();
                                        }
                                    }).create().show();

                    return false;
                }
                requestPermissions(permsMissing
                        .toArray(new String[permsMissing.size()]), 100);
                // A false result means setup is pending; onRequestPermissionsResult continues it.
                return false;
            }
            return true;
        } else if (mediaType.equals(CallTypes.CallMediaType.AUDIO)) {
            try {
                if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                    // Audio calls need only the microphone. When a rationale is due the system
                    // request goes out directly; otherwise the explanation dialog comes first.
                    if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)) {
                        requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                    } else {
                        String permsMessage = getResources().getString(R.string.rc_permission_grant_needed) +
                                getResources().getString(R.string.rc_permission_microphone);
                        new AlertDialog.Builder(this)
                                .setMessage(permsMessage)
                                .setPositiveButton(R.string.rc_confirm,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {

                                                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 100);
                                            }
                                        })
                                .setNegativeButton(R.string.rc_cancel,
                                        new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,
                                                                int which) {
                                                finish();
                                            }
                                        }).create().show();
                    }

                    return false;

                }
                return true;
            } catch (Throwable e) {
                return false;
            }

        }
        // A media type other than audio or video always fails the check.
        return false;
    }
}
