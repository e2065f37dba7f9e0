/*
 * Tints the status bar, makes sure a shared Handler exists and records the screen size once for
 * toasts. It also carries every declared field of CommonVariable across state save and restore by
 * reflection, keyed by field name.
 */
package com.aldelin.sgcp.android.framework;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.StatusBarUtil;
import com.aldelin.sgcp.util.ToastUtil;

import java.io.Serializable;
import java.lang.reflect.Field;

public class BaseActivity extends AppCompatActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StatusBarUtil.setStatusBarColor(this, StatusBarUtil.getColor(this, R.color.action_bar_dark_blue));

		// Only the first activity to reach this point creates the Handler; later ones reuse it.
		if (AppHandlerHolder.handler == null) {
			AppHandlerHolder.handler = new Handler();
		}

		Integer[] screenSize = ToastUtil.getScreenSize();
		// The screen size is measured only while its first element is unset.
		if (screenSize[0] == null) {
			Display display = getWindow().getWindowManager()
					.getDefaultDisplay();
			ToastUtil.setScreenSize(display.getWidth(), display.getHeight());
		}
		// A fresh start has nothing to restore.
		if (savedInstanceState == null) {
			return;
		}
		try {
			// Each field is set statically from the bundle entry with the same name; because the
			// loop sits inside the try, the first failure is logged and the remaining fields keep
			// their current values.
			Field[] fields = Class.forName(
					getString(R.string.pkg_name) + ".util.CommonVariable")
					.getDeclaredFields();
			for (Field field : fields) {
				field.set(null, savedInstanceState.get(field.getName()));
			}
		} catch (ClassNotFoundException e) {
			ErrorLogger.log(e);
		} catch (IllegalAccessException e) {
			ErrorLogger.log(e);
		} catch (IllegalArgumentException e) {
			ErrorLogger.log(e);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		try {
			Field[] fields = Class.forName(
					getString(R.string.pkg_name) + ".util.CommonVariable")
					.getDeclaredFields();
			for (Field f : fields) {
				// Each value is cast to Serializable; a failed cast or access is logged and stops
				// the remaining fields from being saved.
				outState.putSerializable(f.getName(),
						(Serializable) f.get(null));
			}
		} catch (ClassNotFoundException e) {
			ErrorLogger.log(e);
		} catch (IllegalAccessException e) {
			ErrorLogger.log(e);
		} catch (IllegalArgumentException e) {
			ErrorLogger.log(e);
		} catch (ClassCastException cce) {
			ErrorLogger.log(cce);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}
}
