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
			if (item.equalsIgnoreCase(value.toString())) {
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

	/**
	 * The drawable id named by a module list's icon attribute, or -1 when no drawable has that name.
	 */
	public static int getResourceId(String name) {
		return getIconRes(name);
	}

	/**
	 * A mainland mobile number: 11 digits starting with 13 to 19. A toast tells the user when the
	 * number is rejected.
	 */
	public static boolean isValidMobile(String mobile) {
		if (mobile != null && mobile.matches("1[3-9]\\d{9}")) {
			return true;
		}
		showToast("手机号码格式不正确", false);
		return false;
	}

	/**
	 * A blank field or a valid mobile number.
	 */
	public static boolean isValidInput(String mobile) {
		return !isNotEmpty(mobile) || isValidMobile(mobile.trim());
	}

	/**
	 * A resident identity card number: 15 digits with a yyMMdd birth date, or 17 digits with a
	 * yyyyMMdd birth date followed by the ISO 7064 MOD 11-2 check character (0-9 or X). A toast
	 * tells the user when the number is rejected.
	 */
	public static boolean isValidIdCard(String idCard) {
		String number = idCard == null ? "" : idCard.trim().toUpperCase();
		boolean valid = false;
		if (number.matches("\\d{15}")) {
			valid = isValidDate("19" + number.substring(6, 12));
		} else if (number.matches("\\d{17}[\\dX]")) {
			int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
			int sum = 0;
			for (int i = 0; i < 17; i++) {
				sum += (number.charAt(i) - '0') * weights[i];
			}
			valid = isValidDate(number.substring(6, 14)) && "10X98765432".charAt(sum % 11) == number.charAt(17);
		}
		if (!valid) {
			showToast("身份证号码格式不正确", false);
		}
		return valid;
	}

	public static boolean isIdCardValid(String idCard) {
		return isValidIdCard(idCard);
	}

	public static boolean validateIdCard(String idCard) {
		return isValidIdCard(idCard);
	}

	private static boolean isValidDate(String yyyyMMdd) {
		java.text.SimpleDateFormat format = new java.text.SimpleDateFormat("yyyyMMdd");
		format.setLenient(false);
		try {
			return format.parse(yyyyMMdd).getTime() <= System.currentTimeMillis();
		} catch (java.text.ParseException e) {
			return false;
		}
	}

	/**
	 * Whether the text holds a character outside letters, digits, CJK characters, spaces and the
	 * hyphen and underscore.
	 */
	public static boolean isSpecialCharacter(String text) {
		return text != null && !text.matches("[\\w\\u4e00-\\u9fa5\\s\\-]*");
	}

	/**
	 * The dictionary entries of a domain kept in the local dictionary table, empty when the domain
	 * was never fetched.
	 */
	public static java.util.List<com.aldelin.sgcp.bean.PropertyDict> getCachedDictionaries(String domainName) {
		return new com.aldelin.sgcp.util.storage.OrganizationDao(getContext()).getDictionaries(domainName);
	}

	public static java.util.List<com.aldelin.sgcp.bean.PropertyDict> loadPropertyDicts(String domainName) {
		return getCachedDictionaries(domainName);
	}

	public static java.util.List<com.aldelin.sgcp.bean.PropertyDict> getDictsByDomain(String domainName) {
		return getCachedDictionaries(domainName);
	}

	/**
	 * Dictionary entries given as a JSON array; empty when the text is not one (a domain name, for
	 * example).
	 */
	public static java.util.List<com.aldelin.sgcp.bean.PropertyDictSimple> parseList(String json) {
		try {
			java.util.List<com.aldelin.sgcp.bean.PropertyDictSimple> list = new com.google.gson.Gson().fromJson(json,
					new com.google.gson.reflect.TypeToken<java.util.List<com.aldelin.sgcp.bean.PropertyDictSimple>>() {
					}.getType());
			return list != null ? list : new java.util.ArrayList<com.aldelin.sgcp.bean.PropertyDictSimple>();
		} catch (com.google.gson.JsonParseException e) {
			return new java.util.ArrayList<com.aldelin.sgcp.bean.PropertyDictSimple>();
		}
	}

	public static boolean classExists(String className) {
		try {
			Class.forName(className);
			return true;
		} catch (ClassNotFoundException e) {
			return false;
		}
	}

	public static int getDrawableId(String name) {
		return getIconRes(name);
	}

	public static int getDrawableResId(String name) {
		return getIconRes(name);
	}

	public static void showToastRes(int resId, boolean longDuration) {
		showToast(resId, longDuration);
	}

	public static int getStatusBarHeight() {
		return statusBarHeight;
	}

	public static int getTitleBarHeight() {
		return actionBarHeight;
	}

	/**
	 * Shows the unread platform-message count of CommonVariable.msgNum in the activity's action bar
	 * title, e.g. "平台消息(2)"; without unread messages the title is the plain name.
	 */
	public static void updateMessageCount(Activity activity) {
		int count = CommonVariable.msgNum != null ? CommonVariable.msgNum.getPersonnelMessageNum() : 0;
		String title = activity.getString(R.string.plateform_message);
		((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar()
				.setTitle(count > 0 ? title + "(" + count + ")" : title);
	}

	/**
	 * Wobbles the view around its centre until its animation is cleared.
	 */
	public static void shake(android.view.View view) {
		android.view.animation.RotateAnimation wobble = new android.view.animation.RotateAnimation(-8, 8,
				android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
				android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
		wobble.setDuration(100);
		wobble.setRepeatMode(android.view.animation.Animation.REVERSE);
		wobble.setRepeatCount(android.view.animation.Animation.INFINITE);
		view.startAnimation(wobble);
	}

	/**
	 * A short pop of the view, as a box is checked.
	 */
	public static void playCheckAnimation(android.view.View view) {
		android.view.animation.ScaleAnimation pop = new android.view.animation.ScaleAnimation(1f, 1.3f, 1f, 1.3f,
				android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f,
				android.view.animation.Animation.RELATIVE_TO_SELF, 0.5f);
		pop.setDuration(150);
		pop.setRepeatMode(android.view.animation.Animation.REVERSE);
		pop.setRepeatCount(1);
		view.startAnimation(pop);
	}

	/**
	 * Opens the local file in an app that views its type, e.g. "a.pdf" as application/pdf; a toast
	 * says so when no app can.
	 */
	public static void openFile(String path, Context context) {
		java.io.File file = new java.io.File(path);
		String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(android.net.Uri.fromFile(file).toString());
		String type = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
		android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW);
		intent.setDataAndType(android.support.v4.content.FileProvider.getUriForFile(context,
				context.getPackageName() + ".fileProvider", file), type == null ? "*/*" : type);
		intent.addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (android.content.ActivityNotFoundException e) {
			showToast("没有可以打开该文件的应用", false);
		}
	}

	/**
	 * Shows the local image full size in the image viewer.
	 */
	public static void previewImage(String path, Context context) {
		android.content.Intent intent = new android.content.Intent(context,
				com.aldelin.sgcp.android.activity.ViewImageActivity.class);
		intent.putExtra("view_image_data", path);
		context.startActivity(intent);
	}

	/**
	 * A square icon of the given side: a red "*" when required, else blank, so titles line up
	 * either way.
	 */
	public static android.graphics.drawable.Drawable getRequiredIcon(int size, boolean required) {
		android.graphics.Paint paint = new android.graphics.Paint();
		paint.setColor(android.graphics.Color.RED);
		paint.setTextSize(Math.max(size - 10, size / 2f));
		paint.setTextAlign(android.graphics.Paint.Align.CENTER);
		android.graphics.Paint.FontMetrics metrics = paint.getFontMetrics();
		float baseline = size - (size - (metrics.bottom - metrics.top)) / 2 - metrics.bottom;
		android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(size, size, android.graphics.Bitmap.Config.ARGB_8888);
		new android.graphics.Canvas(bitmap).drawText(required ? "*" : " ", size / 2, baseline, paint);
		return new android.graphics.drawable.BitmapDrawable(bitmap);
	}

	public static android.graphics.drawable.Drawable getRequiredIcon(int size) {
		return getRequiredIcon(size, true);
	}

	public static boolean isNotBlank(String text) {
		return isNotEmpty(text);
	}

	public static void hideSoftInput(Activity activity, android.view.View view) {
		android.view.inputmethod.InputMethodManager manager = (android.view.inputmethod.InputMethodManager) activity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	/**
	 * Gives a view inflated without a parent layout params that fill the parent.
	 */
	public static void adaptView(android.view.View view) {
		view.setLayoutParams(new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static void init(Context newContext) {
		setContext(newContext);
	}

	/**
	 * Pads the view's sides by the 5% of the screen width that list rows use.
	 */
	public static void setupLayout(android.view.View view) {
		int side = (int) (getScreenSize()[0].intValue() * 0.05f + 0.5f);
		view.setPadding(side, view.getPaddingTop(), side, view.getPaddingBottom());
	}

	/**
	 * Closes the loading dialog once a list's data has arrived.
	 */
	public static void handleLoaded(Activity activity) {
		dismissLoadingDialog(activity);
	}

	public static android.graphics.drawable.Drawable requiredIconDrawable(int size) {
		return getRequiredIcon(size, true);
	}

	public static android.graphics.drawable.Drawable getRequiredDrawable(int size) {
		return getRequiredIcon(size, true);
	}

	public static void hideKeyboard(Activity activity, android.view.View view) {
		hideSoftInput(activity, view);
	}

	/**
	 * The account name of the user logged in.
	 */
	public static String getCurrentUser() {
		return CommonVariable.currentUser.getUserName();
	}

	/**
	 * The person's name of the user logged in.
	 */
	public static String getUserName() {
		return CommonVariable.currentUser.getName();
	}
}
