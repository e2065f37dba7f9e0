/*
 * Runs a VoIP call screen: it reads room, server and call-type extras from the launching intent,
 * sets up audio routing and the controls, then checks runtime permissions before joining. Joining
 * configures the video parameters, registers the local preview with CallVideoManager, and fetches
 * an auth token on a worker thread before calling joinChannel. Engine callbacks add and remove
 * remote video streams and start the traffic monitor for the first remote user. They also end the
 * call on disconnection or, in a single call, when the other side leaves. leaveRoom clears
 * inChannel so that onDestroy skips the release steps leaveRoom already did.
 */
package com.aldelin.voip;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.aldelin.appcloud.sdk.voip.R;
import com.aldelin.appcloud.voip.sdk.VoipManager;
import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.VoipEngineEventHandler;
import com.aldelin.appcloud.voip.sdk.engine.binstack.http.VoipHttpClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.TrafficInfo;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.view.VoipVideoView;
import com.aldelin.appcloud.voip.sdk.util.VoipCheckUtil;
import com.aldelin.calllib.CallAction;
import com.aldelin.message.CallMessageSender;
import com.aldelin.message.common.TextUtil;
import com.aldelin.messagecenter.api.RespConstant;
import com.aldelin.messagecenter.api.data.CallRespData;
import com.aldelin.voip.util.SettingsStore;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Activity for one call. The fields below are filled by readIntent and initViews in onCreate, and
 * are later read from engine callbacks, the permission callback and the worker thread started by
 * fetchTokenAndJoin.
 */
public class CallActivity extends Activity {
    public String roomId;
    private String serverUrl;
    private CallVideoManager remoteViewManager;
    private AudioRouter audioRouter = null;
    private boolean cameraEnabled = false;
    /**
     * Starts true and is cleared only by leaveRoom; onDestroy and onCallResp check it so a call
     * that was already left is not left again.
     */
    private boolean inChannel = true;
    private boolean observerMode = false;
    private Handler handler = new Handler();
    /**
     * Counter shown as the call time; updateCallTime advances it once per speed report from the
     * traffic monitor, and resetNetSpeed sets it back to 0.
     */
    private int elapsedSeconds = 0;
    private PhoneStateListener phoneStateListener;

    private String roomTitle;


    private boolean roomCreator;

    private TextView roomNumberView;
    private TextView waitingUserView;
    private TextView callTimeView;
    private TextView netSpeedView;
    private Button hangupButton;
    private CheckBox moreCheckBox;

    private LinearLayout moreContainer;
    private CheckBox switchCameraCheckBox;
    private CheckBox closeVideoCheckBox;
    private CheckBox muteMicCheckBox;
    private CheckBox muteSpeakerCheckBox;
    private LinearLayout waitingTipsLayout;
    private CheckBox whiteboardCheckBox;
    private WebView whiteboardView;

    private String clientNamespace;
    private String appKey;
    private String sendUrl;
    private String callType = "multi";
    private String callAction;
    private String targetId;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Installs CrashHandler as the default handler for uncaught exceptions on every thread of
        // the process, including the token worker thread.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the screen on, shows the window over the lock screen, dismisses the keyguard and
        // turns the screen on, so the call screen appears on a locked, dark device.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(getLayoutId());
        // Registered before readIntent may finish the activity; onDestroy unregisters it, so the
        // early return below still leaves registration balanced.
        EventBus.getDefault().register(this);
        readIntent();
        if (isFinishing()) {
            return;
        }

        // Audio and views are set up only after readIntent, since initViews reads cameraEnabled,
        // observerMode, callType and roomTitle taken from the intent.
        initAudio();
        initViews();

