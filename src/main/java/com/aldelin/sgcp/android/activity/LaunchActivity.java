/*
 * Opens the guidance pages if the private "firstRun" flag was never cleared, otherwise the login
 * screen, then closes itself.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

/**
 * Launcher: the guidance pages on the first run, the login screen after that.
 */
public class LaunchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences preferences = getSharedPreferences("LaunchActivity", MODE_PRIVATE);
		boolean firstRun = preferences.getBoolean("firstRun", true);
		// The flag is cleared before navigating, so the guidance appears only on the first launch.
		preferences.edit().putBoolean("firstRun", false).commit();
		startActivity(new Intent(this, firstRun ? FirstGuidanceActivity.class : LoginActivity.class));
		finish();
	}
}
