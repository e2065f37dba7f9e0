/*
 * The main tabbed screen after login. On creation it sets up a custom action bar, shows
 * HomeTabFragment, asks the server whether location reporting is allowed, registers a receiver for
 * screen-on, screen-off and app-exit broadcasts, and reschedules the repeating alarm for
 * DzForegroundService. screenReceiver and pollHandler share screenOn, elapsedTime and inBackground
 * to decide when the polling alarm is rescheduled. onDestroy undoes the registrations and alarms
 * and clears the shared user and message state. The back key sends the user to the launcher
 * instead of closing the activity.
 */
package com.aldelin.sgcp.android.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import org.apache.http.impl.client.DefaultHttpClient;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.HomeTabFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.android.service.LocationService;
import com.aldelin.sgcp.android.service.messagePolling.DzForegroundService;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.ToastUtil;

import java.util.List;
import java.util.Map;

@SuppressLint("InlinedApi")
public class GuidanceByTabActivity extends GridActivity implements android.view.View.OnClickListener {

	private View actionBarView;
	private int createCount = 0;
	private boolean flagUnused = false;
	private int elapsedTime = 0;
	private PendingIntent pollingIntent;
	private AlarmManager alarmManager;
	private boolean inBackground = false;

	/**
	 * Each message 3421 resets elapsedTime to 0 while the app is in front with the screen on, and
	 * otherwise adds delayTime to it. With delayTime 30000, the first tick away gives 30000, which
	 * is not over the limit; the second gives 60000, which sets inBackground and reschedules the
	 * alarm. On the tick after that, inBackground is true, so the else-if branch clears it and
	 * reschedules again. Both branches use the same interval.
	 */
	private Handler pollHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 3421) {
				if (isAppInForeground() && screenOn) {
					elapsedTime = 0;
				} else {
					elapsedTime += CommonVariable.delayTime;
				}
				if (!inBackground && elapsedTime > CommonVariable.delayTime) {
					inBackground = true;
					alarmManager.cancel(pollingIntent);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
							CommonVariable.delayTime, pollingIntent);
				} else if (inBackground) {
					inBackground = false;
					alarmManager.cancel(pollingIntent);
					alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
							CommonVariable.delayTime, pollingIntent);
				}
				// Re-posts itself every delayTime milliseconds. The loop only stops when onDestroy
				// removes message 3421.
				pollHandler.sendEmptyMessageDelayed(3421, CommonVariable.delayTime);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		createCount++;

		initActionBar();
		showHomeFragment();
		startLocationTracking();
		onBack();
		// Any existing alarm for DzForegroundService is cancelled first, so creating the activity
		// again does not stack a second repeating alarm.
		com.aldelin.sgcp.android.service.messagePolling.AlarmScheduler.cancelAlarm(
				GuidanceByTabActivity.this, DzForegroundService.class);
		com.aldelin.sgcp.android.service.messagePolling.AlarmScheduler.setRepeatingAlarm(
				GuidanceByTabActivity.this, 15, DzForegroundService.class);
	}

	/**
	 * Starts true and is updated by screenReceiver; pollHandler reads it to tell whether the user
	 * can see the app.
	 */
	private boolean screenOn = true;

	/**
	 * This registration has to stay paired with the unregisterReceiver call in onDestroy.
	 */
	private void onBack() {
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
		intentFilter.addAction("com.aldelin.action.exit.app");
		registerReceiver(screenReceiver, intentFilter);
	}

	private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals(Intent.ACTION_SCREEN_OFF)) {
					screenOn = false;
				} else if (action.equals(Intent.ACTION_SCREEN_ON)) {
					screenOn = true;
				} else if (action.equals("com.aldelin.action.exit.app")) {
					GuidanceByTabActivity.this.finish();
				}
			}
		}
	};

	private void initActionBar() {
		// Needs a support action bar, because selectOrganization returns null when there is none.
		actionBarView = this.selectOrganization(R.layout.activity_guidance_actionbar);
		View bt_left = actionBarView.findViewById(R.id.guidance_icon);
		bt_left.setOnClickListener(this);
		View bt_right = actionBarView.findViewById(R.id.guidance_set);
		bt_right.setOnClickListener(this);
		this.setTitleText(this.getResources().getString(R.string.home_title));
	}

	private View selectOrganization(int id) {
		ActionBar ab = this.getSupportActionBar();
		if (ab != null) {
			// The default title and home icon are turned off, so only the inflated custom view
			// shows.
			ab.setTitle("");
			ab.setDisplayShowHomeEnabled(false);
			ab.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) this
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(id, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					HorizontalScrollView.LayoutParams.MATCH_PARENT,
					HorizontalScrollView.LayoutParams.MATCH_PARENT);
			ab.setCustomView(view, layout);
			return view;
		}
		return null;
	}

	/**
	 * Only valid after initActionBar has set actionBarView.
	 */
	public void setTitleText(String title) {
		TextView titleTV = (TextView) actionBarView.findViewById(R.id.guidance_title);
		titleTV.setText(title);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ToastUtil.setContext(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (alarmManager != null) {
			alarmManager.cancel(pollingIntent);
		}
		// The location preferences are cleared on destroy, so the next session starts without an
		// old allow flag.
		getSharedPreferences("location_info", 0).edit().clear().apply();
		unregisterReceiver(screenReceiver);
		pollHandler.removeMessages(3421);
		com.aldelin.sgcp.android.service.messagePolling.AlarmScheduler.cancelAlarm(
				GuidanceByTabActivity.this, DzForegroundService.class);
		// Clears the process-wide user and message counters that other screens read.
		CommonVariable.currentUser = null;
		CommonVariable.msgNum = null;
		CommonVariable.INSTANT_MSG_COUNT = 0;
	}

	public void showHomeFragment() {
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		Fragment fragment = new HomeTabFragment();
		transaction.replace(R.id.content_frame, fragment);
		transaction.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guidance_icon:
			if (drawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
				drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
			} else {
				drawerLayout.openDrawer(android.support.v4.view.GravityCompat.START);
			}
			break;
		case R.id.guidance_set:
			Intent intent = new Intent(GuidanceByTabActivity.this, SettingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back opens the launcher and returns true to consume the key, so this activity stays
		// alive in the background instead of finishing.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
			Intent home = new Intent(Intent.ACTION_MAIN);
			home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			home.addCategory(Intent.CATEGORY_HOME);
			startActivity(home);
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void startLocationTracking() {
		DefaultHttpClient httpClient = HttpClientManager.getInstance().getHttpClient();
		HttpSender httpSender = new HttpSender(GuidanceByTabActivity.this, httpClient,
				getString(R.string.action_is_gps_location), null, false, null, false, false,
				new EventRecorder() {
					@Override
					public void recordEvent(String responseBody, int... objects) {
						if (TextUtils.isEmpty(responseBody)) {
							return;
						}
						Map<String, String> params = new GsonBuilder().create().fromJson(responseBody,
								new TypeToken<Map<String, String>>() {}.getType());
						if (params == null) {
							return;
						}
						if (params != null && params.get("timeInterval") != null) {
							// The server sends seconds and this converts them to milliseconds, so
							// "15" becomes 15000. A non-numeric value throws inside the callback.
							CommonVariable.delayTime = Integer.parseInt(params.get("timeInterval")) * 1000;
						}
						SharedPreferences preferences = getSharedPreferences("location_info",
								Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = preferences.edit();
						// Coordinates are reset to empty strings, and "allow" is stored exactly as
						// received, which may be null.
						editor.putString("longitude", "");
						editor.putString("latitude", "");
						editor.putString("allow", params.get("allow"));
						editor.commit();
						// parseBoolean is true only for "true" in any letter case, so a missing or
						// null "allow" never starts the service.
						if (Boolean.parseBoolean(params.get("allow"))) {
							Intent mIntent = new Intent();
							mIntent.setClass(GuidanceByTabActivity.this, LocationService.class);
							mIntent.putExtra("intervalTime", params.get("timeInterval"));
							// Depends on CommonVariable.currentUser being set when the response
							// arrives.
							mIntent.putExtra("userName", CommonVariable.currentUser.getUserName());
							startService(mIntent);
						}
					}

					@Override
					public void recordError(String errorMsg, int... errorCode) {
						ToastUtil.showToast(getString(R.string.location_fail), false);
					}
				}, 0);
		HttpClientManager.getInstance().sendRequest(httpSender);
	}

	private boolean isAppInForeground() {
		ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> tl = am.getRunningTasks(1);
		// Compares the package of the top activity in the most recent task with this app's
		// package.
		return TextUtils.equals(tl.get(0).topActivity.getPackageName(), getPackageName());
	}
}
