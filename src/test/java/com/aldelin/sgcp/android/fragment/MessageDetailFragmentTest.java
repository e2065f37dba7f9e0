/*
 * Checks the message detail screen reached from the message hub's inbox and outbox lists. A test
 * opens a list, waits for its rows, opens one and reads the detail's text views by id. The reply
 * popup is read from the fragment's private popupWindow field. Going back through moodlog_icon
 * shows the list again, where read state and deletions made in the detail appear.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs with a 360dp by 1000dp screen configuration.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MessageDetailFragmentTest {

	private AppDriver app;

	/**
	 * The inner list of the pull-to-refresh widget, handed to MessageScreens.loaded along with the
	 * title view id.
	 */
	private ListView list() {
		return MessageScreens.loaded(app, ((PullToRefreshListView) app.find("msg_list")).getRefreshableView(), R.id.msg_title);
	}

	private void openRow(String title) {
		MessageScreens.row(list(), title).performClick();
		app.settle();
		app.step("wait 1000");
	}

	private String text(String id) {
		return ((TextView) app.find(id)).getText().toString();
	}

	/** The reply/forward popup the reply icon opens. */
	static PopupWindow popup(AppDriver app) throws Exception {
		app.step("click img_reply");
		Object detail = ((FragmentActivity) app.activity()).getSupportFragmentManager().findFragmentById(R.id.content_frame);
		Field field = MessageDetailFragment.class.getDeclaredField("popupWindow");
		field.setAccessible(true);
		return (PopupWindow) field.get(detail);
	}

	@Test
	public void anInboxMessageOpensWithItsSenderAndIsReadWhenTheListComesBack() {
		app = MessageScreens.openHub("minzheng", "minzheng123");
		MessageScreens.open(app, "收件箱");
		// The unread dot shows before the message is opened.
		assertEquals(View.VISIBLE, MessageScreens.row(list(), "民政救助名单核对").findViewById(R.id.img_dot).getVisibility());
		openRow("民政救助名单核对");
		assertEquals("民政救助名单核对", text("tv_title"));
		assertEquals("管理员", text("tv_sender"));
		assertEquals("城东区", text("tv_org"));
		assertEquals("个人", text("tv_type"));
		assertEquals("接收时间:", text("txt_time"));
		assertEquals("2026-12-10 10:00:00", text("tv_time"));

		app.step("click moodlog_icon");
		app.step("wait 1000");
		// Back in the list, the opened message's dot is hidden.
		assertEquals(View.INVISIBLE, MessageScreens.row(list(), "民政救助名单核对").findViewById(R.id.img_dot).getVisibility());
	}

	@Test
	public void theArrowsStepThroughTheOutboxWhoseDetailOffersOnlyForwardAndDeleteRemovesTheMessage() throws Exception {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "发件箱");
		openRow("安全检查通知");
		assertEquals("收件人:", text("detailmsg_sender"));
		assertEquals("陈建国", text("tv_sender"));
		assertEquals("发送时间:", text("txt_time"));
		app.step("click moodlog_searchId");
		// At the last message the searchId arrow only shows a toast; the addId arrow then moves to
		// another message.
		assertEquals("当前已经是最后一封了!", ShadowToast.getTextOfLatestToast());
		app.step("click moodlog_addId");
		app.step("wait 1000");
		assertEquals("年终考核安排", text("tv_title"));

		PopupWindow popup = popup(app);
		// An outbox detail hides reply and keeps forward.
		assertEquals(View.INVISIBLE, popup.getContentView().findViewById(R.id.msg_reply).getVisibility());
		assertEquals(View.VISIBLE, popup.getContentView().findViewById(R.id.msg_forward).getVisibility());
		popup.dismiss();

		app.step("click img_delete");
		app.step("click 确定");
		app.step("wait 1000");
		// After deleting, the detail shows the remaining message.
		assertEquals("安全检查通知", text("tv_title"));
		app.step("click moodlog_icon");
		app.step("wait 1000");
		assertFalse(MessageScreens.column(list(), R.id.msg_title).contains("年终考核安排"));
	}
}
