/*
 * Robolectric tests of the group screen, logged in as admin before each test and opened from an
 * Intent: a plain one to browse, or one with selectGroup and pre-chosen groups to pick groups for
 * a message. Helpers read group names from the laid-out list rows and member names from the form's
 * grid, and they poll for screens and toasts up to about four seconds. pickMembers runs the
 * contact picker by hand and feeds its result back into the group form. The tests cover listing, a
 * read-only group, editing, creating after refused saves, deleting by long press, and selection
 * mode returning the checked groups.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MyGroupActivityTest {

	private final AppDriver app = new AppDriver(System.out);

	@Before
	public void logIn() {
		app.logIn("admin", "admin123");
	}

	private void openGroups(Intent intent) {
		// setClass keeps the caller's extras while pointing the intent at MyGroupActivity, which
		// is started from the current screen.
		app.activity().startActivity(intent.setClass(app.activity(), MyGroupActivity.class));
		app.settle();
		waitForGroups();
	}

	private void waitForGroups() {
		// Polls up to 40 times at 100 ms until a name shows; if none does it returns quietly and
		// the test's own asserts report it.
		for (int i = 0; i < 40 && groupNames().isEmpty(); i++) {
			app.waitFor(100);
		}
	}

	private ListView groupList() {
		return (ListView) app.find("my_group_list");
	}

	private List<String> groupNames() {
		List<String> names = new ArrayList<>();
		// Returns an empty list while another screen is on top or the list is not laid out yet, so
		// waitForGroups can poll across screen changes.
		if (!(app.activity() instanceof MyGroupActivity) || app.activity().findViewById(R.id.my_group_list) == null) {
			return names;
		}
		ListView list = groupList();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(((TextView) list.getChildAt(i).findViewById(R.id.my_group_item_name)).getText().toString());
		}
		return names;
	}

	private int position(String name) {
		// The index is a child index; it doubles as the adapter position in performItemClick,
		// which holds while the list is scrolled to the top.
		int position = groupNames().indexOf(name);
		assertTrue(name + " in " + groupNames(), position >= 0);
		return position;
	}

	private void openGroup(String name) {
		int position = position(name);
		groupList().performItemClick(groupList().getChildAt(position), position, position);
		// Waits up to 4 s for the member grid, the sign that the group form is showing.
		for (int i = 0; i < 40 && app.activity().findViewById(R.id.my_group_create_gridview) == null; i++) {
			app.waitFor(100);
		}
	}

	private List<String> memberNames() {
		GridView grid = (GridView) app.find("my_group_create_gridview");
		List<String> names = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++) {
			names.add(((TextView) grid.getChildAt(i).findViewById(R.id.my_group_create_item_name)).getText().toString());
		}
		return names;
	}

	private String text(String id) {
		return ((TextView) app.find(id)).getText().toString();
	}

	private void waitForToast(String toast) {
		// Polls the latest toast up to 4 s, then asserts so a failure names the expected text.
		for (int i = 0; i < 40 && !toast.equals(ShadowToast.getTextOfLatestToast()); i++) {
			app.waitFor(100);
		}
		assertEquals(toast, ShadowToast.getTextOfLatestToast());
	}

	/** Picks contacts of the user's own org in the contact picker the form opens, and hands the result back. */
	private void pickMembers(String... names) {
		// The group form is kept before leaving it, as the picker's result must be delivered to it
		// later.
		Activity groups = app.activity();
		app.step("click my_group_create_add_member");
		Activity picker = app.activity();
		assertTrue(picker instanceof SelectContacterActivity);
		// Gives the picker time to load its contacts before the rows are read.
		app.waitFor(1000);
		ListView contacts = (ListView) app.find("contacts_list");
		for (String name : names) {
			// Only laid-out rows are searched; a name with no matching row is skipped here and
			// shows up later in the member check.
			for (int i = 0; i < contacts.getChildCount(); i++) {
				View row = contacts.getChildAt(i);
				TextView nick = (TextView) row.findViewById(R.id.contacts_item_nick);
				if (nick != null && nick.getText().toString().equals(name)) {
					row.findViewById(R.id.contacts_check).performClick();
				}
			}
		}
		// The picker's confirm button finishes it with its result set.
		app.step("click moodlog_addId");
		assertTrue(picker.isFinishing());
		// The picker's start intent, result code and result intent are passed to the form through
		// its shadow, so the form's result handling runs as it would after a real return.
		shadowOf(groups).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		app.settle();
	}

	@Test
	public void listsOnlyTheUsersGroups() {
		openGroups(new Intent());
		List<String> names = groupNames();
		assertTrue(names.contains("区综治工作组"));
		assertTrue(names.contains("东湖街道联络组"));
		assertFalse(names.contains("东湖社区网格组"));
		// Outside selection mode the rows hide their check boxes.
		assertEquals(View.GONE, groupList().getChildAt(0).findViewById(R.id.group_check).getVisibility());
	}

	@Test
	public void aGroupOpensReadOnlyWithItsMembers() {
		openGroups(new Intent());
		openGroup("东湖街道联络组");
		assertEquals("查看群组", text("moodlog_title"));
		assertEquals("东湖街道联络组", text("my_group_create_name_edittext"));
		// A group opened from the list is read-only: its name field is disabled.
		assertFalse(app.find("my_group_create_name_edittext").isEnabled());
		assertEquals("[赵强, 孙梅, 王丽]", memberNames().toString());

		// The bar icon goes back to the list, which has to load its groups again.
		app.step("click moodlog_icon");
		waitForGroups();
		assertTrue(groupNames().contains("东湖街道联络组"));
	}

	@Test
	public void editsAnOpenedGroup() {
		openGroups(new Intent());
		openGroup("城东区巡防联络组");
		// The search button turns the read-only group into an edit form.
		app.step("click moodlog_searchId");
		assertEquals("修改群组", text("moodlog_title"));
		app.step("type my_group_create_name_edittext 城东区巡防工作组");
		app.step("click moodlog_addId");
		app.waitFor(500);
		waitForGroups();
		assertTrue(groupNames().contains("城东区巡防工作组"));
		assertFalse(groupNames().contains("城东区巡防联络组"));
	}

	@Test
	public void createsAGroupOfPickedContactsAfterARefusedName() {
		openGroups(new Intent());
		app.step("click my_group_create");
		assertEquals("新建群组", text("moodlog_title"));
		assertEquals(View.GONE, app.find("moodlog_searchId").getVisibility());
		app.step("type my_group_create_name_edittext 区综治工作组");
		// Saving with a name but no members is refused with a toast before any server call.
		app.step("click moodlog_addId");
		assertEquals("请选择群组成员", ShadowToast.getTextOfLatestToast());

		pickMembers("陈建国", "刘芳");
		assertEquals("[陈建国, 刘芳]", memberNames().toString());
		app.step("click moodlog_addId");
		// 区综治工作组 already exists, so the server refuses the name and the form stays open with its
		// grid.
		waitForToast("已有同名群组");
		assertTrue(app.activity().findViewById(R.id.my_group_create_gridview) != null);

		GridView grid = (GridView) app.find("my_group_create_gridview");
		// A long press shows the delete control on the member at index 1, 刘芳, which is then
		// removed.
		grid.getChildAt(1).performLongClick();
		app.waitFor(100);
		grid.getChildAt(1).findViewById(R.id.my_group_create_item_delete).performClick();
		app.waitFor(100);
		assertEquals("[陈建国]", memberNames().toString());
		app.step("type my_group_create_name_edittext 区综治值班组");
		app.step("click moodlog_addId");
		app.waitFor(500);
		waitForGroups();
		// Reopening the saved group proves only the remaining member was stored.
		openGroup("区综治值班组");
		assertEquals("[陈建国]", memberNames().toString());
	}

	@Test
	public void aLongPressDeletesAGroupAfterConfirming() {
		openGroups(new Intent());
		int position = position("临时工作组");
		// A long press asks for confirmation before the group is deleted.
		groupList().getChildAt(position).performLongClick();
		app.settle();
		app.step("click 确定");
		waitForToast("删除成功");
		assertFalse(groupNames().contains("临时工作组"));
	}

	@Test
	public void selectsGroupsForAMessageKeepingChecksAcrossRedraws() {
		// The group passed in with id 2 is the one shown as 东湖街道联络组, which must come up checked.
		ContactMobileManage chosenBefore = new ContactMobileManage();
		chosenBefore.setId("2");
		ArrayList<ContactMobileManage> chosen = new ArrayList<>();
		chosen.add(chosenBefore);
		openGroups(new Intent().putExtra("selectGroup", Action.Select).putExtra("hasSelectedGroupContacts", chosen));
		CheckBox before = (CheckBox) groupList().getChildAt(position("东湖街道联络组")).findViewById(R.id.group_check);
		assertTrue(before.isChecked());

		((CheckBox) groupList().getChildAt(position("区综治工作组")).findViewById(R.id.group_check)).performClick();
		((BaseAdapter) groupList().getAdapter()).notifyDataSetChanged();
		app.settle();
		assertTrue(((CheckBox) groupList().getChildAt(position("区综治工作组")).findViewById(R.id.group_check)).isChecked());
		((CheckBox) groupList().getChildAt(position("东湖街道联络组")).findViewById(R.id.group_check)).performClick();

		Activity groups = app.activity();
		// The submit menu item finishes with RESULT_OK and puts the checked groups in the
		// checkedGroupList extra.
		app.step("menu contacts_menu_sumbie");
		assertEquals(Activity.RESULT_OK, shadowOf(groups).getResultCode());
		List<ContactMobileManage> checked = (List<ContactMobileManage>) shadowOf(groups).getResultIntent()
				.getSerializableExtra("checkedGroupList");
		assertEquals(1, checked.size());
		assertEquals("区综治工作组", checked.get(0).getName());
	}
}
