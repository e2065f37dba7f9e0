/*
 * A screen for creating, editing or viewing one "my event" record. The mode comes from the Action
 * passed through start. Edit and View fetch the record with loadDetail, and that request's
 * callback stores myIssue and calls initPermissionHelper; getPermissionViews then turns myIssue
 * into widget contents and a view-id-to-value map. The issue type is picked in two levels:
 * big-type names and then small types are loaded from the server on demand, and the chosen
 * small-type name is mapped back to an id through issueTypes. onSubmit gathers attachments and
 * voice recordings, checks them along with the form, adds the stored location and the selected
 * ids, and posts a multipart request.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.aldelin.lib.dialog.DatePickerDialog;
import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.lib.util.FileTypeUtils;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.IssueDialogs;
import com.aldelin.sgcp.android.activity.issue.base.BaseEditExtGridActivity;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.issue.GriderClueInformations;
import com.aldelin.sgcp.bean.issue.IssueType;
import com.aldelin.sgcp.bean.issue.MyIssueBean;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.location.LocationHelper;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView1;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MyEventActivity extends BaseEditExtGridActivity implements View.OnClickListener,
		MoodlogActionBar.BackListener, MoodlogActionBar.ProcessListener, MoodlogActionBar.SubmitListener,
		AttachmentView1.PostDeleteListener,
		InputViewWithMP3Recorder.PostDeleteRequestListener {
	private InputView orgInput;
	private InputView issueNameInput;
	private InputView issueTypeInput;
	private InputView issueScaleInput;
	private InputView occurDateInput;
	private InputView addressInput;
	private AttachmentView1 attachmentView;
	private InputViewWithMP3Recorder contentInput;
	/**
	 * Rebuilt by collectAttachments on every submit. It is cleared first, so pressing submit again
	 * does not add the same files twice.
	 */
	private ArrayList<File> attachFiles = new ArrayList<File>();
	private CheckBox eventCheckBox;
	private TextView replyText;
	private LinearLayout replyLayout;
	/**
	 * Mirrors eventCheckBox. When true, the required markers are shown, onSubmit demands every
	 * field plus at least one image, and an Add request sends this flag as pegBoo.
	 */
	private boolean checkedFlag = false;
	/**
	 * The last small-type list returned by loadIssueTypes, which findIssueTypeId searches.
	 * getPermissionViews declares a local with the same name, so loading a detail never changes
	 * this field.
	 */
	private List<IssueType> issueTypes;
	/**
	 * Set from the first issue type of a loaded detail, or from a small-type pick. onSubmit sends
	 * it only when issueTypeInput shows text.
	 */
	private String issueTypeId;
	/**
	 * Set from the loaded detail's issue kind or from the dictionary dialog. onSubmit sends it
	 * only when issueScaleInput shows text.
	 */
	private String issueKindId;
	/**
	 * Null until loadDetail parses a response. getPermissionViews and onProcess both handle the
	 * null case.
	 */
	private MyIssueBean myIssue;
	/**
	 * Read from the "id" extra. It is the key for the detail request and is sent as informationId
	 * when an edit is submitted.
	 */
	private String eventId;

	/**
	 * Both type inputs live inside the dialog view, which showTypeSelectDialog inflates anew each
	 * time. They are null until that dialog has opened once.
	 */
	private InputView bigTypeInput;
	private InputView smallTypeInput;
	/**
	 * Cached after the first successful load, so later clicks on the big-type input open the
	 * dialog without a new request.
	 */
	private List<String> bigTypeNames;

	/**
	 * Puts the Action under "action" and the record id under "id"; setupDrawer reads the id back.
	 */
	public static void start(Context context, Action action, String id) {

		Intent intent = new Intent(context, MyEventActivity.class);
		intent.putExtra("action", action);
		intent.putExtra("id", id);
		context.startActivity(intent);
	}

	@Override
	protected void setupDrawer() {
		super.setupDrawer();
		MoodlogActionBar.Builder builder = new MoodlogActionBar.Builder(this);
		eventId = getIntent().getStringExtra("id");
		findViews();
		attachmentView.setPostDeleteRequestListener(this);
		contentInput.setRecorderPostDeleteRequestListener(this);
		attachmentView.setActivity(this);
		if (action == Action.Edit) {
			builder.withSubmitButton().setSubmitListener(this).setTitle("编辑");
			findViewById(R.id.ll_check).setVisibility(View.GONE);
			loadDetail();
		} else if (action == Action.View) {
			builder.withProcessButton().setTitle("详情").setProcessListener(this);
			orgInput.setEnabled(false);
			issueTypeInput.setEnabled(false);
			occurDateInput.setEnabled(false);
			issueScaleInput.setEnabled(false);
			attachmentView.disableButtons();
			contentInput.disableInput();
			findViewById(R.id.ll_check).setVisibility(View.GONE);
			loadDetail();
		} else {
			builder.withSubmitButton().setSubmitListener(this).setTitle("新增");
			orgInput.setContent(AppHelper.getCurrentOrgName());
			initPermissionHelper();
		}

		builder.withBackButton().setBackListener(this).build();
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so returning to the screen fills the address again from the stored
		// location.
		super.onResume();
		fillLocation();
	}

	/**
	 * 加载组件
	 */
	private void findViews() {

		orgInput = (InputView) findViewById(R.id.input_org);
		orgInput.setOnClickListener(this);

		issueNameInput = (InputView) this.findViewById(R.id.input_issue_name);

		issueTypeInput = (InputView) findViewById(R.id.input_issue_type);
		issueTypeInput.setOnClickListener(this);

		issueScaleInput = (InputView) findViewById(R.id.input_issue_scale);
		issueScaleInput.setOnClickListener(this);

		occurDateInput = (InputView) findViewById(R.id.input_occur_date);
		occurDateInput.setOnClickListener(this);

		addressInput = (InputView) findViewById(R.id.input_address);

		attachmentView = (AttachmentView1) findViewById(R.id.issue_attachment_view);
		contentInput = (InputViewWithMP3Recorder) findViewById(R.id.issue_content);

		eventCheckBox = (CheckBox) findViewById(R.id.check_event);
		replyText = (TextView) findViewById(R.id.tv_reply);
		replyLayout = (LinearLayout) findViewById(R.id.ll_reply);
		// Keeps checkedFlag in step with the checkbox and shows or hides the required markers to
		// match.
		eventCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				checkedFlag = isChecked;
				if (checkedFlag) {
					setRequiredIcons(true);
				} else {
					setRequiredIcons(false);
				}
			}
		});
	}

	/**
	 * 控制“*”的显示或隐藏
	 * 
	 * @param flag
	 *            显示的标志；true为显示，false为隐藏
	 */
	private void setRequiredIcons(boolean flag) {
		issueNameInput.setRequireIconDisplay(flag);
		issueTypeInput.setRequireIconDisplay(flag);
		issueScaleInput.setRequireIconDisplay(flag);
		occurDateInput.setRequireIconDisplay(flag);
		addressInput.setRequireIconDisplay(flag);
		contentInput.setRequiredIconDisplay(flag);
	}

	/**
	 * 加载“我的事件”详细信息
	 */
	private void loadDetail() {
		// Posts the event id. If the result cannot be parsed into a MyIssueBean, myIssue stays
		// null and the permission helper is never set up. Errors only show a toast.
		List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("id", eventId));
		HttpClientManager.init(this).sendRequestWithProgress(new HttpSender(this, HttpClientManager
				.getInstance().getHttpClient(),
				getString(R.string.action_MyEvent_detail), nameValuePairs,
				null, false, true, new EventRecorder() {

					@Override
					public void recordEvent(String result, int... requestCode) {
						myIssue = JsonUtils.fromJsonWithNewGson(result,
								MyIssueBean.class);
						if (myIssue != null) {
							initPermissionHelper();
						}
					}

					@Override
					public void recordError(String text, int... requestCode) {
						ToastUtil.showToast(text, false);
					}
				}, 0));
	}

	@Override
	protected SparseArray<Object> getPermissionViews() {
		SparseArray<Object> sparseArray = new SparseArray<Object>();
		sparseArray.put(R.id.input_mobile, AppHelper.getCurrentUserMobile());
		if (myIssue == null) {
			return sparseArray;
		}
		if (null == myIssue.getGriderClueInformations()) {
			return sparseArray;
		}
		GriderClueInformations griderClueInformations = myIssue
				.getGriderClueInformations();
		Organization org = myIssue.getOccurOrg();
		if (org != null) {
			orgInput.setContent(org.getOrgName());
		}
		List<IssueType> issueTypes = griderClueInformations.getIssueTypes();
		if ((issueTypes != null) && (issueTypes.size() > 0)) {
			IssueType issueType = issueTypes.get(0);
			issueTypeId = issueType.getId();
			issueTypeInput.setContent(issueType.getContent());
		}
		sparseArray.put(R.id.input_issue_name, griderClueInformations.getName());
		sparseArray.put(R.id.input_party_name,
				griderClueInformations.getPartiesName());
		sparseArray.put(R.id.input_mobile, griderClueInformations.getMobile());
		sparseArray.put(R.id.input_address, griderClueInformations.getAddress());
		String occurTime = griderClueInformations.getOccurDate();
		// A server time such as "yyyy-MM-ddTHH:mm" is shown as "yyyy-MM-dd HH:mm".
		if (!TextUtils.isEmpty(occurTime) && occurTime.contains("T")) {
			occurTime = occurTime.replace("T", " ");
		}
		if (myIssue.getIssueKind() != null) {
			issueScaleInput.setContent(myIssue.getIssueKind().getDisplayName());
			issueKindId = String.valueOf(myIssue.getIssueKind().getId());
		}
		occurDateInput.setContent(occurTime);
		contentInput.setText(griderClueInformations.getContentText());
		List<AttachFile> audioAttachFiles = new ArrayList<AttachFile>();
		List<AttachFile> otherAttachFiles = new ArrayList<AttachFile>();
		// Each file gets its display name and URL copied from the server fields. Paths ending in
		// .3gpp or .mp3 go to the voice recorder list, and all others go to the attachment grid. A
		// file with an empty path lands in the grid.
		if (myIssue.getFiles() != null && myIssue.getFiles().size() > 0) {
			for (AttachFile file : myIssue.getFiles()) {
				file.setFileName(file.getName());
				file.setFileActualUrl(file.getPhysicsFullFileName());
				if (!TextUtils.isEmpty(file.getPhysicsFullFileName())
						&& (file.getPhysicsFullFileName().endsWith(".3gpp") || file
								.getPhysicsFullFileName().endsWith(".mp3"))) {
					audioAttachFiles.add(file);
				} else
					otherAttachFiles.add(file);
			}
			contentInput.loadAttachFiles(audioAttachFiles);
			attachmentView.addAttachFiles(otherAttachFiles);
		}
		// The reply row appears only when the state equals 4 and an answer is present; otherwise
		// it keeps its layout visibility.
		if (null != griderClueInformations.getState()) {
			if (griderClueInformations.getState() == 4
					&& !TextUtils.isEmpty(griderClueInformations.getAnswer())) {
				replyLayout.setVisibility(View.VISIBLE);
				replyText.setText(griderClueInformations.getAnswer());
			}
		}
		return sparseArray;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.input_issue_scale:
			IssueDialogs.showDictDialog(this, "事件性质",
					new IssueDialogs.OptionCallback() {
						@Override
						public void onSelected(String val, PropertyDict option) {
							issueScaleInput.setContent(val);
							issueKindId = option.getId();
						}
					});
			break;

		case R.id.input_issue_type:
			showTypeSelectDialog();
			break;
		case R.id.input_occur_date:
			final DatePickerDialog datePicker = DialogUtils.showDatePickerDialog(
					this, 2, new Date(),
					new DatePickerDialog.DatePickerListener() {
						@Override
						public void onDatePickResult(String dateText,
								String displayText, String timeText, Date pickedDate) {
							occurDateInput.setContent(dateText + " " + timeText);
						}
					});
			datePicker.setNotAllowAfterTargetDay(new Date(), true);
			break;
		case R.id.issue_bigType:
			// When the names are already cached the dialog opens directly; otherwise loadBigTypes
			// fetches them and opens the dialog in its callback.
			if (bigTypeNames != null && bigTypeNames.size() != 0) {
				showBigTypeDialog();
				break;
			}
			loadBigTypes();
			break;
		case R.id.issue_smallType:
			// A small type can only be listed after a big type is chosen. The list is fetched
			// again on each click because it depends on the big-type name.
			if (bigTypeInput.getContent().equals("")) {
				ToastUtil.showToast(
						getString(R.string.first_select_bigtype), false);
				return;
			}
			loadIssueTypes();
			break;
		default:
			break;
		}
	}

	/**
	 * 加载小类
	 */
	private void loadIssueTypes() {
		// Sends the chosen big-type name as domainName along with the current user's org id. On
		// success the result is parsed into issueTypes and the selection dialog opens.
		HashMap<String, String> issueParams = new HashMap<String, String>();
		issueParams.put("domainName", bigTypeInput.getText());
		issueParams.put(
				"orgId",
				CommonVariable.currentUser.getOrganization().getId()
						);
		HttpClientManager.init(this).sendRequestWithProgress(new HttpSender(
				this,
				HttpClientManager.getInstance().getHttpClient(),
				"/issue/issueNewMobileManage/getIssueTypes.json",
				ParamEncoder.encode(issueParams), null, false, true,
				new EventRecorder() {
					@SuppressWarnings("unchecked")
					@Override
					public void recordEvent(String result, int... arg1) {
						issueTypes = JsonUtils.fromJsonListCached(result, IssueType.class);
						showSmallTypeDialog();
					}

					@Override
					public void recordError(String text, int... arg1) {
						ToastUtil.showToast(text, false);
					}

				}, 0));
	}

	private void showBigTypeDialog() {
		// Also reached after a load whose result parsed to null or to an empty list.
		if (bigTypeNames == null || bigTypeNames.size() == 0) {
			ToastUtil.showToast("获取大类失败", false);
			return;
		}
		DialogUtils.showSingleOptionDialog(this,
				bigTypeNames, "大类选择",
				new SingleOptionDialog.SingleOptionDialogListener() {
					@Override
					public void onSingleOptionItemSelected(String itemValue,
							int itemResId) {
						bigTypeInput.setText(itemValue);
						// Clearing the small type stops a small type from one big type staying
						// paired with a newly chosen big type.
						smallTypeInput.setText("");
					}
				});
	}

	private void loadBigTypes() {
		// Only the current user's org id is sent. The result is a plain list of names, cached in
		// bigTypeNames before the dialog is shown.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put(
				"orgId",
				CommonVariable.currentUser.getOrganization()
						.getId());
		HttpClientManager.init(this).sendRequestWithProgress(new HttpSender(
				this,
				HttpClientManager.getInstance().getHttpClient(),
				"/issue/issueNewMobileManage/getIssueTypeNames.json",
				ParamEncoder.encode(params), null, false, true,
				new EventRecorder() {

					@Override
					public void recordEvent(String result, int... arg1) {
						bigTypeNames = JsonUtils.fromJsonListCached(result, String.class);
						showBigTypeDialog();
					}

					@Override
					public void recordError(String text, int... arg1) {
						ToastUtil.showToast(text, false);
					}
				}, 0));
	}

	private void showTypeSelectDialog() {
		// Inflates a fresh dialog view each time, replacing bigTypeInput and smallTypeInput.
		// issueTypeId was already set when the small type was picked, so the positive button only
		// copies the text into issueTypeInput.
		LayoutInflater factory = getLayoutInflater();
		View view = factory.inflate(R.layout.select_type_dialog, null);
		bigTypeInput = (InputView) view.findViewById(R.id.issue_bigType);
		bigTypeInput.setOnClickListener(this);
		smallTypeInput = (InputView) view.findViewById(R.id.issue_smallType);
		smallTypeInput.setOnClickListener(this);
		new DialogHelper.DialogBuilder(this).setCustomView(view)
				.setTitle(getString(R.string.select_tip)).showCloseIcon()
				.setCancelable(true)
				.setPositiveButton(new DialogHelper.DialogBuilder.ButtonClickListener() {
					@Override
					public boolean onButtonClick(View view) {
						if (TextUtils.isEmpty(smallTypeInput.getText())) {
							return true;
						} else {
							issueTypeInput.setText(smallTypeInput.getText());
							return false;
						}
					}
				}).show();
	}

	public void showSmallTypeDialog() {
		// Names are listed in issueTypes order. The chosen name is turned back into an id by
		// findIssueTypeId, so two types with the same name both resolve to the first one.
		List<String> smallTypes = new ArrayList<String>();
		for (int i = 0; i < issueTypes.size(); i++) {
			IssueType issueType = issueTypes.get(i);
			smallTypes.add(issueType.getIssueTypeName());
		}
		DialogUtils.showSingleOptionDialog(this,
				smallTypes, "小类选择",
				new SingleOptionDialog.SingleOptionDialogListener() {

					@Override
					public void onSingleOptionItemSelected(
							String itemValue, int itemResId) {
						smallTypeInput.setContent(itemValue);
						issueTypeId = findIssueTypeId(itemValue);
					}
				});
	}

	@Override
	public void onSubmit() {
		List<File> fileList = new ArrayList<File>();
		int fileSize = 0;
		collectAttachments(fileList);
		if (fileList.size() > 10) {
			ToastUtil.showToast("最多上传十个附件", false);
			return;
		} else if (fileList.size() > 0) {
			for (File file : fileList) {
				// Sizes are summed in bytes; the check below compares the total against 8 MiB
				// in bytes, so anything above 8 MiB fails.
				fileSize = (int) (fileSize + file.length());
			}
		}
		if (fileSize > 8 * 1024 * 1024) {
			ToastUtil.showToast("附件总量不得超过8M", false);
			return;
		}
		// When the checkbox is ticked, every field is required and the first empty one is
		// reported. After that, at least one image must be among the files.
		if (checkedFlag) {
			if (TextUtils.isEmpty(issueNameInput.getContent())) {
				showToast("请输入事件名称");
				return;
			} else if (TextUtils.isEmpty(issueTypeInput.getContent())) {
				showToast("请选择事件类型");
				return;
			} else if (TextUtils.isEmpty(issueScaleInput.getContent())) {
				showToast("请选择事件规模");
				return;
			} else if (TextUtils.isEmpty(addressInput.getContent())) {
				showToast("请输入发生现场");
				return;
			} else if (TextUtils.isEmpty(occurDateInput.getText())) {
				showToast("请选择发生时间");
				return;
			} else if (TextUtils.isEmpty(contentInput.getText())) {
				showToast("请输入内容");
				return;
			} else {
				boolean hasPicture = false;
				for (File file : fileList) {
					if (!FileTypeUtils.isImageFile(
							file.getPath())) {
						continue;
					} else {
						hasPicture = true;
						break;
					}
				}
				if (!hasPicture) {
					showToast("请添加至少一张图片");
					return;
				}
			}
		} else if (TextUtils.isEmpty(contentInput.getText())
				&& fileList.size() == 0) {
			showToast("请至少输入内容、语音、附件中的一个");
			return;
		}
		Map<String, String> eventParams = permissionHelper.collectValues();
		if (!permissionHelper.validate(eventParams)) {
			return;
		}
		// The location comes from the "location_info" preferences. Latitude is sent as x and
		// longitude as y, and only when both are present.
		SharedPreferences preferences = this.getSharedPreferences(
				"location_info", Context.MODE_PRIVATE);
		String longitude = preferences.getString("longitude", "");
		String latitude = preferences.getString("latitude", "");
		if (!TextUtils.isEmpty(longitude) && !TextUtils.isEmpty(latitude)) {
			eventParams.put("apiClueSyncVo.x", "" + latitude);
			eventParams.put("apiClueSyncVo.y", "" + longitude);
		}

		if (!TextUtils.isEmpty(issueScaleInput.getContent())) {
			eventParams.put("apiClueSyncVo.issueKindId", issueKindId);
		}
		if (!TextUtils.isEmpty(issueTypeInput.getContent())) {
			eventParams.put("apiClueSyncVo.issueTypeId", issueTypeId);
		}

		if (!TextUtils.isEmpty(contentInput.getText())) {
			eventParams.put("apiClueSyncVo.contentText", contentInput.getText());
		}

		if (!TextUtils.isEmpty(occurDateInput.getText())) {
			eventParams.put("apiClueSyncVo.occurDate", occurDateInput.getText());
		}
		eventParams.put("apiClueSyncVo.departmentNo",
				AppHelper.getCurrentOrgDepartmentNo());
		eventParams.put("userId", AppHelper.getCurrentUserId());
		eventParams.put("apiClueSyncVo.nickName", AppHelper.getCurrentUserName());
		eventParams.put("occurOrgId", AppHelper.getCurrentOrgId());
		eventParams.put("orgId", AppHelper.getCurrentOrgId());
		String url = "";
		// An Add sends the checkbox state as pegBoo. An Edit sends eventId as informationId.
		if (action == Action.Add) {
			url = getString(R.string.action_myEvent_add);
			eventParams.put("apiClueSyncVo.pegBoo", checkedFlag + "");
		} else if (action == Action.Edit) {
			url = getString(R.string.action_myEvent_update);
			eventParams.put("apiClueSyncVo.informationId", eventId);
		}
		List<File> contentAttachFiles = new ArrayList<File>();
		List<File> summaryAttachFiles = new ArrayList<File>();
		List<File> attachFile = new ArrayList<File>();
		// Tests run in order: image, .3gpp, audio, then general attachment. Each file goes to the
		// first group it matches; a file that matches none is not put in any group.
		for (File file : fileList) {
			if (FileTypeUtils.isImageFile(file.getPath())) {
				contentAttachFiles.add(file);
			} else if (file.getPath().endsWith(".3gpp")) {
				summaryAttachFiles.add(file);
			} else if (FileTypeUtils.isAudioFile(file.getPath())) {
				summaryAttachFiles.add(file);
			} else if (FileTypeUtils.isAttachmentFile(file.getPath())) {
				attachFile.add(file);
			}
		}
		Map<String, List<File>> files = new HashMap<String, List<File>>();
		files.put("contentAttachFiles", contentAttachFiles);
		files.put("summaryAttachFiles", summaryAttachFiles);
		files.put("attachFiles", attachFile);
		// Success requires the JSON "flag" to equal "true", ignoring case; then the screen closes.
		// Any other flag shows a failure toast, and unparseable JSON only prints the stack trace.
		HttpSender httpSender = new HttpSender(this, HttpClientManager
				.getInstance().getHttpClient(), url,
				ParamEncoder.encode(eventParams), true, files, false, true,
				new EventRecorder() {
					@Override
					public void recordEvent(String result, int... requestCode) {
						try {
							JSONObject jsonObject = new JSONObject(result);
							if ("true".equalsIgnoreCase(jsonObject
									.getString("flag"))) {
								showToast("操作成功");
								finish();
							} else {
								showToast("操作失败");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					@Override
					public void recordError(String text, int... requestCode) {
						showToast(text);
					}
				}, -1);
		HttpClientManager.init(this).sendRequestWithProgress(httpSender);

	}

	/**
	 * Returns the id of the first type whose name equals content. It returns "" when the list is
	 * null or empty, or when no name matches.
	 */
	private String findIssueTypeId(String content) {
		if ((issueTypes != null) && (issueTypes.size() > 0)) {
			for (IssueType issueType : issueTypes) {
				if (content.equals(issueType.getIssueTypeName())) {
					return issueType.getId();
				}
			}
		}
		return "";
	}

	/**
	 * Fills the caller's list with voice recordings first, then with grid attachments. Edit takes
	 * the update lists from both widgets; Add takes their full lists. Any other action leaves
	 * fileList empty.
	 */
	private void collectAttachments(List<File> fileList) {
		attachFiles.clear();
		if (action == Action.Edit) {
			attachFiles.addAll(attachmentView.getAttachmentsListForUpdate());
			for (AudioRecordPlayer audioRecorder : contentInput
					.getRecordersForUpdate()) {
				fileList.add(audioRecorder.getOutputFile());
			}
		} else if (action == Action.Add) {
			attachFiles.addAll(attachmentView.getAttachmentsList());
			for (AudioRecordPlayer audioRecorder : contentInput.getRecorders()) {
				fileList.add(audioRecorder.getOutputFile());
			}
		}
		fileList.addAll(attachFiles);
	}

	@Override
	public void onBack() {
		finish();
	}

	/**
	 * 获取地址信息，赋值到对应input中
	 */
	private void fillLocation() {
		SharedPreferences preferences = this.getSharedPreferences(
				"location_info", Context.MODE_PRIVATE);
		String longitude = preferences.getString("longitude", "");
		String latitude = preferences.getString("latitude", "");
		String addressStr = preferences.getString("address", "");
		if (!TextUtils.isEmpty(addressStr)) {
			if (action == Action.Add) {
				addressInput.setContent(addressStr);
			}
		} else {
			if (action == Action.Add) {
				if (!"internet".equals("internet")) {
					if (TextUtils.isEmpty(latitude)
							|| TextUtils.isEmpty(longitude)) {
						AMapLocationClient client = LocationHelper
								.getInstance().getLocationClient();
						if (client == null
								|| client.getLastKnownLocation() == null) {
							ToastUtil.showToast("未获取到位置信息！", false);
						} else {
							AMapLocation loc = client.getLastKnownLocation();
							AppHelper.saveLocationInfo(
									this.getApplicationContext(),
									loc.getLongitude() + "", loc.getLatitude()
											+ "", loc.getAddress());
							addressInput.setContent(client
									.getLastKnownLocation().getAddress());
						}
					}
				}
			}
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1092
				&& resultCode == Activity.RESULT_OK) {
			ArrayList<String> selectedImageLocations = data
					.getStringArrayListExtra("return_image_path");
			if (selectedImageLocations != null) {
				ArrayList<AttachFile> selectedImageFiles = new ArrayList<AttachFile>();
				for (String fileLocation : selectedImageLocations) {
					File imageFile = new File(fileLocation);
					AttachFile eventAttach = new AttachFile();
					eventAttach.setAttachFileByFile(imageFile);
					selectedImageFiles.add(eventAttach);
				}
				attachmentView.addAttachFiles(selectedImageFiles);
			}
		}
		if (requestCode == 819
				&& resultCode == Activity.RESULT_OK) {
			attachmentView.addCapturedFile();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onPostDelete(String attachId) {
		String url = getString(R.string.action_myEvent_delete_attach)
				+ "?id=" + attachId;
		HttpSender sender = new HttpSender(this, HttpClientManager
				.getInstance().getHttpClient(), url, null, null, false, false,
				null, 0);
		HttpClientManager.getInstance().sendRequest(sender);
	}

	@Override
	public void onProcess() {
		if (myIssue == null || myIssue.getIssueKeyId() == null) {
			showToast("暂无事件流程");
			return;
		} else
			MyEventProcessActivity.start(this,
					String.valueOf(myIssue.getIssueKeyId()));
	}

	@Override
	public int getContentLayoutId() {
		return R.layout.activity_event_my;
	}

	@Override
	protected String getModuleCode() {
		return "MyEvent";
	}
}
