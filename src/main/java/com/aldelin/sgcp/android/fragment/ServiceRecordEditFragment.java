/*
 * Lets the user add, edit or view one service record, with the mode taken from the "action"
 * argument and the existing record from "serviceRecord". FormBinder binds the form and asks
 * getFormValues for its starting values, and that call also fills in the members, objects,
 * attachments and content text from the record. The member and object pickers rebuild
 * membersValue, objectsValue and teamIdValue, which submitAdd or submitEdit then post with the
 * form values and files through HttpSender. Before upload, collectAttachments renames attachment
 * files to URL-encoded names and stores each pair. The response callbacks, and the add size-limit
 * rejection, call restoreAttachmentNames to undo the renames.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.AutoCompleteData;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.ServiceObjectPopulationVo;
import com.aldelin.sgcp.bean.ServiceRecordAttachment;
import com.aldelin.sgcp.bean.ServiceRecordRelyMember;
import com.aldelin.sgcp.bean.ServiceRecordRelyObject;
import com.aldelin.sgcp.bean.moodlog.ServiceRecordVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;
import com.aldelin.sgcp.widget.dialog.BaseDialog;
import com.aldelin.sgcp.widget.dialog.DialogHelper;
import com.aldelin.sgcp.widget.dialog.ObjectSearchDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks on the time, members and objects inputs, and disables fields in View mode through
 * onBind. It serves as the delete listener for both the attachment view and the recorder view, so
 * both end up in onPostDelete.
 */
