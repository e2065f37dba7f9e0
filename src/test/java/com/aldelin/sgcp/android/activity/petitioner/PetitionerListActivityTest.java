/*
 * Runs one petitioner through list, search, read-only view, add, edit and delete, attaching a
 * photo from the gallery. The add form is filled row by row through the shared register steps. The
 * record the server stored at index 2 of its live list is then checked field by field, and the
 * photo bytes are fetched back over HTTP from the local test server at the stored image path.
 */
package com.aldelin.sgcp.android.activity.petitioner;

import static com.aldelin.sgcp.android.activity.RegisterScreens.choose;
import static com.aldelin.sgcp.android.activity.RegisterScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.RegisterScreens.clickRow;
import static com.aldelin.sgcp.android.activity.RegisterScreens.names;
import static com.aldelin.sgcp.android.activity.RegisterScreens.pick;
import static com.aldelin.sgcp.android.activity.RegisterScreens.tap;
import static com.aldelin.sgcp.android.activity.RegisterScreens.text;
import static com.aldelin.sgcp.android.activity.RegisterScreens.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.RegisterScreens;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PetitionerListActivityTest {

	@Test
	public void listsSearchesViewsAddsEditsAndDeletesAPetitionerWithAnAlbumPhoto() throws Exception {
		AppDriver app = RegisterScreens.openList(PetitionerListActivity.class);
		List<JsonObject> petitioners = AppDriver.server().register("petitioners");
		assertEquals(Arrays.asList("赵桂兰", "王德福"), names(app));

		// Searching by a digit fragment rather than a name still narrows the list to one row.
		RegisterScreens.search(app, "0045");
		assertEquals(Arrays.asList("赵桂兰"), names(app));

		clickRow(app, "赵桂兰", 0);
		Activity view = app.activity();
		assertTrue(view instanceof PetitionerActivity);
		assertEquals("女性", text(view, R.id.sex));
		assertEquals("电话", text(view, R.id.contact));
		// The viewed record's contact option is the telephone one, and the mobile row is hidden
		// for it.
		assertEquals(View.GONE, view.findViewById(R.id.mobile).getVisibility());
		assertFalse(view.findViewById(R.id.is_local).isEnabled());
		app.step("back");

		app.step("click moodlog_addId");
		Activity form = app.activity();
		type(form, R.id.idcard, "33010219850923002X");
		type(form, R.id.name, "刘春花");
		tap(app, form, R.id.sex);
		choose(app, "女性");
		tap(app, form, R.id.birth);
		clickInDialog(app, "确定");
		app.step("click floatPopulation");
		// Each of the three address rows gets the same two-level pick, so all three hold the same
		// province and city.
		for (int address : new int[] {R.id.register, R.id.native_place, R.id.now_live}) {
			tap(app, form, address);
			pick(app, 3, 1);
		}
		assertEquals("安徽省黄山市", text(form, R.id.register));
		type(form, R.id.native_address, "黄山路3号");
		type(form, R.id.no_house_reason, "租住");
		tap(app, form, R.id.contact);
		choose(app, "两者皆有");
		type(form, R.id.mobile, "13905710006");
		type(form, R.id.phone, "0571-86000006");
		tap(app, form, R.id.maritalState);
		choose(app, "未婚");
		tap(app, form, R.id.nation);
		choose(app, "回族");
		tap(app, form, R.id.politicalBackground);
		choose(app, "群众");
		app.step("click is_petition");
		// A PNG signature start plus one extra byte; the whole array must come back unchanged from
		// the server.
		byte[] photo = {(byte) 0x89, 'P', 'N', 'G', 2};
		RegisterScreens.photoFromGallery(app, form, photo);
		app.step("menu issue_menu_submit");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		// The new petitioner is listed first on screen, while the server list appends it after the
		// two seeded ones.
		assertEquals(Arrays.asList("刘春花", "赵桂兰", "王德福"), names(app));
		JsonObject added = petitioners.get(2);
		assertEquals("floatingPopulation", added.get("actualPopulationType").getAsString());
		// Joined together, the stored province, city and district must read exactly as the
		// register row shows after the two-level pick.
		assertEquals("安徽省黄山市", added.get("province").getAsString() + added.get("city").getAsString()
				+ added.get("district").getAsString());
		assertFalse(added.get("isHaveHouse").getAsBoolean());
		assertEquals("租住", added.get("noHouseReason").getAsString());
		assertEquals("0571-86000006", added.get("telephone").getAsString());
		// The ticked petition box is sent as 1, and the local box, left unticked, as 0.
		assertEquals(1, added.get("isAgainPetition").getAsInt());
		assertEquals(0, added.get("isInLocal").getAsInt());
		try (InputStream in = new URL("http://127.0.0.1:" + AppDriver.server().port()
				+ added.get("imgUrl").getAsString()).openStream()) {
			assertEquals(Arrays.toString(photo), Arrays.toString(in.readAllBytes()));
		}

		clickRow(app, "刘春花", R.id.tv_edit);
		Activity edit = app.activity();
		assertEquals("两者皆有", text(edit, R.id.contact));
		// Switching the contact option to mobile only clears the stored telephone, and the photo
		// path must survive an edit that picks no new photo.
		tap(app, edit, R.id.contact);
		choose(app, "手机");
		app.step("click is_help");
		app.step("menu issue_menu_submit");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject edited = petitioners.get(2);
		assertEquals("", edited.get("telephone").getAsString());
		assertEquals(1, edited.get("isAssist").getAsInt());
		assertEquals(added.get("imgUrl"), edited.get("imgUrl"));

		clickRow(app, "刘春花", R.id.tv_delete);
		clickInDialog(app, "确定");
		app.waitFor(1500);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("赵桂兰", "王德福"), names(app));
		assertEquals(2, petitioners.size());
	}
}