        // The engine handler is set before joining so that onJoinComplete and onUserJoined from
        // this join are delivered to it.
        registerEngineHandler();
        checkPermissionsThenJoin();
    }

    private void readIntent() {
        Intent intent = getIntent();
        roomId = intent.getStringExtra("tqvoip.io.ROOMID");
        serverUrl = intent.getStringExtra("tqvoip.io.EXTRA_SERVER_URL");
        appKey = intent.getStringExtra("tqvoip.io.appKey");
        clientNamespace = intent.getStringExtra("tqvoip.io.clientNamespace");
        cameraEnabled = intent.getBooleanExtra("tqvoip.io.EXTRA_CAMERA", false);
        observerMode = intent.getBooleanExtra("tqvoip.io.EXTRA_OBSERVER", false);
        // Orientation is forced only when the extra is present: true gives portrait and false
        // gives landscape; without the extra the manifest or system orientation applies.
        if (intent.hasExtra("tqvoip.io.EXTRA_VERTICAL")) {
            setRequestedOrientation(intent.getBooleanExtra("tqvoip.io.EXTRA_VERTICAL", true)
                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        roomTitle = intent.getStringExtra("tqvoip.io.EXTRA_ROOM_TITLE");
        roomCreator = intent.getBooleanExtra("tqvoip.io.EXTRA_ROOM_CREATOR", false);
        // The creator flag is pushed into VoipManager here and reset to false in onDestroy.
        VoipManager.getInstance().setRoomCreator(roomCreator);
        sendUrl = intent.getStringExtra("tqvoip.io.EXTRA_SEND_URL");
        callAction = intent.getStringExtra("callAction");
        callType = intent.getStringExtra("callType");
        // A missing or blank call type falls back to multi, so only the exact string single makes
        // isSingleCall true.
        if (TextUtil.isBlank(callType)) {
            callType = "multi";
        }
        targetId = intent.getStringExtra("tqvoip.io.targetid");
        // finish() does not end onCreate; onCreate stops after readIntent once finishing.
        if (roomId == null || roomId.length() == 0) {
            Log.e("CallActivity", "Incorrect room ID in intent!");
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    protected int getLayoutId() {
        return R.layout.activity_call;
    }


    private void initAudio() {
        // The hardware volume keys then adjust the music stream during the call.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The callback handed to AudioRouter runs onAudioReady, which has an empty body.
        audioRouter = AudioRouter.create(this, new Runnable() {
            @Override
            public void run() {
                onAudioReady();
            }
        });
        Log.d("CallActivity", "Initializing the audio manager...");
        audioRouter.start();
    }

    private void onAudioReady() {
    }

    public void initViews() {
        roomNumberView = (TextView) findViewById(R.id.call_room_number);
        waitingUserView = (TextView) findViewById(R.id.waiting_user_join_txt);
        callTimeView = (TextView) this.findViewById(R.id.call_time);
        netSpeedView = (TextView) this.findViewById(R.id.call_net_speed);
        hangupButton = (Button) findViewById(R.id.call_btn_hangup);
        moreCheckBox = (CheckBox) findViewById(R.id.call_btn_more);
        moreContainer = (LinearLayout) findViewById(R.id.call_more_container);

        switchCameraCheckBox = (CheckBox) findViewById(R.id.menu_switch);
        // In observer mode the camera switch, video close and microphone controls are disabled,
        // while the speaker mute stays usable.
        switchCameraCheckBox.setEnabled(!observerMode);
        closeVideoCheckBox = (CheckBox) findViewById(R.id.menu_close);
        // closeVideoCheckBox starts checked exactly when cameraEnabled is true, matching the 0
        // stream value that joinRoom and setLocalVideoClosed give the local stream in that case.
        closeVideoCheckBox.setChecked(cameraEnabled);
        closeVideoCheckBox.setEnabled(!observerMode);
        muteMicCheckBox = (CheckBox) findViewById(R.id.menu_mute_mic);
        muteMicCheckBox.setEnabled(!observerMode);
        muteSpeakerCheckBox = (CheckBox) findViewById(R.id.menu_mute_speaker);

        waitingTipsLayout = (LinearLayout) findViewById(R.id.call_waiting_tips);
        whiteboardCheckBox = (CheckBox) findViewById(R.id.menu_whiteboard);
        whiteboardView = (WebView) findViewById(R.id.call_whiteboard);

        // 初始化控件数据或状态
        switchCameraCheckBox.setVisibility(cameraEnabled ? View.GONE : View.VISIBLE);
        if (!VoipManager.getInstance().getVoipConfig().isUseWhiteBoard()) {
            whiteboardCheckBox.setVisibility(View.GONE);
        }
        // The checkbox starts checked, but moreContainer keeps its layout visibility until the
        // first click toggles it.
        moreCheckBox.setChecked(true);

        // The whiteboard page runs JavaScript. On Lollipop and later, mixed content is allowed so
        // HTTP resources can load inside an HTTPS page.
        WebSettings wSet = whiteboardView.getSettings();
        wSet.setJavaScriptEnabled(true);
        wSet.setUseWideViewPort(true);
        wSet.setLoadWithOverviewMode(true);
        wSet.setBlockNetworkImage(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            wSet.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Created here so that joinRoom can call init on it; the room id is set before any stream
        // is added.
        remoteViewManager = new CallVideoManager();
        remoteViewManager.setRoomId(roomId);
        // Single calls show the peer id, and multi calls show the room label followed by roomId; a
        // non-empty roomTitle then replaces either text.
        if (isSingleCall()) {
            waitingUserView.setText(R.string.waiting_user_join_single);
            roomNumberView.setText(targetId);
        } else {
            waitingUserView.setText(R.string.waiting_user_join);
            roomNumberView.setText(getText(R.string.room_number) + roomId);
        }
        if (!TextUtils.isEmpty(roomTitle)) {
            roomNumberView.setText(roomTitle);
        }

        // 设置点击事件
        hangupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A user hang-up passes false, so no REJECT response is sent, even in a single
                // call.
                leaveRoom(false);
            }
        });

        moreCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (((CheckBox) view).isChecked()) {
                    moreContainer.setVisibility(View.VISIBLE);
                } else {
                    moreContainer.setVisibility(View.GONE);
                }
            }
        });

        switchCameraCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                switchCamera();
            }
        });

        closeVideoCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                // Checked means closed: setLocalVideoClosed(true) closes local video and marks the
                // local stream with 0.
                setLocalVideoClosed(checkBox.isChecked());
            }
        });

        muteMicCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                setMicMuted(checkBox.isChecked());
            }
        });

        muteSpeakerCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                setSpeakerMuted(checkBox.isChecked());
            }
        });

        whiteboardCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CheckBox checkBox = (CheckBox) view;
                setWhiteboardShown(checkBox.isChecked());
            }
        });

        // 监听电话呼叫状态
        listenPhoneState();
    }

    /**
     * Mutes the engine microphone while a phone call rings or is off-hook, and unmutes it when the
     * phone goes idle. The mute checkbox is not consulted, so a microphone the user muted is
     * unmuted when the phone call ends. The listener is kept in phoneStateListener so onDestroy
     * can unregister it.
     */
    private void listenPhoneState() {
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).
                listen(phoneStateListener = new PhoneStateListener() {
                    @Override
                    public void onCallStateChanged(int state, String incomingNumber) {
                        super.onCallStateChanged(state, incomingNumber);

                        switch (state) {
                            case TelephonyManager.CALL_STATE_IDLE:
                                if (VoipEngine.getInstance() != null) {
                                    VoipEngine.getInstance().muteMicrophone(false);
                                }
                                break;
                            case TelephonyManager.CALL_STATE_RINGING:
                            case TelephonyManager.CALL_STATE_OFFHOOK:
                                if (VoipEngine.getInstance() != null) {
                                    VoipEngine.getInstance().muteMicrophone(true);
                                }
                                break;
                        }
                    }
                }, PhoneStateListener.LISTEN_CALL_STATE);
    }

    /**
     * Switches between VISIBLE and GONE, so a hidden tips layout takes no space.
     */
    public void setWaitingTipsVisible(boolean show) {
        if (show) {
            waitingTipsLayout.setVisibility(View.VISIBLE);
        } else {
            waitingTipsLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Capture stops while the activity is not in front and restarts in onResume, which also
        // runs right after onCreate on the first start.
        VoipEngine.getInstance().stopCapture();
    }

    @Override
    public void onResume() {
        super.onResume();
        VoipEngine.getInstance().startCapture();
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        // Stops listening for phone state; the field is nulled so a second pass does nothing.
        if (phoneStateListener != null) {
            ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE))
                    .listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
            phoneStateListener = null;
        }
        VoipManager.getInstance().setRoomCreator(false);
        // These steps run here only when leaveRoom has not already run them, for example when the
        // system destroys the activity during a call.
        if (inChannel) {
            if (VoipEngine.getInstance() != null) {
                VoipEngine.getInstance().leaveChannel();
            }

            if (remoteViewManager != null && audioRouter != null) {
                this.audioRouter.close();
                audioRouter = null;
            }

            if (netSpeedMonitor != null) {
                netSpeedMonitor.stopCalculateNetSpeed();
            }
        }

        if (handler != null) {
            // Removes any pending memory-logging tick so callTimerTask does not run on a destroyed
            // activity.
            handler.removeCallbacks(callTimerTask);
        }
        super.onDestroy();
    }

    public void switchCamera() {
        VoipEngine.getInstance().switchCamera();
    }

    /**
     * Passing true closes local video and sets the local stream value to 0; passing false reopens
     * it with 1. The local stream is keyed by the device id that joinRoom used when adding it.
     */
    public boolean setLocalVideoClosed(boolean enabled) {
        VoipEngine.getInstance().closeLocalVideo(enabled);
        if (remoteViewManager != null) {
            remoteViewManager.updateStreamTime(VoipCheckUtil.getDeviceId(), enabled ? 0L : 1L);
        }
        return cameraEnabled;
    }

    public boolean setMicMuted(boolean enabled) {
        VoipEngine.getInstance().muteMicrophone(enabled);
        return enabled;
    }

    public boolean setSpeakerMuted(boolean enabled) {
        // Speaker mute goes through AudioRouter rather than the engine.
        audioRouter.setSpeakerMuted(enabled);
        return enabled;
    }

    /**
     * Showing the board asks the engine for its URL, which arrives in onWhiteBoardURL and is
     * loaded there. The large video is hidden while the board is shown and restored when the board
     * is hidden.
     */
    private void setWhiteboardShown(boolean enabled) {
        if (enabled) {
            VoipEngine.getInstance().requestWhiteBoardURL();
            whiteboardView.setVisibility(View.VISIBLE);
        } else {
            whiteboardView.setVisibility(View.GONE);
        }
        remoteViewManager.setBigVisible(!enabled);
    }

    /**
     * Filled by requestMissingPermissions and rebuilt by onRequestPermissionsResult. It is
     * non-null by the time of the result callback, because permission requests are sent only after
     * requestMissingPermissions has created it.
     */
    List<String> pendingPermissions;

    // 通话需要的权限列表
    private static final String[] requiredPermissions =
            new String[]{
                    Manifest.permission.MODIFY_AUDIO_SETTINGS,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.INTERNET,
                    Manifest.permission.CAMERA,
                    Manifest.permission.READ_PHONE_STATE
            };

    /**
     * 检测所需权限是否都已经成功授权，是：加入房间；否：发起授权请求
     */
    private void checkPermissionsThenJoin() {
        // Below API 23 permissions are granted at install, so the room is joined directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestMissingPermissions();
        } else {
            joinRoom();
        }
    }

    /**
     * Requests all the dangerous permisssions (permisssions that haven't been automatically
     * granted) from the user. All the permissions in {@code requiredPermissions} are requested.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestMissingPermissions() {
        pendingPermissions = new ArrayList<>();
        // A Throwable from the check is swallowed and the permissions collected so far are used;
        // if none were collected, the room is joined.
        try {
            for (String permission : requiredPermissions) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(permission);
                }
            }
        } catch (Throwable ignored) {
        }

        if (pendingPermissions.size() == 0) {
            joinRoom();
        } else {
            String[] permissions = new String[pendingPermissions.size()];
            // Request code 0 is not checked in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(
                    this, pendingPermissions.toArray(permissions), 0 /* requestCode */);
        }
    }

    /**
     * 权限请求回调，如果有权限被禁止，设置相应提示
     */
    @Override
    @TargetApi(Build.VERSION_CODES.M)
    public void onRequestPermissionsResult(
            int i, String[] strings, int[] ints) {
        // The list is rebuilt from the results: an ints[j] of -1 (PERMISSION_DENIED) puts
        // strings[j] back in. An empty result, as when the request is interrupted, leaves the list
        // empty, and the room is joined.
        pendingPermissions.clear();
        for (int j = 0; j < strings.length; j++) {
            if (ints[j] == -1) {
                pendingPermissions.add(strings[j]);
            }
        }
        // For a denied permission whose rationale is not to be shown, typically because the user
        // chose not to be asked again, a toast names it and the activity finishes. Otherwise every
        // permission still denied is requested again and the loop stops, so joining waits for the
        // next result.
        for (final String permission : pendingPermissions) {
            boolean isAllowed = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
            
            if (!isAllowed) { // 显示申请权限被拒绝时的提示信息
                Toast.makeText(this, "权限: " + permission + " 已被禁止，请手动开启！", Toast.LENGTH_LONG).show();
                finish();
            } else {
                // 仍可再次申请，重新发起权限申请
                ActivityCompat.requestPermissions(this,
                        pendingPermissions.toArray(new String[pendingPermissions.size()]), 0);
                break;
            }
        }
        // Joins only when no permission was denied.
        if(pendingPermissions.size() == 0) { // 如果权限都成功授权，加入房间
            joinRoom();
        }
    }

    private void joinRoom() {
        try {
            // 设置参数
            Map<String, Object> videoParams = new HashMap<>();
            // cameraEnabled is passed as IS_AUDIO_ONLY unchanged.
            videoParams.put("IS_AUDIO_ONLY", cameraEnabled);
            String resolution = SettingsStore.getInstance(this).getString("RESOLUTION");
            String fps = SettingsStore.getInstance(this).getString("FPS");

            // The profile is picked from the stored resolution and frame rate; for example,
            // 480x640 with 24 gives VOIP_VIDEO_PROFILE_480P_24f. Any other pair leaves
            // VIDEO_PROFILE out of the map.
            if ("288x352".equals(resolution)) {
                if ("15".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_288P_15f);
                } else if ("24".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_288P_24f);
                } else if ("30".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_288P_30f);
                }
            } else if ("480x640".equals(resolution)) {
                if ("15".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_480P_15f);
                } else if ("24".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_480P_24f);
                } else if ("30".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_480P_30f);
                }
            } else if ("720x1280".equals(resolution)) {
                if ("15".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_720P_15f);
                } else if ("24".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_720P_24f);
                } else if ("30".equals(fps)) {
                    videoParams.put("VIDEO_PROFILE", VoipEngine.VoipVideoProfile.VOIP_VIDEO_PROFILE_720P_30f);
                }
            }
            // Beauty filtering is turned off before the parameters reach the engine.
            videoParams.put("KEY_IS_BEAUTY_FILETER_USED", false);
            VoipEngine.getInstance().setVideoParameters(videoParams);

            // 开启丢包率上报
            VoipEngine.getInstance().enableSendLostReport(true);

            // init must precede addStream. In observer mode no local view is created or added, so
            // only remote streams appear.
            remoteViewManager.init(this, observerMode);

            if (!observerMode) {
                VoipVideoView localView = VoipEngine.createVideoView(getApplicationContext());
                VoipEngine.getInstance().setLocalVideoView(localView);
                // The local stream is keyed by the device id, which setLocalVideoClosed uses to
                // update it.
                remoteViewManager.addStream(VoipCheckUtil.getDeviceId(), localView, cameraEnabled ? 0L : 1L);
            }
            // Any exception above is printed and skips fetchTokenAndJoin, so the call screen stays
            // open without joining.
            fetchTokenAndJoin();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 1.获取设备ID，如果为空，读取本地存储的UUID
     * 2.根据设备ID，连接Voip服务器进行认证，获取登陆凭证token
     * 3.将token、设备ID、房间号等传给SDK，加入房间，进行推拉流操作
     */
    private void fetchTokenAndJoin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs on a new thread because doPost returns the response synchronously from a
                // network call.
                String deviceId = VoipCheckUtil.getDeviceId();
                if(TextUtils.isEmpty(deviceId)) {
                    // 设备ID为空时，读取本地存储的UUID
                    deviceId = VoipSessionManager.getInstance().getString("voip_uuid");
                }
                // 2.获取Token
                String params = "uid=" + deviceId + "&appid=" + appKey;
                String tokenAuth = VoipHttpClient.getInstance().doPost(serverUrl, params);
                // Joining needs both a non-empty token and a non-empty device id. joinChannel is
                // called from this worker thread, while the failure path switches to the UI thread
                // for the toast and finish.
                if (!TextUtils.isEmpty(tokenAuth) && !TextUtils.isEmpty(deviceId)) {
                    // authToken已获取，且设备ID不为空，子线程中发起加入房间
                    VoipEngine.getInstance().joinChannel(deviceId, tokenAuth, roomId);
                } else {
                    // authToken获取失败，UI线程提示用户，结束通话界面
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(CallActivity.this, "获取token/deviceID失败，请重新尝试！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Non-null while traffic monitoring runs. startNetSpeedMonitor checks it to avoid a second
     * monitor, and resetNetSpeed nulls it so the next first remote user starts a new one.
     */
    TrafficInfo netSpeedMonitor;

    private void startNetSpeedMonitor() {
        if (netSpeedMonitor != null) {
            // 防止重复开启流量监听
            return;
        }

        // Each message with what 1 carries a TrafficInfo.NetSpeed; it refreshes the speed label
        // and advances the call time, so these reports drive the call timer.
        Handler trafficHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1:
                        TrafficInfo.NetSpeed netSpeed = (TrafficInfo.NetSpeed) msg.obj;

                        // Speeds are multiplied by 8 and rounded; for example, an rcvSpeed of 12.5
                        // shows as 100Kbps.
                        netSpeedView.setText(getResources().getString(R.string.network_traffic_receive)
                                        + Math.round(netSpeed.rcvSpeed * 8.0) + "Kbps "
                                        + " " + getResources().getString(R.string.network_traffic_send)
                                        + Math.round(netSpeed.sendSpeed * 8.0) + "Kbps"
                        );

                        updateCallTime();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            }
        };
        netSpeedMonitor = new TrafficInfo(this, trafficHandler);
        netSpeedMonitor.startCalculateNetSpeed();
    }

    private void updateCallTime() {
        elapsedSeconds++;
        String text = formatDuration(elapsedSeconds);
        callTimeView.setText(text);
    }

    /**
     * Formats the value as MM:SS, with minutes padded to two digits and never carried into hours.
     * For example, 7 gives 00:07, 75 gives 01:15, 605 gives 10:05 and 3725 gives 62:05.
     */
    private String formatDuration(int durationInSeconds) {
        if (durationInSeconds < 10) {
            return "00:0" + durationInSeconds;
        } else if (durationInSeconds < 60) {
            return "00:" + durationInSeconds;
        }

        int seconds = durationInSeconds % 60;
        if (seconds < 10) {
            if (durationInSeconds / 60 < 10) {
                return "0" + durationInSeconds / 60 + ":0" + seconds;
            } else {
                return durationInSeconds / 60 + ":0" + seconds;
            }
        } else {
            if (durationInSeconds / 60 < 10) {
                return "0" + durationInSeconds / 60 + ":" + seconds;
            } else {
                return durationInSeconds / 60 + ":" + seconds;
            }
        }
    }

    /**
     * After joining, these engine callbacks drive the call; the handler holds this activity's
     * views and remoteViewManager.
     */
    private void registerEngineHandler() {
        VoipEngine.getInstance().setVoipEngineEventHandler(new VoipEngineEventHandler() {
            @Override
            public void onConnectionStateChanged(VoipEngine.ConnectionState newState) {
                Log.e("by voipdev", "connectionState=" + newState);
                // Only DISCONNECTED ends the call, as a passive leave; other states are only
                // logged.
                if (newState == VoipEngine.ConnectionState.DISCONNECTED) {
                    onConnectionLost();
                }
            }

            @Override
            public void onJoinComplete(boolean result) {
                Log.e("by voipdev", "onJoinComplete=" + result);
                // For an incoming single call, the callee answers the caller with STATUS_OK once
                // the join completes; the result flag is logged but not checked.
                if (isSingleCall() && isIncomingCall()) {
                    CallMessageSender.sendCallResponse(clientNamespace, roomId, targetId, sendUrl, RespConstant.STATUS_OK);
                }
            }

            @Override
            public void onLeaveComplete(boolean result) {
                Log.e("by voipdev", "onLeaveComplete=" + result);
            }

            @Override
            public void onUserJoined(String uid, VoipEngine.UserType type, long hadStream) {
                Log.e("by voipdev", "onUserJoined=" + uid);
                // Observers get no video view and do not start the traffic monitor.
                if (type == VoipEngine.UserType.Voip_User_Observer) {
                    return;
                }

                // Checked before addStream, so the monitor starts only when this user is the first
                // remote participant.
                if (!remoteViewManager.hasRemoteParticipants()) {
                    startNetSpeedMonitor();
                }

                VoipVideoView videoView = VoipEngine.createVideoView(getApplicationContext());
                VoipEngine.getInstance().setRemoteVideoView(videoView, uid);
                remoteViewManager.addStream(uid, videoView, hadStream);
            }

            @Override
            public void onUserLeft(String userId) {
                // When the last remote participant leaves, a single call ends with a user-side
                // leave, while a multi call stays open and resets its timer and speed labels.
                remoteViewManager.removeStream(userId);

                if (!remoteViewManager.hasRemoteParticipants()) {
                    if (isSingleCall()) {
                        leaveRoom(false);
                    } else {
                        resetNetSpeed();
                    }
                }
            }

            @Override
            public void onWhiteBoardURL(String url) {
                if (url == null) {
                    return;
                }

                // The engine's URL is extended with &type=android, so it is expected to already
                // contain a query part.
                String newUrl = url + "&type=android";
                FinLog.i("CallActivity", newUrl);

                // The page loads with software rendering; onPageFinished switches it back to
                // hardware rendering.
                whiteboardView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                whiteboardView.loadUrl(newUrl);
                whiteboardView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    }
                });
            }


            @Override
            public void updateUserTalkType(String userId, long type) {
                if (remoteViewManager != null) {
                    remoteViewManager.updateStreamTime(userId, type);
                }
            }

            @Override
            public void onNetworkSentLost(int lossRate) {
                Log.e("by voipdev", "lossRate=" + lossRate);
            }

            @Override
            public int onTextureFrameCaptured(int width, int height, int textureId) {
                return 0;
            }
        });
    }

    /**
     * Stops and drops the monitor, zeroes the counter and restores the placeholder labels, so a
     * later first participant starts counting from 0.
     */
    private void resetNetSpeed() {
        if (netSpeedMonitor != null) {
            netSpeedMonitor.stopCalculateNetSpeed();
            netSpeedMonitor = null;
        }
        elapsedSeconds = 0;
        callTimeView.setText(getResources().getText(R.string.connection_duration));
        netSpeedView.setText(getResources().getText(R.string.network_traffic));
    }

    /**
     * An answer other than OK for this room ends the call here: the other side of a single call
     * lost its connection, or the room creator removed this user.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallResp(CallRespData callRespData) {
        // Only responses for this roomId count, and the inChannel check keeps a response that
        // arrives after leaveRoom from leaving a second time.
        if (inChannel && TextUtils.equals(roomId, callRespData.getConvId())
                && !RespConstant.STATUS_OK.equals(callRespData.getStatus())) {
            leaveRoom(false);
        }
    }

    private void onConnectionLost() {
        leaveRoom(true);
    }

    /**
     * isPassive is true only for a lost connection, and in a single call the peer is then told
     * with STATUS_REJECT. Clearing inChannel makes onDestroy skip its own leave, and nulling
     * audioRouter keeps it from being closed twice.
     */
    private void leaveRoom(boolean isPassive) {
        if (isSingleCall() && isPassive) {
            CallMessageSender.sendCallResponse(clientNamespace, roomId, targetId, sendUrl, RespConstant.STATUS_REJECT);
        }
        inChannel = false;
        VoipEngine.getInstance().leaveChannel();

        if (audioRouter != null) {
            this.audioRouter.close();
            audioRouter = null;
        }

        if (netSpeedMonitor != null) {
            netSpeedMonitor.stopCalculateNetSpeed();
        }

        finish();
    }

    /**
     * Sizes are converted from bytes to whole megabytes; for example, a maxMemory of 268435456
     * logs 256.
     */
    private void logMemoryInfo() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        Runtime runtime = Runtime.getRuntime();
        FinLog.e("max Memory:" + java.lang.Long.toString(runtime.maxMemory() / (1024 * 1024)));
        FinLog.e("free Memory:" + runtime.freeMemory() / (1024 * 1024) + "m");
        FinLog.e("total Memory:" + runtime.totalMemory() / (1024 * 1024) + "m");
        FinLog.e("系统是否处于低Memory运行：" + memoryInfo.lowMemory);
        FinLog.e("当系统剩余Memory低于" + memoryInfo.threshold / 1024 / 1024 + "m时就看成低内存运行");
    }

    private boolean isSingleCall() {
        return "single".equals(callType);
    }

    /**
     * Compares callAction with the name of ACTION_INCOMING_CALL, so an absent extra yields false.
     */
    private boolean isIncomingCall() {
        return CallAction.ACTION_INCOMING_CALL.getName().equals(callAction);
    }

    /**
     * Logs memory and reposts itself every 1000 ms while handler is non-null; onDestroy removes
     * the pending post.
     */
    private Runnable callTimerTask = new Runnable() {
        @Override
        public void run() {
            logMemoryInfo();
            if (handler != null) {
                handler.postDelayed(callTimerTask, 1000);
            }
        }
    };

}
