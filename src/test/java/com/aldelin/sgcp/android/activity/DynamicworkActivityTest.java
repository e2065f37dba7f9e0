/*
 * Checks the work-dynamics list for two module types on a 1000dp-tall screen. Each test opens
 * DynamicworkActivity as admin through WorkRecordScreens, with the moduleType and title extras,
 * and waits until the expected first row appears. The list is then compared with the titles the
 * server returns. A row opens a read-only detail, and the menu's return item brings the list back.
 */
package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.android.activity.WorkRecordScreens.input;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.waitForRow;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class DynamicworkActivityTest {

	/**
	 * The id of the list view that every row lookup reads.
	 */
	private static final String LIST = "dynamicwork_list";

	private final AppDriver app = new AppDriver(System.out);

	/**
	 * The list is only read after waitForRow has seen firstTitle, so the server's answer has
	 * already arrived.
	 */
	private void open(String moduleType, String firstTitle) {
		WorkRecordScreens.open(app, "admin", "admin123", DynamicworkActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), DynamicworkActivity.class)
						.putExtra("moduleType", moduleType).putExtra("title", "title"));
		waitForRow(app, LIST, R.id.dynamicwork_title, firstTitle, true);
	}

	@Test
	public void theSubordinateWorkOpensInTheDetailAndTheListComesBackAfterIt() {
		open("dynmaic_work", "城东区综治工作例会");
		assertEquals("[城东区综治工作例会]", WorkRecordScreens.rows(app, LIST, R.id.dynamicwork_title).toString());
		((Spinner) app.find("moodlog_spinner")).setSelection(1);
		app.waitFor(1500);
		assertEquals("[东湖社区网格员培训, 南山街道矛盾纠纷排查, 东湖街道开展平安巡防]",
				waitForRow(app, LIST, R.id.dynamicwork_title, "东湖街道开展平安巡防", true).toString());

		app.step("click 南山街道矛盾纠纷排查");
		app.waitFor(1000);
		// The detail opens with the title "查看工作动态" and its organisation, editor and both dates
		// filled in.
		assertEquals("查看工作动态", WorkRecordScreens.barText(app, R.id.moodlog_title));
		assertEquals("南山街道", input(app, "dynamicwork_org").getText());
		assertEquals("孙伟", input(app, "dynamicwork_editor").getText());
		assertEquals("2026-12-04", input(app, "dynamicwork_edittime").getText());
		assertEquals("2026-12-25", input(app, "dynamicwork_endtime").getText());

		// Returning shows the single entry from the first list again.
		app.step("menu dispute_menu_return");
		assertEquals("[城东区综治工作例会]",
				waitForRow(app, LIST, R.id.dynamicwork_title, "城东区综治工作例会", true).toString());
	}

	@Test
	public void informationProgressListsOnlyInformatizationEntries() {
		// info_progress lists only the one informatization entry.
		open("info_progress", "网格化平台二期上线");
		assertEquals("[网格化平台二期上线]", WorkRecordScreens.rows(app, LIST, R.id.dynamicwork_title).toString());
		app.step("click 网格化平台二期上线");
		app.waitFor(1000);
		// The detail title follows the module type, "查看信息化进度" here.
		assertEquals("查看信息化进度", WorkRecordScreens.barText(app, R.id.moodlog_title));
	}
}
