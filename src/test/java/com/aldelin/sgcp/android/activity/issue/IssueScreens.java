package com.aldelin.sgcp.android.activity.issue;

import static com.aldelin.sgcp.AppDriver.collect;
import static com.aldelin.sgcp.AppDriver.find;
import static com.aldelin.sgcp.AppDriver.findByText;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.issue.Issue;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps the issue tests share: logging in, opening a screen, reading the issue list and working dialogs. */
public final class IssueScreens {

	private IssueScreens() {
	}

	/** Starts screen as the app does, with the extras given as name, value pairs, and lets its lists load. */
	public static void open(AppDriver app, Class<? extends Activity> screen, String... extras) {
		Intent intent = new Intent(app.activity(), screen);
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		app.activity().startActivity(intent);
		app.settle();
		app.waitFor(1000);
	}

	/** The issue list on screen (the page a pager shows). */
	public static ListView list(AppDriver app) {
		List<PullToRefreshListView> lists = new ArrayList<>();
		collect(app.activity().getWindow().getDecorView(), PullToRefreshListView.class, lists);
		for (PullToRefreshListView list : lists) {
			if (list.getId() == R.id.issue_list && list.isShown() && list.getGlobalVisibleRect(new Rect())) {
				return list.getRefreshableView();
			}
		}
		throw new AssertionError("no issue list\n" + app.screen());
	}

	/** The subjects of the issues the list holds, in order, once its page has arrived (up to twenty seconds). */
	public static List<String> titles(AppDriver app) {
		for (int i = 0; i < 100 && list(app).getAdapter().getCount() == list(app).getFooterViewsCount(); i++) {
			app.waitFor(200);
		}
		ListView list = list(app);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof Issue) {
				titles.add(((Issue) list.getAdapter().getItem(i)).getSubject());
			}
		}
		return titles;
	}

	/** The row showing subject, scrolled into view. */
	public static View row(AppDriver app, String subject) {
		ListView list = list(app);
		int position = titles(app).indexOf(subject);
		if (position < 0) {
			throw new AssertionError("no row " + subject + " in " + titles(app));
		}
		list.setSelection(position);
		app.settle();
		return list.getChildAt(position - list.getFirstVisiblePosition());
	}

	/** Clicks a view of a row (its button), then lets the server answer. */
	public static void clickInRow(AppDriver app, String subject, int id) {
		row(app, subject).findViewById(id).performClick();
		app.waitFor(700);
	}

	/** Opens a row as a user taps it. */
	public static void openRow(AppDriver app, String subject) {
		ListView list = list(app);
		View row = row(app, subject);
		int position = list.getPositionForView(row);
		list.performItemClick(row, position, position);
		app.waitFor(1000);
	}

	/** Types into the edit field of an input row in root (the row and its field share the id). */
	public static void type(View root, int id, String text) {
		((InputView) root.findViewById(id)).getEditText().setText(text);
	}

	public static String text(View root, int id) {
		return ((InputView) root.findViewById(id)).getText();
	}

	/** Taps an input row that opens a picker, then lets the server answer. */
	public static void tap(AppDriver app, View root, int id) {
		((InputView) root.findViewById(id)).getEditText().performClick();
		app.waitFor(700);
	}

	/** The decor of the showing dialog on top. */
	public static View dialog() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) {
				return dialogs.get(i).getWindow().getDecorView();
			}
		}
		throw new AssertionError("no dialog showing");
	}

	/** Confirms the system date picker on top with its date (today). */
	public static void confirmDate(AppDriver app) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.waitFor(300);
	}

	/** Picks (or, in a multiple choice, checks) the row showing item in the list of the dialog on top. */
	public static void choose(AppDriver app, String item) {
		ListView list = find(dialog(), ListView.class);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			List<TextView> labels = new ArrayList<>();
			collect(row, TextView.class, labels);
			for (TextView label : labels) {
				if (label.getText().toString().equals(item)) {
					if (row.hasOnClickListeners()) {
						row.performClick();
					} else {
						list.performItemClick(row, i, i);
					}
					app.waitFor(700);
					return;
				}
			}
		}
		throw new AssertionError("no item " + item + "\n" + app.screen());
	}

	/** The options of the list dialog on top. */
	public static List<String> options() {
		ListView list = find(dialog(), ListView.class);
		List<String> options = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			options.add(list.getAdapter().getItem(i).toString());
		}
		return options;
	}

	/** Clicks the view showing text in the dialog on top. */
	public static void clickInDialog(AppDriver app, String text) {
		View view = findByText(dialog(), text);
		if (view == null) {
			throw new AssertionError("no " + text + " in the dialog\n" + app.screen());
		}
		view.performClick();
		app.waitFor(1000);
	}

	/** Adds a photo through the attachment bar's camera (the driver's camera answers with a small PNG). */
	public static void takePhoto(AppDriver app) {
		app.step("click attachment_icon_show");
		app.step("click attachment_icon_image");
		choose(app, "拍照");
		app.settle();
	}

	/** Adds a picture through the attachment bar's album, which answers with photo. */
	public static void pickFromAlbum(AppDriver app, File photo) {
		app.step("click attachment_icon_show");
		app.step("click attachment_icon_image");
		choose(app, "从相册选择");
		Activity album = app.activity();
		ArrayList<String> paths = new ArrayList<>();
		paths.add(photo.getPath());
		album.setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("return_image_path", paths));
		album.finish();
		app.settle();
	}
}
