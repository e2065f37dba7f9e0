package com.aldelin.sgcp.android.service.messagePolling;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GetMsgNum;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

/**
 * Polls the unread counts on the main looper every POLL_INTERVAL ms into CommonVariable.msgNum
 * (the personal count also into INSTANT_MSG_COUNT, the office tab's 即时通讯 badge) and announces
 * each update with the "com.getMsgNum" broadcast. Ticks without a logged-in user
 * send nothing.
 */
public class MessagePollingHelper {

	private static final String ACTION_MSG_NUM = "com.getMsgNum";

	private static final int POLL_INTERVAL = 15000;

	private static Context appContext;
	private static Handler handler;

	private static final Runnable pollTask = new Runnable() {
		@Override
		public void run() {
			requestMsgNum(appContext);
			handler.postDelayed(this, POLL_INTERVAL);
		}
	};

	/**
	 * Restarts the single poll loop with an immediate tick, so repeated calls never add a second
	 * loop.
	 */
	public static synchronized void start(Context context) {
		appContext = context.getApplicationContext();
		if (handler == null || handler.getLooper() != Looper.getMainLooper()) {
			handler = new Handler(Looper.getMainLooper());
		}
		handler.removeCallbacks(pollTask);
		handler.post(pollTask);
	}

	private static void requestMsgNum(final Context context) {
		if (CommonVariable.currentUser == null) {
			return;
		}
		HttpSender httpSender = new HttpSender(context, HttpClientManager.getInstance().getHttpClient(),
				context.getString(R.string.action_get_msg_num), null, false, null, true, false,
				new EventRecorder() {
					@Override
					public void recordEvent(String responseBody, int... objects) {
						if (TextUtils.isEmpty(responseBody) || CommonVariable.currentUser == null) {
							return;
						}
						GetMsgNum msgNum;
						try {
							msgNum = new Gson().fromJson(responseBody, GetMsgNum.class);
						} catch (JsonParseException e) {
							return;
						}
						if (msgNum != null) {
							CommonVariable.msgNum = msgNum;
							CommonVariable.INSTANT_MSG_COUNT = msgNum.getPersonnelMessageNum();
							context.sendBroadcast(new Intent(ACTION_MSG_NUM)
									.setPackage(context.getPackageName()));
						}
					}

					@Override
					public void recordError(String errorMsg, int... errorCode) {
					}
				}, 0);
		HttpClientManager.getInstance().sendRequest(httpSender);
	}
}
