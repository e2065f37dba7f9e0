/*
 * Drives the issue report form end to end as the admin account. openReportForm drills the
 * statistics drawer down to a grid and opens the form, and the tests fill it through pickType and
 * addParty. They then read what the fake server received, taking the newest issue with last(). One
 * test submits a full report and checks the stored fields. The other saves an incomplete report as
 * a draft, manages it in the drafts list and submits it once an organisation is picked.
 */
package com.aldelin.sgcp.android.fragment;

import static com.aldelin.sgcp.android.activity.issue.IssueScreens.choose;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.dialog;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.tap;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.text;
import static com.aldelin.sgcp.android.activity.issue.IssueScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.android.activity.issue.IssueScreens;
import com.aldelin.sgcp.android.activity.issue.activity.PendingIssuesActivity;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.google.gson.JsonObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IssueEditFragmentTest {

	/**
	 * Null until openReportForm runs.
	 */
	private AppDriver app;

	@Test
	public void aLeaderReportsAnIssueInAGridWithTypesNatureAPartyAndAPhoto() throws Exception {
		openReportForm();
		View form = app.activity().getWindow().getDecorView();
		type(form, R.id.issue_name, "健身器材损坏");
		type(form, R.id.issue_position, "东湖第一网格小广场");
		tap(app, form, R.id.issue_time);
		IssueScreens.confirmDate(app);
		pickType("邻里纠纷", "通行");
		assertEquals("邻里纠纷-通行", ((TextView) form.findViewById(R.id.tv_type_content)).getText().toString());
		tap(app, form, R.id.issue_scale);
		choose(app, "一般事件");
		addParty("孙强", "11010519491231002X");
		app.step("type inputrecorder_edittext 小广场健身器材断裂，存在安全隐患");
		IssueScreens.takePhoto(app);

		// The count is taken just before submitting, so the later assertion proves exactly one
		// issue was added.
		int before = AppDriver.server().issues().size();
		app.step("click moodlog_addId");
		app.waitFor(1000);
		assertEquals(before + 1, AppDriver.server().issues().size());
		assertTrue(currentFragment() instanceof DisputeStaticFragment);
		JsonObject issue = last();
		assertEquals("健身器材损坏", issue.get("subject").getAsString());
		// Occurrence and current organisation are both set to the grid picked in the drawer.
		assertEquals("1111", issue.get("occurOrgId").getAsString());
		assertEquals("1111", issue.get("currentOrgId").getAsString());
		assertEquals(110, issue.get("stateCode").getAsInt());
		assertEquals("[\"t14\"]", issue.get("issueTypes").toString());
		assertEquals("1030", issue.get("issueKindId").getAsString());
		assertEquals("孙强", issue.getAsJsonArray("mainParties").get(0).getAsJsonObject().get("partyName").getAsString());
		assertEquals("1027", issue.getAsJsonArray("mainParties").get(0).getAsJsonObject()
				.getAsJsonObject("certifivateType").get("id").getAsString());
		assertEquals(1, issue.getAsJsonArray("attachFiles").size());
		assertEquals("小广场健身器材断裂，存在安全隐患", issue.get("issueContent").getAsString());
	}

	@Test
	public void anIncompleteReportIsKeptAsADraftThatIsListedReopenedAndDeletedOnSubmit() {
		openReportForm();
		View form = app.activity().getWindow().getDecorView();
		type(form, R.id.issue_name, "路灯不亮");
		int before = AppDriver.server().issues().size();
		app.step("click moodlog_addId");
		// Submitting a form that holds only a name brings up a choice that includes 保存草稿, which
		// stores it as a draft.
		app.step("click 保存草稿");
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertTrue(currentFragment() instanceof DisputeStaticFragment);
		// A second draft is written straight into storage, so the list has one draft to delete and
		// one to reopen.
		new OrganizationDao(app.activity()).saveIssueDraft("{\"issueNew\":{\"subject\":\"旧草稿\"}}");

		app.step("back");
		IssueScreens.open(app, PendingIssuesActivity.class);
		shadowOf(app.activity()).clickMenuItem(R.id.issue_menu_draft);
		app.settle();
		app.find("我的草稿");
		((View) app.find("旧草稿").getParent()).findViewById(R.id.issue_delete).performClick();
		app.settle();
		clickInDialog(app, "确定");
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, new OrganizationDao(app.activity()).getIssueDrafts().size());

		((View) app.find("路灯不亮").getParent().getParent()).performClick();
		app.settle();
		app.find("修改草稿");
		// The reopened draft lives in a new fragment view, so the form root is looked up again.
		form = currentFragment().getView();
		assertEquals("路灯不亮", text(form, R.id.issue_name));
		type(form, R.id.issue_position, "东湖路口");
		tap(app, form, R.id.issue_time);
		IssueScreens.confirmDate(app);
		pickType("邻里纠纷", "通行");
		tap(app, form, R.id.issue_scale);
		choose(app, "一般事件");
		app.step("type inputrecorder_edittext 东湖路口路灯夜间不亮");
		app.step("click moodlog_addId");
		// The reopened draft is refused until an organisation at street level or below is picked
		// on it.
		assertEquals("请在组织机构中选择乡镇(街道)及以下的辖区", ShadowToast.getTextOfLatestToast());

		tap(app, form, R.id.issue_org);
		app.step("click 东湖街道");
		app.waitFor(500);
		// The user swipes the drawer shut.
		((GridActivity) app.activity()).toggleDrawer();
		app.waitFor(500);
		assertEquals("东湖街道", text(form, R.id.issue_org));
		app.step("click moodlog_addId");
		app.waitFor(1000);
		assertEquals(before + 1, AppDriver.server().issues().size());
		assertEquals("路灯不亮", last().get("subject").getAsString());
		// The occurrence organisation now follows the street chosen on the reopened form.
		assertEquals("110", last().get("occurOrgId").getAsString());
		// Submitting a draft removes it from storage and returns to the drafts list.
		assertTrue(new OrganizationDao(app.activity()).getIssueDrafts().isEmpty());
		assertTrue(currentFragment() instanceof MyIssueDraftFragment);
	}

	/** As admin: the statistics' organisation drawer, down to a grid, opens the report form there. */
	private void openReportForm() {
		// Replaces app with a fresh logged-in driver, so each test must call this before touching
		// the screen.
		app = new AppDriver(System.out).logIn("admin", "admin123");
		IssueScreens.open(app, IssueActivity.class);
		app.step("click issuestatic_icon");
		app.step("click 东湖街道");
		app.step("wait 500");
		app.step("click 东湖社区");
		app.step("wait 500");
		app.step("click 东湖第一网格");
		app.step("wait 500");
		// The same icon, tapped once a grid is chosen, leads on to the form titled 新增事件.
		app.step("click issuestatic_icon");
		app.find("新增事件");
	}

	/**
	 * Picks a big type from its chooser, then ticks the small type's row checkbox in the list that
	 * opens over the type dialog. It confirms twice, once for each dialog.
	 */
	private void pickType(String bigType, String smallType) {
		app.step("click issue_type_select");
		View typeDialog = dialog();
		tap(app, typeDialog, R.id.issue_bigType);
		choose(app, bigType);
		tap(app, typeDialog, R.id.issue_smallType);
		// dialog() is asked again because the small-type list is a dialog of its own. A missing
		// text makes find return null, and getParent then throws.
		View row = (View) find(dialog(), smallType).getParent();
		row.findViewById(R.id.checkBox).performClick();
		clickInDialog(app, "确定");
		clickInDialog(app, "确定");
	}

	/**
	 * Fills the party dialog with a name, the 身份证 document type, the given number and fixed
	 * contact details, then confirms it.
	 */
	private void addParty(String name, String idCard) {
		app.step("click add_people");
		View party = dialog();
		type(party, R.id.name, name);
		tap(app, party, R.id.papers_type);
		choose(app, "身份证");
		type(party, R.id.papers_number, idCard);
		type(party, R.id.contacts, "13912345678");
		type(party, R.id.address, "东湖路5号");
		party.findViewById(R.id.ok).performClick();
		app.settle();
	}

	private android.support.v4.app.Fragment currentFragment() {
		return ((FragmentActivity) app.activity()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
	}

	/**
	 * Depth-first search, children in index order, for the first TextView whose whole text equals
	 * the string. Returns null when none matches; a partial match doesn't count.
	 */
	private static View find(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
			return root;
		}
		if (root instanceof android.view.ViewGroup) {
			for (int i = 0; i < ((android.view.ViewGroup) root).getChildCount(); i++) {
				View found = find(((android.view.ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static JsonObject last() {
		List<JsonObject> issues = AppDriver.server().issues();
		// With no issues on the server, get(-1) throws.
		return issues.get(issues.size() - 1);
	}
}
