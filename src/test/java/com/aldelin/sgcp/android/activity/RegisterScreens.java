package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.AppDriver.collect;
import static com.aldelin.sgcp.AppDriver.find;
import static com.aldelin.sgcp.AppDriver.findByText;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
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

import org.robolectric.shadows.ShadowDialog;

/** Steps the register tests share: opening a register list, reading its rows, and working its forms and dialogs. */
public final class RegisterScreens {

	private RegisterScreens() {
	}

	/** A first login as admin (城东区, which holds every seeded record) on a known device, ending on the list. */
	public static AppDriver openList(Class<? extends Activity> list) {
		AppDriver app = new AppDriver(System.out).logIn("admin", "admin123");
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
		View view = findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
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

	/** Picks the portrait from the album, where the driver's device picks the newest picture: one holding these bytes. */
	public static void photoFromGallery(AppDriver app, Activity form, byte[] photo) throws Exception {
		File image = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/portrait.png");
		image.getParentFile().mkdirs();
		Files.write(image.toPath(), photo);
		form.findViewById(R.id.portrait).performClick();
		app.waitFor(300);
		choose(app, "从相册选择");
		app.settle();
	}
}
