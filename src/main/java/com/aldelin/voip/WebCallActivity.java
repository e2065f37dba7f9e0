/*
 * Hosts a full-screen WebView that runs the call page from the VoIP H5 server. onCreate reads room
 * and call options from the launching Intent, stops early if the room ID is missing, then sets up
 * the WebView and loads a URL built from those options. Navigation and media permission requests
 * are honoured only for pages whose scheme, host and effective port match the configured H5
 * server. In single calls, an OK response is sent when a page finishes loading and a reject
 * response when the activity is destroyed. On destroy it also closes VoipManager, reconnects or
 * logs in to the push service, and re-initialises VoIP.
 */
package com.aldelin.voip;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.aldelin.appcloud.msgpush.sdk.MsgConfig;
import com.aldelin.appcloud.msgpush.sdk.MsgPushManager;
import com.aldelin.appcloud.msgpush.sdk.listener.IConnectListener;
import com.aldelin.appcloud.msgpush.sdk.listener.ILoginListener;
import com.aldelin.appcloud.sdk.voip.R;
import com.aldelin.appcloud.voip.sdk.VoipConfig;
import com.aldelin.appcloud.voip.sdk.VoipManager;
import com.aldelin.message.CallMessageSender;
import com.aldelin.message.common.TextUtil;
import com.aldelin.messagecenter.api.RespConstant;
import com.aldelin.voip.util.SettingsStore;

/**
 * WebCallActivity is used for h5 conversation
 */
public class WebCallActivity extends Activity {

    private WebView webView;
    private String logTag = "WebCallActivity";
    public String roomId;
    private String videoPagePath = "/tq-voip-h5-demo-inner/video.html";
    /**
     * Fixed resolution written into the URL as the first resolution parameter; buildUrl also
     * appends the stored RESOLUTION setting under the same key.
     */
    private String resolution = "320*240";
    private String meetingVideoType = "voip-meeting";
    private String singleVideoType = "voip-video";
    private String url = "";
    /**
     * Set from the intent and reset to "multi" when blank; only the exact value "single" makes
     * isSingleCall true.
     */
    private String callType = "multi"; //指示是多对多还是单打;

    private boolean roomCreator = false;
    private boolean observer = false;
    private boolean cameraClosed = false;
    private String roomTitle; // live room description

