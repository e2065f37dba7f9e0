/*
 * Shows WorkBenchFragment in the main screen's content frame after an admin login and checks two
 * behaviours of its module grid. One test starts message polling and expects the pending count 1
 * as a badge on a module; the other opens a module's subset dialog and follows one of its modules
 * into the statistics screen. showInMainScreen is package-visible and static, so other tests in
 * this package can show their own fragment the same way.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BasicDataMoudleStatisticsActivity;
import com.aldelin.sgcp.android.framework.BaseWebView;
import com.aldelin.sgcp.android.service.messagePolling.MessagePollingHelper;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.widget.dialog.MoudleGridDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WorkBenchFragmentTest {

	/**
	 * JUnit builds a new instance for each test, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver(System.out);

	/** Logs in as admin and shows the fragment in the main screen's content frame. */
	static void showInMainScreen(AppDriver app, Fragment fragment) {
		// The fragment is swapped in with commitNow so its views exist when settle runs and when
		// the first lookup happens.
		app.logIn("admin", "admin123");
		((FragmentActivity) app.activity()).getSupportFragmentManager().beginTransaction()
				.replace(R.id.content_frame, fragment).commitNow();
		app.settle();
	}

	@Test
	public void theFirstModuleOfARegionShowsThePendingCountAfterTheCountBroadcast() {
		// The module label is looked up before polling starts, so the grid is in place when the
		// count arrives.
		showInMainScreen(app, new WorkBenchFragment());
		app.find("事件办理");
		MessagePollingHelper.start(app.activity());
		// One second lets the polling service send its count broadcast and the grid update the
		// badge.
		app.step("wait 1000");
		TextView badge = (TextView) app.find("moudle_icon_prompt");
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("1", badge.getText().toString());
	}

	@Test
	public void aModuleWithASubsetOpensItsDialogWhoseModulesOpenWithTheirClass() {
		showInMainScreen(app, new WorkBenchFragment());
		((View) app.find("人口信息").getParent()).findViewById(R.id.moudle_icon1).performClick();
		app.settle();
		// The last shown dialog is cast to MoudleGridDialog, so any other dialog shown here would
		// fail the cast.
		MoudleGridDialog dialog = (MoudleGridDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		app.find("户籍人口");
		app.find("楼栋长");
		// The second navigator row holds a single entry while the dialog is open.
		assertEquals(1, ((ViewGroup) dialog.findViewById(R.id.basicdata_second_navigatororder)).getChildCount());

		View cell = (View) app.find("户籍人口").getParent();
		GridView grid = (GridView) cell.getParent();
		// performItemClick with the cell's own position goes through the grid's item listener just
		// as a tap would.
		grid.performItemClick(cell, grid.getPositionForView(cell), 0);
		app.settle();
		assertTrue(app.activity() instanceof BasicDataMoudleStatisticsActivity);
		// The chosen module arrives as the serializable moudle extra, whose class and request name
		// decide what the opened screen loads.
		Moudle moudle = (Moudle) app.activity().getIntent().getSerializableExtra("moudle");
		assertEquals(BaseWebView.class, moudle.getmClass());
		assertEquals("householdStaff", moudle.getmRequestMoudleName());
	}
}
