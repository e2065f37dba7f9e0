/*
 * Robolectric tests for the work diary screen, built on the shared WorkRecordScreens helpers.
 * Setup logs in as admin, opens the diary activity and waits for a seeded diary to appear. One
 * test takes a diary through add with a picture, read-only view, edit with the attachment removed,
 * and delete. The others check the required place field and the scope spinner. Rows are found by
 * the text of their content cell.
 */
package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.android.activity.WorkRecordScreens.input;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.text;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class WorkDiaryActivityTest {

	/**
	 * The list id every row lookup and reload in this class uses.
	 */
	private static final String LIST = "workdiary_list";

	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void openDiaries() {
		// A null intent makes the helper start the activity class directly.
		WorkRecordScreens.open(app, "admin", "admin123", WorkDiaryActivity.class, null);
		// The final true means wait until the row is shown, not until it is gone.
		waitForRow(app, LIST, R.id.tv_workdiary_content, "召开全区综治工作例会，部署年底安全检查。", true);
	}

	private void fill(String place, String content) {
		input(app, "inputview_workdiary_position").setText(place);
		((InputViewWithMP3Recorder) app.find("input_workdiary_content")).setText(content);
	}

	private View row(String content) {
		return WorkRecordScreens.row(app, LIST, R.id.tv_workdiary_content, content);
	}

	@Test
	public void aDiaryIsAddedWithAFileOpenedReadOnlyByItsRowEditedByItsButtonAndDeleted() throws Exception {
		app.step("click imgbtn_actionbar_add");
		assertEquals("新增工作日志", text(app, "tv_actionbar_title"));
		fill("东湖社区服务中心", "巡查东湖社区消防通道");
		// The picture is handed to the editor as an album result before the form is submitted.
		WorkRecordScreens.pickPicture(app, "patrol.png");
		app.step("click imgbtn_actionbar_add");
		waitForRow(app, LIST, R.id.tv_workdiary_content, "巡查东湖社区消防通道", true);

		// A row click opens the diary read-only, with the add button hidden.
		WorkRecordScreens.clickAndWait(app, row("巡查东湖社区消防通道"));
		assertEquals("查看工作日志", text(app, "tv_actionbar_title"));
		assertEquals(View.GONE, app.find("imgbtn_actionbar_add").getVisibility());
		assertEquals("东湖社区服务中心", input(app, "inputview_workdiary_position").getText());
		assertEquals("附件(1)", text(app, "attachment_num_text"));
		app.step("back");

		// The row's edit button opens the same diary editable, with the submit button visible.
		WorkRecordScreens.clickAndWait(app, row("巡查东湖社区消防通道").findViewById(R.id.selecttv_workdiary_edit));
		assertEquals("修改工作日志", text(app, "tv_actionbar_title"));
		assertEquals(View.VISIBLE, app.find("imgbtn_actionbar_add").getVisibility());
		input(app, "inputview_workdiary_position").setText("东湖社区文化家园");
		WorkRecordScreens.deleteFirstAttachment(app);
		app.step("click imgbtn_actionbar_add");
		waitForRow(app, LIST, R.id.tv_workdiary_content, "巡查东湖社区消防通道", true);

		WorkRecordScreens.clickAndWait(app, row("巡查东湖社区消防通道"));
		assertEquals("东湖社区文化家园", input(app, "inputview_workdiary_position").getText());
		// With its only file removed, the attachment label shows no count.
		assertEquals("附件", text(app, "attachment_num_text"));
		app.step("back");

		row("巡查东湖社区消防通道").findViewById(R.id.selecttv_workdiary_delete).performClick();
		app.step("click 确定");
		// A reload from the first page is needed before the deleted row can be seen to be gone.
		WorkRecordScreens.reload(app, LIST);
		// Passing false waits for the row to disappear. The returned rows go into the assertion
		// message.
		List<String> rows = waitForRow(app, LIST, R.id.tv_workdiary_content, "巡查东湖社区消防通道", false);
		assertFalse(rows.toString(), rows.contains("巡查东湖社区消防通道"));
	}

	@Test
	public void aDiaryWithoutItsPlaceIsRefusedOnTheForm() {
		app.step("click imgbtn_actionbar_add");
		fill("", "没有地点的日志");
		app.step("click imgbtn_actionbar_add");
		assertEquals("新增工作日志", text(app, "tv_actionbar_title"));
		// getError returns a CharSequence, and String.valueOf turns it into text for the
		// comparison.
		assertEquals("请输入工作地点", String.valueOf(input(app, "inputview_workdiary_position").getEditText().getError()));
	}

	@Test
	public void theScopeSpinnerListsTheDiariesOfTheDirectJurisdiction() {
		((Spinner) app.find("spinner")).setSelection(2);
		List<String> rows = waitForRow(app, LIST, R.id.tv_workdiary_content, "组织街道干部学习矛盾纠纷调处流程。", true);
		assertTrue(rows.toString(), rows.contains("组织街道干部学习矛盾纠纷调处流程。"));
		assertFalse(rows.toString(), rows.contains("召开全区综治工作例会，部署年底安全检查。"));
	}
}
