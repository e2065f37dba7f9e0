/*
 * Robolectric tests for the service-team screen, whose list is a RecyclerView fragment. Add, edit
 * and detail fragments are swapped into its content frame. Setup logs in as admin, starts the
 * activity and waits for at least two laid-out rows. Helpers read team names from the rows and
 * fill the shared form: a type from the dictionary dialog, a name, today's date and a summary.
 * Submitting goes through the options menu and a confirm dialog, and then the helper polls for the
 * toast. Fragment checks look at what the support fragment manager holds in the content frame.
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
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.android.fragment.AddNewTeamServiceFragment;
import com.aldelin.sgcp.android.fragment.AlertNewTeamServiceFragment;
import com.aldelin.sgcp.android.fragment.ServiceTeamNewFragment;
import com.aldelin.sgcp.android.fragment.TeamServiceInfoFragment;
import com.aldelin.sgcp.widget.InputView;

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
 * The tall screen height lets more team rows be laid out as RecyclerView children.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class ServiceTeamNewActivityTest {

	/**
	 * Each test method gets a fresh instance of the class and therefore its own driver.
	 */
	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void openTeams() {
		app.logIn("admin", "admin123");
		app.activity().startActivity(new Intent(app.activity(), ServiceTeamNewActivity.class));
		app.settle();
		waitForRows();
	}

	private RecyclerView list() {
		return (RecyclerView) app.find("fragment_service_team_new_rv");
	}

	private void waitForRows() {
		// Waits up to about four seconds until the team activity is current and at least two rows
		// exist. The activity check comes first so list() is not looked up on another screen.
		for (int i = 0; i < 40 && (!(app.activity() instanceof ServiceTeamNewActivity) || list().getChildCount() < 2); i++) {
			app.waitFor(100);
		}
	}

	/** The team names the list shows, top down. */
	private List<String> teamNames() {
		// Rows are read top down in child order, which the tests use to check newest-first.
		List<String> names = new ArrayList<>();
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Children without the team name cell are skipped.
			TextView name = (TextView) list.getChildAt(i).findViewById(com.aldelin.sgcp.R.id.service_team__tv_team_name);
			if (name != null) {
				names.add(name.getText().toString());
			}
		}
		return names;
	}

	private View row(String teamName) {
		RecyclerView list = list();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView name = (TextView) row.findViewById(com.aldelin.sgcp.R.id.service_team__tv_team_name);
			if (name != null && name.getText().toString().equals(teamName)) {
				return row;
			}
		}
		// The failure message carries the visible team names.
		throw new AssertionError("no row " + teamName + " in " + teamNames());
	}

	private String rowText(String teamName, int id) {
		return ((TextView) row(teamName).findViewById(id)).getText().toString();
	}

	private InputView input(String id) {
		return (InputView) app.find(id);
	}

	/** Opens the type field's dictionary dialog and picks the option with that label. */
	private void pickType(String label) {
		// Clicking the type field's edit text opens a dialog listing the types.
		input("fragment_add_serviceteam_team_type").getEditText().performClick();
		ListView options = null;
		for (int i = 0; i < 40 && options == null; i++) {
			app.waitFor(100);
			Dialog dialog = ShadowDialog.getLatestDialog();
			// Only a dialog that is showing counts, and its first ListView holds the options.
			options = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), ListView.class) : null;
		}
		for (int i = 0; i < options.getChildCount(); i++) {
			// Each option row's first TextView is compared with the label; the index is passed as
			// both position and id.
			if (label.equals(find(options.getChildAt(i), TextView.class).getText().toString())) {
				options.performItemClick(options.getChildAt(i), i, i);
				app.settle();
				return;
			}
		}
		throw new AssertionError("no option " + label);
	}

	private void pickToday() {
		// The picker is accepted with its default date, so the establishment time becomes today.
		input("fragment_add_serviceteam_establishment_time").getEditText().performClick();
		((DatePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		app.settle();
	}

	private void fillTeamForm(String type, String name, String summary) {
		// The add and edit forms share these view ids, so one helper serves both. On an edit it
		// overwrites every field.
		pickType(type);
		input("fragment_add_serviceteam_team_name").setText(name);
		pickToday();
		input("fragment_add_serviceteam_inputview_summary").setText(summary);
	}

	private void submitAndConfirm(String toast) {
		// Submitting from the menu asks first, and clicking the confirm button sends the form.
		app.step("menu issue_menu_submit");
		app.step("click 确定");
		// Polls about four seconds for the exact toast text.
		for (int i = 0; i < 40 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			app.waitFor(100);
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
		// An extra half second lets the screen leave the form before the caller waits for rows.
		app.waitFor(500);
	}

	@Test
	public void listsTheTeamsOfTheOrgNewestFirstAndTheLevelPickerWidensTheScope() {
		List<String> names = teamNames();
		// Lower index means nearer the top, so the newer team must come first.
		assertTrue(names.indexOf("城东区党员志愿服务队") < names.indexOf("城东区平安巡防队"));
		// A team from outside the default scope is not listed yet.
		assertFalse(names.contains("东湖街道帮扶服务队"));
		assertEquals("城东区", rowText("城东区平安巡防队", com.aldelin.sgcp.R.id.service_team__tv_urisdiction));
		// The member count cell carries its label as well as the number.
		assertEquals("团队成员数：8", rowText("城东区平安巡防队", com.aldelin.sgcp.R.id.service_team__tv_team_person_num));

		((Spinner) app.find("spinner")).setSelection(1);
		// A fixed wait lets the list reload for the wider scope.
		app.waitFor(1000);
		assertEquals("[东湖街道帮扶服务队]", teamNames().toString());
	}

	@Test
	public void addsATeamWhoseTypeNameTheListThenShows() {
		app.step("click imgbtn_actionbar_add");
		// The form's name field being present shows that the add button opened the form.
		assertTrue(app.find("fragment_add_serviceteam_team_name") != null);
		fillTeamForm("帮扶服务队", "城东区助老服务队", "为辖区老人提供上门服务");
		submitAndConfirm("提交成功！");
		waitForRows();

		// The new team sorts first and starts with zero members, and its row shows the type picked
		// on the form.
		assertEquals("城东区助老服务队", teamNames().get(0));
		assertEquals("团队类别：帮扶服务队", rowText("城东区助老服务队", com.aldelin.sgcp.R.id.service_team__tv_team_type));
		assertEquals("团队成员数：0", rowText("城东区助老服务队", com.aldelin.sgcp.R.id.service_team__tv_team_person_num));
	}

	@Test
	public void anAddWithoutATypeIsRefusedBeforeAsking() {
		app.step("click imgbtn_actionbar_add");
		input("fragment_add_serviceteam_team_name").setText("城东区调解队");
		// With no type picked, submit shows a toast and opens no confirm dialog.
		app.step("menu issue_menu_submit");
		assertEquals("请选择团队类别！", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		// The add fragment stays in the content frame, so the typed name is not lost.
		assertTrue(((ServiceTeamNewActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(com.aldelin.sgcp.R.id.content_frame) instanceof AddNewTeamServiceFragment);
	}

	@Test
	public void editsATeamFromItsRow() {
		// The row's alert button opens the form prefilled with that team.
		row("城东区禁毒宣传队").findViewById(com.aldelin.sgcp.R.id.service_team__btn_alert).performClick();
		app.settle();
		assertEquals("城东区禁毒宣传队", input("fragment_add_serviceteam_team_name").getText());
		fillTeamForm("党员志愿服务队", "城东区禁毒志愿队", "禁毒志愿服务");
		submitAndConfirm("修改成功！");
		waitForRows();

		assertTrue(teamNames().contains("城东区禁毒志愿队"));
		// The renamed team appears under its new name only.
		assertFalse(teamNames().contains("城东区禁毒宣传队"));
	}

	@Test
	public void anEditToAnotherTeamsNameShowsTheRefusalAndKeepsTheForm() {
		// Renaming a team to the name of another team in the same jurisdiction is refused.
		row("城东区平安巡防队").findViewById(com.aldelin.sgcp.R.id.service_team__btn_alert).performClick();
		app.settle();
		fillTeamForm("平安巡防队", "城东区党员志愿服务队", "负责辖区重点路段夜间巡防");
		submitAndConfirm("该辖区已有同名服务团队");
		// After the refusal the edit fragment is still on top, so the user can change the name.
		assertTrue(((ServiceTeamNewActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(com.aldelin.sgcp.R.id.content_frame) instanceof AlertNewTeamServiceFragment);
	}

	@Test
	public void deletesATeamAfterConfirming() {
		row("城东区消防宣传队").findViewById(com.aldelin.sgcp.R.id.service_team__btn_delete).performClick();
		app.settle();
		app.step("click 确定");
		// A fixed one-second wait covers the delete request and the list update.
		app.waitFor(1000);
		assertFalse(teamNames().contains("城东区消防宣传队"));

		app.step("back");
		// Leaving and starting the screen again loads the list anew, so the team's absence does
		// not rest on the rows removed in place.
		app.activity().startActivity(new Intent(app.activity(), ServiceTeamNewActivity.class));
		app.settle();
		waitForRows();
		assertFalse(teamNames().contains("城东区消防宣传队"));
	}

	@Test
	public void aRowOpensTheTeamDetail() {
		// A plain row click, not one of its buttons, opens the detail fragment.
		row("城东区平安巡防队").performClick();
		app.waitFor(1000);
		assertTrue(((ServiceTeamNewActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(com.aldelin.sgcp.R.id.content_frame) instanceof TeamServiceInfoFragment);
		assertEquals("城东区平安巡防队", ((TextView) app.find("service_team_info_tv_team_name")).getText().toString());
		assertEquals("城东区", ((TextView) app.find("service_team_info_tv_team_orgname")).getText().toString());
		assertEquals("8", ((TextView) app.find("service_team_info_tv_team_members")).getText().toString());
		assertEquals("2025-03-01", ((TextView) app.find("service_team_info_tv_team_builddate")).getText().toString());
		assertEquals("负责辖区重点路段夜间巡防", ((TextView) app.find("service_team_info_tv_team_summary")).getText().toString());

		// Back pops the detail fragment and brings the list fragment back to the content frame.
		app.step("back");
		assertTrue(((ServiceTeamNewActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(com.aldelin.sgcp.R.id.content_frame) instanceof ServiceTeamNewFragment);
	}

	@Test
	public void aRecreatedScreenKeepsOneListAndTheFormOnTop() {
		app.activity().recreate();
		app.settle();
		// After a recreate the manager must hold exactly one list fragment, not a restored one
		// plus a new one.
		assertEquals(1, listFragments());

		app.step("click imgbtn_actionbar_add");
		app.activity().recreate();
		app.settle();
		// With the form open, a recreate restores the form on top and no list fragment is among
		// the manager's fragments.
		assertEquals(0, listFragments());
		assertTrue(((ServiceTeamNewActivity) app.activity()).getSupportFragmentManager()
				.findFragmentById(com.aldelin.sgcp.R.id.content_frame) instanceof AddNewTeamServiceFragment);
	}

	private int listFragments() {
		int lists = 0;
		for (android.support.v4.app.Fragment fragment : ((ServiceTeamNewActivity) app.activity())
				.getSupportFragmentManager().getFragments()) {
			// A null entry in the fragment list adds nothing, since instanceof is false for null.
			lists += fragment instanceof ServiceTeamNewFragment ? 1 : 0;
		}
		return lists;
	}
}
