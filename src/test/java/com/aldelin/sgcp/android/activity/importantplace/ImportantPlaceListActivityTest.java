/*
 * Drives the important-place register screens end to end in Robolectric through an AppDriver,
 * checking what the app shows against the driver's server register "keyUnits". The single test
 * must run in this order, since each step starts on the screen the last one left and uses rows
 * added earlier: list and search, open a read-only view and go back, add through a form, edit the
 * new row, then delete it. The register list read at the start is checked again after each save,
 * so the server's stored rows are expected to show through it.
 */
package com.aldelin.sgcp.android.activity.importantplace;

import static com.aldelin.sgcp.android.activity.RegisterScreens.choose;
import static com.aldelin.sgcp.android.activity.RegisterScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.RegisterScreens.clickRow;
import static com.aldelin.sgcp.android.activity.RegisterScreens.names;
import static com.aldelin.sgcp.android.activity.RegisterScreens.tap;
import static com.aldelin.sgcp.android.activity.RegisterScreens.text;
import static com.aldelin.sgcp.android.activity.RegisterScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.RegisterScreens;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImportantPlaceListActivityTest {

	@Test
	public void listsSearchesViewsAddsEditsAndDeletesAnImportantPlace() {
		AppDriver app = RegisterScreens.openList(ImportantPlaceListActivity.class);
		// Read before any change; the added place is later expected at index 2, after the two
		// seeded ones, and the list is expected back to size 2 after the delete.
		List<JsonObject> places = AppDriver.server().register("keyUnits");
		assertEquals(Arrays.asList("湖滨加油站", "东湖小学"), names(app));

		// A term found in only one seeded name should narrow the list to that row.
		RegisterScreens.search(app, "加油");
		assertEquals(Arrays.asList("湖滨加油站"), names(app));

		// With 0 in place of a button id, as opposed to tv_edit and tv_delete below, the click is
		// expected to open the read-only view screen.
		clickRow(app, "湖滨加油站", 0);
		Activity view = app.activity();
		assertTrue(view instanceof ImportantPlaceActivity);
		assertEquals("加油站", text(view, R.id.type));
		assertEquals("钱站长", text(view, R.id.person));
		assertFalse(view.findViewById(R.id.type).isEnabled());
		// Returns to the list so the add button below is the list screen's.
		app.step("click moodlog_icon");

		app.step("click moodlog_addId");
		Activity form = app.activity();
		// This first submit carries an empty form, so the name check must refuse it with a toast.
		app.step("click moodlog_addId");
		assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
		type(form, R.id.name, "城东医院");
		type(form, R.id.address, "城东大道8号");
		tap(app, form, R.id.type);
		choose(app, "医院");
		type(form, R.id.phone, "0571-86002000");
		app.step("click moodlog_addId");
		// Gives the asynchronous save and the list reload time before the toast and rows are read.
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("城东医院", "湖滨加油站", "东湖小学"), names(app));
		JsonObject added = places.get(2);
		// The stored record holds ids, not labels: the org and the type picked as "医院".
		assertEquals("100", added.get("orgId").getAsString());
		assertEquals("1047", added.get("typeId").getAsString());

		clickRow(app, "城东医院", R.id.tv_edit);
		Activity edit = app.activity();
		assertEquals("医院", text(edit, R.id.type));
		type(edit, R.id.address, "城东大道18号");
		app.step("click moodlog_addId");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The edit is expected in the stored record at the same index as the add.
		assertEquals("城东大道18号", places.get(2).get("address").getAsString());

		clickRow(app, "城东医院", R.id.tv_delete);
		// Nothing is removed until the confirmation dialog's "确定" is clicked.
		clickInDialog(app, "确定");
		app.waitFor(1500);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("湖滨加油站", "东湖小学"), names(app));
		// The delete must reach the server's register, not only the screen.
		assertEquals(2, places.size());
	}
}
