package com.aldelin.sgcp.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;

import java.lang.reflect.Field;

/**
 * The app's shared UI helpers: toasts, progress dialogs, screen sizes and text checks.
 */
public class ToastUtil {

	private static Context context;
	private static Integer[] screenSize = new Integer[2];
	private static int statusBarHeight;
	private static int actionBarHeight;
	private static Dialog loadingDialog;
	private static Handler mainHandler = new Handler(Looper.getMainLooper());

	public static void setContext(Context newContext) {
		context = newContext;
	}

	private static Context getContext() {
		return context != null ? context : GlobalApplication.getInstance();
	}

	public static String getString(int resId) {
		return GlobalApplication.getInstance().getString(resId);
	}

	public static String getText(int resId) {
		return getString(resId);
	}

	public static boolean isNotEmpty(String text) {
		return text != null && text.trim().length() > 0;
	}

	public static void showToast(final String message, final boolean longDuration) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(getContext().getApplicationContext(), message,
						longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
			}
		});
	}

	public static void show(String message, boolean longDuration) {
		showToast(message, longDuration);
	}

	public static void show(int resId, boolean longDuration) {
		showToast(getString(resId), longDuration);
	}

	public static Dialog createProgressDialog(Context context) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setMessage(context.getString(R.string.loading));
		return dialog;
	}

	public static Dialog showProgressDialog(Context context) {
		Dialog dialog = createProgressDialog(context);
		dialog.show();
		return dialog;
	}

	public static Dialog createLoadingDialog(Context context) {
		loadingDialog = showProgressDialog(context);
		return loadingDialog;
	}

	/**
	 * Dismisses the dialog of createLoadingDialog on the main thread; callers may be on any thread.
	 */
	public static void dismissLoadingDialog(Activity activity) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				loadingDialog = null;
			}
		});
	}

	/**
	 * Keeps an AlertDialog open after a button click (closable false) or lets it close (true).
	 */
	public static void setDialogClosable(boolean closable, DialogInterface dialog) {
		try {
			Field field = Dialog.class.getDeclaredField("mShowing");
			field.setAccessible(true);
			field.set(dialog, closable);
		} catch (Exception e) {
			ErrorLogger.log(e);
		}
	}

	public static Integer[] getScreenSize() {
		return screenSize;
	}

	public static void setScreenSize(int width, int height) {
		screenSize[0] = width;
		screenSize[1] = height;
	}

	public static void setStatusBarHeight(int height) {
		statusBarHeight = height;
	}

	public static void setActionBarHeight(int height) {
		actionBarHeight = height;
	}

	/**
	 * Records the status bar height of the activity's window once it has focus.
	 */
	public static void adjustWindow(Activity activity) {
		Rect outRect = new Rect();
		activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(outRect);
		setStatusBarHeight(outRect.top);
	}

	public static void showToast(int resId, boolean longDuration) {
		showToast(getString(resId), longDuration);
	}

	public static void showTextToast(String message, boolean longDuration) {
		showToast(message, longDuration);
	}

	public static boolean isInArray(CharSequence value, String[] array) {
		for (String item : array) {
			if (item.contentEquals(value)) {
				return true;
			}
		}
		return false;
	}

	public static android.graphics.Bitmap decodeBitmap(Context context, android.net.Uri uri)
			throws java.io.IOException {
		return android.provider.MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
	}

	/**
	 * True when the dotted version, e.g. "2.1.3", is higher than this app's installed versionName.
	 */
	public static boolean isNewVersion(String version) {
		String current;
		try {
			current = GlobalApplication.getInstance().getPackageManager()
					.getPackageInfo(GlobalApplication.getInstance().getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
		String[] newParts = version.trim().split("\\.");
		String[] currentParts = current.trim().split("\\.");
		for (int i = 0; i < Math.max(newParts.length, currentParts.length); i++) {
			int n = i < newParts.length ? Integer.parseInt(newParts[i].trim()) : 0;
			int c = i < currentParts.length ? Integer.parseInt(currentParts[i].trim()) : 0;
			if (n != c) {
				return n > c;
			}
		}
		return false;
	}

	/**
	 * The drawable id named by a module list's icon attribute, or -1 when no drawable has that name.
	 */
	public static int getIconRes(String name) {
		try {
			return R.drawable.class.getField(name).getInt(null);
		} catch (Exception e) {
			return -1;
		}
	}
}
