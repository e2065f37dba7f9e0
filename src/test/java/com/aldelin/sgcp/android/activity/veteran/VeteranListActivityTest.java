/*
 * Runs a veteran through the register flow with a camera photo, and checks that the form rejects a
 * bad identity number. The full test fills the add form through the shared register steps, then
 * reads the server's live record at index 2. It uses addresses to flatten that record's three
 * address triples and stored to fetch its photo back from the local test server. The second test
 * shows the client refuses a wrong check digit without sending anything, so the server keeps its
 * two seeded veterans.
 */
package com.aldelin.sgcp.android.activity.veteran;

import static com.aldelin.sgcp.android.activity.RegisterScreens.choose;
import static com.aldelin.sgcp.android.activity.RegisterScreens.clickInDialog;
import static com.aldelin.sgcp.android.activity.RegisterScreens.clickRow;
import static com.aldelin.sgcp.android.activity.RegisterScreens.names;
import static com.aldelin.sgcp.android.activity.RegisterScreens.pick;
import static com.aldelin.sgcp.android.activity.RegisterScreens.tap;
import static com.aldelin.sgcp.android.activity.RegisterScreens.text;
import static com.aldelin.sgcp.android.activity.RegisterScreens.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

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
public class VeteranListActivityTest {

	@Test
	public void listsSearchesViewsAddsEditsAndDeletesAVeteranWithACameraPhoto() throws Exception {
		AppDriver app = RegisterScreens.openList(VeteranListActivity.class);
		List<JsonObject> veterans = AppDriver.server().register("veterans");
		assertEquals(Arrays.asList("李秀梅", "张建军"), names(app));

		RegisterScreens.search(app, "张建");
		assertEquals(Arrays.asList("张建军"), names(app));
		ImageView icon = RegisterScreens.row(app, "张建军").findViewById(R.id.iv_image);
		// The row icon is checked by the drawable resource it was created from.
		assertEquals(R.drawable.man, shadowOf(icon.getDrawable()).getCreatedFromResId());

		clickRow(app, "张建军", 0);
		Activity view = app.activity();
		assertTrue(view instanceof VeteranActivity);
		assertEquals("330102197805120015", text(view, R.id.idcard));
		assertEquals("浙江省杭州市上城区", text(view, R.id.register));
		assertEquals("自主就业", text(view, R.id.placement));
		assertEquals(View.VISIBLE, view.findViewById(R.id.live_address).getVisibility());
		assertFalse(view.findViewById(R.id.name).isEnabled());
		app.step("back");
		assertEquals(Arrays.asList("李秀梅", "张建军"), names(app));

		app.step("click moodlog_addId");
		Activity form = app.activity();
		type(form, R.id.idcard, "330102199001010055");
		type(form, R.id.name, "陈志远");
		tap(app, form, R.id.sex);
		choose(app, "男性");
		tap(app, form, R.id.birth);
		clickInDialog(app, "确定");
		app.step("click household");
		// pick with no indexes keeps the picker's defaults, while the two address rows after it
		// pick by index and end on different districts.
		tap(app, form, R.id.register);
		pick(app);
		tap(app, form, R.id.native_place);
		pick(app, 1, 1, 1);
		tap(app, form, R.id.now_live);
		pick(app, 0, 0, 2);
		assertEquals("江苏省苏州市吴中区", text(form, R.id.native_place));
		type(form, R.id.native_address, "东湖路40号");
		app.step("click have_house");
		type(form, R.id.live_address, "东湖社区7幢101");
		type(form, R.id.mobile, "13905710005");
		tap(app, form, R.id.maritalState);
		choose(app, "已婚");
		tap(app, form, R.id.nation);
		choose(app, "汉族");
		tap(app, form, R.id.politicalBackground);
		choose(app, "群众");
		tap(app, form, R.id.schooling);
		// The schooling row is filled through the same level picker as the addresses.
		pick(app, 1, 1);
		assertEquals("大学专科", text(form, R.id.schooling));
		type(form, R.id.placement, "自主择业");
		app.step("click is_local");
		RegisterScreens.photoFromCamera(app, form);
		byte[] png = {(byte) 0x89, 'P', 'N', 'G'};
		app.step("menu issue_menu_submit");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof VeteranListActivity);
		assertEquals(Arrays.asList("陈志远", "李秀梅", "张建军"), names(app));
		JsonObject added = veterans.get(2);
		assertEquals("1001", added.get("gender").getAsString());
		// Register, native place and present address appear in that order, as addresses prints
		// them.
		assertEquals("浙江省/杭州市/上城区 江苏省/苏州市/吴中区 浙江省/杭州市/西湖区", addresses(added));
		assertTrue(added.get("isHaveHouse").getAsBoolean());
		assertEquals("东湖社区7幢101", added.get("currentAddress").getAsString());
		assertEquals("大学专科", added.get("schoolStr").getAsString());
		assertEquals("householdStaff", added.get("actualPopulationType").getAsString());
		assertEquals(1, added.get("isInLocal").getAsInt());
		assertEquals(0, added.get("isAssist").getAsInt());
		// Only the first four bytes, the start of the PNG signature, are compared with what the
		// server serves.
		assertArrayEquals(png, Arrays.copyOf(stored(added), 4));

