/*
 * Shows one people's log record in a form for viewing, adding or editing, and posts it with its
 * attachments and audio recordings to the given url. The title string resource doubles as the mode
 * switch: the view mode hides the submit button and disables fields, the add mode fills in the
 * current user, and the edit mode sends the record id. onCreate builds the action bar and the
 * FormBinder, onCreateView binds the form, and onStart fills dates and listeners. Before upload,
 * each attachment file is renamed on disk to its URL-encoded name, and the name is changed back
 * afterwards on success, failure or size rejection.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.moodlog.CommentLog;
import com.aldelin.sgcp.bean.moodlog.PeopleLog;
import com.aldelin.sgcp.bean.moodlog.PeopleLogAttachFiles;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.FormBinder.FieldListener;
import com.aldelin.sgcp.util.form.field.FieldAnnotations.ActionItem;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.AttachmentView.PostDeleteListener;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder.PostDeleteRequestListener;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 民情日志编辑添加等
 * 
 * @ClassName: MoodLogEditFragment
 */
@SuppressLint("ValidFragment")
public class MoodLogEditFragment extends Fragment implements
		View.OnClickListener, FieldListener, PostDeleteListener,
		PostDeleteRequestListener {
	/**
	 * Set in onAttach; the cast means a host activity that is not a GridActivity fails with
	 * ClassCastException.
	 */
	private GridActivity activity;
	private View rootView;
	/** 处理表单数据收集，校验等操作的工具类 */
	private FormBinder formBinder;

	/**
	 * 日期选择的辅助类
	 */
	private DatePickerHelper datePickerHelper;
	private InputViewWithMP3Recorder contentInput;
	private InputViewWithMP3Recorder summaryInput;
	private AttachmentView attachmentView;
	/**
	 * Holds the original names, index for index with attachFiles; entries stay null for empty
	 * files, which are neither renamed nor restored.
	 */
	private String[] fileNames;
	/**
	 * Overwritten for each attachment in collectAttachments, so it only holds the directory of the
	 * last file processed.
	 */
	private String filePathPrefix;
	/**
	 * Read from the fragment arguments and handed back unchanged to the target fragment by
	 * sendResult.
	 */
	private String selectAction;
	/**
	 * Disables the belonger, date and address fields in onStart, and makes submit add the service
	 * record id and organization name.
	 */
	private boolean readOnly = false;
	/**
	 * Filled by collectAttachments from the attachment view; after renaming, an entry points at
	 * the encoded file so restoreAttachmentNames can rename it back.
	 */
	private ArrayList<File> attachFiles = new ArrayList<File>();

	private String url;
	private PeopleLog record;
	/**
	 * Compared against moodlog_view, moodlog_add and moodlog_edit throughout, so it also picks the
	 * fragment's mode.
	 */
	private int titleRes; // 标题资源文件编号

	/**
	 * Only sent when readOnly is true.
	 */
	private String serviceRecordId;

	/**
	 * This leaves url, record and titleRes unset; a fragment that the system recreates gets them
	 * back from its saved state in onCreate. The other constructors keep their values in fields
	 * rather than in the argument Bundle.
	 */
	public MoodLogEditFragment() {
	}

	/**
	 * 
	 * @param url
	 *            提交数据的url
	 * @param record
	 *            界面显示的数据
	 * @param titleRes
	 *            操作类型：添加或者编辑
	 */
	public MoodLogEditFragment(String url, PeopleLog record, int titleRes) {
		// Leaves readOnly false, so every field stays editable unless the view mode disables it.
		this.url = url;

		this.record = record;
		this.titleRes = titleRes;

	}

	/**
	 * Same as the three-argument form, but readOnly is turned on and the service record id is kept
	 * for submit.
	 */
	public MoodLogEditFragment(String url, PeopleLog record, int titleRes,
			String serviceRecordId) {
		this.url = url;

		this.record = record;
		this.titleRes = titleRes;
		this.serviceRecordId = serviceRecordId;

		this.readOnly = true;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (GridActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restoring these keys undoes the loss of constructor values when the system recreates the
		// fragment through the empty constructor.
		if (savedInstanceState != null) {
			url = savedInstanceState.getString("url");
			record = (PeopleLog) savedInstanceState.getSerializable("record");
			titleRes = savedInstanceState.getInt("titleRes");
			serviceRecordId = savedInstanceState.getString("serviceRecordId");
			readOnly = savedInstanceState.getBoolean("readOnly");
		}
		Bundle args = getArguments();// 接收Activity传值
		if (args != null) {
			this.selectAction = args.getString("select_action");
		}
		// inflateActionBar returns null when the activity has no support action bar, so this setup
		// depends on one being present.
		View actionBar = inflateActionBar(R.layout.activity_moodlog_actionbar);
		TextView title = (TextView) actionBar
				.findViewById(R.id.moodlog_title);
		title.setVisibility(View.VISIBLE);
		title.setText(this.titleRes);

		ImageView add = (ImageView) actionBar
				.findViewById(R.id.moodlog_addId);
		// The moodlog_addId slot is reused as a cancel button and moodlog_searchId as submit;
		// ToolbarClickListener dispatches on these ids.
		add.setImageResource(R.drawable.cancel);
		add.setOnClickListener(new ToolbarClickListener());

		ImageView search = (ImageView) actionBar
				.findViewById(R.id.moodlog_searchId);

		search.setImageResource(R.drawable.sumbit);
		search.setOnClickListener(new ToolbarClickListener());
		if (this.titleRes == R.string.moodlog_view) {
			search.setVisibility(View.GONE);
		} else {
			search.setVisibility(View.VISIBLE);
		}
		Spinner mType = (Spinner) actionBar
				.findViewById(R.id.moodlog_spinner);
		mType.setVisibility(View.GONE);
		ImageView arrow = (ImageView) actionBar
				.findViewById(R.id.moodlog_icon);
		arrow.setImageResource(R.drawable.org_normal);
		arrow.setOnClickListener(new ToolbarClickListener());

		// The chosen date, or an empty string on clear, is written into whichever view the helper
		// was bound to in onClick.
		datePickerHelper = new DatePickerHelper(activity) {
			@Override
			public void onDateSelected(String date, View v) {
				((EditText) v).setText(date);
			}

			@Override
			public void clearView(View v) {
				((EditText) v).setText("");
			}
		};

		// The form's initial values come from buildTagValues, which reads the record each time the
		// binder asks for them.
		formBinder = new FormBinder() {
			@Override
			protected SparseArray<Object> createTagValues() {
				return buildTagValues();
			}
		};
		formBinder.setChangeListener(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("url", url);
		// The record travels through the Bundle as a Serializable, so its class and its fields
		// must stay serializable for restore to work.
		outState.putSerializable("record", record);
		outState.putInt("titleRes", titleRes);
		outState.putString("serviceRecordId", serviceRecordId);
		outState.putBoolean("readOnly", readOnly);
	}

	private View inflateActionBar(int resId) {

		ActionBar mActionBar = activity.getSupportActionBar();

		if (mActionBar != null) {
			mActionBar.setTitle("");
			mActionBar.setDisplayShowHomeEnabled(false);
			mActionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater mInflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			View mCustomView = mInflater.inflate(resId, null);
			mActionBar.setCustomView(mCustomView, new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT));
			return mCustomView;
		}
		return null;
	}

	/**
	 * 生成控件关联的变量。
	 */
	protected SparseArray<Object> buildTagValues() {
		// Maps a view id to the value shown in it; with no record the map stays empty, and the add
		// form starts blank.
		SparseArray<Object> tagValues = new SparseArray<Object>();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		if (record != null) {
			tagValues.put(R.id.moodlog_title, record.getTitle());
			tagValues.put(R.id.moodlog_belonger, record.getBelonger());
			// For a publish date of 5 March 2024, the pattern yields "2024-03-05".
			tagValues.put(R.id.moodlog_publishdate,
					format.format(record.getPublishDate()));
			tagValues.put(R.id.moodlog_address, record.getAddress());

			tagValues.put(R.id.moodlog_content, record.getContents());
			tagValues.put(R.id.moodlog_summary, record.getSummary());

			// One list is reused for all three attachment groups; copyFiles clears it before each
			// refill.
			ArrayList<AttachFile> tmpList = new ArrayList<AttachFile>();

			// These calls dereference contentInput, summaryInput and attachmentView, so
			// onCreateView must assign them before bindFields triggers this method.
			if (record.getPeopleLogContentFiles() != null) {
				copyFiles(record.getPeopleLogContentFiles(), tmpList);
				contentInput.loadAttachFiles(tmpList);
			}

			if (record.getPeopleLogSummaryFiles() != null) {
				copyFiles(record.getPeopleLogSummaryFiles(), tmpList);
				summaryInput.loadAttachFiles(tmpList);
			}

			if (record.getPeopleLogFiles() != null) {
				copyFiles(record.getPeopleLogFiles(), tmpList);
				attachmentView.addAttachFiles(tmpList);
			}

			if (titleRes == R.string.moodlog_view) {
				attachmentView.disableControls();

				contentInput.disableInput();
				summaryInput.disableInput();
			}
		}

		return tagValues;
	}

	/**
	 * Converts server attachment beans into AttachFile objects, turning the numeric id into a
	 * string; an empty input leaves outList empty.
	 */
	private void copyFiles(List<PeopleLogAttachFiles> inList,
			List<AttachFile> outList) {
		outList.clear();
		for (PeopleLogAttachFiles p : inList) {
			AttachFile attachFile = new AttachFile();
			attachFile.setFileName(p.getFileName());
			attachFile.setFileActualUrl(p.getFileActualUrl());
			attachFile.setId("" + p.getId());
			outList.add(attachFile);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_moodlog_edit, null);

		// The comment list only exists in view mode; add and edit screens never build it.
		if (this.titleRes == R.string.moodlog_view) {
			// Init CommentList
			LinearLayout commentLayout = (LinearLayout) rootView
					.findViewById(R.id.moodlog_comment_bottom);
			initCommentList(commentLayout);
		}

		attachmentView = (AttachmentView) rootView
				.findViewById(R.id.moodlog_attachment_view);
		attachmentView.setFragment(this);

		contentInput = (InputViewWithMP3Recorder) rootView
				.findViewById(R.id.moodlog_content);
		summaryInput = (InputViewWithMP3Recorder) rootView
				.findViewById(R.id.moodlog_summary);
		// Binding comes after the three attachment views are looked up, because buildTagValues
		// uses them.
		formBinder.bindFields(rootView, "Moodlog");

		return rootView;
	}

	private void initCommentList(LinearLayout commentLayout) {
		ListView commentList = (ListView) commentLayout
				.findViewById(R.id.moodlog_comment_listView);
		commentList.setAdapter(new CommentAdapter());
	}

	private class CommentAdapter extends BaseAdapter {
		List<CommentLog> comments = null;
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy-MM-dd");

		public CommentAdapter() {
			if (record != null) {
				this.comments = record.getComments();
			} else {
				this.comments = new ArrayList<CommentLog>();
			}
		}

		@Override
		public int getCount() {
			// An empty comment list still reports one row, so the placeholder text can be drawn.
			return comments.size() == 0 ? 1 : comments.size();
		}

		@Override
		public Object getItem(int position) {
			return comments.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final CommentLog comment;
			// Only TextViews are created here, so any recycled view can be cast back safely.
			if (convertView == null) {
				convertView = new TextView(activity);
				((TextView) convertView).setTextColor(getResources().getColor(
						R.color.Black));
				((TextView) convertView).setTextSize(TypedValue.COMPLEX_UNIT_PX,
						getResources().getDimension(R.dimen.text_medium));
			}
			if (comments.size() == 0) {
				((TextView) convertView).setText("暂无点评");
				return convertView;
			}
			comment = (CommentLog) getItem(position);
			StringBuilder sb = new StringBuilder();
			// A comment by Li on 2024-03-05 saying "ok" renders as "Li 在 2024-03-05 点评: ok".
			sb.append(comment.getCommentUser()).append(" 在 ")
					.append(formatter.format(comment.getCommentTime()))
					.append(" 点评: ");
			sb.append(comment.getComments());
			((TextView) convertView).setText(sb.toString());

			return convertView;
		}

	}

	@Override
	public void onStart() {
		super.onStart();
		activity.title = getString(titleRes);

		InputView type = (InputView) rootView
				.findViewById(R.id.moodlog_publishdate);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		// An edited or viewed record shows its stored date, while a new one defaults to today.
		if (record != null) {
			type.setText(format.format(record.getPublishDate()));
		} else {
			type.setText(format.format(new Date()));
		}
		type.setOnClickListener(this);

		InputView belonger = (InputView) rootView
				.findViewById(R.id.moodlog_belonger);
		// New logs are credited to the logged-in user; edit and view keep the belonger from the
		// record.
		if (titleRes == R.string.moodlog_add) {
			belonger.setText(ToastUtil.getUserName());
		}
		if (readOnly) {
			belonger.setEnabled(false);
			type.setEnabled(false);
			rootView.findViewById(R.id.moodlog_address).setEnabled(false);
		}

		attachmentView.setPostDeleteRequestListener(this);

		contentInput.setRecorderPostDeleteRequestListener(this);
		summaryInput.setRecorderPostDeleteRequestListener(this);

	}

	private void submit() {
		// When the content has voice recordings, the content text field is skipped, so the form
		// can be submitted with the text left empty.
		if (contentInput.getRecorders().size() > 0) {
			formBinder.skipFieldAt(R.id.moodlog_content);
		}
		Map<String, String> requestParams = formBinder.collectValues();
		// Nothing is sent if validation fails; the length check below runs only after validation
		// passes.
		if (formBinder.validate(requestParams)) {
			if (this.titleRes == R.string.moodlog_edit) { // 编辑
				requestParams.put("peopleLog.id", record.getId() + "");
			}
			// Counts characters of the summary text, so 101 characters are refused, while 100
			// pass.
			if (summaryInput.getText().toString().length() > 100) {
				ToastUtil.show("总结内容字数不得大于100字！", false);
				return;
			}
			requestParams.put("peopleLog.organization.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()
					+ "");

			Map<String, List<File>> attachMap = new HashMap<String, List<File>>();
			// This renames files on disk, so every exit path after it must call
			// restoreAttachmentNames.
			collectAttachments(attachMap);
			boolean hasAttachment = false;
			int fileSize = 0;
			for (List<File> files : attachMap.values()) {
				if (files.size() > 0) {
					for (File f : files) {
						fileSize += f.length();
					}
					hasAttachment = true;
				}
			}
			// The megabyte count is rounded up, so any total above 8,388,608 bytes is rejected.
			fileSize = (fileSize + 1024 * 1024 - 1) / 1024 / 1024;
			// A total of 5,000,000 bytes rounds up to 5 MB and passes.
			if (fileSize > 8) {
				ToastUtil.show("附件总量不得超过8M", false);
				restoreAttachmentNames();
				return;
			}

			// Sent as the string "true" or "false"; any non-empty list in any of the three groups
			// makes it true.
			requestParams.put("peopleLog.isAttachment", hasAttachment + "");

			if (readOnly) {
				requestParams.put("peopleLog.serviceRecordId",
						serviceRecordId);
				// The record must be non-null here, which holds for the four-argument constructor
				// when it is given a record.
				requestParams.put("peopleLog.organization.orgName", record.getOrganization().getOrgName());
			}

			List enc_map = ParamEncoder.encode(requestParams);

			HttpSender postRequest = new HttpSender(activity,
					HttpClientManager.getInstance().getHttpClient(), url,
					enc_map, true, attachMap, false, true, new EventRecorder() {

						@Override
						public void recordEvent(String event, int... tags) {
							// 提交成功后把上传前编码过的附件名改回原名
							new Thread(new Runnable() {

								@Override
								public void run() {
									restoreAttachmentNames();
								}
							}).start();

							ToastUtil.hideKeyboard(activity, rootView);
							FragmentManager fm = activity
									.getSupportFragmentManager();
							fm.popBackStack();

						}

						@Override
						public void recordError(String error, int... tags) {
							// Renaming back on error leaves the user's files under their original
							// names for a retry.
							restoreAttachmentNames();
							ToastUtil.show(error, false);
						}

					}, new int[] { -1 });// postRequest

			HttpClientManager.init(activity).sendRequestWithProgress(
					postRequest);
		}
	}

	/**
	 * Renames each non-empty collected file back to its saved original name in the same directory;
	 * if collectAttachments did not manage to rename a file, the file is renamed to its own name.
	 */
	private void restoreAttachmentNames() {
		for (int i = 0; i < attachFiles.size(); i++) {
			File result = attachFiles.get(i);
			if (result.length() != 0) {
				result.renameTo(new File(result.getParentFile(), fileNames[i]));
			}
		}
	}

	/**
	 * Fills attachMap under three keys: general attachments, content recordings and summary
	 * recordings; view mode adds files under none of them.
	 */
	private void collectAttachments(Map<String, List<File>> attachMap) {

		List<File> paramAttachFiles = new LinkedList<File>();
		attachFiles.clear();
		List<File> paramContentFiles;
		List<File> paramSummaryFiles;

		// Edit mode takes only the files returned for update, and add mode takes the full list.
		if (this.titleRes == R.string.moodlog_edit) {
			attachFiles.addAll(attachmentView.getAttachmentsListForUpdate());
		} else if (this.titleRes == R.string.moodlog_add) {
			attachFiles.addAll(attachmentView.getAttachmentsList());
		}

		fileNames = new String[attachFiles.size()];
		for (int i = 0; i < attachFiles.size(); i++) {

			File file = attachFiles.get(i);

			// Empty files are skipped, so they are neither renamed nor uploaded.
			if (file.length() == 0) {
				continue;
			}

			File result = attachFiles.get(i);
			fileNames[i] = result.getName();

			// The prefix is taken from each file's own path. For "/sdcard/x/a b.jpg" it is
			// "/sdcard/x/", and the file becomes "/sdcard/x/a+b.jpg".
			filePathPrefix = result.getPath().substring(0,
					result.getPath().length() - result.getName().length());

			try {
				String name = URLEncoder.encode(result.getName(), "utf-8");
				Log.v("test", "name:" + name);
				File file_encoded = new File(filePathPrefix + name);
				// If the rename fails, the original file is uploaded as is and attachFiles keeps
				// its old path.
				if (result.renameTo(file_encoded)) {
					result = file_encoded;
					attachFiles.set(i, result);
				}

			} catch (UnsupportedEncodingException e) {
				ErrorLogger.log(e);
			}

			paramAttachFiles.add(result);
		}
		attachMap.put("attachFiles", paramAttachFiles);
		paramContentFiles = new LinkedList<File>();
		paramSummaryFiles = new LinkedList<File>();
		if (this.titleRes == R.string.moodlog_add) {
			// Each recorder contributes its output file; edit mode instead uses only the recorders
			// returned for update.
			for (AudioRecordPlayer recorder : contentInput.getRecorders()) {
				paramContentFiles.add(recorder.getOutputFile());
			}
			for (AudioRecordPlayer recorder : summaryInput.getRecorders()) {
				paramSummaryFiles.add(recorder.getOutputFile());
			}
		} else if (this.titleRes == R.string.moodlog_edit) {
			for (AudioRecordPlayer recorder : contentInput
					.getRecordersForUpdate()) {
				paramContentFiles.add(recorder.getOutputFile());
			}
			for (AudioRecordPlayer recorder : summaryInput
					.getRecordersForUpdate()) {
				paramSummaryFiles.add(recorder.getOutputFile());
			}
		}
		attachMap.put("contentAttachFiles", paramContentFiles);
		attachMap.put("summaryAttachFiles", paramSummaryFiles);

		Log.v("test", "files:" + paramAttachFiles);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.moodlog_publishdate:
			// Opens the date picker bound to the tapped field; the helper built in onCreate writes
			// the chosen date into it.
			datePickerHelper.disallowFuture().bindView(v).show();
			break;
		default:
			break;
		}

	}

	private class ToolbarClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			// The cancel button returns RESULT_OK to the target fragment and leaves, discarding
			// unsent input.
			case R.id.moodlog_addId:
				sendResult(Activity.RESULT_OK);
				FragmentManager fm = getActivity()
						.getSupportFragmentManager();
				fm.popBackStack();

				break;
			case R.id.moodlog_searchId:
				submit();

				break;
			// Toggles the activity's navigation drawer from the start edge.
			case R.id.moodlog_icon:
				if (((GridActivity) getActivity()).drawerLayout
						.isDrawerOpen(Gravity.START)) {
					((GridActivity) getActivity()).drawerLayout
							.closeDrawer(Gravity.START);
				} else {
					((GridActivity) getActivity()).drawerLayout
							.openDrawer(Gravity.START);
				}
				break;

			default:
				break;
			}
			// Runs after every toolbar click, including after submit has only started its request.
			ToastUtil.hideKeyboard(activity, contentInput);
		}
	}

	/**
	 * Called by FormBinder for each bound field; in view mode every such field is disabled.
	 */
	@Override
	public void onBind(View v, ActionItem action) {
		if (this.titleRes == R.string.moodlog_view) {
			v.setEnabled(false);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each returned path becomes an AttachFile built from the local file and is added to the
		// attachment view.
		if (requestCode == 1092
				&& resultCode == Activity.RESULT_OK) {
			ArrayList<String> fileList = data
					.getStringArrayListExtra("return_image_path");
			if (fileList != null) {
				ArrayList<AttachFile> attachFileList = new ArrayList<AttachFile>();

				for (String filename : fileList) {
					File file = new File(filename);
					AttachFile af = new AttachFile();
					af.setAttachFileByFile(file);

					attachFileList.add(af);
				}

				attachmentView.addAttachFiles(attachFileList);
			}
		}
		// The attachment view itself adds the file it captured; this fragment only reports the OK
		// result.
		if (requestCode == 819
				&& resultCode == Activity.RESULT_OK) {
			attachmentView.addCapturedFile();
		}
	}

	@Override
	public void onPostDelete(String fileId) {
		// Deletes one attachment on the server by putting its id in the query string; no
		// EventRecorder is passed for this request.
		HttpSender postRequest = new HttpSender(
				activity,
				HttpClientManager.getInstance().getHttpClient(),
				activity.getString(R.string.action_attachment_delete)
						+ "?peopleLogAttachFile.id=" + fileId, null, null,
				false, false, null, new int[] { 0 });
		HttpClientManager.getInstance().sendRequest(postRequest);
	}

	@Override
	public void onResume() {
		// The key listener is set up again on each resume, and it needs rootView, which
		// onCreateView has already created.
		registerBackKey();
		super.onResume();
	}

	public void sendResult(int resultCode) {
		// Without a target fragment nothing is reported, and callers still pop the back stack.
		if (getTargetFragment() == null) {
			return;
		}
		Intent intent = new Intent();
		intent.putExtra("select_action", this.selectAction);
		getTargetFragment().onActivityResult(getTargetRequestCode(),
				resultCode, intent);
	}

	private void registerBackKey() {
		// rootView has to be focusable in touch mode and focused, or the key listener below would
		// not receive the back key.
		rootView.setFocusableInTouchMode(true);
		rootView.requestFocus();
		rootView.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// 监听到返回按钮点击事件
				if (event.getAction() == KeyEvent.ACTION_UP) {
					// Only the key release is handled, so one back press sends one result;
					// returning true stops the activity from handling the back press as well.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						sendResult(Activity.RESULT_OK);
						FragmentManager fm = getActivity()
								.getSupportFragmentManager();
						fm.popBackStack();
						return true;
					}

				}
				return false;
			}

		});
	}

}
