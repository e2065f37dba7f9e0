/*
 * Composes a platform message as a new message, a reply or a forward, chosen by the "action"
 * argument that onCreate reads before onCreateView builds the action bar and fields. Picking
 * receivers starts SelectContacterActivity, and its result fills selectedUserIds and the receiver
 * text. On submit, sendMessage validates the fields, and collectAttachments renames non-empty
 * attachments to URL-encoded names while recording their old names in attachmentFiles and
 * attachmentNames. The request then goes through HttpClientManager, and both callbacks rename the
 * files back using those two index-aligned fields.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.SelectContacterActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessage;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessageSendType;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessageType;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessagesAttachFile;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SendMessageEditFragment extends BaseFragment implements View.OnClickListener {
	private ImageView backIcon, submitIcon, cancelIcon;
	private TextView actionBarTitle;
	private View contentView;
	/**
	 * Comma-separated receiver ids built in onActivityResult; it stays "" until contacts are
	 * picked and is sent as userReceivers for non-reply messages.
	 */
	private String selectedUserIds = "";
	private AttachmentView attachmentView;
	private ArrayList<ContactMobileManage> selectedGroupContacts;
	private ArrayList<ContactMobileManage> selectedContacts;
	private Action action;
	private PlatformMessage platformMessage;
	private InputView receiverInput, titleInput, replyContentInput;
	private InputViewWithMP3Recorder messageContentInput;
	/**
	 * Pre-encoding names, index-aligned with attachmentFiles; entries for empty files stay null
	 * and are skipped on restore.
	 */
	private String[] attachmentNames;
	private String attachmentDirectory;
	/**
	 * Holds the attachment-view files as they are after collectAttachments renamed them, so the
	 * restore loops know what to rename back.
	 */
	private ArrayList<File> attachmentFiles = new ArrayList<File>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException if the host activity is not an AppCompatActivity.
		appCompatActivity = (AppCompatActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		// The arguments must be read here, before onCreateView, because initActionBar and
		// fillPrefilledFields branch on action and platformMessage.
		Bundle arg = getArguments();
		if (arg != null) {
			action = (Action) arg.getSerializable("action");
			platformMessage = (PlatformMessage) arg.getSerializable("platformMessage");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// contentView must be set before initActionBar, which looks up the reply field in it when
		// replying.
		contentView = inflater.inflate(R.layout.fragment_sendmessage, null);
		initActionBar();
		bindViews();
		fillPrefilledFields();
		titleInput.setInputMaxLength(50);
		return contentView;
	}

	private void bindViews() {
		receiverInput = (InputView) contentView.findViewById(R.id.iv_receiver);
		titleInput = (InputView) contentView.findViewById(R.id.iv_title);
		messageContentInput = (InputViewWithMP3Recorder) contentView.findViewById(R.id.msg_content);
		attachmentView = (AttachmentView) contentView.findViewById(R.id.msg_attachment_view);
		attachmentView.setFragment(this);
		receiverInput.setOnClickListener(this);
	}

	private void initActionBar() {
		View v = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		actionBarTitle = (TextView) v.findViewById(R.id.moodlog_title);
		actionBarTitle.setVisibility(View.VISIBLE);
		cancelIcon = (ImageView) v.findViewById(R.id.moodlog_addId);
		cancelIcon.setImageResource(R.drawable.cancel);
		cancelIcon.setVisibility(View.GONE);
		submitIcon = (ImageView) v.findViewById(R.id.moodlog_searchId);
		submitIcon.setImageResource(R.drawable.sumbit);
		submitIcon.setOnClickListener(this);
		submitIcon.setVisibility(View.VISIBLE);
		Spinner spinner = (Spinner) v.findViewById(R.id.moodlog_spinner);
		spinner.setVisibility(View.GONE);
		backIcon = (ImageView) v.findViewById(R.id.moodlog_icon);
		backIcon.setImageResource(R.drawable.org_normal);
		backIcon.setOnClickListener(this);
		// replyContentInput is only bound here for Reply, and fillPrefilledFields uses it only in
		// that same case.
		if (action == Action.Reply) {
			actionBarTitle.setText(R.string.title_reply);
			replyContentInput = (InputView) contentView.findViewById(R.id.reply_content);
			replyContentInput.setEnabled(false);
			replyContentInput.setVisibility(View.VISIBLE);
		} else if (action == Action.Forward) {
			actionBarTitle.setText(R.string.title_forward);
		} else {
			actionBarTitle.setText(R.string.txt_sendmessage);
		}
	}

	private void fillPrefilledFields() {
		// A reply locks the receiver to the original sender and shows the original content
		// read-only; a forward copies the title, text and attachment URLs into new AttachFile
		// objects.
		if (action == Action.Reply && platformMessage != null) {
			receiverInput.getEditText().setText(platformMessage.getSender().getName());
			replyContentInput.getEditText().setText(platformMessage.getContent());
			titleInput.getEditText().setText(platformMessage.getTitle());
			receiverInput.setEnabled(false);
			messageContentInput.setTitle(getString(R.string.reply_content));
		} else if (action == Action.Forward && platformMessage != null) {
			titleInput.getEditText().setText(platformMessage.getTitle());
			messageContentInput.setText(platformMessage.getContent());
			if (platformMessage.getPmAttachFiles() != null
					&& platformMessage.getPmAttachFiles().size() > 0) {
				List<AttachFile> attachFiles = new ArrayList<AttachFile>();
				for (PlatformMessagesAttachFile pmAttachFile : platformMessage.getPmAttachFiles()) {
					AttachFile attachFile = new AttachFile();
					attachFile.setFileActualUrl(pmAttachFile.getFileActualUrl());
					attachFile.setFileName(pmAttachFile.getFileName());
					attachFiles.add(attachFile);
				}
				attachmentView.addAttachFiles(attachFiles);
				messageContentInput.loadAttachFiles(attachFiles);
			} else {
				attachmentView.clearAll();
				messageContentInput.clearRecorders();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Clearing first drops items other fragments added, so only the send menu shows.
		menu.clear();
		inflater.inflate(R.menu.menu_msg_send, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemID = item.getItemId();
		switch (itemID) {
		// The send item and the home item both end here; the super result is returned either way.
		case R.id.msg_menu_sumbie:
			sendMessage();
			break;
		case R.id.home:
		case android.R.id.home:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	private void sendMessage() {
		// Checks run in order receiver, title, content; the first failure shows a toast and stops.
		// Content may be empty if at least one recording exists.
		if (receiverInput.getContent().trim().equals("")) {
			ToastUtil.show(getString(R.string.reciver_cannot_empty), false);
			return;
		}
		if (titleInput.getContent().trim().equals("")) {
			ToastUtil.show(getString(R.string.title_cannot_empty), false);
			return;
		}
		if (messageContentInput.getText().trim().equals("")
				&& messageContentInput.getAttachFileRecorder().isEmpty()) {
			ToastUtil.show(getString(R.string.content_cannot_empty), false);
			return;
		}
		String action_name = getActivity().getString(R.string.action_inbox_sendmsg);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("platformMessage.title", titleInput.getContent());
		params.put("platformMessage.content", messageContentInput.getText());
		// A reply addresses the original sender directly; every other case sends to the picked
		// user ids with type "0" and send type "0".
		if (action == Action.Reply) {
			params.put("platformMessage.replyMessageId", "" + platformMessage.getId());
			params.put("platformMessage.receiverId", "" + platformMessage.getSender().getId());
			params.put("platformMessage.receiverNames", platformMessage.getSender().getName());
			action_name = getActivity().getString(R.string.action_inmsg_reply);
		} else {
			params.put("userReceivers", selectedUserIds);
			params.put("platformMessage.messageType", "0");
			params.put("platformMessage.sendType", "0");
		}
		// Forward then overwrites those two values with the PlatformMessageType and
		// PlatformMessageSendType constants.
		if (action == Action.Forward) {
			params.put("platformMessage.messageType", "" + PlatformMessageType.GENERAL_MESSAGE);
			params.put("platformMessage.sendType", "" + PlatformMessageSendType.MANUAL_SNED);
		}
		List<File> attachmentsList = new ArrayList<File>();
		// Fills attachmentsList and also renames files, so every path that returns after this must
		// restore the names.
		collectAttachments(attachmentsList);
		// Sums the bytes of all uploads, recordings included; e.g. files of 3 MiB and 6 MiB give
		// 9,437,184 and fail the check below.
		int size = 0;
		if (attachmentsList.size() > 0) {
			for (File file : attachmentsList) {
				size += file.length();
			}
		}
		// Any total above 8 MiB (8,388,608 bytes) is rejected. The sum is an int, so the byte
		// total has to stay below Integer.MAX_VALUE.
		if (size > 8 * 1024 * 1024) {
			ToastUtil.show(getString(R.string.attachment_total_size), false);
			// The oversized send is dropped after renaming, so the names are put back here first.
			restoreAttachmentNames();
			return;
		}
		HttpClientManager.init(getActivity()).sendRequestWithProgress(
				new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(),
						action_name, ParamEncoder.encode(params), attachmentsList, false, true,
						new EventRecorder() {

							@Override
							public void recordEvent(final String msg, int... what) {
								// This runs only on the success callback; recordError restores
								// the names itself. The loop relies on
								// attachmentFiles and attachmentNames being index-aligned.
								new Thread(new Runnable() {

									@Override
									public void run() {
										// restore the original attachment names
										for (int i = 0; i < attachmentFiles.size(); i++) {
											File file = attachmentFiles.get(i);
											if (file.length() != 0) {
												file.renameTo(new File(file.getParentFile(),
														attachmentNames[i]));
											}
										}
										// Leaves the compose screen only after every name has been
										// restored.
										getActivity().getSupportFragmentManager().popBackStack();
									}
								}).start();
							}

							@Override
							public void recordError(String error, int... what) {
								// restore the original attachment names so a retry finds them
								restoreAttachmentNames();
								ToastUtil.show(error, false);
							}
						}, new int[] { 0 }));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Passes the current selections so the picker can show them checked; request code 100 is
		// matched in onActivityResult.
		case R.id.iv_receiver:
			Intent intent = new Intent();
			if (selectedContacts != null) {
				intent.putExtra("hasSelectedContacts", selectedContacts);
			}
			if (selectedGroupContacts != null) {
				intent.putExtra("hasSelectedGroupContacts", selectedGroupContacts);
			}
			intent.setClass(getActivity(), SelectContacterActivity.class);
			startActivityForResult(intent, 100);
			break;
		case R.id.moodlog_icon:
			getActivity().getSupportFragmentManager().popBackStack();
			break;
		case R.id.moodlog_searchId:
			sendMessage();
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A resultCode of -1 equals Activity.RESULT_OK; each branch is ignored when the picker was
		// cancelled.
		if (requestCode == 1092 && resultCode == -1) {
			ArrayList<String> resultList = data.getStringArrayListExtra("return_image_path");
			if (resultList != null) {
				ArrayList<AttachFile> attachFiles = new ArrayList<AttachFile>();
				// Each returned path becomes an AttachFile built from the local file.
				for (String path : resultList) {
					File file = new File(path);
					AttachFile attachFile = new AttachFile();
					attachFile.setAttachFileByFile(file);
					attachFiles.add(attachFile);
				}
				attachmentView.addAttachFiles(attachFiles);
			}
		}
		if (requestCode == 819 && resultCode == -1) {
			attachmentView.addCapturedFile();
		}
		// A new selection replaces the earlier one rather than adding to it.
		if (requestCode == 100 && resultCode == -1) {
			Bundle bundle = data.getExtras();
			selectedContacts = (ArrayList<ContactMobileManage>) bundle.getSerializable("checkedList");
			selectedGroupContacts = (ArrayList<ContactMobileManage>) bundle
					.getSerializable("checkedGroup");
			// Contacts come first, then groups, each followed by a comma; e.g. contacts 3 and 7
			// and group 12 give "3,7,12," and then "3,7,12" once the trailing comma is removed.
			StringBuilder ids = new StringBuilder();
			StringBuilder names = new StringBuilder();
			if (selectedContacts != null && selectedContacts.size() > 0) {
				for (ContactMobileManage contact : selectedContacts) {
					ids.append(contact.getId() + ",");
					names.append(contact.getName() + ",");
				}
			}
			if (selectedGroupContacts != null && selectedGroupContacts.size() > 0) {
				for (ContactMobileManage contact : selectedGroupContacts) {
					ids.append(contact.getId() + ",");
					names.append(contact.getName() + ",");
				}
			}
			// The guard skips the trim when nothing was picked, since lastIndexOf would return -1.
			if (ids.length() > 0) {
				ids.deleteCharAt(ids.lastIndexOf(","));
			}
			if (names.length() > 0) {
				names.deleteCharAt(names.lastIndexOf(","));
			}
			selectedUserIds = ids.toString();
			// The text field shows names, but only selectedUserIds is sent.
			receiverInput.getEditText().setText(names.toString());
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Renames each non-empty file in attachmentFiles back to its saved name in the same directory;
	 * it only works after collectAttachments has filled both fields.
	 */
	private void restoreAttachmentNames() {
		for (int i = 0; i < attachmentFiles.size(); i++) {
			File file = attachmentFiles.get(i);
			// Empty files were never renamed and have no saved name, so they are skipped.
			if (file.length() != 0) {
				file.renameTo(new File(file.getParentFile(), attachmentNames[i]));
			}
		}
	}

	private void collectAttachments(List<File> attachmentList) {
		// Rebuilt on each send, so names from an earlier attempt do not carry over.
		attachmentFiles.clear();
		attachmentFiles.addAll(attachmentView.getAttachmentsList());
		// Recordings go straight into the upload list without renaming, and they are not tracked
		// in attachmentFiles.
		for (AudioRecordPlayer recorder : messageContentInput.getRecorders()) {
			attachmentList.add(recorder.getOutputFile());
		}
		attachmentNames = new String[attachmentFiles.size()];
		File savedFile = null;
		for (int i = 0; i < attachmentFiles.size(); i++) {
			savedFile = attachmentFiles.get(i);
			// Zero-length files are neither renamed nor uploaded.
			if (savedFile.length() != 0) {
				attachmentNames[i] = savedFile.getName();
				// The directory is each file's own, e.g. "/sdcard/x/a b.jpg" minus "a b.jpg" gives
				// "/sdcard/x/", so the file is renamed where it is.
				attachmentDirectory = savedFile.getPath().substring(0,
						savedFile.getPath().length() - savedFile.getName().length());
				// upload the file under its URL-encoded name
				try {
					// URLEncoder turns "a b.jpg" into "a+b.jpg", so the file is uploaded as
					// "/sdcard/x/a+b.jpg".
					String fileName = URLEncoder.encode(savedFile.getName(), "utf-8");
					File tempFile = new File(attachmentDirectory + fileName);
					// If the rename fails, attachmentFiles keeps the original file, which is then
					// uploaded under its own name.
					if (savedFile.renameTo(tempFile)) {
						savedFile = new File(attachmentDirectory + fileName);
						attachmentFiles.set(i, savedFile);
					}
				} catch (UnsupportedEncodingException e) {
					// With "utf-8" this branch is not reached, since every Java platform supports
					// that charset.
					ErrorLogger.log(e);
				}
				attachmentList.add(savedFile);
			}
		}
	}
}
