/*
 * Edits, adds or shows one work diary entry inside a GridActivity, switching behaviour on the
 * Action passed in the fragment arguments. Arguments are read in onAttach so that onCreate can
 * build the custom action bar, and onCreateView then binds the views and lets FormBinder fill
 * fields from the WorkDiary through collectFormValues. Submitting validates the form, gathers
 * recordings and attachments, temporarily renames attachment files to URL-encoded names and posts
 * everything through HttpSender; every outcome renames them back. The cancel button and the Back
 * key report RESULT_OK to the target fragment and pop the back stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.workdiary.WorkDiary;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.form.field.FieldAnnotations;
import com.aldelin.sgcp.util.binding.widget.OptionalFieldBinder;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, form-field and attachment-delete listener, so the views and helpers wired
 * in bindViews and onCreateView all call back into this one instance.
 */
public class WorkDiaryEditFragment extends Fragment implements View.OnClickListener, FormBinder.FieldListener,
        AttachmentView.PostDeleteListener,
        InputViewWithMP3Recorder.PostDeleteRequestListener {

    private View rootView;
    private InputViewWithMP3Recorder contentInput;
    private InputView timeInput;
    private InputView personInput;
    private InputView typeInput;
    private GridActivity activity;
    private FormBinder formHelper;
    private DatePickerHelper fieldFiller;
    private ImageButton searchButton, addButton, selectOrgButton;
    private TextView titleView;
    /**
     * Mode taken from the arguments; null when arguments are missing, in which case the submit
     * button is still shown but clicking it submits nothing.
     */
    private Action action;
    /**
     * Entry being viewed or edited; it supplies the form values, and in Edit mode its id is sent
     * with the submit.
     */
    private WorkDiary workDiary;
    private AttachmentView attachmentView;
    private String otherType;
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    /**
     * Original name of each renamed attachment, at the same index as in attachments; entries stay
     * null for empty files that were never renamed. restoreAttachmentNames relies on the two
     * staying parallel.
     */
    private String[] attachmentNames;
    /**
     * Directory of the last renamed file, trailing separator included; restoreAttachmentNames only
     * checks it for null and otherwise uses each file's own parent.
     */
    private String attachmentDir;
    private ArrayList<File> attachments = new ArrayList<>();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GridActivity) activity;
        Bundle bundle = getArguments();
        if (bundle != null) {
            action = (Action) bundle.getSerializable("action");
            workDiary = (WorkDiary) bundle.getSerializable("WorkDiary");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so the action bar is already built from the mode read in
        // onAttach.
        initActionBar();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_workdiary_edit, container, false);
        bindViews();
        // The picker writes the chosen date straight into the EditText it was bound to in onClick;
        // clearing empties that same view.
        fieldFiller = new DatePickerHelper(activity) {
            @Override
            public void onDateSelected(String date, View view) {
                ((EditText) view).setText(date);
            }

            @Override
            public void clearView(View view) {
                ((EditText) view).setText("");
            }
        };
        // FormBinder gets its initial field values through createTagValues, which reads them from
        // workDiary and, as a side effect, loads the entry's attachments.
        formHelper = new FormBinder() {
            @Override
            protected SparseArray<Object> createTagValues() {
                return collectFormValues();
            }
        };
        // Both listeners are set before bindFields, so they are in place for every field bound
        // from the layout.
        formHelper.setChangeListener(this);
        formHelper.setListener(optionSelectListener);
        formHelper.bindFields(rootView, "WorkDiary");
        return rootView;
    }

    /**
     * Presets inputs per mode: View fills the time from workDiary, Add fills the current date and
     * the logged-in user's name, and View and Edit set the fixed type text. Other values come from
     * collectFormValues.
     */
    private void bindViews() {
        contentInput = (InputViewWithMP3Recorder) rootView.findViewById(R.id.input_workdiary_content);
        timeInput = (InputView) rootView.findViewById(R.id.inputview_workdiary_time);
        personInput = (InputView) rootView.findViewById(R.id.inputview_workdiary_person);
        typeInput = (InputView) rootView.findViewById(R.id.inputview_workdiary_type);
        attachmentView = (AttachmentView) rootView.findViewById(R.id.work_log_attachment_view);
        attachmentView.setFragment(this);
        attachmentView.setPostDeleteRequestListener(this);
        contentInput.setRecorderPostDeleteRequestListener(this);
        // View mode assumes workDiary was supplied, since its time is read here without a null
        // check.
        if (action == Action.View) {
            timeInput.setText(workDiary.getWorkTime());
            typeInput.setText("其他");
        } else if (action == Action.Add) {
            timeInput.setText(dateFormat.format(new Date()));
            if (CommonVariable.currentUser != null) {
                personInput.setText(CommonVariable.currentUser.getName());
            }
        } else if (action == Action.Edit) {
            typeInput.setText("其他");
        }
        timeInput.setOnClickListener(this);
        typeInput.setOnClickListener(this);
    }

    /**
     * Loads existing files into both the content input and the attachment view; in View mode both
     * are locked even when the entry has no files.
     */
    private void showAttachments(List<AttachFile> files) {
        if (files != null && files.size() > 0) {
            contentInput.loadAttachFiles(files);
            attachmentView.addAttachFiles(files);
        }
        if (action == Action.View) {
            attachmentView.disableControls();
            contentInput.disableInput();
        }
    }

    /**
     * The search button is reused as cancel and the add button as submit; submit is hidden in View
     * mode, where onClick would not submit anyway.
     */
    private void initActionBar() {
        View customActionBarView = createActionBarView(R.layout.activity_list_fragment_actionbar);
        titleView = (TextView) customActionBarView.findViewById(R.id.tv_actionbar_title);
        searchButton = (ImageButton) customActionBarView.findViewById(R.id.imgbtn_actionbar_search);
        selectOrgButton = (ImageButton) customActionBarView.findViewById(R.id.imgbtn_actionbar_select_org);
        addButton = (ImageButton) customActionBarView.findViewById(R.id.imgbtn_actionbar_add);
        searchButton.setImageResource(R.drawable.cancel);
        searchButton.setOnClickListener(this);
        addButton.setImageResource(R.drawable.sumbit);
        addButton.setOnClickListener(this);
        if (action == Action.View) {
            addButton.setVisibility(View.GONE);
        } else {
            addButton.setVisibility(View.VISIBLE);
        }
        titleView.setVisibility(View.VISIBLE);
        if (action == Action.Add) {
            titleView.setText(getString(R.string.add_joblog));
        } else if (action == Action.Edit) {
            titleView.setText(getString(R.string.update_joblog));
        } else if (action == Action.View) {
            titleView.setText(getString(R.string.view_joblog));
        }
        selectOrgButton.setImageResource(R.drawable.org_normal);
        selectOrgButton.setOnClickListener(this);
    }

    /**
     * Returns null when the activity has no support action bar.
     */
    private View createActionBarView(int layout) {
        final ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflator = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View customActionBarView = inflator.inflate(layout, null);
            actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
            return customActionBarView;
        }
        return null;
    }

    /**
     * Values are keyed by view id; the array is empty when workDiary is null.
     */
    protected SparseArray<Object> collectFormValues() {
        SparseArray<Object> values = new SparseArray<>();
        if (workDiary != null) {
            values.put(R.id.inputview_workdiary_person, workDiary.getWorkUserName());
            values.put(R.id.inputview_workdiary_time, workDiary.getWorkTime());
            values.put(R.id.inputview_workdiary_position, workDiary.getWorkPlace());
            values.put(R.id.input_workdiary_content, workDiary.getWorkContent());
            showAttachments(workDiary.getWorkDiaryFiles());
        }
        return values;
    }

    /**
     * The parameter is the request URL string from resources, unrelated to the mode field
     * this.action tested below.
     */
    private void submit(String action) {
        Map<String, String> params = formHelper.collectValues();
        // Returns before any file is renamed, so nothing needs restoring on a validation failure.
        if (!formHelper.validate(params)) return;
        if (this.action == Action.Edit) {
            params.put("workDiary.id", "" + workDiary.getId());
        }
        // Content is checked apart from form validation and is always sent under
        // workDiary.workContent.
        if (TextUtils.isEmpty(contentInput.getText())) {
            ToastUtil.showToast("请输入内容", false);
            return;
        } else {
            params.put("workDiary.workContent", contentInput.getText());
        }
        // The organization comes from the globally selected org rather than from the diary, and
        // the diary type id is a fixed value.
        params.put("workDiary.organization.id", "" + CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
        params.put("workDiary.diaryType.id", "5BE38E8F926EB5D1E055000000000001");

        // collectFiles renames attachments on disk, so every path after this point must call
        // restoreAttachmentNames.
        List<File> files = new ArrayList<>();
        collectFiles(files);
        // Sums recordings and attachments in bytes; the limit is 8 × 1024 × 1024 = 8,388,608, so
        // two 5,000,000-byte files (10,000,000) are refused before sending.
        int totalSize = 0;
        if (files.size() > 0) {
            for (File file : files) {
                totalSize += file.length();
            }
        }
        // attachments may not exceed 8 MB in total
        if (totalSize > 8 * 1024 * 1024) {
            restoreAttachmentNames();
            ToastUtil.showToast("附件总量不得超过8M", false);
            return;
        }
        // Success restores names, hides the keyboard and pops this fragment; failure restores
        // names and shows the returned message, leaving the form open for another try.
        HttpSender sender = new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(), action,
                ParamEncoder.encode(params), files, false, true,
                new EventRecorder() {
                    @Override
                    public void recordEvent(String s, int... act) {
                        restoreAttachmentNames();
                        ToastUtil.showToast("提交成功！", false);
                        ToastUtil.hideSoftInput(activity, rootView);
                        activity.getSupportFragmentManager().popBackStack();
                    }

                    @Override
                    public void recordError(String s, int... act) {
                        restoreAttachmentNames();
                        ToastUtil.showToast(s, false);
                    }
                }, new int[]{-1});
        HttpClientManager.init(getActivity()).sendRequestWithProgress(sender);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        switch (id) {
            // Cancel reports RESULT_OK to the target fragment, the same as the Back key, then pops
            // this fragment.
            case R.id.imgbtn_actionbar_search:
                sendResult(Activity.RESULT_OK);
                getActivity().getSupportFragmentManager().popBackStack();
                ToastUtil.hideSoftInput(activity, contentInput);
                break;
            // In View mode neither branch runs, so only the keyboard is hidden.
            case R.id.imgbtn_actionbar_add:
                if (action == Action.Add) {
                    submit(getString(R.string.action_workdiary_add));
                } else if (action == Action.Edit) {
                    submit(getString(R.string.action_workdiary_edit));
                }
                ToastUtil.hideSoftInput(activity, contentInput);
                break;
            case R.id.inputview_workdiary_time:
                // Future dates cannot be picked; the picker writes into the clicked time view.
                fieldFiller.disallowFuture().bindView(view).show();
                ToastUtil.hideSoftInput(activity, contentInput);
                break;
            case R.id.inputview_workdiary_type:
                showTypeDialog();
                ToastUtil.hideSoftInput(activity, contentInput);
                break;
            case R.id.imgbtn_actionbar_select_org:
                // Toggles the organization drawer on the start/left edge.
                if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START | Gravity.LEFT)) {
                    ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START | Gravity.LEFT);
                } else {
                    ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START | Gravity.LEFT);
                }
                ToastUtil.hideSoftInput(activity, contentInput);
                break;
            default:
                ToastUtil.hideSoftInput(activity, contentInput);
                break;
        }

    }

    private void showTypeDialog() {
        // Only one option is offered, so choosing always sets the same type text.
        final String[] options = {"其他"};
        new DialogHelper.DialogBuilder(activity)
                .setTitle("请选择")
                .setItems(options, new DialogHelper.DialogBuilder.ItemClickListener() {
                    @Override
                    public boolean onChoice(AdapterView<?> parent, View view, int position,
                                            boolean isChecked) {
                        typeInput.setText(options[position]);
                        return false;
                    }
                })
                .show();
    }

    /**
     * Remembers the code of the option whose label matches the setting_other string; other
     * selections leave otherType unchanged.
     */
    private OptionalFieldBinder.OptionSelectListener optionSelectListener
            = new OptionalFieldBinder.OptionSelectListener() {
        @Override
        public void onOptionSelected(String url, int maxCount, String code, String value) {
            if (value.equals(getString(R.string.setting_other))) {
                otherType = code;
            }
        }
    };

    @Override
    public void onBind(View view, FieldAnnotations.ActionItem actionItem) {
        if (action == Action.View) {
            view.setEnabled(false);
        }
    }

    @Override
    public void onResume() {
        // Reinstalled on every resume because the root view must regain focus to receive key
        // events.
        setupBackKeyListener();
        super.onResume();
    }

    /**
     * Sends an empty Intent and does nothing when no target fragment was set.
     */
    public void sendResult(int resultCode) {
        if (getTargetFragment() != null) {
            Intent intent = new Intent();
            getTargetFragment().onActivityResult(
                    getTargetRequestCode(), resultCode, intent);
        }
    }

    private void setupBackKeyListener() {
        rootView.setFocusableInTouchMode(true);
        rootView.requestFocus();
        rootView.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-up of Back is consumed, so one press pops once; all other keys fall
                // through.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    sendResult(Activity.RESULT_OK);
                    getActivity().getSupportFragmentManager().popBackStack();
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onPostDelete(String url) {
        // The url argument is appended as the attachment id of the delete request; no recorder is
        // passed, so the outcome never reaches this fragment.
        HttpSender sender = new HttpSender(activity, HttpClientManager.getInstance().getHttpClient(),
                activity.getString(R.string.action_workdiary_deleteWorkDiaryAttachFile) + "?workDiaryAttachFile.id=" + url,
                null, null, false, false, null, new int[]{0});
        HttpClientManager.getInstance().sendRequest(sender);
    }

    /**
     * Fills attachFiles with recording output files first, then with attachments renamed to
     * URL-encoded names, while attachments keeps the original File objects so the renames can be
     * reversed. For example, my photo.jpg is uploaded as my+photo.jpg. Only Add and Edit collect
     * anything, and Edit takes only the items returned for update.
     */
    private void collectFiles(List<File> attachFiles) {
        attachments.clear();
        if (action == Action.Edit) {
            attachments.addAll(attachmentView.getAttachmentsListForUpdate());
            List<AudioRecordPlayer> recorders = contentInput.getRecordersForUpdate();
            for (AudioRecordPlayer recorder : recorders) {
                attachFiles.add(recorder.getOutputFile());
            }
        } else if (action == Action.Add) {
            attachments.addAll(attachmentView.getAttachmentsList());
            List<AudioRecordPlayer> recorders = contentInput.getRecorders();
            for (AudioRecordPlayer recorder : recorders) {
                attachFiles.add(recorder.getOutputFile());
            }
        }
        attachmentNames = new String[attachments.size()];
        for (int attachmentIndex = 0; attachmentIndex < attachments.size(); attachmentIndex++) {
            File file = attachments.get(attachmentIndex);
            // Zero-length files are left out of the upload and keep a null name entry, which the
            // restore step skips.
            if (file.length() != 0) {
                attachmentNames[attachmentIndex] = file.getName();
                // Each file is renamed in its own directory.
                attachmentDir = file.getPath().substring(0, file.getPath().length() - file.getName().length());
                // rename the file to its URL-encoded name before upload
                try {
                    String name = java.net.URLEncoder.encode(file.getName(), "utf-8");
                    // If the rename fails, the file is still uploaded under its original name.
                    boolean done = file.renameTo(new File(attachmentDir + name));
                    if (done) {
                        file = new File(attachmentDir + name);
                    }
                } catch (UnsupportedEncodingException e) {
                    ErrorLogger.log(e);
                }
                attachFiles.add(file);
            }
        }
    }

    /**
     * Moves renamed attachments back to the paths the attachment view still holds.
     */
    private void restoreAttachmentNames() {
        // Nothing to undo before the first collectFiles call or when no file was renamed.
        if (attachmentNames == null || attachmentDir == null) return;
        for (int i = 0; i < attachmentNames.length && i < attachments.size(); i++) {
            if (attachmentNames[i] == null) continue;
            try {
                // Rebuilds the encoded name inside each original's directory, such as
                // my+photo.jpg, and moves it back only when that file exists.
                File renamed = new File(attachments.get(i).getParentFile(), java.net.URLEncoder.encode(attachmentNames[i], "utf-8"));
                if (renamed.exists()) {
                    renamed.renameTo(attachments.get(i));
                }
            } catch (UnsupportedEncodingException e) {
                ErrorLogger.log(e);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1092 returns a list of picked paths, each wrapped as an AttachFile; code
        // 819 lets the attachment view add the file it captured itself.
        if (requestCode == 1092
                && resultCode == Activity.RESULT_OK) {
            ArrayList<String> returnImageUrls = data.getStringArrayListExtra("return_image_path");
            if (returnImageUrls != null) {
                ArrayList<AttachFile> attachFiles = new ArrayList<>();
                for (String path : returnImageUrls) {
                    File file = new File(path);
                    AttachFile attachFile = new AttachFile();
                    attachFile.setAttachFileByFile(file);
                    attachFiles.add(attachFile);
                }
                attachmentView.addAttachFiles(attachFiles);
            }
        }
        if (requestCode == 819
                && resultCode == Activity.RESULT_OK) {
            attachmentView.addCapturedFile();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
