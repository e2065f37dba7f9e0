package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;

import org.robolectric.RuntimeEnvironment;

/** Steps the work-record tests share: opening a screen, reading its list, filling forms and picking files. */
final class WorkRecordScreens {

	private WorkRecordScreens() {
	}

	/** Logs in as account and starts the screen from the main screen. */
	static void open(AppDriver app, String account, String password, Class<? extends Activity> screen, Intent intent) {
		app.logIn(account, password);
		app.activity().startActivity(intent != null ? intent : new Intent(app.activity(), screen));
		app.settle();
	}

	/** The rows the list shows, by the text of one cell. */
	static ArrayList<String> rows(AppDriver app, String listId, int cellId) {
		ArrayList<String> rows = new ArrayList<>();
		ListView list = ((PullToRefreshListView) app.find(listId)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View cell = list.getChildAt(i).findViewById(cellId);
			if (cell instanceof TextView) {
				rows.add(((TextView) cell).getText().toString());
			}
		}
		return rows;
	}

	/** Waits up to five seconds for the list to show (or, with shown false, to stop showing) a row. */
	static ArrayList<String> waitForRow(AppDriver app, String listId, int cellId, String text, boolean shown) {
		for (int i = 0; i < 50 && rowsOf(app, listId, cellId).contains(text) != shown; i++) {
			app.waitFor(100);
		}
		return rowsOf(app, listId, cellId);
	}

	private static ArrayList<String> rowsOf(AppDriver app, String listId, int cellId) {
		try {
			return rows(app, listId, cellId);
		} catch (IllegalArgumentException notShown) {
			return new ArrayList<>();
		}
	}

	/** The row showing text in the cell. */
	static View row(AppDriver app, String listId, int cellId, String text) {
		ListView list = ((PullToRefreshListView) app.find(listId)).getRefreshableView();
		for (int i = 0; i < list.getChildCount(); i++) {
			View cell = list.getChildAt(i).findViewById(cellId);
			if (cell instanceof TextView && ((TextView) cell).getText().toString().equals(text)) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text + " in " + rows(app, listId, cellId));
	}

	/** Loads the list again from its first page, as a pull does. */
	static void reload(AppDriver app, String listId) {
		((PullToRefreshListView) app.find(listId)).refreshList();
		app.waitFor(1000);
	}

	static InputView input(AppDriver app, String id) {
		return (InputView) app.find(id);
	}

	static String text(AppDriver app, String id) {
		return ((TextView) app.find(id)).getText().toString();
	}

	/** A text of the screen's action bar. */
	static String barText(AppDriver app, int id) {
		return ((TextView) ((AppCompatActivity) app.activity()).getSupportActionBar().getCustomView().findViewById(id))
				.getText().toString();
	}

	/** The fragment shown in the screen's content frame. */
	static Fragment top(AppDriver app) {
		return ((FragmentActivity) app.activity()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/** Clicks a view whose answer comes from the server and waits for it. */
	static void clickAndWait(AppDriver app, View view) {
		view.performClick();
		app.waitFor(1200);
	}

	/** Hands a picture file to the editor as the album screen does when it returns. */
	static File pickPicture(AppDriver app, String name) throws IOException {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.copy(Paths.get("src/main/res/drawable/add.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		ArrayList<String> paths = new ArrayList<>();
		paths.add(file.getPath());
		top(app).onActivityResult(1092, Activity.RESULT_OK, new Intent().putStringArrayListExtra("return_image_path", paths));
		app.settle();
		return file;
	}

	/** Deletes the first file the attachment list shows, as a long press and its delete mark do. */
	static void deleteFirstAttachment(AppDriver app) {
		View item = ((android.view.ViewGroup) app.find("attachment_list")).getChildAt(0);
		item.performLongClick();
		app.settle();
		item.findViewById(R.id.attachment_item_delete).performClick();
		app.waitFor(800);
	}
}
