/*
 * Keeps one shared Socket.IO push connection and the handlers registered on it. getInstance
 * returns the shared object. init stores a MsgConfig, builds the socket and passes it to
 * NewMsgPushService, which wires the connection events and calls back into setConnect,
 * reRegListeners and the config's listeners. Handlers registered through regListener and the room
 * methods are wrapped and stored in listenerMap, so they can be put back on a rebuilt socket and
 * removed on teardown. Sending, room and offline-message calls run only while the isConnect flag
 * is set, and they post over HTTP on a worker thread instead of using the socket.
 */
package com.aldelin.appcloud.msgpush.sdk;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.google.gson.Gson;
import com.aldelin.appcloud.library.deviceutils.ThreadUtil;
import com.aldelin.appcloud.msgpush.sdk.bean.PushNotifyRequestBean;
import com.aldelin.appcloud.msgpush.sdk.bean.RoomBaseBean;
import com.aldelin.appcloud.msgpush.sdk.bean.RoomBean;
import com.aldelin.appcloud.msgpush.sdk.bean.RoomOperateBean;
import com.aldelin.appcloud.msgpush.sdk.listener.IConnectListener;
import com.aldelin.appcloud.msgpush.sdk.listener.IDisConnectListener;
import com.aldelin.appcloud.msgpush.sdk.listener.ILoginListener;
import com.aldelin.appcloud.msgpush.sdk.listener.IMsgListener;
import com.aldelin.appcloud.msgpush.sdk.listener.IOfflineMsgListener;
import com.aldelin.appcloud.msgpush.sdk.listener.IRoomOperateListener;
import com.aldelin.appcloud.msgpush.sdk.listener.ISendListener;
import com.aldelin.appcloud.msgpush.sdk.notification.NotificationConfig;
import com.aldelin.appcloud.msgpush.sdk.notification.NotificationUtil;
import com.aldelin.appcloud.msgpush.sdk.util.ClientNameSpaceUtil;
import com.aldelin.appcloud.msgpush.sdk.util.HttpUtil;
import com.aldelin.appcloud.msgpush.sdk.util.IconUtil;
import com.aldelin.appcloud.msgpush.sdk.util.MessageUtil;
import com.aldelin.appcloud.msgpush.sdk.util.PermissionPageUtils;
import com.aldelin.messagecenter.api.MessageInfo;
import com.aldelin.messagecenter.api.Result;
import com.aldelin.messagecenter.api.SimpleMsgInfo;
import com.aldelin.messagecenter.api.UserInfo;
import com.aldelin.messagecenter.api.util.StringUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class MsgPushManager {
    /**
     * Created on the first getInstance call and then reached by NewMsgPushService through
     * getInstance, so both classes share the same socket and state.
     */
    private static MsgPushManager instance;

    /**
     * Set by setConnect from the socket event handlers. It can briefly differ from isConnect(),
     * which asks the socket itself. login, sendMsg and the room and offline calls check this flag.
     */
    private boolean isConnect = false;

    /**
     * Replaced by createSocket on every rebuild and set to null by doDisConnect, so code that
     * reads it later sees whatever socket is current.
     */
    private Socket mSocket;

    /**
     * Maps an event name to the wrapped listener registered for it, one per name. reRegListeners
     * uses it to restore handlers on a new socket, and doDisConnect uses it to detach them.
     */
    private ConcurrentMap<String, Emitter.Listener> listenerMap = new ConcurrentHashMap();


    private MsgConfig msgConfig;

    private boolean isActive;

    private String mUserName;

    /**
     * True only after init has built both the socket and the service. onDestroy clears it, so a
     * later init builds everything again.
     */
    private boolean isInited = false;

    private boolean isDoneConnect = false;

    /**
     * Parses push payloads into PushNotifyRequestBean inside the notification listener.
     */
    Gson gson=new Gson();

    NewMsgPushService newMsgPushService;


    public static MsgPushManager getInstance() {

        if (instance == null) {
            instance = new MsgPushManager();
        }
        return instance;
    }

    /**
     * Locks the map so a put cannot interleave with the loops in reRegListeners and doDisConnect,
     * which hold the same lock.
     */
    private void putListenerMap(String key, Emitter.Listener value) {

        if (listenerMap != null) {
            synchronized (listenerMap) {
                listenerMap.put(key, value);
            }
        }

    }

    private void rmListenerMap(String key) {
        if (listenerMap != null) {
            synchronized (listenerMap) {
                listenerMap.remove(key);
            }
        }
    }

    /**
     * A null or unready config is ignored. Otherwise there are three outcomes: a first call builds
     * everything, a call while connected with a different socket URL rebuilds the socket, and any
     * other repeat call does nothing.
     */
    public void init(MsgConfig msgConfig) {
        if (msgConfig == null || !msgConfig.isReady()) {
            return;
        }
        ///没有的话就加内置的侦听器
        if (msgConfig.getConnectListener() == null) {
            // Gives the config a connect listener when it has none, so onConnect in
            // NewMsgPushService always has one to call.
            msgConfig.setConnectListener(new IConnectListener() {
                @Override
                public void call(Object... args) {
                    setConnect(true);
                }
            });
        }
        ////已经初始化并且连接成功了
        if (isInited && isConnect() && this.msgConfig != null && !(msgConfig.getSocketUrl().equals(this.msgConfig.getSocketUrl()))) {
            this.msgConfig = msgConfig;
            newMsgPushService.reConnect();
            return;
        }
        // Any other repeat call after a successful init is dropped, even if it carries a changed
        // config.
        if(isInited) return;

        if (listenerMap == null) {
            listenerMap = new ConcurrentHashMap<>();
        }

        // The config must be stored first, because createSocket reads transports, attempts and URL
        // from this field.
        this.msgConfig = msgConfig;
        try {
            // The order matters: initSocket fetches the socket through getSocket, so mSocket must
            // already be set.
            mSocket = createSocket();
            newMsgPushService =new NewMsgPushService();
            newMsgPushService.initSocket();
            isInited = true;
        } catch (Exception e) {
            // Leaves the manager not initialized so a later init can try again, and wraps the
            // cause for the caller.
            isInited = false;
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds a socket without connecting it and also stores it in mSocket.
     * NewMsgPushService.reConnect relies on that side effect before calling initSocket.
     */
    protected Socket createSocket() {
        try {
            IO.Options options = new IO.Options();
            // Uses websocket as the only transport when the config gives none.
            options.transports = msgConfig.getTransports() != null ? msgConfig.getTransports() : new String[]{"websocket"};
            options.timeout = 30000;////超时时间
            // The value passes through validReconnectionAttempts: for example 0 or 150 becomes
            // 100, and 5 stays 5.
            options.reconnectionAttempts = validReconnectionAttempts(msgConfig.getReconnectionAttempts());
            // Reconnect delays are in milliseconds. They start at 1000, grow to at most 300000,
            // and each is randomized by a factor of 0.5.
            options.reconnectionDelay = 1000;
            options.reconnectionDelayMax = 300000;//////最大重连间隔
            options.randomizationFactor = 0.5;////重连因子
            mSocket = IO.socket(msgConfig.getSocketUrl4Params(), options);
            return mSocket;
        } catch (Exception e) {
            // Clearing the socket on failure makes isConnect() report false.
            mSocket = null;
            throw new RuntimeException(e);
        }

    }


    public MsgConfig getMsgConfig() {
        return msgConfig;
    }

    public void reconnect() {
        reconnect(false);
    }


    /**
     * When isForce is true, the rebuild happens even while connected.
     */
    public void reconnect(boolean isForce) {
        reconnectInner(isForce);
    }

    ///先断开连接，再初始化实例，再重连
    private void reconnectInner(boolean isForce) {
        // Does nothing before init, or after teardown has cleared the config.
        if (!isInited || msgConfig == null || !msgConfig.isReady()) {
            if (MsgConfig.isDebug()) {
                Log.i("msgsdk", "重连:reconnectInner:参数未准备好");
            }
            return;
        }

        // Without force, either the flag or a live socket is enough to block the rebuild.
        if (!isForce && (isConnect || isConnect())) {
            if (MsgConfig.isDebug()) {
                Log.i("msgsdk", "重连:reconnectInner:已经在连接中，不允许重连");
            }
            return;
        }
        if (newMsgPushService != null) {


            ///再连接一下，就不用再做其他操作了
            if (MsgConfig.isDebug()) {
                Log.i("msgsdk", "重连:reconnectInner:重连中...");
            }
            // reConnect detaches and disconnects the old socket, then builds and connects a new
            // one from the current msgConfig.
            newMsgPushService.reConnect();
        }
    }


    protected IConnectListener getConnectListener() {
        return msgConfig.getConnectListener();
    }

    protected IDisConnectListener getDisConnectListener() {

        return msgConfig.getDisConnectListener();
    }

    /**
     * Called from the socket event handlers and from the default connect listener. Every call,
     * connect or disconnect, sets isActive to true.
     */
    protected void setConnect(boolean isConnect) {
        this.isConnect = isConnect;
        isActive = true;

        if (MsgConfig.isDebug()) {
            Log.i("msgsdk", isConnect ? "已经连接" : "已经断开连接");
        }
    }

    /**
     * Reads the live socket state instead of the flag.
     */
    public boolean isConnect() {
        return mSocket != null && mSocket.connected();
    }


    /**
     * Passes the arguments to the config's error listener when it has one; NewMsgPushService then
     * clears the flag.
     */
    protected void onConnectError(Object... args) {
        if (msgConfig.getmIConnectErrorListner() != null) {
            msgConfig.getmIConnectErrorListner().call(args);
        }
    }

    /**
     * Closes the socket but leaves the reference, the flags and the stored handlers unchanged.
     */
    protected void destroy() {

        if (mSocket != null) {
            mSocket.close();

        }


    }

    protected Socket getSocket() {
        return mSocket;
    }

    /**
     * Does nothing when the flag is false, and the callback is then never called. mUserName is set
     * only when the server answers with a "login" event.
     */
    public void login(String userName, ILoginListener callback) {

        if (isConnect) {
            // The handler is registered before the emit, so the reply cannot arrive before there
            // is a handler for it.
            regListener("login", new IMsgListener() {
                @Override
                public void call(Object... args) {

                    mUserName = userName;
                    callback.call(args);

                }
            });
            // The server receives the client id built from the config namespace and the user name,
            // not the bare name.
            mSocket.emit("login", ClientNameSpaceUtil.generateClientId(msgConfig.getClientNameSpace(), userName));
        }


    }


    public String getUserName() {
        return mUserName;
    }

    /**
     * True only after a login reply has stored a non-empty name.
     */
    public boolean isLogined() {
        return mUserName != null && mUserName.length() > 0;
    }

    /**
     * Emits logout only when a user, a socket and a config all exist, but always clears the local
     * name.
     */
    public void logout() {

        if (mUserName != null && mSocket != null && msgConfig != null) {
            mSocket.emit("logout", ClientNameSpaceUtil.generateClientId(msgConfig.getClientNameSpace(), mUserName));

        }
        mUserName = null;

    }

    /**
     * Replaces any earlier handler for the event, unlike the overload with notifications, which
     * keeps the first one. It is ignored when there is no socket, and for "connect", which
     * NewMsgPushService handles.
     */
    public void regListener(String evenType, final IMsgListener listner) {

        if (mSocket == null || "connect".equals(evenType)) {
            return;
        }
        if (listenerMap == null) {
            listenerMap = new ConcurrentHashMap<>();

        } else {
            rmListenerMap(evenType);
        }

        Emitter.Listener socketListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                listner.call(args);
            }
        };
        putListenerMap(evenType, socketListener);
        // off(evenType) removes every handler on that event, so after this the event has exactly
        // this one handler.
        mSocket.off(evenType);
        mSocket.on(evenType, socketListener);
        if (MsgConfig.isDebug()) {
            Log.i("msgsdk", "regListener:" + evenType + ":" + listner);
        }
    }

    ////连接不是第一次
    protected void reRegListeners() {

        if (mSocket == null || !mSocket.connected()) {
            return;
        }

        if (listenerMap != null && listenerMap.size() > 0) {
            synchronized (listenerMap) {
                try {
                    for (Map.Entry<String, Emitter.Listener> item : listenerMap.entrySet()) {

                        String evenType = item.getKey();
                        Emitter.Listener value = item.getValue();
                        // Skipping events that already have handlers keeps a message from being
                        // delivered twice.
                        if (!mSocket.hasListeners(evenType)) {
                            mSocket.off(evenType);
                            mSocket.on(evenType, value);

                        }
                    }

                } catch (Throwable e) {
                    e.printStackTrace();
                }


            }

        }
    }


    /**
     * The first registration wins; later calls return while "joined" is stored. Payloads that
     * don't convert to a RoomOperateBean are dropped without calling the listener.
     */
    public void regJoinRoomListener(final IRoomOperateListener listner) {
        if (mSocket == null) {
            return;
        }
        if (listenerMap == null) {
            listenerMap = new ConcurrentHashMap<>();

        } else if (listenerMap.containsKey("joined")) {

            return;
        }

        Emitter.Listener socketListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                String arg = MessageUtil.getMessage(args);
                RoomOperateBean bean = RoomOperateBean.toRoomOperateBean(arg);
                if (bean != null) {
                    listner.call(bean);
                }
            }
        };
        putListenerMap("joined", socketListener);
        mSocket.on("joined", socketListener);
    }
    /**
     * Works like regJoinRoomListener but for the "leaved" event.
     */
    public void regLeaveRoomListener(final IRoomOperateListener listner) {
        if (mSocket == null) {
            return;
        }
        if (listenerMap == null) {
            listenerMap = new ConcurrentHashMap<>();

        } else if (listenerMap.containsKey("leaved")) {

            return;
        }

        Emitter.Listener socketListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {

                String arg = MessageUtil.getMessage(args);
                RoomOperateBean bean = RoomOperateBean.toRoomOperateBean(arg);
                if (bean != null) {
                    listner.call(bean);
                }
            }
        };
        putListenerMap("leaved", socketListener);
        mSocket.on("leaved", socketListener);
    }


    ///推送
    public void regListener(final String evenType, final IMsgListener listner, final NotificationConfig config) {

        // Same guards as regListener, but a second registration for an event that is already
        // stored is ignored. Each message goes to the listener and may also raise a system
        // notification.
        if (mSocket == null || "connect".equals(evenType)) {
            return;
        }
        if (listenerMap == null) {
            listenerMap = new ConcurrentHashMap<>();

        } else if (listenerMap.containsKey(evenType)) {

            return;
        }
        Emitter.Listener socketListener = new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                // The app listener runs before the notification checks, so it gets the message
                // even when no notification can be shown.
                listner.call(args);

                // A config without its required fields only prints a stack trace, and no
                // notification is built.
                if (!config.isReady()) {

                    try {
                        throw new Exception("创建通知栏参数不全：必须设置type,context,SmallIcon");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                    return;
                }
                try {
                    ////构造通知栏
                    String message = MessageUtil.getMessage(args);
                    // A payload that isn't valid JSON, or a null bean, throws here or below, and
                    // the outer catch only prints it.
                    PushNotifyRequestBean bean=gson.fromJson(message, PushNotifyRequestBean.class);
                    // No notification is shown when the app lacks notification permission.
                    if (!PermissionPageUtils.isNotificationEnabled(config.context)) {
                        if (MsgConfig.isDebug()) {
                            Log.e("msgpush notify", "未开启通知栏权限,请在系统设置中开启通知栏权限");
                        }
                        return;
                    }
                    // A new config is made per message so this message's target, title and body
                    // don't leak into the shared config.
                    NotificationConfig notificationConfig=new NotificationConfig();
                    notificationConfig.SmallIcon=config.SmallIcon;
                    notificationConfig.context=config.context;
                    notificationConfig.type=config.type;
                    notificationConfig.targetType=bean.getOpenAppType();
                    notificationConfig.targetString=bean.getOpenAppPath();
                    notificationConfig.targetParams= bean.getOpenAppParams();
                    notificationConfig.remindType=bean.getRemindType();
                    String title=bean.getTitle();
                    String body=bean.getContent();
                    bean.getIcon();
                    String largeIcon=bean.getImage();
                    // Title and body are copied only when they are non-empty; otherwise the
                    // NotificationConfig defaults stay.
                    if(!StringUtil.isEmpty(title)){
                        notificationConfig.title= bean.getTitle();
                    }
                    if(!StringUtil.isEmpty(body)){
                        notificationConfig.body= bean.getContent();
                    }
                    // Only an image string starting with "http" (which also covers "https") is
                    // downloaded. The download is moved off the main thread when needed; a non-URL
                    // image is ignored.
                    if (!StringUtil.isEmpty(largeIcon) && largeIcon.startsWith("http")) {
                        final String lIcon=largeIcon;
                        final NotificationConfig nNotificationConfig=notificationConfig;
                        if(ThreadUtil.isMainThread()){
                            ThreadUtil.executThread(new Runnable() {
                                @Override
                                public void run() {
                                    doLargIconNotify(lIcon,evenType,nNotificationConfig);
                                }
                            });
                        }else{
                            doLargIconNotify(lIcon,evenType,nNotificationConfig);
                        }
                    }else{
                        NotificationUtil.notification(notificationConfig,evenType);
                    }


                } catch (Throwable e) {

                    e.printStackTrace();
                }


            }
        };
        putListenerMap(evenType, socketListener);
        mSocket.on(evenType, socketListener);
    }

    /**
     * If the download returns null, the notification is still shown without a large icon.
     */
    private  void  doLargIconNotify(String path,String evenType,NotificationConfig notificationConfig){
        Bitmap icon=   IconUtil.getIcon(path,notificationConfig.context);
        if(icon!=null){
            notificationConfig.LargeIcon=icon;
        }
        NotificationUtil.notification(notificationConfig,evenType);
    }

    /**
     * Returns without calling the callback when the flag is false or the send URL is blank. The
     * config namespace overwrites the one on info. The callback runs on the worker thread, and
     * exceptions are only printed.
     */
    public void sendMsg(final MessageInfo info, final ISendListener callback) {

        if (!isConnect) {
            return;
        }
        if (msgConfig.getSendUrl() == null || msgConfig.getSendUrl().trim().length() == 0) {
            return;
        }
        if (msgConfig.getClientNameSpace() != null && msgConfig.getClientNameSpace().length() > 0) {

            info.setClientNamespace(msgConfig.getClientNameSpace());
        }
        ThreadUtil.executThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = HttpUtil.sendMsg(msgConfig.getSendUrl(), info);
                    if (callback != null) {
                        callback.call(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * Same gate and threading as sendMsg. It marks the room bean as "join" and posts its
     * MessageInfo form to the send URL.
     */
    public void joinRoom(final RoomBean info, final ISendListener callback) {

        if (!isConnect) {
            return;
        }
        if (msgConfig.getSendUrl() == null || msgConfig.getSendUrl().trim().length() == 0) {
            return;
        }
        if (msgConfig.getClientNameSpace() != null && msgConfig.getClientNameSpace().length() > 0) {

            info.setClientNamespace(msgConfig.getClientNameSpace());
        }
        info.setMsgType("join");
        ThreadUtil.executThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = HttpUtil.sendMsg(msgConfig.getSendUrl(), info.toMessageInfo());
                    if (callback != null) {
                        callback.call(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Same as joinRoom, but the message type is "leave".
     */
    public void leaveRoom(final RoomBean info, final ISendListener callback) {

        if (!isConnect) {
            return;
        }
        if (msgConfig.getSendUrl() == null || msgConfig.getSendUrl().trim().length() == 0) {
            return;
        }
        if (msgConfig.getClientNameSpace() != null && msgConfig.getClientNameSpace().length() > 0) {

            info.setClientNamespace(msgConfig.getClientNameSpace());
        }
        info.setMsgType("leave");
        ThreadUtil.executThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = HttpUtil.sendMsg(msgConfig.getSendUrl(), info.toMessageInfo());
                    if (callback != null) {
                        callback.call(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The gate checks the send URL, but the request goes to the room-members URL.
     */
    public void getRoomMembers(final RoomBaseBean info, final ISendListener callback) {

        if (!isConnect) {
            return;
        }
        if (msgConfig.getSendUrl() == null || msgConfig.getSendUrl().trim().length() == 0) {
            return;
        }
        if (msgConfig.getClientNameSpace() != null && msgConfig.getClientNameSpace().length() > 0) {

            info.setClientNamespace(msgConfig.getClientNameSpace());
        }
        ThreadUtil.executThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = HttpUtil.sendMsg(msgConfig.getGetRoomMembersUrl(), info.toMessageInfo());
                    if (callback != null) {
                        callback.call(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * The gate checks the send URL, but the request goes to the my-rooms URL.
     */
    public void getMyRooms(final RoomBaseBean info, final ISendListener callback) {

        if (!isConnect) {
            return;
        }
        if (msgConfig.getSendUrl() == null || msgConfig.getSendUrl().trim().length() == 0) {
            return;
        }
        if (msgConfig.getClientNameSpace() != null && msgConfig.getClientNameSpace().length() > 0) {

            info.setClientNamespace(msgConfig.getClientNameSpace());
        }
        ThreadUtil.executThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = HttpUtil.sendMsg(msgConfig.getGetMyRoomsUrl(), info.toMessageInfo());
                    if (callback != null) {
                        callback.call(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }



    /**
     * Unlike the other calls, both the check and the post use the offline-messages URL. The
     * namespace defaults to "com.aldelin.message.user" when info has none.
     */
    public void getOfflineMsg(final UserInfo info, final IOfflineMsgListener callback) {

        if (!isConnect) {
            return;
        }
        final String url = msgConfig.getGetOfflineMsgsByUrl();
        if (url == null || url.trim().length() == 0) {
            return;
        }
        if (info.getNamespace() == null || info.getNamespace().length() == 0) {

            info.setNamespace("com.aldelin.message.user");
        }

        if (msgConfig.getClientNameSpace() != null && msgConfig.getClientNameSpace().length() > 0) {

            info.setClientNamespace(msgConfig.getClientNameSpace());
        }
        ThreadUtil.executThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = HttpUtil.sendMsg(url, info);
                    if (callback != null && result != null) {

                        // A code of 0 means success; any other code reports null.
                        Integer code = (Integer) result.get("code");
                        if (code != null && code == 0) {
                            // The list stays null when data is not a JSONArray, so the callback
                            // can get null even on success.
                            List<SimpleMsgInfo> list = null;
                            Object object = result.get("data");
                            if (object != null && object instanceof JSONArray) {
                                list = ((JSONArray) object).toJavaList(SimpleMsgInfo.class);

                                if (list != null && list.size() > 0) {
                                    // Sorts ascending by sendTime. A pair with a null entry or a
                                    // null time compares as equal.
                                    Collections.sort(list, new Comparator<SimpleMsgInfo>() {
                                        @Override
                                        public int compare(SimpleMsgInfo i0, SimpleMsgInfo i1) {

                                            if (i0 != null && i1 != null && i0.getSendTime() != null && i1.getSendTime() != null) {
                                                return (i0.getSendTime().compareTo(i1.getSendTime()));
                                            }

                                            return 0;
                                        }
                                    });
                                }
                            }
                            callback.call(list);
                        } else {
                            callback.call(null);
                        }

                    } else {
                        // A missing result is reported as null, the same as a failed code.
                        callback.call(null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


    /**
     * The service's disconnect emits leave and logout, closes the socket and clears the handlers,
     * config and socket. Resetting the flags afterwards lets a later init rebuild from scratch.
     */
    public void onDestroy() {
        if (newMsgPushService != null) {
            newMsgPushService.onDestroy();
        }
        isInited = false;
        isConnect = false;
        mUserName = null;
    }


    /**
     * Detaches each stored handler from the socket and empties the map, then drops the config,
     * socket and service. After this, reconnect returns early until init runs again.
     */
    public void doDisConnect() {

        if (listenerMap != null) {
            synchronized (listenerMap) {
                try {
                    for (Map.Entry<String, Emitter.Listener> item : listenerMap.entrySet()) {

                        String evenType = item.getKey();
                        Emitter.Listener value = item.getValue();
                        // Assumes mSocket is still set; NewMsgPushService.disconnect calls this
                        // only when it found a socket.
                        mSocket.off(evenType, value);

                    }
                    listenerMap.clear();
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }

        msgConfig=null;
        mSocket=null;
        newMsgPushService=null;

    }

    private void startService() {

        // Starts MsgPushService with the context from the current config, so msgConfig must be
        // set.
        Intent intent = new Intent(msgConfig.getContext(), MsgPushService.class);
        msgConfig.getContext().startService(intent);

    }


    /**
     * Limits the value to 1..99; anything else becomes 100. For example, -1 gives 100 and 99 stays
     * 99.
     */
    private int validReconnectionAttempts(int value) {
        return value <= 0 || value >= 100 ? 100 : value;
    }


}
