/*
 * Robolectric tests of the service record screen, logged in as admin with the list loaded and a
 * seeded record shown before each test. Dialog helpers open the member and service-object pickers,
 * search, and click rows by label, then wait for the app to settle. One test runs a record's full
 * life: adding with members, objects and a picture, viewing, editing, turning it into a mood log
 * and deleting it, and then checks the mood log list for the new log. Others cover the org drawer,
 * the search by object name, and the editor's refusals.
 */
package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.android.activity.WorkRecordScreens.input;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.text;
import static com.aldelin.sgcp.android.activity.WorkRecordScreens.waitForRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ServiceRecordActivityTest {

	/**
	 * Id name of the record list that the WorkRecordScreens helpers take.
	 */
	private static final String LIST = "service_record_list";

	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void openRecords() {
		WorkRecordScreens.open(app, "admin", "admin123", ServiceRecordActivity.class, null);
		// The seeded record is awaited so each test starts with the list loaded.
		waitForRow(app, LIST, R.id.service_record_content, "上门走访张大爷，了解冬季取暖困难。", true);
	}

	private View row(String content) {
		return WorkRecordScreens.row(app, LIST, R.id.service_record_content, content);
	}

	/** Picks the rows showing these texts in the list of a dialog that is open. */
	private void pickRows(Dialog dialog, int listId, String... labels) {
		ListView list = (ListView) dialog.findViewById(listId);
		// Waits up to 10 s for the dialog's search results, then clicks every laid-out row whose
		// member name matches a label, settling after each click.
		for (int i = 0; i < 100 && list.getChildCount() == 0; i++) {
			app.waitFor(100);
		}
		for (String label : labels) {
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView name = (TextView) list.getChildAt(i).findViewById(R.id.search_member_name);
				if (name.getText().toString().equals(label)) {
					list.performItemClick(list.getChildAt(i), i, i);
					app.settle();
				}
			}
		}
	}

	/** Opens the member picker, searches and picks the members. */
	private Dialog pickMembers(String... names) {
		// The member field opens a picker dialog; its search must run before the results can be
		// picked.
		input(app, "service_record_members").getEditText().performClick();
		app.settle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.id.search).performClick();
		app.waitFor(1000);
		pickRows(dialog, R.id.service_members, names);
		return dialog;
	}

	private void choose(Dialog dialog, int fieldId, String option) {
		((InputView) dialog.findViewById(fieldId)).getEditText().performClick();
		app.settle();
		app.step("click " + option);
	}

	@Test
	public void aRecordIsAddedWithPickedMembersAndObjectsViewedEditedTurnedIntoAMoodLogAndDeleted() throws Exception {
		app.step("click imgbtn_actionbar_add");
		assertEquals("新增服务记录", WorkRecordScreens.barText(app, R.id.moodlog_title));
		input(app, "service_record_time").setText("2026-12-16");
		input(app, "service_record_position").setText("东湖路1号");
		// The picks reach the form's member field once the dialog is dismissed.
		pickMembers("刘芳").dismiss();
		app.settle();
		assertEquals("刘芳", input(app, "service_record_members").getText());
		input(app, "service_record_objects").getEditText().performClick();
		app.settle();
		Dialog objects = ShadowDialog.getLatestDialog();
		// Org, type and second type narrow the object search before it runs.
		choose(objects, R.id.service_record_object_search_org, "城东区");
		choose(objects, R.id.service_record_object_search_type, "民政对象");
		choose(objects, R.id.service_record_object_search_secong_type, "民政对象");
		objects.findViewById(R.id.search).performClick();
		app.waitFor(1000);
		pickRows(objects, R.id.service_objects, "李阿姨");
		objects.dismiss();
		app.settle();
		assertEquals("李阿姨", input(app, "service_record_objects").getText());
		((InputViewWithMP3Recorder) app.find("service_record")).setText("为李阿姨检查燃气安全");
		WorkRecordScreens.pickPicture(app, "gas.png");
		app.step("click moodlog_addId");
		waitForRow(app, LIST, R.id.service_record_content, "为李阿姨检查燃气安全", true);
		// The new row's title shows the picked service object.
		assertEquals("李阿姨", ((TextView) row("为李阿姨检查燃气安全").findViewById(R.id.service_record_title)).getText().toString());

		WorkRecordScreens.clickAndWait(app, row("为李阿姨检查燃气安全"));
		assertEquals("查看服务记录", WorkRecordScreens.barText(app, R.id.moodlog_title));
		// The read-only view hides the save button.
		assertEquals(View.GONE, app.find("moodlog_addId").getVisibility());
		assertEquals("刘芳", input(app, "service_record_members").getText());
		assertEquals("附件(1)", text(app, "attachment_num_text"));
		app.step("back");

		WorkRecordScreens.clickAndWait(app, row("为李阿姨检查燃气安全").findViewById(R.id.service_record_edit));
		assertEquals("修改服务记录", WorkRecordScreens.barText(app, R.id.moodlog_title));
		input(app, "service_record_position").setText("东湖路1号2单元");
		// Dropping the only picture is why the reopened record shows 附件 with no count.
		WorkRecordScreens.deleteFirstAttachment(app);
		app.step("click moodlog_addId");
		waitForRow(app, LIST, R.id.service_record_content, "为李阿姨检查燃气安全", true);
		WorkRecordScreens.clickAndWait(app, row("为李阿姨检查燃气安全"));
		assertEquals("东湖路1号2单元", input(app, "service_record_position").getText());
		assertEquals("附件", text(app, "attachment_num_text"));
		app.step("back");

		// Turning the record into a mood log opens a log form filled with its member as belonger
		// and its edited position as address.
		WorkRecordScreens.clickAndWait(app, row("为李阿姨检查燃气安全").findViewById(R.id.service_record_add_log));
		assertEquals("转民情日志", WorkRecordScreens.barText(app, R.id.moodlog_title));
		assertEquals("刘芳", input(app, "moodlog_belonger").getText());
		assertEquals("东湖路1号2单元", input(app, "moodlog_address").getText());
		((InputView) WorkRecordScreens.top(app).getView().findViewById(R.id.moodlog_title)).setText("李阿姨家燃气安全");
		// Saving the log form returns to the service record list.
		app.step("click moodlog_searchId");
		waitForRow(app, LIST, R.id.service_record_content, "为李阿姨检查燃气安全", true);

		row("为李阿姨检查燃气安全").findViewById(R.id.service_record_delete).performClick();
		app.step("click 确定");
		// After a reload the deleted record must be gone from the list.
		WorkRecordScreens.reload(app, LIST);
		List<String> rows = waitForRow(app, LIST, R.id.service_record_content, "为李阿姨检查燃气安全", false);
		assertFalse(rows.toString(), rows.contains("为李阿姨检查燃气安全"));

		// The mood log list must still hold the converted log after its source record was deleted.
		app.activity().startActivity(new Intent(app.activity(), MoodLogActivity.class));
		app.settle();
		rows = waitForRow(app, "moodlog_list", R.id.moodlog_title, "李阿姨家燃气安全", true);
		assertTrue(rows.toString(), rows.contains("李阿姨家燃气安全"));
	}

	@Test
	public void theOrgButtonOpensTheDrawerAndTheSearchListsTheRecordsOfAnObject() {
		// The org button opens the screen's start drawer; the second click precedes the search.
		app.step("click imgbtn_actionbar_select_org");
		assertTrue(((GridActivity) app.activity()).getDrawerLayout().isDrawerOpen(Gravity.START));
		app.step("click imgbtn_actionbar_select_org");

		app.step("click imgbtn_actionbar_search");
		// The search by object name 张大爷 must leave only that object's record.
		input(app, "record_name").setText("张大爷");
		app.step("click ok");
		List<String> rows = waitForRow(app, LIST, R.id.service_record_content, "开展消防安全宣传，发放宣传资料。", false);
		assertEquals("[上门走访张大爷，了解冬季取暖困难。]", rows.toString());
	}

	@Test
	public void theEditorRefusesMembersOfTwoTeamsAndARecordWithNeitherContentNorFile() {
		app.step("click imgbtn_actionbar_add");
		// Members of two teams are refused with a toast, and only the first pick, 陈建国, stays.
		pickMembers("陈建国", "周华").dismiss();
		app.settle();
		assertEquals("只能选择同一服务团队的成员", ShadowToast.getTextOfLatestToast());
		assertEquals("陈建国", input(app, "service_record_members").getText());
		// Leaves the add form for the list, where the seeded record is edited next.
		app.step("click moodlog_searchId");

		WorkRecordScreens.clickAndWait(app, row("上门走访张大爷，了解冬季取暖困难。").findViewById(R.id.service_record_edit));
		((InputViewWithMP3Recorder) app.find("service_record")).setText("");
		app.step("click moodlog_addId");
		assertEquals("请输入服务内容", ShadowToast.getTextOfLatestToast());
		assertEquals("修改服务记录", WorkRecordScreens.barText(app, R.id.moodlog_title));
	}
}
