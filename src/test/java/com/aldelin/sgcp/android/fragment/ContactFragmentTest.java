/*
 * Checks the contact directory opened from the message hub: the org-level tabs, calling and
 * texting from a row, search by name or pinyin, the letter bar, and avatar download. openDirectory
 * clears the shared static contact list so each test loads it from the server, then waits until
 * the list shows nick names; names reads those back as an array in list order.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.ContactionActivity;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.StoragePaths;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContactFragmentTest {

	private AppDriver app;

	/** Admin opens the directory from the hub before anything filled the shared contact list. */
	private ListView openDirectory() {
		CommonVariable.CONTACTLIST = null;
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "通讯录");
		assertTrue(app.activity() instanceof ContactionActivity);
		return MessageScreens.loaded(app, (ListView) app.find("contacts_list"), R.id.contacts_item_nick);
	}

	private String[] names(ListView list) {
		return MessageScreens.column(list, R.id.contacts_item_nick).toArray(new String[0]);
	}

	@Test
	public void theThreeTabsListTheOrgLevelsAndARowCallsOrTextsTheContact() {
		ListView list = openDirectory();
		assertArrayEquals(new String[] {"陈建国", "管理员", "刘芳"}, names(list));
		// The first row carries the catalog letter of its group.
		assertEquals("C", ((TextView) list.getChildAt(0).findViewById(R.id.contacts_item_catalog)).getText().toString());
		View row = MessageScreens.row(list, "刘芳");
		// Both actions start an activity on the application context, with the row's number as a
		// tel or smsto URI.
		row.findViewById(R.id.action_call).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:13900000002", dial.getDataString());
		row.findViewById(R.id.action_message).performClick();
		Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:13900000002", sms.getDataString());

		// The next tab lists eleven contacts, and going back from it to the previous tab shows
		// none.
		app.step("click next_commId");
		app.step("wait 1000");
		assertEquals("冯洁", names(list)[0]);
		assertEquals(11, list.getAdapter().getCount());

		app.step("click pre_commId");
		app.step("wait 1000");
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void searchMatchesNameOrPinyinAndTheLetterBarJumpsToTheLetter() {
		ListView list = openDirectory();
		app.step("click next_commId");
		app.step("wait 1000");

		app.step("type filter_edit 孙");
		assertArrayEquals(new String[] {"孙梅"}, names(list));
		app.step("type filter_edit zh");
		// A Latin filter matches by pinyin, here the three names starting with zh.
		assertArrayEquals(new String[] {"赵强", "郑伟", "朱琳"}, names(list));
		// An empty filter restores all eleven rows.
		app.step("type filter_edit");
		assertEquals(11, list.getAdapter().getCount());

		View bar = app.find("letter_list");
		// The touch lands in the middle of slot 11 of 27 equal slots inside the bar's padding: y =
		// paddingTop + innerHeight × 11.5 / 27. The test expects that slot to be L, which scrolls
		// the list to position 3 and shows the letter overlay until the finger lifts.
		float lSlot = bar.getPaddingTop() + (bar.getHeight() - bar.getPaddingTop() - bar.getPaddingBottom()) * 11.5f / 27;
		long now = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, bar.getWidth() / 2f, lSlot, 0));
		app.settle();
		assertEquals("L", ((TextView) app.find("letter_text")).getText().toString());
		assertEquals(View.VISIBLE, app.find("letter_text").getVisibility());
		assertEquals(3, list.getFirstVisiblePosition());
		assertEquals("李民", names(list)[0]);
		bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, bar.getWidth() / 2f, lSlot, 0));
		assertEquals(View.GONE, app.find("letter_text").getVisibility());
	}

	@Test
	public void anAvatarIsDownloadedIntoTheImageFolderAndShown() throws Exception {
		File avatar = new File(StoragePaths.IMAGE_ATTACHMENT_DIR, "avatar-c11.png");
		// The file is removed first, so exists() afterwards proves a fresh download.
		avatar.delete();
		ListView list = openDirectory();
		app.step("click next_commId");
		app.step("wait 1000");
		app.step("type filter_edit li");
		app.step("wait 2000");
		assertTrue(avatar.exists());
		// 0x89 is the first byte of the PNG signature.
		assertEquals(0x89, Files.readAllBytes(avatar.toPath())[0] & 0xff);
		app.step("wait 1000");
		ImageView picture = (ImageView) MessageScreens.row(list, "李民").findViewById(R.id.contants_profile_picture);
		// The downloaded avatar and another row's picture are told apart by their bitmap widths.
		assertEquals(32, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		ImageView other = (ImageView) MessageScreens.row(list, "林涛").findViewById(R.id.contants_profile_picture);
		assertEquals(96, ((BitmapDrawable) other.getDrawable()).getBitmap().getWidth());
	}
}
