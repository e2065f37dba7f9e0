/*
 * Drives the compose-message screen end to end under Robolectric through AppDriver, acting on
 * views by id or by visible text. Each test first logs in with MessageScreens.openHub and stores
 * the returned driver in the app field, which every helper here reads, so no helper may run before
 * that assignment. From the hub a test opens the outbox or inbox, writes a message, picks
 * receivers in the picker and attaches files, then checks the outbox, the receiver's inbox or the
 * detail screen. The tests cover sending with attachments, reply and forward, a group as receiver,
 * and the refusals for a missing receiver or oversized attachments.
 */
package com.aldelin.sgcp.android.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.AppDriver;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/**
 * The 360dp by 1000dp screen matters because MessageScreens.column and row only look at the rows
 * the ListView has laid out as children, so the screen height sets how many rows they can find.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class SendMessageEditFragmentTest {

	/**
	 * Replaced by each openHub call, so after the first test logs in again as the receiver, every
	 * helper acts on the newer session.
	 */
	private AppDriver app;

	/**
	 * Returns the ListView inside the pull-to-refresh wrapper once it shows msg_title rows, or
	 * after ten seconds even if it is still empty, in which case a later row lookup throws and
	 * lists what was shown.
	 */
	private ListView list() {
		return MessageScreens.loaded(app, ((PullToRefreshListView) app.find("msg_list")).getRefreshableView(), R.id.msg_title);
	}

	/**
	 * Throws ClassCastException if the view found under that id is not a TextView.
	 */
	private String text(String id) {
		return ((TextView) app.find(id)).getText().toString();
	}

	/**
	 * The row is clicked directly, settle runs the queued work so the detail screen appears, and
	 * the extra second lets its content load before any assert reads it.
	 */
	private void openRow(String title) {
		MessageScreens.row(list(), title).performClick();
		app.settle();
		app.step("wait 1000");
	}

	/** Picks the receivers in the picker the receiver field opens, on the tab with that id. */
	private void pickReceivers(String tab, String filter, String... names) {
		((InputView) app.find("iv_receiver")).getEditText().performClick();
		// The picker opens on its default tab; the wait lets its list load before a tab is chosen
		// or a row is looked up.
		app.step("wait 1000");
		// Passing null for the tab keeps the default tab, as the forward and size tests do.
		if (tab != null) {
			app.step("click " + tab);
			app.step("wait 1000");
		}
		// The filter narrows the list before ticking, so a name that the filter hides would make
		// receiverRow throw.
		if (filter != null) {
			app.step("type filter_edit " + filter);
		}
		// Each name is ticked by clicking the checkbox inside its own row, not the row itself.
		for (String name : names) {
			receiverRow(name).findViewById(R.id.contacts_check).performClick();
		}
		// Typing with no text clears the filter again, so the check below sees the full list.
		if (filter != null) {
			app.step("type filter_edit");
			for (String name : names) {   // the ticks stay with the people ticked once the filter is cleared
				assertTrue(((CheckBox) receiverRow(name).findViewById(R.id.contacts_check)).isChecked());
			}
		}
		// Confirms the ticked receivers and returns to the compose screen, which then shows them
		// in iv_receiver.
		app.step("click moodlog_addId");
	}

	/**
	 * Waits for nickname rows before each lookup, so the wait repeats for every name and after
	 * every filter change.
	 */
	private View receiverRow(String name) {
		return MessageScreens.row(MessageScreens.loaded(app, (ListView) app.find("contacts_list"), R.id.contacts_item_nick), name);
	}

	/**
	 * Fills only title and content; receivers and attachments come from the other helpers.
	 */
	private void write(String title, String content) {
		app.step("type iv_title " + title);
		app.step("type inputrecorder_edittext " + content);
	}

	/** The paths the album hands back to the compose screen. */
	private void attach(File... files) {
		// The result goes straight to the fragment in content_frame with request code 1092,
		// RESULT_OK and the paths under return_image_path, so no album screen is ever started.
		ArrayList<String> paths = new ArrayList<>();
		for (File file : files) {
			paths.add(file.getPath());
		}
		((FragmentActivity) app.activity()).getSupportFragmentManager().findFragmentById(R.id.content_frame)
				.onActivityResult(1092, Activity.RESULT_OK, new Intent().putStringArrayListExtra("return_image_path", paths));
	}

	/**
	 * Writes under the emulated external storage, creating the parent folders first and
	 * overwriting any file already there.
	 */
	private static File file(String path, byte[] bytes) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
		return file;
	}

	/**
	 * Sends as admin with two attachments, then logs in as the receiver and finds the message
	 * unread, marked as having attachments and listing both files.
	 */
	@Test
	public void aMessageWithAttachmentsFromTwoFoldersReachesTheReceiversInboxAndTheFilesKeepTheirNames() throws Exception {
		app = MessageScreens.openHub("admin", "admin123");
		// The photo name holds a space and non-ASCII characters, so the asserts below show such
		// names survive both on disk and in the received list.
		File photo = file("Pictures/现场 照片.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
		File note = file("Download/发放清单.txt", "大米20袋".getBytes(StandardCharsets.UTF_8));
		MessageScreens.open(app, "发件箱");
		app.step("menu sendmsg_menu_add");
		// Picks on the next_commId tab with the filter li, which also runs the check that ticks
		// outlast clearing the filter.
		pickReceivers("next_commId", "li", "李民");
		assertEquals("李民", ((InputView) app.find("iv_receiver")).getContent());
		write("救助物资发放", "请查收发放清单");
		attach(photo, note);
		// Two files attached, so the counter reads 附件(2).
		assertEquals("附件(2)", text("attachment_num_text"));
		// After sending, the screen is back on the outbox and the new message is its top row.
		app.step("click moodlog_searchId");
		app.step("wait 2000");
		assertEquals("发件箱", text("moodlog_title"));
		assertEquals("救助物资发放", MessageScreens.column(list(), R.id.msg_title).get(0));
		// Each folder still holds only its original file, so sending neither renamed the files nor
		// left copies beside them.
		assertArrayEquals(new String[] {"现场 照片.png"}, photo.getParentFile().list());
		assertArrayEquals(new String[] {"发放清单.txt"}, note.getParentFile().list());

		// A fresh login replaces the admin session; the earlier driver is no longer used.
		app = MessageScreens.openHub("minzheng", "minzheng123");
		MessageScreens.open(app, "收件箱");
		View row = MessageScreens.row(list(), "救助物资发放");
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_dot).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.img_attachment).getVisibility());
		openRow("救助物资发放");
		assertEquals("管理员", text("tv_sender"));
		List<String> names = new ArrayList<>();
		for (AttachFile attachFile : ((AttachmentView) app.find("attachment_view")).getAttachFiles()) {
			names.add(attachFile.getFileName());
		}
		// The names come back in the order the files were attached.
		assertEquals(Arrays.asList("现场 照片.png", "发放清单.txt"), names);
	}

	/**
	 * Replies to an inbox message and forwards it, then checks the forward cannot be replied to
	 * and that both show up in the outbox.
	 */
	@Test
	public void aReplyGoesToTheSenderAndAForwardGoesOutAsAManualSendThatCannotBeReplied() throws Exception {
		app = MessageScreens.openHub("minzheng", "minzheng123");
		MessageScreens.open(app, "收件箱");
		openRow("社区走访记录");

		// The reply action lives in the detail screen's popup, reached through
		// MessageDetailFragmentTest.popup.
		MessageDetailFragmentTest.popup(app).getContentView().findViewById(R.id.msg_reply).performClick();
		app.settle();
		assertEquals("回复消息", text("moodlog_title"));
		assertEquals("王丽", ((InputView) app.find("iv_receiver")).getContent());
		// The reply goes only to the original sender, so the receiver field is filled in and
		// disabled.
		assertFalse(((InputView) app.find("iv_receiver")).getEditText().isEnabled());
		assertEquals("东湖社区本月走访记录已整理，请查阅。", ((InputView) app.find("reply_content")).getContent());
		app.step("type inputrecorder_edittext 已收到");
		app.step("click moodlog_searchId");
		app.step("wait 2000");
		// After sending the reply, the screen returns to the detail of the original message.
		assertEquals("社区走访记录", text("tv_title"));

		// The forward keeps the original title, but its receivers must be picked anew, here from
		// the default tab.
		MessageDetailFragmentTest.popup(app).getContentView().findViewById(R.id.msg_forward).performClick();
		app.settle();
		assertEquals("转发消息", text("moodlog_title"));
		assertEquals("社区走访记录", ((InputView) app.find("iv_title")).getContent());
		pickReceivers(null, null, "李民");
		app.step("click moodlog_searchId");
		app.step("wait 2000");

		// After leaving the detail screen, the top row of the list now shown carries the forward's
		// receiver in its msg_sender view.
		app.step("click moodlog_icon");
		app.step("wait 1000");
		assertEquals("李民", MessageScreens.column(list(), R.id.msg_sender).get(0));
		list().getChildAt(0).performClick();
		app.settle();
		app.step("wait 1000");
		assertEquals("东湖社区本月走访记录已整理，请查阅。", text("inputrecorder_edittext"));
		// On the opened forward the reply action is GONE, which is how a manual send shows it
		// cannot be replied to.
		assertEquals(View.GONE, MessageDetailFragmentTest.popup(app).getContentView().findViewById(R.id.msg_reply).getVisibility());

		// Finishing the detail activity leads back to the hub, from which the outbox is opened.
		app.activity().finish();
		app.settle();
		MessageScreens.open(app, "发件箱");
		list().getChildAt(0).performClick();
		app.settle();
		app.step("wait 1000");
		assertEquals("李民", text("tv_sender"));
		// On the outbox detail, moodlog_searchId moves to the reply sent earlier, shown with its
		// own receiver and text.
		app.step("click moodlog_searchId");
		app.step("wait 1000");
		assertEquals("王丽", text("tv_sender"));
		assertEquals("已收到", text("inputrecorder_edittext"));
	}

	/**
	 * A ticked group is turned into its members: the receiver field shows the group name, and the
	 * sent message's detail lists the members joined by a comma.
	 */
	@Test
	public void aGroupPickedInThePickerSendsToItsMembers() {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "发件箱");
		app.step("menu sendmsg_menu_add");
		((InputView) app.find("iv_receiver")).getEditText().performClick();
		app.step("wait 1000");
		app.step("click 群组");
		app.step("wait 1000");
		MessageScreens.row((ListView) app.find("my_group_list"), "区综治工作组").findViewById(R.id.group_check).performClick();
		// The group tick takes this extra menu confirmation before moodlog_addId returns to the
		// compose screen.
		app.step("menu contacts_menu_sumbie");
		app.step("click moodlog_addId");
		assertEquals("区综治工作组", ((InputView) app.find("iv_receiver")).getContent());
		write("综治例会", "周五例会");
		app.step("click moodlog_searchId");
		app.step("wait 2000");
		openRow("综治例会");
		assertEquals("陈建国,刘芳", text("tv_sender"));
	}

	/**
	 * A send is refused with a toast and the compose screen stays open, first without receiver and
	 * then with a 9 MiB attachment.
	 */
	@Test
	public void aSendIsRefusedWithoutReceiverAndOverEightMegabytesOfAttachments() throws Exception {
		app = MessageScreens.openHub("admin", "admin123");
		MessageScreens.open(app, "发件箱");
		app.step("menu sendmsg_menu_add");
		write("测试", "内容");
		app.step("click moodlog_searchId");
		assertEquals("收件人不能为空", ShadowToast.getTextOfLatestToast());

		pickReceivers(null, null, "陈建国");
		File big = new File(Environment.getExternalStorageDirectory(), "Download/big.bin");
		big.getParentFile().mkdirs();
		// setLength makes a file of exactly 9 × 1024 × 1024 = 9,437,184 bytes without writing any
		// content.
		try (RandomAccessFile data = new RandomAccessFile(big, "rw")) {
			data.setLength(9L * 1024 * 1024);
		}
		attach(big);
		app.step("click moodlog_searchId");
		assertEquals("附件总大小不能超过8M", ShadowToast.getTextOfLatestToast());
		// After the refusal the compose screen is still shown and the attached file is still on
		// disk.
		assertEquals("写消息", text("moodlog_title"));
		assertTrue(big.exists());

		// Clearing the toast record means the assert below can only pass on a toast from the next
		// send.
		ShadowToast.reset();   // about 8.5 MiB is over the limit too
		// The same attached file is shrunk in place and not attached again, so the next send sees
		// the new size.
		try (RandomAccessFile data = new RandomAccessFile(big, "rw")) {
			data.setLength(17L * 512 * 1024);
		}
		app.step("click moodlog_searchId");
		assertEquals("附件总大小不能超过8M", ShadowToast.getTextOfLatestToast());
		assertEquals("写消息", text("moodlog_title"));
	}
}
