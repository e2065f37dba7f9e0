package com.aldelin.sgcp.android.fragment;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.LaunchActivity;
import com.aldelin.sgcp.android.activity.LockSetupActivity;
import com.aldelin.sgcp.android.activity.LoginActivity;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** Steps the message and contact tests share: logging in, opening the interaction hub, reading lists. */
public class MessageScreens {

	/** Logs in from the login form (a new gesture each time) and shows the interaction hub. */
	public static AppDriver openHub(String account, String password) {
		RuntimeEnvironment.getApplication().getSharedPreferences("LaunchActivity", 0).edit()
				.putBoolean("firstRun", false).commit();
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginActivity", 0).edit()
				.putBoolean("haveLock", false).commit();
		AppDriver app = new AppDriver(System.out).launch(LaunchActivity.class);
		app.step("type accounts " + account);
		app.step("type password " + password);
		if (!((CompoundButton) app.find("privacy_agreement")).isChecked()) {
			app.step("click privacy_agreement");
		}
		app.step("click sign_in_button");
		for (int i = 0; i < 40 && app.activity() instanceof LoginActivity; i++) {
			app.waitFor(250);
		}
		if (app.activity() instanceof LockSetupActivity) {
			app.step("pattern lock_setup_pattern 01258");
			app.step("pattern lock_setup_pattern 01258");
		}
		((FragmentActivity) app.activity()).getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, new InteractionFragment()).commitNow();
		app.settle();
		return app;
	}

	/** Clicks a row of the hub (收件箱, 发件箱, 通讯录) and waits for its list. */
	public static void open(AppDriver app, String row) {
		app.step("click " + row);
		app.step("wait 1000");
	}

	/** Waits up to ten seconds for the list to show rows with that text view. */
	public static ListView loaded(AppDriver app, ListView list, int textId) {
		for (int i = 0; i < 100 && column(list, textId).isEmpty(); i++) {
			app.waitFor(100);
		}
		return list;
	}

	/** The texts with the given id in each shown row of the list, top to bottom. */
	public static List<String> column(ListView list, int textId) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			View text = list.getChildAt(i).findViewById(textId);
			if (text instanceof TextView) {
				texts.add(((TextView) text).getText().toString());
			}
		}
		return texts;
	}

	/** The row of the list that shows the text. */
	public static View row(ListView list, String text) {
		for (int i = 0; i < list.getChildCount(); i++) {
			if (findText(list.getChildAt(i), text)) {
				return list.getChildAt(i);
			}
		}
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			shown.add(texts(list.getChildAt(i)));
		}
		throw new IllegalArgumentException("no row " + text + " in " + shown);
	}

	private static String texts(View view) {
		if (view instanceof TextView) {
			return ((TextView) view).getText().toString();
		}
		StringBuilder texts = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.append(texts(((ViewGroup) view).getChildAt(i))).append(' ');
			}
		}
		return texts.toString().trim();
	}

	private static boolean findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (findText(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}
}
