/*
 * Loads the current user's profile on a background thread, then shows the interaction screen.
 * userInfoTask does a blocking GET to the action_get_user_info address and parses the JSON into a
 * User stored in CommonVariable.currentUser. Whether or not parsing works, it then posts a message
 * to showFragmentHandler. The handler runs on the main thread and puts a new InteractionFragment
 * into content_frame.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.view.MenuItem;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.InteractionFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

public class NewInteractionActivity extends GridActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// The request runs off the main thread because doGet blocks until the response arrives.
		new Thread(userInfoTask).start();
		ToastUtil.init(this);
	}

	// 用户信息加载完成后显示互动页面
	Handler showFragmentHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			bundle.getString("value");
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			InteractionFragment interactionFragment = new InteractionFragment();
			transaction.replace(R.id.content_frame, interactionFragment);
			// commitAllowingStateLoss is used because the message can arrive after the activity
			// has saved its state, when a plain commit would throw IllegalStateException.
			transaction.commitAllowingStateLoss();
		}
	};

	Runnable userInfoTask = new Runnable() {
		public void run() {

			String responseValue = new HttpSender(
					NewInteractionActivity.this,
					HttpClientManager.getInstance().getHttpClient(),
					getString(R.string.action_get_user_info), null, false,
					null, false, true, null, new int[]{}).doGet();

			try {
				Gson gson = new Gson();
				// On malformed JSON the exception is caught, currentUser keeps its earlier value,
				// and the fragment is still shown.
				CommonVariable.currentUser = gson.fromJson(responseValue,
						new TypeToken<User>() {
						}.getType());
			} catch (JsonSyntaxException e) {
			}

			// Only the arrival of the message matters; the "value" entry holds a fixed string.
			Message msg = new Message();
			Bundle data = new Bundle();
			data.putString("value", "请求结果");
			msg.setData(data);
			showFragmentHandler.sendMessage(msg);
		}
	};

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