    private String clientNamespace;
    private String appKey;
    private String sendUrl;
    private String targetId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // MUST be called before setContentView().
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.activity_webview);
        webView = (WebView) this.findViewById(R.id.content_webview);
        readIntent();
        // readIntent calls finish() when the room ID is missing; returning here skips WebView
        // setup and loading for that case.
        if (isFinishing()) {
            return;
        }
        configureWebView();
        buildUrl();
        webView.loadUrl(url);
    }

    private void buildUrl() {
        VoipConfig voipConfig = VoipManager.getInstance().getVoipConfig();

        SettingsStore store = SettingsStore.getInstance(this);
        // This local shadows the resolution field, which is why the URL below reads the field
        // through this.resolution.
        String resolution = store.getString("RESOLUTION");

        // Flags become 0/1 digits, and observer picks userType 2 over 1; e.g. cameraClosed false,
        // observer true, roomCreator false gives isCameraClose=0&userType=2&isCreator=0. All
        // values are concatenated as-is.
        url = voipConfig.getH5ServerUrl() + videoPagePath + "?convId=" + roomId + "&isCameraClose=" + (cameraClosed ? 1 : 0) + "&userType=" +
                (observer ? 2 : 1) + "&resolution=" + this.resolution + "&isCreator=" + (roomCreator ? 1 : 0) +
                "&clientNamespace=" + clientNamespace
                + "&userId=" + VoipManager.getInstance().getUserName()
                + "&resolution=" + resolution
                + "&videoType=" + (isSingleCall() ? singleVideoType : meetingVideoType) + "&appId=" + appKey;

        Log.i("url", url);
    }

    private void readIntent() {
        // Extract the extras in INTENT
        Intent intent = getIntent();
        roomId = intent.getStringExtra("tqvoip.io.ROOMID");
        appKey = intent.getStringExtra("tqvoip.io.appKey");
        clientNamespace = intent.getStringExtra("tqvoip.io.clientNamespace");
        cameraClosed = intent.getBooleanExtra("tqvoip.io.EXTRA_CAMERA", false);
        observer = intent.getBooleanExtra("tqvoip.io.EXTRA_OBSERVER", false);
        roomTitle = intent.getStringExtra("tqvoip.io.EXTRA_ROOM_TITLE");
        roomCreator = intent.getBooleanExtra("tqvoip.io.EXTRA_ROOM_CREATOR", false);
        sendUrl = intent.getStringExtra("tqvoip.io.EXTRA_SEND_URL");

        // Runs before the room ID check, so the creator flag reaches VoipManager even when the
        // activity then finishes.
        VoipManager.getInstance().setRoomCreator(roomCreator);

        callType = intent.getStringExtra("callType");
        targetId = intent.getStringExtra("tqvoip.io.targetid");

        if (TextUtil.isBlank(callType)) {
            callType = "multi"; // 默认多对多;
        }

        // Verify the room ID
        if (roomId == null || roomId.length() == 0) {
            Log.e(logTag, "Incorrect room ID in intent!");
            setResult(RESULT_CANCELED);
            finish();
        }
    }


    private void configureWebView() {
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            settings.setDisplayZoomControls(false);
        }
        settings.setUseWideViewPort(true);
        settings.setSupportMultipleWindows(true);
        settings.setAppCacheEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        settings.setAppCacheMaxSize(Long.MAX_VALUE);
        settings.setPluginState(WebSettings.PluginState.ON_DEMAND);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Called after the NARROW_COLUMNS call above, so SINGLE_COLUMN is the layout algorithm in
        // effect.
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        settings.setLoadWithOverviewMode(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Remote WebView debugging follows the app's debuggable flag, so release builds leave
            // it off.
            WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
        }
        // Ensure links and redirects stay in this view.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true means the WebView never follows a link on its own; only URLs on
                // the H5 server origin are reloaded here, and any other link is dropped.
                if (isH5ServerOrigin(Uri.parse(url))) {
                    view.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Cancelling aborts the load rather than continuing past the certificate error.
                handler.cancel(); // Do not load pages with SSL certificate errors
            }

            @Override// 网页加载结束了。
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Fires on every finished page load, so a single call may send more than one OK
                // response if the page navigates.
                if (isSingleCall()) {
                    // 告诉对方自己的房间号了。
                    CallMessageSender.sendCallResponse(clientNamespace, roomId, targetId, sendUrl, RespConstant.STATUS_OK);
                }
            }
        });

        // add chromewebview
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // 授权
                if (Build.VERSION.SDK_INT >= 21) {
                    // Grants every requested resource, such as camera and microphone, only to the
                    // H5 server origin; any other origin is denied.
                    if (isH5ServerOrigin(request.getOrigin())) {
                        request.grant(request.getResources());
                    } else {
                        request.deny();
                    }
                }
            }
        });
        // Bridge for JavaScript to trigger video call functions
        webView.addJavascriptInterface(this, "TqvoipNativeJs");
    }

    private boolean isSingleCall() {
        return "single".equals(callType);
    }

    private boolean isH5ServerOrigin(Uri origin) {
        String serverUrl = VoipManager.getInstance().getVoipConfig().getH5ServerUrl();
        if (origin == null || serverUrl == null) {
            return false;
        }
        Uri server = Uri.parse(serverUrl);
        // Scheme and host compare case-insensitively and ports via effectivePort; e.g. a server
        // URL with explicit port 443 and an https origin with no port both give 443 and match,
        // while an http origin on 8080 against a server with no port gives 8080 versus 80 and
        // fails.
        return server.getScheme() != null && server.getScheme().equalsIgnoreCase(origin.getScheme())
                && server.getHost() != null && server.getHost().equalsIgnoreCase(origin.getHost())
                && effectivePort(server) == effectivePort(origin);
    }

    private static int effectivePort(Uri uri) {
        int port = uri.getPort();
        if (port != -1) {
            return port;
        }
        // Uri.getPort() gives -1 when no port is written; https then maps to 443 and any other or
        // missing scheme to 80.
        return "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
    }


    // Prevent the back-button from closing the app
    @Override
    public void onBackPressed() {
        // Back triggers the page's own hangup flow instead of finishing the activity directly.
        hangUp();
    }

    /**
     * public method for JavaScript to close this activity
     */
    @JavascriptInterface
    public void close() {
        // Reachable from page script through the TqvoipNativeJs bridge, letting the page end the
        // activity after it hangs up.
        finish();
    }

    // Hang up by clicking the hangup button of the h5 page
    public void hangUp() {
        // Depends on the loaded page defining a global hangupButton element; the page's click
        // handler does the actual hangup.
        webView.loadUrl("javascript:hangupButton.click()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Push/VoIP recovery starts before the reject message is sent and before the WebView is
        // torn down.
        connectAndLogin();
        if (isSingleCall()) {
            //将消息发出去
            CallMessageSender.sendCallResponse(
                    clientNamespace,
                    roomId,
                    targetId,
                    sendUrl,
                    RespConstant.STATUS_REJECT);
        }
        // History and cache are cleared before destroy; nulling the field stops a later call from
        // touching a destroyed WebView.
        if (webView != null) {
            webView.clearHistory();
            webView.clearCache(true);
            webView.clearView();
            webView.destroy();
            webView = null;
        }
    }

    public void connectAndLogin() {
        final String userName = VoipManager.getInstance().getUserName();
        MsgConfig config = MsgPushManager.getInstance().getMsgConfig();

        // The listener is stored on the shared MsgConfig and runs login once the push service
        // reports a connection.
        config.setConnectListener(new IConnectListener() {
            @Override
            public void call(Object... objects) {
                loginAndInitVoip(userName);
            }
        });
        // VoIP is closed first so loginAndInitVoip can initialise it again from scratch.
        VoipManager.getInstance().close();
        // When not connected, init starts a connection and the listener above logs in; when
        // already connected, login happens right away.
        if (!MsgPushManager.getInstance().isConnect()) {
            MsgPushManager.getInstance().init(config);
        } else {
            loginAndInitVoip(userName);
        }
    }

    public void loginAndInitVoip(String userName) {
        try {
            // Failures in login or VoIP init are only printed, never passed to the caller.
            MsgPushManager.getInstance().login(userName, new ILoginListener() {
                @Override
                public void call(Object... objects) {
                    try {
                        // Re-initialises with the context and config VoipManager already holds,
                        // not this activity's context.
                        VoipManager.getInstance().init(VoipManager.getInstance().getContext(), VoipManager.getInstance().getVoipConfig());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
