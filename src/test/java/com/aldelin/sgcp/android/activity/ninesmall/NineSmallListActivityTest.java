/*
 * Walks one place through the whole register flow: list, search, read-only view, add with an
 * organisation picked in the drawer, edit and delete. The server's register list is held as a live
 * reference, so later assertions on it see the stored records. The new place sits at index 2,
 * after the two seeded ones, while the screen lists it first.
 */
package com.aldelin.sgcp.android.activity.ninesmall;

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
public class NineSmallListActivityTest {

	@Test
	public void listsSearchesViewsAddsEditsAndDeletesAPlaceOfAnOrganisationPickedInTheDrawer() {
		AppDriver app = RegisterScreens.openList(NineSmallListActivity.class);
		List<JsonObject> places = AppDriver.server().register("nineSmalls");
		assertEquals(Arrays.asList("湖滨旅社", "老街面馆"), names(app));

		RegisterScreens.search(app, "面馆");
		assertEquals(Arrays.asList("老街面馆"), names(app));

		clickRow(app, "老街面馆", 0);
		Activity view = app.activity();
		assertTrue(view instanceof NineSmallActivity);
		assertEquals("东湖社区", text(view, R.id.org));
		assertEquals("小餐饮", text(view, R.id.type));
		assertEquals("东湖路16号", text(view, R.id.address));
		// Clicking the row itself, with no action id, opens the screen read-only, with the name
		// field disabled.
		assertFalse(view.findViewById(R.id.name).isEnabled());
		app.step("click moodlog_icon");

		app.step("click moodlog_addId");
		Activity form = app.activity();
		assertEquals("城东区", text(form, R.id.org));
		// The form starts with an organisation already filled in; picking another in the drawer
		// replaces it, as the read after the second tap shows.
		tap(app, form, R.id.org);
		app.step("click 东湖街道");
		app.waitFor(1000);
		tap(app, form, R.id.org);
		assertEquals("东湖街道", text(form, R.id.org));
		type(form, R.id.name, "街角网吧");
		type(form, R.id.address, "东湖路60号");
		tap(app, form, R.id.type);
		choose(app, "小网吧");
		type(form, R.id.person, "吴刚");
		type(form, R.id.phone, "13905710020");
		app.step("click moodlog_addId");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("街角网吧", "湖滨旅社", "老街面馆"), names(app));
		JsonObject added = places.get(2);
		// The server stores the picked organisation and type as ids, not as the names the form
		// shows.
		assertEquals("110", added.get("orgId").getAsString());
		assertEquals("1052", added.get("typeId").getAsString());

		clickRow(app, "街角网吧", R.id.tv_edit);
		Activity edit = app.activity();
		assertEquals("小网吧", text(edit, R.id.type));
		type(edit, R.id.person, "吴强");
		app.step("click moodlog_addId");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertEquals("吴强", places.get(2).get("principal").getAsString());
		// Editing only the person leaves the stored organisation id unchanged.
		assertEquals("110", places.get(2).get("orgId").getAsString());

		clickRow(app, "街角网吧", R.id.tv_delete);
		clickInDialog(app, "确定");
		app.waitFor(1500);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("湖滨旅社", "老街面馆"), names(app));
		// Deleting shrinks the live server list back to the two seeded places.
		assertEquals(2, places.size());
	}
}
