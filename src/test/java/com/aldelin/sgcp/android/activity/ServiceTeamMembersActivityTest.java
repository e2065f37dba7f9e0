/*
 * Robolectric tests for the service-team member screen, driven through AppDriver: each test logs
 * in as admin, starts the members activity and waits for name rows before acting. Helpers read
 * names from the laid-out list rows, find a row by its name cell, and poll until the edit fragment
 * replaces the list in the content frame. Form tests fill InputViews, pick a gender from the
 * dictionary dialog, submit with the action bar add button and then poll for the expected toast.
 * Each wait is a bounded loop of 100 ms steps. When a wait runs out, the lookup or assertion that
 * follows fails instead of the test hanging.
 */
package com.aldelin.sgcp.android.activity;

import static com.aldelin.sgcp.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.ServiceTeamMemberEditFragment;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The tall screen height lets the list lay out more rows as child views, and the helpers only see
 * rows that getChildCount counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ServiceTeamMembersActivityTest {

	/**
	 * JUnit makes a new instance for each test method, so each test gets its own driver.
	 */
	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void openMembers() {
		app.logIn("admin", "admin123");
		// The members screen is started from whatever activity is current after login.
		app.activity().startActivity(new Intent(app.activity(), ServiceTeamMembersActivity.class));
		app.settle();
		waitForNames();
	}

	private void waitForNames() {
		// Polls at most 40 times at 100 ms, so about four seconds, and stops as soon as any name
		// is visible. If no row ever appears it returns quietly and the test's first lookup fails.
		for (int i = 0; i < 40 && names().isEmpty(); i++) {
			app.waitFor(100);
		}
	}

	private ListView list() {
		return ((PullToRefreshListView) app.find("list_service_team_member")).getRefreshableView();
	}

	private List<String> names() {
		List<String> names = new ArrayList<>();
		// Returns an empty list while another activity is current or the editor is on top. This
		// way waitForNames, called after a submit, keeps waiting until the list is back rather
		// than reading rows hidden behind the form.
		if (!(app.activity() instanceof ServiceTeamMembersActivity) || topEditor() != null) {
			return names;
		}
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without the name cell are skipped, so they cannot break the text read.
			TextView name = (TextView) list.getChildAt(i).findViewById(R.id.serviceteam_member_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private View row(String name) {
		ListView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView nameView = (TextView) list.getChildAt(i).findViewById(R.id.serviceteam_member_name);
			if (nameView != null && nameView.getText().toString().equals(name)) {
				return list.getChildAt(i);
			}
		}
		// The failure message lists the visible names so a wrong seed or scope is easy to see.
		throw new AssertionError("no row " + name + " in " + names());
	}

	private String rowText(String name, int id) {
		return ((TextView) row(name).findViewById(id)).getText().toString();
	}

	private ServiceTeamMemberEditFragment topEditor() {
		// The cast holds only while the members activity is current; names checks that before
		// calling here.
		Object top = ((ServiceTeamMembersActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(R.id.content_frame);
		return top instanceof ServiceTeamMemberEditFragment ? (ServiceTeamMemberEditFragment) top : null;
	}

	private void open(View clickable) {
		clickable.performClick();
		// Waits up to about four seconds for the click to put the edit fragment on top.
		for (int i = 0; i < 40 && topEditor() == null; i++) {
			app.waitFor(100);
		}
	}

	private InputView input(String id) {
		return (InputView) app.find(id);
	}

	private void pickGender(String label) {
		// Clicking the gender field's edit text opens a dialog of options.
		input("inputview_teammember_gender").getEditText().performClick();
		ListView options = null;
		for (int i = 0; i < 40 && options == null; i++) {
			app.waitFor(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Takes the first ListView found in the latest dialog, and only once that dialog is
			// showing.
			options = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), ListView.class) : null;
		}
		for (int i = 0; i < options.getChildCount(); i++) {
			// Matches the label against the first TextView in each option row; position and id are
			// both passed as the row index.
			if (label.equals(find(options.getChildAt(i), TextView.class).getText().toString())) {
				options.performItemClick(options.getChildAt(i), i, i);
				app.settle();
				return;
			}
		}
		throw new AssertionError("no option " + label);
	}

	private void submit(String toast) {
		app.step("click imgbtn_actionbar_add");
		// Polls until the latest toast is exactly the expected text, so an earlier toast with
		// other text does not end the wait.
		for (int i = 0; i < 40 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			app.waitFor(100);
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listsTheMembersOfTheOrgNewestFirstAndTheScopePickerWidensIt() {
		List<String> names = names();
		// Lower index means higher in the list, so this checks newest-first ordering.
		assertTrue(names.indexOf("刘芳") < names.indexOf("陈建国"));
		// A member outside the default scope must not be listed until the spinner widens it.
		assertFalse(names.contains("周华"));
		assertEquals("城东区", rowText("陈建国", R.id.serviceteam_member_area));
		assertEquals("13900000001", rowText("陈建国", R.id.serviceteam_member_mobile));

		((Spinner) app.find("spinner")).setSelection(1);
		// A fixed one-second wait lets the reload for the new scope finish.
		app.waitFor(1000);
		assertEquals("[周华]", names().toString());
	}

	@Test
	public void aRowShowsTheMemberReadOnly() {
		// Clicking the row itself opens the member read-only: the name field is disabled and the
		// add button is hidden.
		open(row("陈建国"));
		assertEquals("查看团队成员", ((TextView) app.find("tv_actionbar_title")).getText().toString());
		assertEquals("陈建国", input("inputview_teammember_name").getText());
		assertEquals("男性", input("inputview_teammember_gender").getText());
		assertEquals("1975年", input("inputview_teammember_birthday").getText());
		assertEquals("城东区综治中心", input("inputview_teammember_unit").getText());
		assertFalse(input("inputview_teammember_name").getEditText().isEnabled());
		assertEquals(View.GONE, app.find("imgbtn_actionbar_add").getVisibility());

		// The search button leads back to the list.
		app.step("click imgbtn_actionbar_search");
		waitForNames();
		assertTrue(names().contains("陈建国"));
	}

	@Test
	public void addsAMember() {
		// On the list this button opens a new-member form; on the form the same button submits,
		// which is what submit clicks.
		app.step("click imgbtn_actionbar_add");
		assertEquals("新增团队成员", ((TextView) app.find("tv_actionbar_title")).getText().toString());
		input("inputview_teammember_name").setText("吴涛");
		pickGender("男性");
		app.step("click inputview_teammember_birthday");
		DatePickerDialog years = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 0 is January; the field shows only the year.
		years.updateDate(1990, 0, 1);
		years.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
		assertEquals("1990年", input("inputview_teammember_birthday").getText());
		input("inputview_teammember_mobile").setText("13911112222");
		submit("提交成功！");
		waitForNames();

		// The new member at index 0 confirms that a fresh add sorts first.
		assertEquals("吴涛", names().get(0));
		assertEquals("13911112222", rowText("吴涛", R.id.serviceteam_member_mobile));
	}

	@Test
	public void anAddIsRefusedForABadOrKnownMobile() {
		app.step("click imgbtn_actionbar_add");
		input("inputview_teammember_name").setText("钱进");
		pickGender("女性");
		input("inputview_teammember_mobile").setText("1390000");
		// A seven-digit number is refused, and the toast is read right after the click without
		// polling.
		app.step("click imgbtn_actionbar_add");
		assertEquals("手机号码格式不正确", ShadowToast.getTextOfLatestToast());

		input("inputview_teammember_mobile").setText("13900000002");
		// A number already registered gets a refusal toast, and the editor stays on top instead of
		// returning to the list.
		submit("该手机号码已登记为团队成员");
		assertTrue(topEditor() != null);
	}

	@Test
	public void updatesAMemberFromItsRow() {
		// The row's edit button, unlike a plain row click, opens the form in edit mode.
		open(row("何军").findViewById(R.id.serviceteam_member_edit));
		assertEquals("修改团队成员", ((TextView) app.find("tv_actionbar_title")).getText().toString());
		assertEquals("何军", input("inputview_teammember_name").getText());
		assertEquals("男性", input("inputview_teammember_gender").getText());
		input("inputview_teammember_mobile").setText("13900000021");
		submit("提交成功！");
		waitForNames();

		assertEquals("13900000021", rowText("何军", R.id.serviceteam_member_mobile));
	}

	@Test
	public void deletesAMemberAfterConfirming() {
		row("郑丽").findViewById(R.id.serviceteam_member_delete).performClick();
		app.settle();
		// The confirm dialog's text is read from the platform's standard message view.
		assertEquals("确定删除吗？", ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message))
				.getText().toString());
		app.step("click 确定");
		app.waitFor(500);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		assertFalse(names().contains("郑丽"));

		((Spinner) app.find("spinner")).setSelection(3);
		app.waitFor(1000);
		assertFalse(names().contains("郑丽"));
	}
}
