/*
 * Checks the message hub's inbox and outbox lists as admin. It covers which rows load and in what
 * order, the unread dot, which options-menu items each box shows, the inbox type filters and the
 * outbox's compose entry. Rows are read through MessageScreens once the pull-to-refresh list has
 * loaded.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.MessageActivity;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class MessageFragmentListTest {

	private AppDriver app;

	private ListView list() {
		return MessageScreens.loaded(app, ((PullToRefreshListView) app.find("msg_list")).getRefreshableView(), R.id.msg_title);
	}

	@Test
	public void theInboxLoadsOnOpeningShowsUnreadMessagesAndItsFilterMenuNarrowsTheTypes() {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "收件箱");
		assertTrue(app.activity() instanceof MessageActivity);
		assertEquals("收件箱", ((TextView) app.find("moodlog_title")).getText().toString());
		// Both inbox messages load in this order, with their senders in the same order.
		assertEquals(Arrays.asList("月度例会通知", "网格巡查安排"), MessageScreens.column(list(), R.id.msg_title));
		assertEquals(Arrays.asList("李民", "系统"), MessageScreens.column(list(), R.id.msg_sender));
		assertEquals("12月1日", ((TextView) MessageScreens.row(list(), "月度例会通知").findViewById(R.id.msg_time)).getText().toString());
		// Only the unread message shows its dot; the other row keeps it INVISIBLE.
		assertEquals(View.VISIBLE, MessageScreens.row(list(), "月度例会通知").findViewById(R.id.img_dot).getVisibility());
		assertEquals(View.INVISIBLE, MessageScreens.row(list(), "网格巡查安排").findViewById(R.id.img_dot).getVisibility());
		// The inbox offers the filter menu but not the add item.
		assertTrue(shadowOf(app.activity()).getOptionsMenu().findItem(R.id.msg_menu_filter).isVisible());
		assertFalse(shadowOf(app.activity()).getOptionsMenu().findItem(R.id.sendmsg_menu_add).isVisible());

		// Each filter is followed by a wait for the reloaded list. The issue filter keeps one row,
		// sendbyperson keeps the other and all brings back both.
		app.step("menu issue");
		app.step("wait 1000");
		assertEquals(Arrays.asList("网格巡查安排"), MessageScreens.column(list(), R.id.msg_title));
		app.step("menu sendbyperson");
		app.step("wait 1000");
		assertEquals(Arrays.asList("月度例会通知"), MessageScreens.column(list(), R.id.msg_title));
		app.step("menu all");
		app.step("wait 1000");
		assertEquals(2, MessageScreens.column(list(), R.id.msg_title).size());
	}

	@Test
	public void theOutboxListsTheSentMessagesAndOpensTheComposeScreen() {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "发件箱");
		assertEquals("发件箱", ((TextView) app.find("moodlog_title")).getText().toString());
		assertTrue(MessageScreens.column(list(), R.id.msg_title).contains("民政救助名单核对"));
		assertEquals("管理员", ((TextView) MessageScreens.row(list(), "民政救助名单核对").findViewById(R.id.msg_sender)).getText().toString());
		// Outbox rows hide the dot with GONE rather than INVISIBLE.
		assertEquals(View.GONE, MessageScreens.row(list(), "民政救助名单核对").findViewById(R.id.img_dot).getVisibility());
		assertTrue(shadowOf(app.activity()).getOptionsMenu().findItem(R.id.sendmsg_menu_add).isVisible());

		// The add item opens the compose screen, titled 写消息, with iv_receiver on it.
		app.step("menu sendmsg_menu_add");
		assertEquals("写消息", ((TextView) app.find("moodlog_title")).getText().toString());
		app.find("iv_receiver");
	}
}
