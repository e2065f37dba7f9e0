/*
 * Robolectric end-to-end tests of VoipManager. The app is one side of each call and a CallPeer is
 * the other. setUp starts the push and call servers once and grants the needed permissions. It
 * also registers a front camera and fixed media info, launches the app through AppDriver, and logs
 * "admin" into push before VoipManager is initialised. Each test then drives the app's screens
 * through AppDriver and the far side through the peer's event queue. The polling waits run up to
 * 100 times 100 ms. tearDown force-closes any call and closes the peer.
 */
package com.aldelin.appcloud.voip.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.aldelin.appcloud.msgpush.sdk.MsgConfig;
import com.aldelin.appcloud.msgpush.sdk.MsgPushManager;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;
import com.aldelin.message.CallStateConstant;
import com.aldelin.messagecenter.api.RespConstant;
import com.aldelin.messagecenter.api.data.CallRespData;
import com.aldelin.messagecenter.api.data.CallVideoData;
import com.aldelin.sgcp.AppDriver;
import com.aldelin.appcloud.sdk.voip.R;
import com.aldelin.sgcp.android.activity.LaunchActivity;
import com.aldelin.sgcp.stubserver.CallServer;
import com.aldelin.sgcp.stubserver.PushServer;
import com.aldelin.voip.CallActivity;
import com.aldelin.voip.WaitingActivity;
import com.aldelin.voip.WebCallActivity;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class VoipManagerTest {

    /**
     * Static, so the first setUp starts both servers and every later test reuses them.
     */
    private static PushServer push;
    private static CallServer call;

    private AppDriver app;
    /**
     * Created fresh in every setUp and closed in tearDown.
     */
    private CallPeer wangli;

    @Before
    public void setUp() throws Exception {
        if (push == null) {
            push = PushServer.start();
            call = CallServer.start();
        }
        Application context = RuntimeEnvironment.getApplication();
        // Granted before anything asks for them; the permission test denies two of them again
        // inside the test.
        shadowOf(context).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.MODIFY_AUDIO_SETTINGS, Manifest.permission.INTERNET, Manifest.permission.READ_PHONE_STATE);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Camera index 0 is registered as front-facing, so the camera enumeration finds a front
        // camera.
        ShadowCamera.addCameraInfo(0, front);
        // Every media source reports a 600000 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));

        app = new AppDriver(System.out);
        // Committed before launch, so LaunchActivity reads firstRun as false when it starts.
        context.getSharedPreferences("LaunchActivity", 0).edit().putBoolean("firstRun", false).commit();
        app.launch(LaunchActivity.class);
        // admin has to be logged into push and VoipManager has to be initialised before the peer
        // starts sending invites.
        startCalls(context, "admin");
        wangli = new CallPeer("wangli", push, call);
    }

    @After
    public void tearDown() {
        // VoipManager is a singleton, so any call left open is closed before the next test.
        VoipManager.getInstance().forceClose();
        if (wangli != null) {
            wangli.close();
        }
    }

    /** The host's part, as the README shows it: push login, then the call SDK. */
    private static void startCalls(Application context, String userName) throws Exception {
        MsgConfig msgConfig = new MsgConfig();
        msgConfig.setContext(context);
        msgConfig.setSocketUrl(push.socketUrl(PushServer.USER_NAMESPACE));
        msgConfig.setClientNameSpace(CallPeer.NS);
        msgConfig.setSendUrl(push.apiUrl("sendMsg"));
        CountDownLatch loggedIn = new CountDownLatch(1);
        // The login runs from the connect listener; the latch opens when the login answers, and
        // the test waits at most ten seconds for it.
        msgConfig.setConnectListener(args -> MsgPushManager.getInstance().login(userName, a -> loggedIn.countDown()));
        MsgPushManager.getInstance().init(msgConfig);
        assertTrue(loggedIn.await(10, TimeUnit.SECONDS));

        VoipConfig voipConfig = new VoipConfig();
        voipConfig.setAppKey("sgcp");
        voipConfig.setClientNameSpace(CallPeer.NS);
        // Both the cmp and sniffer servers point at the call server's signalling address; invites
        // go to the push server's callvideo API.
        voipConfig.setCmpServer(call.signalAddress());
        voipConfig.setSnifferServer(call.signalAddress());
        voipConfig.setTokenServerURL(call.url(CallServer.TOKEN_PATH));
        voipConfig.setSendUrl(push.apiUrl("sendMsg"));
        voipConfig.setCallServerUrl(push.apiUrl("callvideo"));
        // 30000 ms, which the unanswered-call test passes by idling the main looper for 31
        // seconds.
        voipConfig.setInviteTimeout(30000);
        VoipManager.getInstance().init(context, voipConfig);
    }

    /** Waits until the other side's video tile replaces the waiting tip. */
    private void awaitRemoteTile() {
        // Checks the tip every 100 ms for up to ten seconds. The final assertion needs GONE, so a
        // tip that becomes INVISIBLE still fails.
        for (int i = 0; i < 100 && app.activity().findViewById(R.id.call_waiting_tips)
                .getVisibility() == View.VISIBLE; i++) {
            app.waitFor(100);
        }
        assertEquals(View.GONE, app.activity().findViewById(R.id.call_waiting_tips).getVisibility());
    }

    private void awaitMembers(String room, String... members) {
        // The lists are compared in order, so the members must appear in join order, for example
        // the callee before the caller.
        for (int i = 0; i < 100 && !call.members(room).equals(Arrays.asList(members)); i++) {
            app.waitFor(100);
        }
        assertEquals(Arrays.asList(members), call.members(room));
    }

    @Test
    public void anAcceptedVideoCallPutsBothInOneRoomUntilTheCallerHangsUp() throws Exception {
        VoipManager.getInstance().inviteConnectVideo("wangli", true);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        CallVideoData invite = wangli.nextInvite();
        // The invite for a video call carries STATE_ENDED as its status, and the audio test
        // expects STATE_ACCEPTED.
        assertEquals(CallStateConstant.STATE_ENDED, invite.getStatus());
        assertEquals("admin", invite.getSourceId());

        // The peer joins the channel before it answers, as the app's callee does.
        wangli.join(invite.getConvId());
        wangli.await("joined true");
        wangli.answer(invite.getConvId(), "admin", RespConstant.STATUS_OK);
        assertTrue(app.waitForScreen(CallActivity.class));
        // TalkType 1 is announced for the video call; the audio test expects 0.
        wangli.await("joined admin 1");
        wangli.await("stream admin");
        awaitMembers(invite.getConvId(), "wangli", "admin");
        awaitRemoteTile();
        // The room number view shows the callee's id.
        assertEquals("wangli", ((TextView) app.activity().findViewById(R.id.call_room_number)).getText().toString());

        app.step("click call_btn_hangup");
        // Hanging up makes the app leave the channel, and the peer hears that as "left admin".
        wangli.await("left admin");
        assertFalse(app.activity() instanceof CallActivity);
    }

    @Test
    public void anAudioCallJoinsWithoutVideoAndEndsWhenTheOtherSideLeaves() throws Exception {
        VoipManager.getInstance().inviteConnectAudio("wangli", true);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        CallVideoData invite = wangli.nextInvite();
        assertEquals(CallStateConstant.STATE_ACCEPTED, invite.getStatus());

        wangli.join(invite.getConvId());
        wangli.await("joined true");
        wangli.answer(invite.getConvId(), "admin", RespConstant.STATUS_OK);
        assertTrue(app.waitForScreen(CallActivity.class));
        wangli.await("joined admin 0");
        awaitRemoteTile();

        // The peer leaving the channel is what ends the call on the app's side.
        wangli.leave();
        for (int i = 0; i < 100 && app.activity() instanceof CallActivity; i++) {
            app.waitFor(100);
        }
        assertFalse(app.activity() instanceof CallActivity);
    }

    @Test
    public void aRejectedCallStopsRinging() throws Exception {
        VoipManager.getInstance().inviteConnectVideo("wangli", true);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        CallVideoData invite = wangli.nextInvite();

        // A reject answer has to take the app off the waiting screen without opening the call
        // page.
        wangli.answer(invite.getConvId(), "admin", RespConstant.STATUS_REJECT);
        for (int i = 0; i < 100 && app.activity() instanceof WaitingActivity; i++) {
            app.waitFor(100);
        }
        assertFalse(app.activity() instanceof WaitingActivity);
        assertFalse(app.activity() instanceof CallActivity);
    }

    @Test
    public void anUnansweredCallEndsAfterTheInviteTimeoutAndTellsTheCallee() throws Exception {
        VoipManager.getInstance().inviteConnectVideo("wangli", true);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        CallVideoData invite = wangli.nextInvite();

        // Advances the main looper 31 seconds, past the 30000 ms invite timeout; settle then runs
        // the work that follows from it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        app.settle();
        assertFalse(app.activity() instanceof WaitingActivity);
        CallRespData hungUp = JSON.parseObject(wangli.awaitJson("callResp"), CallRespData.class);
        assertEquals(invite.getConvId(), hungUp.getConvId());
        // On timeout the caller sends the callee a callResp with STATUS_REJECT for the same
        // conversation.
        assertEquals(RespConstant.STATUS_REJECT, hungUp.getStatus());
    }

    @Test
    public void anIncomingVideoCallRingsAndAcceptingJoinsTheCaller() throws Exception {
        // An invite with status STATE_ENDED rings as a video call; the declined-call test uses
        // STATE_ACCEPTED, which shows the voice-call text.
        wangli.invite("admin", "room-incoming", CallStateConstant.STATE_ENDED);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        assertEquals(View.VISIBLE, app.activity().findViewById(R.id.accept_layout).getVisibility());
        assertEquals("邀请你进行视频通话", ((TextView) app.activity().findViewById(
                R.id.rc_voip_call_remind_info)).getText().toString());

        app.step("click rc_voip_call_answer_btn");
        assertTrue(app.waitForScreen(CallActivity.class));
        // Answering sends a callResp with STATUS_OK and the invite's room id.
        CallRespData accepted = JSON.parseObject(wangli.awaitJson("callResp"), CallRespData.class);
        assertEquals(RespConstant.STATUS_OK, accepted.getStatus());
        assertEquals("room-incoming", accepted.getConvId());

        wangli.join("room-incoming");
        wangli.await("joined true");
        wangli.await("stream admin");
        // Here admin joined the channel first, so it comes first in the member list.
        awaitMembers("room-incoming", "admin", "wangli");
        awaitRemoteTile();
        app.step("click call_btn_hangup");
        wangli.await("left admin");
    }

    @Test
    public void hangingUpAnIncomingCallRejectsIt() throws Exception {
        wangli.invite("admin", "room-declined", CallStateConstant.STATE_ACCEPTED);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        assertEquals("邀请你进行语音通话", ((TextView) app.activity().findViewById(
                R.id.rc_voip_call_remind_info)).getText().toString());

        // Hanging up on the ringing screen sends a reject rather than leaving a channel.
        app.step("click rc_voip_call_hang_up");
        assertFalse(app.activity() instanceof WaitingActivity);
        CallRespData rejected = JSON.parseObject(wangli.awaitJson("callResp"), CallRespData.class);
        assertEquals(RespConstant.STATUS_REJECT, rejected.getStatus());
        assertEquals("room-declined", rejected.getConvId());
    }

    @Test
    public void anIncomingCallShowsItsAnswerButtonOnceTheAskedPermissionsAreGranted() throws Exception {
        // With camera and audio denied, the ringing screen hides its answer layout until the user
        // grants them.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        wangli.invite("admin", "room-permission", CallStateConstant.STATE_ENDED);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        assertEquals(View.GONE, app.activity().findViewById(R.id.accept_layout).getVisibility());

        app.step("click 确定");
        // Reads back the permissions that the dialog's confirm button requested and grants exactly
        // those.
        String[] asked = shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        int[] granted = new int[asked.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        // Robolectric records the permission request without answering it, so the result is
        // delivered by hand with request code 100.
        app.activity().onRequestPermissionsResult(100, asked, granted);
        assertEquals(View.VISIBLE, app.activity().findViewById(R.id.accept_layout).getVisibility());
    }

    @Test
    public void aConferenceCreatorInvitesTwoAndPutsOneOut() throws Exception {
        CallPeer zhao = new CallPeer("zhaomin", push, call);
        try {
            // The creator opens the room before anyone answers, so admin is its only member until
            // the invitees join.
            VoipManager.getInstance().connectManyPeopleRoom("room-meeting", Arrays.asList("wangli", "zhaomin"), true, false);
            assertTrue(app.waitForScreen(CallActivity.class));
            awaitMembers("room-meeting", "admin");
            for (CallPeer peer : new CallPeer[]{wangli, zhao}) {
                CallVideoData invite = peer.nextInvite();
                // Each invitee of a conference receives STATE_CALLING with the room's id as the
                // conversation id.
                assertEquals(CallStateConstant.STATE_CALLING, invite.getStatus());
                assertEquals("room-meeting", invite.getConvId());
                peer.join("room-meeting");
                peer.await("joined true");
                peer.await("stream admin");
            }
            awaitMembers("room-meeting", "admin", "wangli", "zhaomin");
            ViewGroup tiles = app.activity().findViewById(R.id.call_reder_container);
            // One tile is added per remote member; this waits until both invitees have tiles.
            for (int i = 0; i < 100 && tiles.getChildCount() < 2; i++) {
                app.waitFor(100);
            }
            assertEquals(2, tiles.getChildCount());
            ViewGroup wangliTile = (ViewGroup) tiles.getChildAt(0);

            // The last child of the first remote tile is clicked; this sends the peer a kickResp
            // whose source is admin.
            wangliTile.getChildAt(wangliTile.getChildCount() - 1).performClick();
            CallRespData kicked = JSON.parseObject(wangli.awaitJson("kickResp"), CallRespData.class);
            assertEquals("room-meeting", kicked.getConvId());
            assertEquals("admin", kicked.getSourceId());
            // The kicked peer leaves the channel itself. The creator stays on the call page with
            // one tile.
            wangli.leave();
            awaitMembers("room-meeting", "admin", "zhaomin");
            for (int i = 0; i < 100 && tiles.getChildCount() > 1; i++) {
                app.waitFor(100);
            }
            assertEquals(1, tiles.getChildCount());
            assertTrue(app.activity() instanceof CallActivity);
            app.step("click call_btn_hangup");
            zhao.await("left admin");
        } finally {
            // Closed even when the test fails; wangli is closed by tearDown.
            zhao.close();
        }
    }

    @Test
    public void aMemberPutOutOfAConferenceLeavesIt() throws Exception {
        // An invite with STATE_CALLING opens a conference; the peer then sends the app a kickResp,
        // which must close its call page and make it leave.
        wangli.invite("admin", "room-kick", CallStateConstant.STATE_CALLING);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        app.step("click rc_voip_call_answer_btn");
        assertTrue(app.waitForScreen(CallActivity.class));
        wangli.join("room-kick");
        wangli.await("joined true");
        awaitRemoteTile();

        wangli.kick("room-kick", "admin");
        for (int i = 0; i < 100 && app.activity() instanceof CallActivity; i++) {
            app.waitFor(100);
        }
        assertFalse(app.activity() instanceof CallActivity);
        wangli.await("left admin");
    }

    @Test
    public void withH5AnAcceptedCallOpensTheServersCallPageWhichClosesIt() throws Exception {
        // With H5 on, answering opens a web page on the call server instead of the native call
        // page.
        VoipManager.getInstance().getVoipConfig().setUseH5(true);
        VoipManager.getInstance().getVoipConfig().setH5ServerUrl(call.url(""));
        wangli.invite("admin", "room-web", CallStateConstant.STATE_ENDED);
        assertTrue(app.waitForScreen(WaitingActivity.class));
        app.step("click rc_voip_call_answer_btn");
        assertTrue(app.waitForScreen(WebCallActivity.class));
        WebView page = app.activity().findViewById(R.id.content_webview);
        String url = shadowOf(page).getLastLoadedUrl();
        // The page URL starts with the H5 path and convId, and its query also carries the user id
        // and videoType voip-video.
        assertTrue(url, url.startsWith(call.url(CallServer.H5_PAGE) + "?convId=room-web&"));
        assertTrue(url, url.contains("&userId=admin&") && url.contains("&videoType=voip-video&"));

        // Page loads are not finished automatically, so onPageFinished is called by hand; the
        // accept callResp is sent only after it.
        shadowOf(page).getWebViewClient().onPageFinished(page, url);
        CallRespData accepted = JSON.parseObject(wangli.awaitJson("callResp"), CallRespData.class);
        assertEquals(RespConstant.STATUS_OK, accepted.getStatus());
        // The object registered as the TqvoipNativeJs JavaScript interface is the activity itself,
        // so its close finishes that activity.
        WebCallActivity web = (WebCallActivity) shadowOf(page).getJavascriptInterface("TqvoipNativeJs");
        web.close();
        assertTrue(web.isFinishing());
    }

    @Test
    public void aCallPageWithoutRoomIdClosesWithoutOpeningMedia() {
        // Started without a room id extra, the call page must close by itself and never create an
        // audio/video client.
        app.activity().startActivity(new Intent(app.activity(), CallActivity.class));
        app.settle();
        app.waitFor(500);
        assertFalse(app.activity() instanceof CallActivity);
        assertNull(VoipContext.getInstance().getAudioVideoClient());
    }
}
