package com.aldelin.sgcp.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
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
		return (CheckBox) MessageScreens.row((ListView) app.find("contacts_list"), name).findViewById(R.id.contacts_check);
	}

	private Activity compose;
	private Intent request;

	private void openPicker() {
		compose = app.activity();
		request = MessageScreens.clickForResult(app, ((InputView) app.find("iv_receiver")).getEditText());
		assertTrue(app.activity() instanceof SelectContacterActivity);
	}

	private String pickAndReturn() {
		Activity picker = app.activity();
		app.step("click moodlog_addId");
		assertTrue(picker.isFinishing());
		MessageScreens.deliverResult(app, compose, request, picker);
		return ((InputView) app.find("iv_receiver")).getContent();
	}

	@Test
	public void receiversPickedOnTwoTabsComeBackAndShowTickedWhenThePickerReopens() {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "发件箱");
		app.step("click moodlog_searchId");

		openPicker();
		check("陈建国").performClick();
		app.step("click next_commId");
		app.step("wait 1000");
		app.step("type filter_edit li");
		check("李民").performClick();
		assertEquals("陈建国,李民", pickAndReturn());

		openPicker();
		assertTrue(check("陈建国").isChecked());
		assertFalse(check("刘芳").isChecked());
		check("刘芳").performClick();
		assertEquals("陈建国,刘芳,李民", pickAndReturn());
	}
}
