/*
 * Robolectric test of the receiver picker opened from the outbox's compose screen. Picks made on
 * two tabs, one reached through a name filter, come back into the receiver field as one
 * comma-joined string. When the picker reopens, earlier picks must show ticked and new picks must
 * be added to them.
 */
package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.ListView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.MessageScreens;
import com.aldelin.sgcp.widget.InputView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SelectContacterActivityTest {

	private AppDriver app;

	private CheckBox check(String name) {
		// The rows are read only once MessageScreens reports the contacts list loaded.
		ListView list = MessageScreens.loaded(app, (ListView) app.find("contacts_list"), R.id.contacts_item_nick);
		return (CheckBox) MessageScreens.row(list, name).findViewById(R.id.contacts_check);
	}

	private void openPicker() {
		((InputView) app.find("iv_receiver")).getEditText().performClick();
		app.step("wait 1000");
		assertTrue(app.activity() instanceof SelectContacterActivity);
	}

	private String pickAndReturn() {
		app.step("click moodlog_addId");
		assertTrue(app.activity() instanceof MessageActivity);
		return ((InputView) app.find("iv_receiver")).getContent();
	}

	@Test
	public void receiversPickedOnTwoTabsComeBackAndShowTickedWhenThePickerReopens() {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "发件箱");
		app.step("click moodlog_searchId");

		openPicker();
		// The first open is left with back, so the second open starts from a picker that was
		// already closed once.
		app.step("back");
		assertTrue(app.activity() instanceof MessageActivity);
		openPicker();
		check("陈建国").performClick();
		// next_commId switches to the second tab of contacts, which needs its own load.
		app.step("click next_commId");
		app.step("wait 1000");
		app.step("type filter_edit li");
		check("李民").performClick();
		assertEquals("陈建国,李民", pickAndReturn());

		// Reopening must tick earlier picks from the field and leave other contacts unticked.
		openPicker();
		assertTrue(check("陈建国").isChecked());
		assertFalse(check("刘芳").isChecked());
		check("刘芳").performClick();
		assertEquals("陈建国,刘芳,李民", pickAndReturn());
	}
}
