/*
 * Runs one client's signaling session over a BinClient socket. joinChannel splits the static
 * host:port setting, resolves the host into a shuffled list of server IPs and connects to the
 * first one. Once the socket reports connected, it sends a channel join. Each failed connection
 * moves on to the next IP, and when the list is empty a connection-failed broadcast is sent.
 * Incoming requests are passed to SignalEvents and answered OK; responses are handed to their
 * pending transaction. Outgoing offers, answers and candidates are serialized by SignalConstructor
 * and sent through ExchangeBroker as tasks on the LooperExecutor.
 */
package com.aldelin.appcloud.voip.sdk.engine.signal;

import android.os.Build;
import android.text.TextUtils;

import com.aldelin.appcloud.voip.sdk.engine.VoipEngine;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.BinClient;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ChannelBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ConfigBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.brokers.ExchangeBroker;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.BinSocketCertificate;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.BinSocketHandlerThreadPool;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketCallback;
import com.aldelin.appcloud.voip.sdk.engine.binstack.binclient.socket.IBinSocketReceiveHandler;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.BinTransaction;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinHeaderType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessage;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinMessageType;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinRequest;
import com.aldelin.appcloud.voip.sdk.engine.binstack.bintransaction.binmessage.BinResponse;
import com.aldelin.appcloud.voip.sdk.engine.binstack.json.module.User;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.FinLog;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.LooperExecutor;
import com.aldelin.appcloud.voip.sdk.engine.binstack.util.VoipSessionManager;
import com.aldelin.appcloud.voip.sdk.engine.context.VoipContext;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class SignalTransferManager implements IBinSocketCallback, IBinSocketReceiveHandler {

	private static final String TAG = "SignalTransferManager";

    /**
     * 服务器地址，格式为 host:port
     */
    public static String cmpServerUrl = "";
    /**
     * This is static, so it is shared by all instances and must be set before connecting; a
     * non-null stream is wrapped into cer on connect, and null means connect is given no
     * certificate.
     */
    public static InputStream certificate;

    private static String configVersion = "0";        //配置文件版本号
    private static String sdkVersion = "1.0";          //sdk版本号
    private static String osType = "1";              //设备类型
    private static String osVersion = "";            //系统版本号
    private static String deviceModel = "";          //设备型号

    /**
     * Created lazily in connectToServer and reused across later connects as long as certificate
     * stays non-null.
     */
    BinSocketCertificate cer;
	/**
	 * 本机账户token
	 */
	private String token;
	/**
	 * 服务器IP列表及端口
	 */
	private List<String> serverIPs = new ArrayList<>();
	/**
	 * Parsed from cmpServerUrl; if the url has no numeric port it keeps its previous value, which
	 * is 0 at first.
	 */
	private int serverPort = 0;
	/**
	 * The address currently being tried; it is removed from serverIPs when chosen.
	 */
	private String serverIP = "";

	/**
	 * 是否是断点重连
	 */
	private boolean isReJoin = false;
	/**
	 * 保存服务器DNS解析的IP地址
	 */
	private List<String> savedIPs = new ArrayList<>();
	/**
	 * 本机账户id
	 */
	private String localUserID;
	/**
	 * 当前通话频道id
	 */
	private String channelId;
	/**
	 * 信令传输SDK
	 */
	public BinClient binClient;
	/**
	 * 信令传输SDK中的signalbroker  业务类型
	 */
	private ChannelBroker channelBroker;
	private ConfigBroker configBroker;
	private ExchangeBroker exchangeBroker;
	/**
	 * 信令处理 & UI callback
	 */
	private SignalEvents signalEvents;
	/**
	 * Sends and disconnect run as tasks on this executor; the constructor starts it before any
	 * task can be posted.
	 */
	private final LooperExecutor executor;

	public enum ServerMode {
		EXTERNAL,
		INTERNAL,
		TEST,
		ORACLE
	}

	public SignalTransferManager(SignalEvents signalEvents, LooperExecutor executor) {
		this.executor = executor;
		binClient = BinClient.getInstance();
		this.signalEvents = signalEvents;
		initBrokers();
		executor.requestStart();
	}

	private void initBrokers() {
		channelBroker = new ChannelBroker();
		configBroker = new ConfigBroker();
		exchangeBroker = new ExchangeBroker();
	}

	public String getLocalUserID() {
		return localUserID;
	}

	/**
	 * 加入指定频道
	 */
	public void joinChannel(String userID, String authToken, String cid) {
		this.localUserID = userID;
		this.token = authToken;
		this.channelId = cid;
		// isReJoin sets the status that doJoinChannel sends: 0 after this method, 1 after
		// reJoinChannel.
		isReJoin = false;
		// Resolution fills both serverIPs and savedIPs; connectToServer then uses up serverIPs one
		// address at a time.
		chooseServer();
		connectToServer();
	}

	public void reJoinChannel() {
		isReJoin = true;
		// Refills the list from the addresses saved at the last resolution, in the same shuffled
		// order, so a rejoin retries every address without a new DNS lookup; it reuses the token,
		// user and channel from joinChannel, so joinChannel must have run first.
		serverIPs.clear();
		serverIPs.addAll(savedIPs);
		connectToServer();
	}

	private void chooseServer() {
		if (TextUtils.isEmpty(cmpServerUrl)) {
			FinLog.e("cmpServer url can not be null!");
			return;
		}
		String dns = "";
		try {
			// Example: "h:9000" gives dns "h" and serverPort 9000; a missing or non-numeric port
			// is only logged, and resolution still runs with the host already parsed.
			String[] arr = cmpServerUrl.split(":");
			dns = arr[0];
			serverPort = Integer.valueOf(arr[1]);
		} catch (Exception e) {
			e.printStackTrace();
			FinLog.e(TAG, "cmpServer url is in wrong format!");
		}
		parseDNSAdrresses(dns);
	}

	/**
	 * 解析DNS获取IP地址
	 */
	private void parseDNSAdrresses(String dns) {
		try {
			serverIPs.clear();
			// A name can resolve to several addresses; all of them are kept as fallbacks.
			InetAddress[] allByName = InetAddress.getAllByName(dns);
			for (InetAddress addr : allByName) {
				serverIPs.add(addr.getHostAddress());
				FinLog.d(TAG, "serverIP：" + addr.getHostAddress());
			}
			// Randomizes which server is tried first; the shuffled order is also what savedIPs
			// keeps for reJoinChannel.
			Collections.shuffle(serverIPs);
			savedIPs.clear();
			savedIPs.addAll(serverIPs);
		} catch (Exception e) {
			// On a failed lookup serverIPs stays cleared, so the next connectToServer broadcasts
			// failure, while savedIPs keeps the last good list.
			e.printStackTrace();
			FinLog.e(TAG, "解析DSN失败！");
		}
	}

	private void connectToServer() {
		try {
			// An empty list ends the retry chain: with three resolved addresses, the first connect
			// plus two connectFailed retries use them all, and the third failure reaches this
			// branch.
			if (serverIPs.size() == 0) {
				FinLog.e(TAG, "no serverIP is available");
				VoipContext.getInstance().getBroadcast().sendBroadcast("event_connection_failed", ChannelBroker.RESULT_FAILED);
				return;
			}
			// Each attempt uses up one address, so that address is not tried again until
			// joinChannel or reJoinChannel refills the list.
			serverIP = serverIPs.remove(0);
			if (binClient == null) binClient = BinClient.getInstance();

			// If the socket is already up, the connect step is skipped and the join is sent at
			// once; otherwise the join waits for onconnected.
			if (!binClient.isConnected()) {
                // The wrapper is built only once from the static stream; setting cer to null when
                // the stream is null stops a wrapper from an earlier stream being passed to
                // connect.
                if (cer == null && certificate != null) {
                    cer = new BinSocketCertificate(null, certificate, "", "");
                }

                if (certificate == null) {
                    cer = null;
                }
                binClient.connect(serverIP, serverPort, this, this, cer);
				FinLog.i(TAG, "first time to connect!  serverIP:" + serverIP + " serverPort: " + serverPort);
			} else {
				doJoinChannel();
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void doJoinChannel() {
		// Status is 0 for a join from joinChannel and 1 for one from reJoinChannel.
		int status = isReJoin ? 1 : 0;
		channelBroker.join(token, channelId, status, localUserID);
		channelBroker.setOnJoinedListener(new ChannelBroker.OnJoinedListener() {
			@Override
			public void succeed(List<User> users) {
				for (User user : users) {
					// Each member in the join reply is reported as joined, except the local user
					// and entries with no id; an exception from the callback is caught, so the
					// rest of the list is still reported.
					if (!TextUtils.isEmpty(user.userId) && !localUserID.equals(user.userId)) {
                        if (signalEvents != null) {
                            try {
                                signalEvents.onUserJoined(user.userId, user.type, user.talktype);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    FinLog.d("xxxxxx UserJoined ...  talktype : " + user.talktype);
				}
			}
		});
		FinLog.i(TAG, "join channel with channelId==" + channelId + "  status==" + status);
	}

	/**
	 * Check Configuration file.
	 */
	private void doGetConfig() {
		if (!TextUtils.isEmpty(VoipSessionManager.getInstance().getString("voip_config_version"))) {
			configVersion = VoipSessionManager.getInstance().getString("voip_config_version");
		}

		sdkVersion = VoipEngine.getInstance().getSDKVersion();
		osVersion = String.valueOf(Build.VERSION.RELEASE);
		deviceModel = String.valueOf(Build.MODEL);
		configBroker.CheckClinetParams(sdkVersion, configVersion, osType, osVersion, deviceModel);
	}

	public void requestWhiteBoardURL() {
		channelBroker.getEWBURL(channelId);
	}

	/**
	 * 离开频道
	 */
	public void leaveChannel() {
		// The leave request is built with the current channelId before that id is cleared, so
		// these two lines must stay in this order.
		channelBroker.leave(channelId);
		channelId = "";
		FinLog.i(TAG, "leave channel");
	}

	/**
	 * 断开socket连接
	 */
	public void disConnect() {
		if (binClient != null) {
			// The disconnect runs on the executor rather than on the caller's thread, just like
			// the send methods.
			executor.execute(new Runnable() {
				@Override
				public void run() {
					binClient.disconnect(false);
					FinLog.d(TAG, "关闭socket通道！");
				}
			});

		}
	}

	public void updateTalkType() {
		channelBroker.updateTalkType();
	}

	@Override
	public void disconnected() {
	}

	@Override
	public void onRecvBack(int code) {
	}

	@Override
	public void onSendBack(int code) {
	}

	/**
	 * 连接socket成功，发送请求加入channel消息
	 */
	@Override
	public void onconnected() {
		FinLog.i(TAG, "cinclient connected!");
		doJoinChannel();
	}

	@Override
	public void connectFailed() {
		// The error is reported on every failed attempt, including attempts that are followed by a
		// retry.
		if (signalEvents != null) {
			signalEvents.onChannelError("connectFailed!!");
		}

		FinLog.i(TAG, "cinclient connect failed!!");
		// Retries with the next resolved address; connectToServer decides when the chain stops.
		connectToServer();
		FinLog.i(TAG, "Retry to connect with other cmp servers");
	}

	@Override
	public void received(BinMessage msg) {
		// Requests come from the server and are routed by their method; every other message is
		// handled as a response to one of this client's transactions.
		if (msg.isMessageType(BinMessageType.CinRequest)) {
			requestReceived(msg.toRequest());
		} else {
			responseReceived(msg.toResponse());
		}
	}

	private void responseReceived(BinResponse res) {
		try {
			if (binClient.getSocket().getManager() != null) {
				// Finds the pending transaction by the response key, hands the response and
				// transaction to the handler pool, then drops the key.
				BinTransaction trans = binClient.getSocket().getManager().get(res.getKey());
				BinSocketHandlerThreadPool.addTask(res, trans);
				trans.removeKey();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void requestReceived(BinRequest req) {
		try {
			// Wraps the incoming request in a transaction so the OK reply below is sent back on
			// it.
			BinTransaction trans = binClient.getSocket().getManager().create(req, null);
			byte method = trans.request().getMethod();
			switch (method) {
				// exchange
				case BinRequest.EXCHANGE:
					long type = trans.request().Type.getInt64();
					handleExchange(trans.request(), type);
					break;
				// channel notify
				case BinRequest.NOTIFY:
					long event = trans.request().Event.getInt64();
					handleChannelNofity(trans.request(), event);
					break;
				default:
					break;
			}
			// Every request is answered OK, including ones with an unknown method; the handlers
			// catch their own exceptions, so a request with a bad body still gets this reply.
			trans.sendResponse(BinResponse.OK);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * exchangBroker处理
	 */
	private void handleExchange(BinMessage msg, long type) {
		try {
			// From holds the sending peer's id; the exchange type picks candidate, offer or
			// answer, and any other type is ignored.
			String userID = msg.From.getString();
			if (type == ExchangeBroker.TYPE_CANDIDATE) {
				if (signalEvents != null) {
					// The parsed candidate is null when the body cannot be parsed, and it is
					// passed on unchanged.
					signalEvents.onRemoteIceCandidate(userID, SignalParser.parseCandidateFromJson(msg.getBody().getString()));
				}
				FinLog.i(TAG, "ExchangeBroker.TYPE_CANDIDATE userID:" + userID);
			} else if (type == ExchangeBroker.TYPE_OFFER) {
				// The SessionDescription type comes from the exchange type, not from the JSON
				// body.
				SessionDescription sdp = new SessionDescription(SessionDescription.Type.OFFER, SignalParser.parseSdpFromJson(msg.getBody().getString()));
				if (signalEvents != null) {
					signalEvents.onOfferReceived(userID, sdp);
				}
				FinLog.i(TAG, "ExchangeBroker.TYPE_OFFER userID:" + userID);
			} else if (type == ExchangeBroker.TYPE_ANSWER) {
				SessionDescription sdp = new SessionDescription(SessionDescription.Type.ANSWER, SignalParser.parseSdpFromJson(msg.getBody().getString()));
				if (signalEvents != null) {
					signalEvents.onRemoteDescription(userID, sdp);
				}
				FinLog.i(TAG, "ExchangeBroker.TYPE_ANSWER userID:" + userID);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * channelBroker处理
	 */
	private void handleChannelNofity(BinMessage msg, long event) {
		try {
			// For every notify event, the affected user's id is read from the UserId header.
			String userID = msg.getHeader(BinHeaderType.UserId).getString();
			if (event == ChannelBroker.NOTIFY_JOINED) {
				long type = msg.getHeader(BinHeaderType.UserType).getInt64();

				// A join notification with no TalkType header is reported with talk type 1.
				long talkType = msg.containsHeader(BinHeaderType.TalkType) ? msg.getHeader(BinHeaderType.TalkType).getInt64() : 1L;
				if (signalEvents != null) {
					signalEvents.onUserJoined(userID, type, talkType);
				}
				FinLog.i(TAG, "ChannelNotifyBroker.EVENT_JOINED userID:" + userID + "  Type == " + type);
			} else if (event == ChannelBroker.NOTIFY_OFFER_REQUEST) {
				if (signalEvents != null) {
					signalEvents.onOfferRequest(userID);
				}
				FinLog.i(TAG, "ChannelNotifyBroker.EVENT_OFFER_REQUEST userID:" + userID);
			} else if (event == ChannelBroker.NOTIFY_LEFT) {
				long type = msg.getHeader(BinHeaderType.UserType).getInt64();
				if (signalEvents != null) {
					signalEvents.onUserLeft(userID, type);
				}
				FinLog.i(TAG, "ChannelNotifyBroker.EVENT_LEFT userID:" + userID);
			} else if (event == ChannelBroker.NOTIFY_TALK_TYPE) {
				long talkType = msg.getHeader(BinHeaderType.TalkType).getInt64();
				if (signalEvents != null) {
					signalEvents.updateUserTalkType(userID,talkType);
				}
				FinLog.d("xxxxxx handleChannelNofity updateUserTalkType " + talkType);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 发送sdp
	 */
	public void sendSdpSignal(final String userID, final SessionDescription sdp) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Only OFFER and ANSWER descriptions are sent; any other type is only logged.
				if (SessionDescription.Type.OFFER.equals(sdp.type)) {
					// channelId and localUserID are read when the task runs, not when it is
					// queued.
					exchangeBroker.exchangOffer(channelId, localUserID, userID,
							SignalConstructor.constructSdp(sdp.description, sdp.type));
				} else if (SessionDescription.Type.ANSWER.equals(sdp.type)) {
					exchangeBroker.exchangAnswer(channelId, localUserID, userID,
							SignalConstructor.constructSdp(sdp.description, sdp.type));
				}
				FinLog.i(TAG, "sendSdpSignal:"+sdp.type+"\nto:"+userID+"\nsdp:"+SignalConstructor.constructSdp(sdp.description, sdp.type));
			}
		});
	}

	public void sendLocalIceCandidate(final String userID, final IceCandidate candidate) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
				// Each candidate is sent as its own exchange message, with a body built by
				// SignalConstructor.constructCandidate.
				exchangeBroker.exchangCandidate(channelId, localUserID, userID,
						SignalConstructor.constructCandidate(candidate));
				FinLog.i(TAG, "sendLocalIceCandidate:" +candidate.sdp+"\nto:"+userID);
			}
		});
	}

	public void sendLocalIceCandidateRemovals(final String userID, IceCandidate[] candidates) {
		executor.execute(new Runnable() {

			@Override
			public void run() {
			}
		});
	}
}