		clickRow(app, "陈志远", R.id.tv_edit);
		Activity edit = app.activity();
		assertEquals("东湖路40号", text(edit, R.id.native_address));
		type(edit, R.id.placement, "社区安置");
		app.step("menu issue_menu_submit");
		app.waitFor(1500);
		assertEquals("操作成功", ShadowToast.getTextOfLatestToast());
		JsonObject edited = veterans.get(2);
		// The edit updates the same record, keeping its id, and leaves the native place and the
		// photo as they were when added.
		assertEquals(added.get("id"), edited.get("id"));
		assertEquals("社区安置", edited.get("placement").getAsString());
		assertEquals("江苏省/苏州市/吴中区", addresses(edited).split(" ")[1]);
		assertArrayEquals(png, Arrays.copyOf(stored(edited), 4));

		clickRow(app, "陈志远", R.id.tv_delete);
		clickInDialog(app, "确定");
		app.waitFor(1500);
		assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("李秀梅", "张建军"), names(app));
		assertEquals(2, veterans.size());
	}

	@Test
	public void anIdCardNumberWithAWrongCheckDigitIsRefusedBeforeAnythingIsSent() {
		AppDriver app = RegisterScreens.openList(VeteranListActivity.class);
		app.step("click moodlog_addId");
		// Differs from the valid number used above only in its last character, the check digit.
		type(app.activity(), R.id.idcard, "330102199001010056");
		type(app.activity(), R.id.name, "陈志远");
		app.step("menu issue_menu_submit");
		assertEquals("身份证号码格式不正确", ShadowToast.getTextOfLatestToast());
		assertTrue(app.activity() instanceof VeteranActivity);
		// Nothing reached the server: its veteran list still holds the two seeded records.
		assertEquals(2, AppDriver.server().register("veterans").size());
	}

	/**
	 * Flattens the three addresses. The empty prefix reads the province, city and district keys,
	 * while place and present read capitalised keys such as placeProvince. Each triple is joined
	 * with slashes and the triples with single spaces, giving "a/b/c a/b/c a/b/c".
	 */
	static String addresses(JsonObject person) {
		StringBuilder text = new StringBuilder();
		for (String prefix : new String[] {"", "place", "present"}) {
			String province = prefix.isEmpty() ? "province" : prefix + "Province";
			String city = prefix.isEmpty() ? "city" : prefix + "City";
			String district = prefix.isEmpty() ? "district" : prefix + "District";
			// A space goes in only before the second and third triples, because the builder is
			// empty before the first.
			text.append(text.length() == 0 ? "" : " ").append(person.get(province).getAsString()).append('/')
					.append(person.get(city).getAsString()).append('/').append(person.get(district).getAsString());
		}
		return text.toString();
	}

	/** The photo as the server serves it at the stored path. */
	static byte[] stored(JsonObject person) throws Exception {
		// Builds the URL from the local test server's port and the path stored in imgUrl, then
		// reads the whole response.
		try (InputStream in = new URL("http://127.0.0.1:" + AppDriver.server().port()
				+ person.get("imgUrl").getAsString()).openStream()) {
			return in.readAllBytes();
		}
	}
}
