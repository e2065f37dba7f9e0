package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Steps the register tests share: opening a register list, reading its rows, and working its forms and dialogs. */
public final class RegisterScreens {

	private RegisterScreens() {
	}

	/** A first login as admin (城东区, which holds every seeded record) on a known device, ending on the list. */
	public static AppDriver openList(Class<? extends Activity> list) {
		AppDriver app = new AppDriver(System.out);
		RuntimeEnvironment.getApplication().getSharedPreferences("LaunchActivity", 0).edit()
				.putBoolean("firstRun", false).commit();
		app.launch(LaunchActivity.class);
		app.step("type accounts admin");
		app.step("type password admin123");
		app.step("click privacy_agreement");
		app.step("click sign_in_button");
		for (int i = 0; i < 40 && !(app.activity() instanceof LockSetupActivity); i++) {
			app.waitFor(250);
		}
		app.step("pattern lock_setup_pattern 01258");
		app.step("pattern lock_setup_pattern 01258");
		app.activity().startActivity(new Intent(app.activity(), list));
		app.settle();
		assertTrue(app.waitForScreen(list));
		app.waitFor(1000);
		return app;
	}

	/** The names the list shows, top to bottom. */
	public static List<String> names(AppDriver app) {
		List<String> names = new ArrayList<>();
		for (View row : rows(app)) {
			names.add(((TextView) row.findViewById(R.id.tv_name)).getText().toString());
		}
		return names;
	}

	/** The list row showing name. */
	public static View row(AppDriver app, String name) {
		for (View row : rows(app)) {
			if (name.equals(((TextView) row.findViewById(R.id.tv_name)).getText().toString())) {
				return row;
			}
		}
		throw new AssertionError("no row " + name + " in " + names(app));
	}

	private static List<View> rows(AppDriver app) {
		ListView list = ((PullToRefreshListView) app.activity().findViewById(R.id.pull_refresh)).getRefreshableView();
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(R.id.tv_name) != null) {
				rows.add(list.getChildAt(i));
			}
		}
		return rows;
	}

	/** Clicks a view of a row (the row itself, tv_edit or tv_delete), then lets the server answer. */
	public static void clickRow(AppDriver app, String name, int id) {
		View row = row(app, name);
		(id == 0 ? row : row.findViewById(id)).performClick();
		app.waitFor(1000);
	}

	/** Searches the list through the action bar's search dialog. */
	public static void search(AppDriver app, String keyword) {
		app.step("click moodlog_searchId");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		((InputView) dialog.findViewById(R.id.title)).getEditText().setText(keyword);
		dialog.findViewById(R.id.btn_ok).performClick();
		app.waitFor(1500);
	}

	/** Types into the edit field of an input row of the screen (the row and its field share the id). */
	public static void type(Activity root, int id, String text) {
		((InputView) root.findViewById(id)).getEditText().setText(text);
	}

	public static String text(Activity root, int id) {
		return ((InputView) root.findViewById(id)).getContent();
	}

	/** Taps an input row that opens a picker, then lets the server answer. */
	public static void tap(AppDriver app, Activity root, int id) {
		((InputView) root.findViewById(id)).getEditText().performClick();
		app.waitFor(500);
	}

	/** Picks the row showing item in the list of the dialog on top. */
	public static void choose(AppDriver app, String item) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = find(dialog.getWindow().getDecorView(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			TextView label = find(row, TextView.class);
			if (label.getText().toString().equals(item)) {
				if (label.hasOnClickListeners()) {
					label.performClick();
				} else {
					list.performItemClick(row, i, i);
				}
				app.waitFor(300);
				return;
			}
		}
		throw new AssertionError("no item " + item + "\n" + app.screen());
	}

	/** Clicks the view showing text in the dialog on top. */
	public static void clickInDialog(AppDriver app, String text) {
		View view = byText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " in the dialog\n" + app.screen());
		}
		view.performClick();
		app.waitFor(500);
	}

	/** Turns the wheels of the option picker on top to these positions, as a user's fling ends, then confirms. */
	public static void pick(AppDriver app, int... positions) throws Exception {
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		List<NumberPicker> wheels = new ArrayList<>();
		collect(dialog, NumberPicker.class, wheels);
		Field listener = NumberPicker.class.getDeclaredField("mOnValueChangeListener");
		listener.setAccessible(true);
		for (int i = 0; i < positions.length; i++) {
			NumberPicker wheel = wheels.get(i);
			int old = wheel.getValue();
			wheel.setValue(positions[i]);
			NumberPicker.OnValueChangeListener onChange = (NumberPicker.OnValueChangeListener) listener.get(wheel);
			if (onChange != null) {
				onChange.onValueChange(wheel, old, positions[i]);
			}
		}
		clickInDialog(app, "确定");
	}

	/** Takes the portrait with the camera, which the driver answers with a PNG photo. */
	public static void photoFromCamera(AppDriver app, Activity form) throws Exception {
		form.findViewById(R.id.portrait).performClick();
		app.waitFor(300);
		choose(app, "拍照");
		app.settle();
	}

	/** Answers the album picker started from the portrait with an image of the media store holding these bytes. */
	public static void photoFromGallery(AppDriver app, Activity form, byte[] photo) throws Exception {
		File image = new File(Environment.getExternalStorageDirectory(), "DCIM/portrait.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), photo);
		ContentValues row = new ContentValues();
		row.put(MediaStore.Images.Media.DATA, image.getPath());
		Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		Uri picked = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, row);

		form.findViewById(R.id.portrait).performClick();
		app.waitFor(300);
		choose(app, "从相册选择");
		ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, album.intent.getAction());
		shadowOf(form).receiveResult(album.intent, Activity.RESULT_OK, new Intent().setData(picked));
		app.settle();
	}

	/** The media store (the system's, another program): images by their file path. */
	public static class MediaStoreProvider extends ContentProvider {
		private final List<String> paths = new ArrayList<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
			cursor.addRow(new Object[] {paths.get(Integer.parseInt(uri.getLastPathSegment()))});
			return cursor;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			paths.add(values.getAsString(MediaStore.Images.Media.DATA));
			return Uri.withAppendedPath(uri, String.valueOf(paths.size() - 1));
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static <T extends View> T find(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		collect(view, type, found);
		return found.isEmpty() ? null : found.get(0);
	}

	private static <T extends View> void collect(View view, Class<T> type, List<T> into) {
		if (type.isInstance(view)) {
			into.add(type.cast(view));
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), type, into);
			}
		}
	}

	private static View byText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = byText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
