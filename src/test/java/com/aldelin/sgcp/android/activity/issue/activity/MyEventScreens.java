package com.aldelin.sgcp.android.activity.issue.activity;

import static com.aldelin.sgcp.AppDriver.find;
import static com.aldelin.sgcp.AppDriver.findByText;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps the my-events tests share: logging in, opening the list, and working the form's rows and dialogs. */
final class MyEventScreens {

	private MyEventScreens() {
	}

	/** A first login on a known device, ending on the my-events list. */
	static AppDriver openList(String account, String password) {
		AppDriver app = new AppDriver(System.out).logIn(account, password);
		app.activity().startActivity(new Intent(app.activity(), MyEventListActivity.class));
		app.settle();
		app.waitFor(1000);
		return app;
	}

	/** Types into the edit field of an input row (the row and its field share the id). */
	static void type(AppDriver app, int id, String text) {
		((InputView) app.activity().findViewById(id)).getEditText().setText(text);
	}

	static String text(AppDriver app, int id) {
		return ((InputView) app.activity().findViewById(id)).getText();
	}

	/** Taps an input row that opens a picker, then lets the server answer. */
	static void tap(View inputRow) {
		((InputView) inputRow).getEditText().performClick();
	}

	/** Picks the row showing item in the list of the dialog on top. */
	static void choose(AppDriver app, String item) {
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
	static void clickInDialog(AppDriver app, String text) {
		click(app, ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
	}

	/** Clicks the view showing text under root. */
	static void click(AppDriver app, View root, String text) {
		View view = findByText(root, text);
		if (view == null) {
			throw new AssertionError("no " + text + " in the dialog\n" + app.screen());
		}
		view.performClick();
		app.waitFor(500);
	}

	/** Fills the search dialog: an address, a state, and today as the first accept date, then searches. */
	static void search(AppDriver app, String address, String state, boolean fromToday) {
		app.step("click moodlog_searchId");
		View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
		if (address != null) {
			((InputView) dialog.findViewById(R.id.input_address)).getEditText().setText(address);
		}
		if (state != null) {
			tap(dialog.findViewById(R.id.input_event_status));
			choose(app, state);
		}
		if (fromToday) {
			tap(dialog.findViewById(R.id.input_start_time));
			clickInDialog(app, "确定");
		}
		dialog.findViewById(R.id.btn_ok).performClick();
		app.waitFor(1000);
	}

	/** Each row of the list as "party | status | content | the actions it shows". */
	static List<String> rows(AppDriver app) {
		ListView list = ((PullToRefreshListView) app.activity().findViewById(R.id.pull_refresh)).getRefreshableView();
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (row == null || row.findViewById(R.id.tv_status) == null) {
				continue;
			}
			StringBuilder actions = new StringBuilder();
			for (int id : new int[] {R.id.tv_comment, R.id.tv_edit, R.id.tv_delete}) {
				if (row.findViewById(id).getVisibility() == View.VISIBLE) {
					actions.append(((TextView) row.findViewById(id)).getText());
				}
			}
			rows.add(label(row, R.id.tv_content) + " | " + label(row, R.id.tv_status) + " | " + actions);
		}
		return rows;
	}

	/** The row of the list whose content text is content. */
	static View row(AppDriver app, String content) {
		ListView list = ((PullToRefreshListView) app.activity().findViewById(R.id.pull_refresh)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			if (row.findViewById(R.id.tv_content) != null && content.equals(label(row, R.id.tv_content))) {
				return row;
			}
		}
		throw new AssertionError("no row " + content + " in " + rows(app));
	}

	private static String label(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