public class ServiceRecordEditFragment extends Fragment implements View.OnClickListener,
                                                           FormBinder.FieldListener,
                                                           AttachmentView.PostDeleteListener,
                                                           InputViewWithMP3Recorder.PostDeleteRequestListener
{
	private View rootView;
	private InputView timeView, membersView, objectsView;
	private DatePickerHelper datePicker;

	private FormBinder formBinder;
	/**
	 * Rebuilt on each getFormValues call and keyed by view id, so FormBinder can match each value
	 * to its field.
	 */
	private SparseArray<Object> formValues;

	private GridPage<AutoCompleteData> gridPage;
	/**
	 * Keys are list positions in memberList written as decimal strings, such as "0" and "1". The
	 * adapter toggles them, fillMembers seeds them, and the picker's dismiss listener turns them
	 * into membersValue.
	 */
	private Map<String, AutoCompleteData> selectedMembers;
	/**
	 * The same list object is handed to AutoCompleteAdapter, so search results written here show
	 * in the dialog without a new adapter.
	 */
	private List<AutoCompleteData> memberList;
	/**
	 * Holds ServiceObjectPopulationVo entries and is passed to ObjectSearchDialog as the current
	 * selection.
	 */
	private List<Object> objectList;

    private GridActivity gridActivity;
	/**
	 * Comma-separated "memberId-memberName-teamId" entries; two members of team 7 give something
	 * like "3-A-7,5-B-7".
	 */
	private String membersValue = "";
	/**
	 * Comma-separated "objectId-objectName-objectType" entries, built by fillObjects or by the
	 * object picker.
	 */
	private String objectsValue = "";
	/**
	 * Set only when the member picker closes, from its last iterated member; it stays empty until
	 * then.
	 */
	private String teamIdValue = "";
	/**
	 * The stored record's team name, used as the description for members prefilled by fillMembers.
	 */
	private String teamName = "";

	private Action action;
	private ServiceRecordVo serviceRecord;

	private AutoCompleteAdapter memberAdapter;

	private TextView titleView;
	private Spinner spinner;

	private ImageButton cancelButton, processButton, submitButton;

	private InputViewWithMP3Recorder recordView;
	private AttachmentView attachmentView;
	/**
	 * Indexed like attachmentFiles; slots for zero-length files stay null.
	 */
	private String [] attachmentNames;
	/**
	 * Directory prefix with its trailing separator, taken once from the first non-empty attachment
	 * and kept across later submits.
	 */
	private String attachmentDir;
	private ArrayList<File> attachmentFiles = new ArrayList<File>(); //用于显示附件列表,包含已经上传过的及未上传的附件
	private List<File[]> renamedFiles = new ArrayList<File[]>(); // original and renamed file of each rename

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be a GridActivity, because this cast throws otherwise and the action bar
		// and drawer code depend on it.
		gridActivity = (GridActivity)activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These collections must exist before onCreateView, because getFormValues, called while
		// the form is bound, appends to them.
		selectedMembers = new HashMap<String, AutoCompleteData>();
		memberList = new ArrayList<AutoCompleteData>();
		objectList = new ArrayList<Object>();
		// With no arguments, action and serviceRecord stay null: no title is set, no menu is
		// inflated and the submit handlers do nothing.
		Bundle bundle = getArguments();
		if (bundle != null)
		{
			action = (Action) bundle.getSerializable("action");
			serviceRecord = (ServiceRecordVo) bundle.getSerializable("serviceRecord");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fragment_service_record_edit, null);
		initViews();
		initActionBar();

		return rootView;
	}

	private void initViews()
	{
		timeView = (InputView) rootView.findViewById(R.id.service_record_time);
		membersView = (InputView) rootView.findViewById(R.id.service_record_members);
		objectsView = (InputView) rootView.findViewById(R.id.service_record_objects);

		// recordView and attachmentView are looked up before the form is bound, because
		// getFormValues writes content and attachments into them.
		recordView = (InputViewWithMP3Recorder) rootView.findViewById(R.id.service_record);
		recordView.setRecorderPostDeleteRequestListener(this);

		attachmentView = (AttachmentView) rootView.findViewById(R.id.service_attachment_view);
		attachmentView.setFragment(this);
		attachmentView.setPostDeleteRequestListener(this);

		timeView.setOnClickListener(this);
		membersView.setOnClickListener(this);
		objectsView.setOnClickListener(this);

		// The anonymous helper writes the chosen date into the bound view, or clears it, by
		// casting that view to EditText.
		datePicker = new DatePickerHelper(getActivity() )
        {
            @Override
            public void onDateSelected(String date, View view)
            {
                super.onDateSelected(date, view);
                ((EditText) view).setText(date);
            }

            @Override
            public void clearView(View view)
            {
                super.clearView(view);
                ((EditText) view).setText("");
            }
        };

		// createTagValues is answered by getFormValues, so the record prefill and the View-mode
		// disabling of the recorder and attachments happen when the binder asks for tag values.
		formBinder = new FormBinder()
        {
			@Override
			protected SparseArray<Object> createTagValues()
            {
				return getFormValues();
			}
		};
		// Makes onBind run for each bound field, which is where View mode disables input.
		formBinder.setChangeListener(this);
		formBinder.bindFields(rootView, "ServiceRecord");
	}

	@SuppressWarnings("deprecation")
    private void initActionBar() {
		// The result is used at once, so this requires the host to have a support action bar;
		// otherwise the lookups below get null.
		View actionBarLayout = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		titleView = (TextView) actionBarLayout
				.findViewById(R.id.moodlog_title);
		titleView.setVisibility(View.VISIBLE);
		// The submit moodlog button
		submitButton = (ImageButton) actionBarLayout
				.findViewById(R.id.moodlog_addId);
		submitButton.setImageResource(R.drawable.sumbit);
		submitButton.setOnClickListener(new ActionBarClickListener());

		processButton = (ImageButton) actionBarLayout
				.findViewById(R.id.moodlog_processId);
		// Only the submit and cancel buttons stay in use; the process button, the spinner and the
		// drawer icon are hidden.
		processButton.setVisibility(View.GONE);
		processButton.setOnClickListener(new ActionBarClickListener());

		// The back to last menu button
		cancelButton = (ImageButton) actionBarLayout
				.findViewById(R.id.moodlog_searchId);
		cancelButton.setOnClickListener(new ActionBarClickListener());
		cancelButton.setImageResource(R.drawable.cancel);
		spinner = (Spinner) actionBarLayout.findViewById(R.id.moodlog_spinner);
		spinner.setVisibility(View.GONE);
		// The left slide menu button
		ImageView leftSlideMenuButton = (ImageView) actionBarLayout
				.findViewById(R.id.moodlog_icon);
		leftSlideMenuButton.setImageResource(R.drawable.org_normal);
		leftSlideMenuButton.setVisibility(View.GONE);
		leftSlideMenuButton.setOnClickListener(new ActionBarClickListener());

		// Add and Edit keep the submit button; View hides it, so the action bar offers no submit
		// path in View mode.
		if (action == Action.Add)
			titleView.setText(R.string.add_service_record);

		if (action == Action.View)
		{
			titleView.setText(R.string.view_service_record);
			submitButton.setVisibility(View.GONE);
		}

		if (action == Action.Edit)
		{
			titleView.setText(R.string.update_service_record);
		}

	}

	private View inflateActionBarView(int layoutId)
	{
		ActionBar actionBar = gridActivity.getSupportActionBar();
		if (actionBar != null)
		{
			// Clears the default title and home icon so the custom layout, stretched to both
			// parents' sizes, fills the bar.
			actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(layoutId, null);
			ActionBar.LayoutParams params = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(view, params);
			return view;
		}
		return null;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
		// Clears earlier items so switching between fragments does not stack menus; each mode
		// inflates its own resource.
		menu.clear();
		if (action == Action.View)
			menuInflater.inflate(R.menu.fragment_servicerecord_detail, menu);
		else if (action == Action.Add)
			menuInflater.inflate(R.menu.menu_issue_add, menu);
		else if (action == Action.Edit)
			menuInflater.inflate(R.menu.menu_issue_edit, menu);
	}

	private void submitEdit()
	{
		// Edit mode requires serviceRecord, since its id is read below. Unlike add, it falls back
		// to the stored team and rejects a record with neither files nor text.
		Map<String, String> params = formBinder.collectValues();
		if (formBinder.validate(params))
		{
			params.put("serviceRecord.organization.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()+"");
			params.put("serviceRecord.id", serviceRecord.getId()+"");
			params.put("serviceRecord.serviceMembers", membersValue);
			params.put("serviceRecord.serviceObjects", objectsValue);
			// Edit sends the team of the members selected in the picker, or the stored record's
			// team when the picker gave none.
			String teamId = (teamIdValue == null || teamIdValue.length() == 0) ? serviceRecord.getTeamId()+"" : teamIdValue;
			params.put("serviceRecord.teamId", teamId);
			params.put("serviceRecord.serviceContent", recordView.getText().toString());

			List<File> files = new ArrayList<>();
			// From here the attachment files may carry encoded names, so each exit that reaches
			// the server restores them in the callbacks.
			collectAttachments(files);

			// A submit passes with either some content text or at least one file; for example, one
			// voice recording with empty text still passes.
			if (files.size() < 1 && recordView.getText().toString().trim().length() < 1)
			{
				ToastUtil.showToast(getString(R.string.input_service_content), false);
				return;
			}

			params.put("serviceRecord.serviceContent", recordView.getText().toString());

			// init is called so that getInstance below returns a configured manager.
			HttpClientManager manager = HttpClientManager.init(getActivity());
			HttpSender editSender = new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(),
					getActivity().getString(R.string.action_service_record_edit),
					ParamEncoder.encode(params),
					files,
					false, true,
					new EventRecorder()
					{
						// On success the names are restored before leaving the screen, so files on
						// disk get their original names back.
						@Override
						public void recordEvent(String event, int... eventFlags)
						{
							restoreAttachmentNames();
							getActivity().getSupportFragmentManager().popBackStack();
						}

						@Override
						public void recordError(String rawResult, int... eventFlags)
						{
							restoreAttachmentNames();
							ToastUtil.showToast(rawResult, false);
						}
					}, new int[]{0});
			manager.sendRequestWithProgress(editSender);
		}
	}

	/**
	 * Add sends teamIdValue as-is, which may be empty when no members were picked. It skips the
	 * content check and instead limits the total upload size.
	 */
	private void submitAdd() {
		Map<String, String> map = formBinder.collectValues();

		if(!formBinder.validate(map)) {
			return;
        }

	    map.put("serviceRecord.organization.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
	    map.put("serviceRecord.serviceMembers", membersValue);
	    map.put("serviceRecord.serviceObjects", objectsValue);
	    map.put("serviceRecord.teamId", teamIdValue);
	    List<File> attachmentFiles = new ArrayList<>();
	    // This local list shadows the field of the same name; collectAttachments fills this one
	    // with recordings and non-empty attachments, and the field with the attachment view's
	    // list.
	    collectAttachments(attachmentFiles);

	    // Recordings count toward the limit because they are in the same list. For example, 5 MiB
	    // plus 4 MiB gives 9 MiB, which is rejected.
	    int attachmentTotalSize = 0;
	    if (attachmentFiles.size() > 0) {
	        for (File file : attachmentFiles) {
	            attachmentTotalSize += file.length();
            }
        }
	    // The check below compares the exact byte total against 8 MiB.
	    if (attachmentTotalSize > 8 * 1024 * 1024) {
	        // collectAttachments has already renamed files, so they are renamed back before
	        // returning without a request.
	        restoreAttachmentNames();
	        ToastUtil.showToast("附件总量不得超过8M", false);
	        return;
        }

	    map.put("serviceRecord.serviceContent", recordView.getText().toString());
	    HttpClientManager manager = HttpClientManager.init(getActivity());
	    HttpSender addSender = new HttpSender(getActivity(),
                HttpClientManager.getInstance().getHttpClient(),
                getActivity().getString(R.string.action_service_record_add),
                ParamEncoder.encode(map),
                attachmentFiles,
                false,
                true,
                new EventRecorder() {
            @Override
            public void recordEvent(String event, int... eventFlags) {
                restoreAttachmentNames();
                getActivity().getSupportFragmentManager().popBackStack();
            }

            @Override
            public void recordError(String rawResult, int... eventFlags) {
                restoreAttachmentNames();
                ToastUtil.showToast(rawResult, false);
            }
        }, new int[]{0});
	    manager.sendRequestWithProgress(addSender);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The options menu and the action bar's submit button both reach the same submit methods;
		// super's result is returned for every item.
		switch (item.getItemId()) {
			case R.id.servicerecord_menu_cancel:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
			case R.id.issue_menu_submit:
				submitAdd();
				break;
			case R.id.issue_menu_edit:
				submitEdit();
				break;
			case R.id.issue_menu_cancel:
			case R.id.issue_menu_return:
				getActivity().getSupportFragmentManager().popBackStack();
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * In Edit mode it uses the "for update" lists from both views, and in Add mode the full lists;
	 * in any other mode nothing is collected. Recordings go into validFiles first, then the
	 * non-empty attachments, possibly renamed.
	 */
	private void collectAttachments(List<File> validFiles)
	{
		// Drops the file list and the rename pairs left from an earlier call, so each submit
		// starts from the views' current state.
		attachmentFiles.clear();
		renamedFiles.clear();
		if (action == Action.Edit)
		{
			attachmentFiles.addAll(attachmentView.getAttachmentsListForUpdate());
			//得到录音数据
			for (AudioRecordPlayer recorder : recordView.getRecordersForUpdate())
				validFiles.add(recorder.getOutputFile());
		}
		else if (action == Action.Add)
		{
			attachmentFiles.addAll(attachmentView.getAttachmentsList());
			//得到录音数据
			for (AudioRecordPlayer recorder : recordView.getRecorders())
				validFiles.add(recorder.getOutputFile());
		}

		attachmentNames = new String[attachmentFiles.size()];
		for (int i = 0; i < attachmentFiles.size(); i++) {
			File file = attachmentFiles.get(i);

			// check whether the attachment is empty or not
			if (file.length() == 0) {
				continue;
			}
			else {
				attachmentNames[i] = file.getName();
				//初始化附件所在的目录
				if (attachmentDir == null)
					attachmentDir = file.getPath().substring(0, file.getPath().length()-file.getName().length());
				//把附件名称用utf-8编码
				try {
					// URLEncoder turns "a b.jpg" into "a+b.jpg". The rename is in place, and if
					// renameTo fails the file keeps its name and no pair is recorded.
					String encodeFileName = URLEncoder.encode(file.getName(),"utf-8");
					File renamedFile = new File(file.getParentFile(), encodeFileName);
					if (file.renameTo(renamedFile))
					{
						renamedFiles.add(new File[]{file, renamedFile});
						file = renamedFile;
					}
				} catch (UnsupportedEncodingException e) {
					// On this exception the file is still uploaded under its original name.
					ErrorLogger.log(e);
				}
				validFiles.add(file);
			}
		}
	}

	/**
	 * Renames each encoded file back to its original path, ignoring failures, then empties the
	 * list so a second call has nothing to undo.
	 */
	private void restoreAttachmentNames()
	{
		for (File[] pair : renamedFiles)
			pair[1].renameTo(pair[0]);
		renamedFiles.clear();
	}

	/**
	 * With no record it returns an empty array, as in Add mode. Otherwise it also runs the prefill
	 * side effects, and fillMembers and fillObjects append to the lists and value strings rather
	 * than replacing them.
	 */
	public SparseArray<Object> getFormValues()
	{
		formValues = new SparseArray<Object>();
		if (serviceRecord != null)
		{
			formValues.put(R.id.service_record_time, serviceRecord.getOccurDate());
			formValues.put(R.id.service_record_position, serviceRecord.getOccurPlace());
			formValues.put(R.id.service_record_members, serviceRecord.getServiceMembers());
			formValues.put(R.id.service_record_objects, serviceRecord.getServiceObjects());
			teamName = serviceRecord.getTeamName();

			fillMembers(serviceRecord.getMembers());
			fillObjects(serviceRecord.getObjects());

			//附件显示
			ArrayList<AttachFile> attachFileList = new ArrayList<>();
			// The same converted list is given to both the recorder view and the attachment view;
			// nothing is loaded when the record has no attachments.
			if (serviceRecord.getServiceRecordAttachments() != null && serviceRecord.getServiceRecordAttachments().size() > 0) {
				copyAttachments(serviceRecord.getServiceRecordAttachments(), attachFileList);
				recordView.loadAttachFiles(attachFileList);
				attachmentView.addAttachFiles(attachFileList);
			}

			// View mode locks the attachment and recorder controls here; other fields are locked
			// in onBind.
			if (action == Action.View) {
				attachmentView.disableControls();
				recordView.disableInput();
			}

			recordView.setText(serviceRecord.getServiceContent());
		}

		return formValues;
	}

	private void copyAttachments(List<ServiceRecordAttachment> from, List<AttachFile> to)
	{
		// Clears the target first, then copies name, URL and the id as a string for each
		// attachment.
		to.clear();
		for (ServiceRecordAttachment attachment : from)
		{
			AttachFile f = new AttachFile();
			f.setFileName(attachment.getFileName());
			f.setFileActualUrl(attachment.getFileActualUrl());
			f.setId(attachment.getId() + "");
			to.add(f);
		}
	}

    /**
     * Builds one picker entry per member and marks each as selected under its index key. These
     * keys match positions in memberList only when the list started empty. Members (3,"A",7) and
     * (5,"B",7) append "3-A-7,5-B-7" to membersValue.
     */
    public void fillMembers(List<ServiceRecordRelyMember> members)
	{
		AutoCompleteData member = null;
		for(int i = 0; i < members.size(); i ++)
		{
			member = new AutoCompleteData();
			member.setLabel(members.get(i).getMemberName());
			member.setDesc(teamName);
			String value = members.get(i).getMemberId() + "-" + members.get(i).getMemberName() + "-" + members.get(i).getTeamId();
			member.setValue(value);

			selectedMembers.put(i + "", member);
			memberList.add(member);

			// Every entry but the last gets a trailing comma, so the string has no dangling
			// separator.
			if(i != members.size() - 1)
				membersValue += value + ",";
			else
				membersValue += value;
		}
	}

    /**
     * Converts each stored object into the VO the object picker uses and appends its
     * "objectId-objectName-objectType" entry, comma-joined, to objectsValue.
     */
    public void fillObjects(List<ServiceRecordRelyObject> objects) {
		for(int i = 0; i < objects.size(); i ++)
		{
			ServiceObjectPopulationVo serviceObjectPopulationVo = new ServiceObjectPopulationVo();
			serviceObjectPopulationVo.setId(objects.get(i).getId());
			serviceObjectPopulationVo.setObjectId(objects.get(i).getObjectId());
			serviceObjectPopulationVo.setName(objects.get(i).getObjectName());
			serviceObjectPopulationVo.setIdCardNo(objects.get(i).getObjectName());
			serviceObjectPopulationVo.setObjectType(objects.get(i).getObjectType());

			String value = objects.get(i).getObjectId() + "-" +
					objects.get(i).getObjectName() + "-" +
					objects.get(i).getObjectType();

			objectList.add(serviceObjectPopulationVo);

			if(i != objects.size() - 1)
				objectsValue += value + ",";
			else
				objectsValue += value;
		}
	}

	@Override
	public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.service_record_time:
                // The date picker opens on today's date in yyyy-MM-dd form, not on the field's
                // current value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                String date = sdf.format(new Date());
                datePicker.setDate(date);
                datePicker.bindView(view).show();
                break;
            case R.id.service_record_members:
                showMemberPicker();
                break;
            case R.id.service_record_objects:
                showObjectPicker();
                break;
        }
	}

	public void showObjectPicker()
	{
		// The dialog gets objectList as its current selection. On select, the list, objectsValue
		// and the shown names are rebuilt from the map's values in iteration order, with commas
		// between all but the last.
		final ObjectSearchDialog searchDialog = new ObjectSearchDialog(getActivity(), objectList);
		searchDialog.setOnSelectListener(new ObjectSearchDialog.OnSelectListener() {
			@Override
			public void onSelected(Map<String,Object> map)
			{
				objectList.clear();
				String show = "";
				objectsValue = "";
				Iterator<Object> it = map.values().iterator();
				while (it.hasNext()) {
					ServiceObjectPopulationVo data = (ServiceObjectPopulationVo) it.next();
					if (it.hasNext()) {
						show += data.getName() + ",";
						objectsValue += data.getObjectId().toString() + "-" + data.getName() + "-" + data.getObjectType() + ",";
					}
					else {
						show += data.getName();
						objectsValue += data.getObjectId().toString() + "-" + data.getName() + "-" + data.getObjectType();
					}

					objectList.add(data);
				}

				objectsView.setText(show);
			}
		});
		searchDialog.show();
	}

	public void showMemberPicker() {
		// A fresh page object is created each time the picker opens; search responses replace it.
		gridPage = new GridPage<AutoCompleteData>();
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View searchLayout = inflater.inflate(R.layout.dialog_layout_search_service_team, null);
		final EditText searchText = (EditText) searchLayout.findViewById(R.id.text);
		Button searchButton = (Button) searchLayout.findViewById(R.id.search);
		ListView memberListView = (ListView) searchLayout.findViewById(R.id.service_members);

		// Selection lives in the fragment's selectedMembers by position, so prefilled or earlier
		// picks show as selected when the dialog reopens.
		memberAdapter = new AutoCompleteAdapter(getActivity(), memberList);
		memberListView.setAdapter(memberAdapter);
		memberListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				memberAdapter.toggleSelection(position);
				// The list is invalidated so every row redraws its selected or unselected colour.
				memberAdapter.notifyDataSetInvalidated();
			}
		});

		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Map<String, String> parms = new HashMap<String, String>();
				// The search is scoped to the current organisation and uses the typed text as a
				// name key.
				parms.put("serviceTeamMemberVo.org.id",CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()+"");
				parms.put("serviceTeamMemberVo.nameKey",searchText.getText()+"");
				HttpClientManager manager = HttpClientManager.init(getActivity());
				HttpSender sender = new HttpSender(getActivity(),
										HttpClientManager.getInstance().getHttpClient(),
										getActivity().getString(R.string.action_service_search_team),
										ParamEncoder.encode(parms),
										null,
										false,
										true,
										new EventRecorder() {
											@Override
											public void recordEvent(String event, int... eventFlags) {
												Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
												// The old rows and selection are cleared before
												// parsing, so a parse failure leaves an empty list
												// with nothing selected.
												memberList.clear();
												memberAdapter.clearSelection();
												try {
													gridPage = gson.fromJson(event, new TypeToken<GridPage<AutoCompleteData>>(){}.getType());
													memberList.addAll(gridPage.getRows());
												} catch (Exception e) {
													e.printStackTrace();
												}

												memberAdapter.notifyDataSetInvalidated();
											}

											@Override
											public void recordError(String rawResult, int... eventFlags) {
												ToastUtil.showToast(rawResult, false);
											}
										}, new int[]{0});
				manager.sendRequestWithProgress(sender);
			}
		});

		DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(getActivity()).showCloseIcon();
		BaseDialog dialog = builder.setCustomView(searchLayout)
				.setTitleResource(R.string.service_team).build();
		// On close, the shown text and membersValue are rebuilt from selectedMembers in HashMap
		// iteration order, not pick order. teamIdValue comes from the last entry, and canSelect
		// keeps all selections in one team. Closing with nothing selected leaves all three strings
		// empty.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				String show = "";
				membersValue = "";
				teamIdValue = "";
				Iterator<AutoCompleteData> it = selectedMembers.values().iterator();
				while (it.hasNext()) {
					AutoCompleteData data = it.next();
					if (it.hasNext()) {
						show += data.getLabel() + ",";
						membersValue += data.getValue() + ",";
					}
					else {
						show += data.getLabel();
						membersValue += data.getValue();
						teamIdValue = data.getTeamId();
					}

				}

				membersView.setText(show);
			}
		});
		dialog.show();
	}

	@Override
	public void onBind(View view, FieldAnnotations.ActionItem actionItem)
    {
		// In View mode every field FormBinder binds is disabled.
		if (action == Action.View) {
			view.setEnabled(false);
		}
	}

	/**
	 * Routes action bar clicks by view id and hides the soft keyboard after any of them.
	 */
	private class ActionBarClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.moodlog_icon:
					if (((GridActivity) getActivity()).drawerLayout
							.isDrawerOpen(Gravity.START)) {
						((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
					} else {
						((GridActivity) getActivity()).drawerLayout
								.openDrawer(Gravity.START);
					}
					break;
				case R.id.moodlog_searchId:
					getActivity().getSupportFragmentManager().popBackStack();
					break;
				case R.id.moodlog_addId:
					// Submit from the action bar only acts in Add and Edit; in View mode the
					// button is hidden.
					if (Action.Add == action) {
						submitAdd();
					} else if (Action.Edit == action) {
						submitEdit();
					}
					break;
			}
			ToastUtil.hideSoftInput(gridActivity, recordView);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// For request code 1092, each path in the "return_image_path" extra becomes an AttachFile
		// added to the attachment view; a missing list is ignored.
		if (requestCode == 1092 && resultCode == Activity.RESULT_OK) {
            final ArrayList<String> list = data.getStringArrayListExtra(
                    "return_image_path");
            if (list != null) {
                ArrayList<AttachFile> attachFiles = new ArrayList<AttachFile>();
                for (String filePath : list) {
                    final File imageFile = new File(filePath);//需要上传文件的路径
                    final AttachFile attachFile = new AttachFile();
                    attachFile.setAttachFileByFile(imageFile);
                    attachFiles.add(attachFile);
                }

                attachmentView.addAttachFiles(attachFiles);

            }

        }
		if (requestCode == 819 && resultCode == Activity.RESULT_OK) {

			// For request code 819, the attachment view adds its captured file itself, so no extra
			// data is read here.
			attachmentView.addCapturedFile();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * AutoComplete components adapter
	 */
	private class AutoCompleteAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private Context context;
		private List<AutoCompleteData> items;

		public AutoCompleteAdapter(Context context, List<AutoCompleteData> items) {
			inflater = LayoutInflater.from(context);
			this.context = context;
			this.items = items;
		}

		public void clearSelection() {
			if (!selectedMembers.isEmpty()) {
				selectedMembers.clear();
			}
		}

		/**
		 * Deselecting always works; selecting goes through canSelect and may be refused.
		 */
		public void toggleSelection(int position) {
			if (selectedMembers.containsKey(position + "")) {
				selectedMembers.remove(position + "");
			} else {
				if (canSelect(items.get(position))) {
					selectedMembers.put(position + "", items.get(position));
				}
			}
		}

		/**
		 * Compares against the first member the iterator returns; since every selection passes
		 * this check, all selected members share one team. A member from another team gets a toast
		 * and is refused.
		 */
		public boolean canSelect(AutoCompleteData data)
		{
			if (selectedMembers.isEmpty())
				return true;
			AutoCompleteData previousData = selectedMembers.values().iterator().next();
			if (data.getTeamId().equals(previousData.getTeamId()) == false)
			{
				ToastUtil.showToast(R.string.service_record_wrong, false);
				return false;
			}
			return true;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int position) {
			return items.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, matching the position keys in selectedMembers.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			// Reuses recycled row views through a ViewHolder so the lookups run only when a row is
			// first inflated.
			if (convertView == null) {
				convertView = inflater.inflate(
						R.layout.dialog_layout_search_service_team_item, null);

				holder = new ViewHolder();
				holder.memberNameView = (TextView) convertView
						.findViewById(R.id.search_member_name);
				holder.teamNameView = (TextView) convertView
						.findViewById(R.id.search_team_name);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.memberNameView.setText(items.get(position).getLabel());
			holder.teamNameView.setText(items.get(position).getDesc());

			// Both colours are set in each branch, because a recycled row would otherwise keep the
			// previous row's highlight.
			if (selectedMembers.containsKey(position + "")) {
				holder.memberNameView.setTextColor(getActivity().getResources()
						.getColor(R.color.Green));
				holder.teamNameView.setTextColor(getActivity().getResources()
						.getColor(R.color.Green));
			} else {
				holder.memberNameView.setTextColor(getActivity().getResources()
						.getColor(R.color.Black));
				holder.teamNameView.setTextColor(getActivity().getResources()
						.getColor(R.color.Black));
			}

			return convertView;
		}

		private class ViewHolder {

			TextView memberNameView;
			TextView teamNameView;

		}

	}

	@Override
	public void onPostDelete(String attachmentId)
	{
		// Sends a GET with the attachment id as a query parameter and no recorder, so the outcome
		// is not reported to the user.
		HttpSender deleteAttachmentsSender = new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(), getString(R.string.action_servicerecord_attachment_delete) + "?attachmentId=" + attachmentId, null, null, false, false, null, new int[]{0});

		deleteAttachmentsSender.doGet();
	}
}
