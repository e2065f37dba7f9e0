/*
 * Lets a user pick one of the handling operations the server allows for an issue, fill in the form
 * for that operation and submit it with file and voice attachments. onCreate reads the issue from
 * the arguments and starts loadPermission. Its reply fills handleTypeOptions through
 * buildHandleTypeOptions. Picking an option in showHandleTypeDialog retitles and shows or hides
 * fields and sets issueActionName, the action that submit posts to. The click dialogs store the
 * chosen unit and comma-terminated id lists in fields that submit reads. Attachments are renamed
 * to URL-encoded names for upload and renamed back afterwards.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.lib.dialog.DatePickerDialog;
import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.lib.util.FileTypeUtils;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.IssueDialogs;
import com.aldelin.sgcp.android.activity.issue.bean.IssueBtnPermission;
import com.aldelin.sgcp.android.activity.issue.bean.UnitBean;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.bean.issue.Issue;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ClickGuard;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.sound_recorder.AudioRecordPlayer;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.attachments.AttachmentView;
import com.aldelin.sgcp.widget.attachments.InputViewWithMP3Recorder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own click listener: onClick dispatches on view id for every field that opens a
 * dialog, and for the submit button.
 */
public class IssueHandleFragment extends Fragment implements View.OnClickListener {

  private LinearLayout assignLayout;
  private InputView handleTypeInput;
  private InputView endTimeInput;
  private InputViewWithMP3Recorder recorderInput;
  private InputView hostUnitInput;
  /**
   * The unit picked in the host or transfer unit dialog. It is set in the same callbacks that set
   * hostUnitInput's text, so a non-empty hostUnitInput means this is non-null. Its value becomes
   * the contacts query orgId, the joint-unit exceptIds and targeOrgId.
   */
  private UnitBean selectedUnit;
  private InputView hostContactsInput;
  private InputView endDaysInput;
  private InputView specialOperationInput;
  private InputView importanceInput;
  private InputView jointlyUnitInput;
  private InputView jointlyContactsInput;
  private CheckBox jointEnforcementBox;
  /**
   * Mirrors jointEnforcementBox. submit sends the joint unit and contact ids only while this is
   * true, even if ids were chosen earlier.
   */
  private boolean jointEnforcement;
  private InputView handlerInput;
  private InputView handlerPhoneInput;
  private Button submitButton;
  private InputView reportUnitInput;

  /**
   * Date helper whose overrides write the picked date string into the given EditText, or empty it
   * when cleared.
   */
  private DatePickerHelper textInputDialog;
  /**
   * Action string that submit sends the request to. It starts as action_issue_handle and each
   * branch of the handle-type dialog replaces it. The 办结 and 交办 branches of submit test this value
   * rather than the displayed type text.
   */
  private String issueActionName;
  private Issue issue;
  private GridActivity gridActivity;
  private View rootView;
  private LinearLayout handleLayout;
  private InputView leadershipOpinionInput;
  private InputView undertakeDepartInput;
  private InputView feedbackModeInput;
  private InputView workAttitudeInput;
  private InputView issuingLeadershipInput;
  private InputView startTimeInput;
  private InputView feedbackOtherInput;
  private InputView attitudeOtherInput;
  private String issueType;
  /**
   * Parsed from the permission reply. It stays null until that reply arrives, and options exist
   * only after it is set.
   */
  private IssueBtnPermission buttonPermission;
  /**
   * Built by buildHandleTypeOptions in a fixed order. While it is empty, tapping the type field
   * calls loadPermission again instead of showing a dialog.
   */
  private List<String> handleTypeOptions = new ArrayList<>();
  private PropertyDict feedbackType;
  private PropertyDict helpPersonAdvice;
  /**
   * Three id lists, each filled as "id," per selection, e.g. users 7 and 9 give "7,9,". They are
   * passed through AppHelper.trimTrailingComma before being sent. They are reset to null whenever
   * the selection they depend on changes.
   */
  StringBuilder jointUnitIds;
  StringBuilder handlerIds;
  StringBuilder jointContactIds;
  private InputView delayInput;
  private AttachmentView attachmentView;
  /**
   * Filled by collectAttachments with the attachment view's files under their original names.
   * restoreAttachmentNames relies on this list to rename them back.
   */
  private ArrayList<File> attachmentFiles = new ArrayList<File>();
  /**
   * Set from the first non-empty attachment. Each rename stays in the attachment's own folder.
   */
  private String attachmentDirectory;
  /**
   * Parallel to attachmentFiles. Entry i holds file i's original name, or null when the file is
   * empty and was neither renamed nor uploaded.
   */
  private String[] attachmentNames;

  /**
   * The host must be a GridActivity; any other activity fails this cast.
   */
  @Override public void onAttach(Activity activity) {
    super.onAttach(activity);
    gridActivity = (GridActivity) activity;
  }

  /**
   * Reads the serialized "issue" and the "issueType" string from the arguments and starts the
   * permission request right away. loadPermission needs issue, so it only runs when arguments
   * exist.
   */
  @Override public void onCreate(Bundle bundle) {
    super.onCreate(bundle);
    Bundle bundleArgs = getArguments();
    if (null != bundleArgs) {
      issue = (Issue) bundleArgs.getSerializable("issue");
      issueType = bundleArgs.getString("issueType");
      loadPermission();
    }
  }

  /**
   * Inflates without a parent, sets the host GridActivity's title field and wires all views in
   * initViews.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.fragment_issue_handle, null);
    ((GridActivity) getActivity()).title = getActivity().getString(R.string.issue_handle);
    initViews();
    return rootView;
  }

  /**
   * Looks up every field, installs the custom action bar and sets defaults. Handler name, phone
   * and report unit are prefilled from CommonVariable.currentUser. Importance and special
   * operation start at "否". The assign block is hidden until a type is chosen.
   */
  private void initViews() {
    issueActionName = getString(R.string.action_issue_handle);
    attachmentView = (AttachmentView) rootView.findViewById(R.id.issue_attachment_handle);
    attachmentView.setFragment(this);
    // Reuses the moodlog action bar layout: the title is shown, the add image becomes a cancel
    // icon, and search, spinner and icon are hidden.
    View view = createActionBar(R.layout.activity_moodlog_actionbar);
    TextView title = (TextView) view.findViewById(R.id.moodlog_title);
    title.setVisibility(View.VISIBLE);
    title.setText(R.string.issue_handle);
    ImageView addImg = (ImageView) view.findViewById(R.id.moodlog_addId);
    addImg.setImageResource(R.drawable.cancel);
    // ActionBarClickListener finishes the activity when this image is tapped.
    addImg.setOnClickListener(new ActionBarClickListener());
    ImageView searchImg = (ImageView) view.findViewById(R.id.moodlog_searchId);
    searchImg.setVisibility(View.GONE);
    Spinner moodlogSp = (Spinner) view.findViewById(R.id.moodlog_spinner);
    moodlogSp.setVisibility(View.GONE);
    ImageView moodiv = (ImageView) view.findViewById(R.id.moodlog_icon);
    moodiv.setVisibility(View.GONE);

    handleTypeInput = (InputView) rootView.findViewById(R.id.handle_type);
    handlerInput = (InputView) rootView.findViewById(R.id.issue_handler);
    handlerPhoneInput = (InputView) rootView.findViewById(R.id.handler_phone);
    handleTypeInput.setOnClickListener(this);

    endTimeInput = (InputView) rootView.findViewById(R.id.end_time);
    endTimeInput.setOnClickListener(this);

    recorderInput = (InputViewWithMP3Recorder) rootView.findViewById(R.id.iv_recorder);

    // Current organisation name, disabled and hidden. Only the 办结 type shows it.
    reportUnitInput = (InputView) rootView.findViewById(R.id.host_unit);
    reportUnitInput.setEnabled(false);
    reportUnitInput.setVisibility(View.GONE);
    reportUnitInput.setContent(CommonVariable.currentUser.getOrganization().getOrgName());
    handlerInput.setContent(CommonVariable.currentUser.getName());
    handlerPhoneInput.setContent(CommonVariable.currentUser.getMobile());
    reportUnitInput.setOnClickListener(this);
    textInputDialog = new DatePickerHelper(getActivity()) {
      @Override public void onDateSelected(String dateStr, View editView) {
        super.onDateSelected(dateStr, editView);
        EditText dateEditText = (EditText) editView;
        dateEditText.setText(dateStr);
      }

      @Override public void clearView(View editView) {
        super.clearView(editView);
        EditText dateEditText = (EditText) editView;
        dateEditText.setText("");
      }
    };
    importanceInput = (InputView) rootView.findViewById(R.id.input_is_importance);
    importanceInput.setContent("否");
    importanceInput.setOnClickListener(this);
    specialOperationInput = (InputView) rootView.findViewById(R.id.input_special_operation);
    specialOperationInput.setContent("否");
    specialOperationInput.setOnClickListener(this);
    hostUnitInput = (InputView) rootView.findViewById(R.id.input_host_unit);
    hostUnitInput.setOnClickListener(this);
    hostContactsInput = (InputView) rootView.findViewById(R.id.input_host_contacts);
    hostContactsInput.setOnClickListener(this);
    assignLayout = (LinearLayout) rootView.findViewById(R.id.ll_assign);

    assignLayout.setVisibility(View.GONE);
    // The keyboard offers digits only. submit still checks the 0–200 range with
    // isEndDaysOutOfRange.
    endDaysInput = (InputView) rootView.findViewById(R.id.input_end_days);
    endDaysInput.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);

    delayInput = (InputView) rootView.findViewById(R.id.input_delay);
    delayInput.setOnClickListener(this);
    handleLayout = (LinearLayout) rootView.findViewById(R.id.ll_handle);
    leadershipOpinionInput = (InputView) rootView.findViewById(R.id.input_leadership_opinion);
    undertakeDepartInput = (InputView) rootView.findViewById(R.id.input_undertake_depart);
    feedbackModeInput = (InputView) rootView.findViewById(R.id.input_feedback_mode);
    feedbackModeInput.setOnClickListener(this);
    workAttitudeInput = (InputView) rootView.findViewById(R.id.input_opinions_work_attitude);
    // Functional departments never see the work-attitude field. submit skips its check and the
    // helpPersonAdviceId parameter for them as well.
    if (AppHelper.isFunctionalDepartment()) {
      workAttitudeInput.setVisibility(View.GONE);
    }
    workAttitudeInput.setOnClickListener(this);
    issuingLeadershipInput = (InputView) rootView.findViewById(R.id.input_issuing_leadership);
    startTimeInput = (InputView) rootView.findViewById(R.id.input_start_time);
    startTimeInput.setOnClickListener(this);
    feedbackOtherInput = (InputView) rootView.findViewById(R.id.input_feedback_other);
    attitudeOtherInput = (InputView) rootView.findViewById(R.id.input_attitude_other);
    jointEnforcementBox = (CheckBox) rootView.findViewById(R.id.is_joint_enforcement);
    jointlyUnitInput = (InputView) rootView.findViewById(R.id.input_jointly_unit);
    jointlyUnitInput.setOnClickListener(this);
    jointlyContactsInput = (InputView) rootView.findViewById(R.id.input_jointly_contacts);
    jointlyContactsInput.setOnClickListener(this);
    // Shows the two joint inputs only while the box is checked and records the state for submit.
    jointEnforcementBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        jointEnforcement = isChecked;
        if (jointEnforcement) {
          setJointViewsVisibility(View.VISIBLE);
        } else {
          setJointViewsVisibility(View.GONE);
        }
      }
    });

    submitButton = (Button) rootView.findViewById(R.id.btn_submit);
    submitButton.setOnClickListener(this);
  }

  /**
   * Applies one visibility to both the joint unit and joint contacts inputs.
   */
  private void setJointViewsVisibility(int visibility) {
    jointlyUnitInput.setVisibility(visibility);
    jointlyContactsInput.setVisibility(visibility);
  }

  /**
   * Clears whatever the activity added and inflates this fragment's menu.
   */
  @Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    menu.clear();
    inflater.inflate(R.menu.menu_issue_handle1, menu);
  }

  /**
   * The return item finishes the host activity. Other items go to the default handling.
   */
  @Override public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == R.id.issuehandle_menu_return) {
      getActivity().finish();
    }
    return super.onOptionsItemSelected(item);
  }

  /**
   * Hides the title and home icon and installs the inflated layout as a full-size custom view. It
   * returns null when the activity has no support action bar.
   */
  private View createActionBar(int layoutId) {
    ActionBar actionbar = gridActivity.getSupportActionBar();
    if (actionbar != null) {
      actionbar.setTitle("");
      actionbar.setDisplayShowHomeEnabled(false);
      actionbar.setDisplayShowCustomEnabled(true);
      LayoutInflater mInflater = (LayoutInflater) getActivity().getSystemService(
          Activity.LAYOUT_INFLATER_SERVICE);
      View mCustomView = mInflater.inflate(layoutId, null);
      actionbar.setCustomView(mCustomView, new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));
      return mCustomView;
    } else {
      return null;
    }
  }

  /**
   * The add id finishes the activity. The icon id opens the grid activity's start drawer, or
   * closes it when it is already open.
   */
  private class ActionBarClickListener implements View.OnClickListener {
    @Override
    public void onClick(View v) {
      switch (v.getId()) {
        case R.id.moodlog_addId:
          getActivity().finish();
          break;
        case R.id.moodlog_icon:
          if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START)) {
            ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
          } else {
            ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START);
          }
          break;
      }
    }
  }

  /**
   * Appends upload files to the given list. Each non-empty attachment is renamed in place to its
   * URL-encoded name, then every voice recording's output file is added. The field lists are
   * rebuilt on each call. The caller must call restoreAttachmentNames afterwards to undo the
   * renames.
   */
  private void collectAttachments(List<File> files) {
    // The field is rebuilt from the view on every call, while the argument list is only appended
    // to. Callers clear it themselves.
    attachmentFiles.clear();
    attachmentFiles.addAll(attachmentView.getAttachmentsList());
    // Allocated fresh, so names from an earlier call do not linger. Zero-length slots stay null.
    attachmentNames = new String[attachmentFiles.size()];
    for (int i = 0; i < attachmentFiles.size(); i++) {
      File attachFile = attachmentFiles.get(i);
      // Zero-length files are left out of the upload and are not renamed.
      if (attachFile.length() != 0) {
        attachmentNames[i] = attachFile.getName();
        // Strips the file name from the full path, keeping the trailing separator, e.g.
        // "/sdcard/x/a.jpg" becomes "/sdcard/x/".
        if (attachmentDirectory == null) {
          attachmentDirectory = attachFile.getPath()
              .substring(0, attachFile.getPath().length() - attachFile.getName().length());
        }
        // URLEncoder turns "a b.jpg" into "a+b.jpg". Dots are kept, so the extension survives for
        // the later image check.
        try {
          String fileName = URLEncoder.encode(attachFile.getName(), "utf-8");
          File renameFile = new File(attachFile.getParentFile(), fileName);
          // When the rename fails, the file is uploaded under its original name.
          if (attachFile.renameTo(renameFile)) {
            attachFile = renameFile;
          }
        } catch (UnsupportedEncodingException e) {
          ErrorLogger.log(e);
        }
        // Adds the renamed File when the rename worked; otherwise the original.
        files.add(attachFile);
      }
    }

    // Recordings are added unfiltered and never renamed.
    for (AudioRecordPlayer audioRecordPlayer : recorderInput.getRecorders()) {
      files.add(audioRecordPlayer.getOutputFile());
    }
  }

  /**
   * Gives the attachments collectAttachments renamed to their URL-encoded names their own names
   * back.
   */
  private void restoreAttachmentNames() {
    for (int i = 0; i < attachmentFiles.size(); i++) {
      // Skips empty attachments, which collectAttachments did not rename.
      if (attachmentNames[i] != null) {
        try {
          // Rebuilds the encoded name from the stored original and renames that file back onto the
          // original File in attachmentFiles.
          new File(attachmentFiles.get(i).getParentFile(), URLEncoder.encode(attachmentNames[i], "utf-8"))
              .renameTo(attachmentFiles.get(i));
        } catch (UnsupportedEncodingException e) {
          ErrorLogger.log(e);
        }
      }
    }
  }

  /**
   * Each dialog callback writes its result to a field and to the matching input. submit later
   * reads those fields.
   */
  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.host_unit:
        // Queries the host unit action with the issue step id, current user and organisation. The
        // reply goes to the empty callbacks below.
        List<BasicNameValuePair> hostUnitParams = new ArrayList<BasicNameValuePair>();
        hostUnitParams.add(new BasicNameValuePair("issueId", issue.getIssueStep().getId()));
        hostUnitParams.add(new BasicNameValuePair("userId", CommonVariable.currentUser.getId()));
        hostUnitParams.add(new BasicNameValuePair("dealOrgId", CommonVariable.currentUser.getOrganization().getId()));
        HttpSender httpSender = new HttpSender(getActivity(), HttpClientManager.getInstance().getHttpClient(),
            getActivity().getString(R.string.action_issue_hostUnit), hostUnitParams, null, false,
            true, new EventRecorder() {
          @Override public void recordEvent(String info, int... what) {
          }

          @Override public void recordError(String info, int... what) {
          }
        });
        HttpClientManager.init(getActivity()).sendRequestWithProgress(httpSender);
        break;
      case R.id.end_time:
        showDatePicker(endTimeInput);
        break;
      case R.id.input_start_time:
        showDatePicker(startTimeInput);
        break;
      case R.id.btn_submit:
        // Ignores rapid repeat taps so one press cannot start two submissions.
        if (ClickGuard.isFastClick(v)) {
          return;
        }
        submit();
        break;
      case R.id.handle_type:
        showHandleTypeDialog();
        break;
      case R.id.input_is_importance:
        showYesNoDialog(importanceInput, "是否要件");
        break;
      case R.id.input_special_operation:
        showYesNoDialog(specialOperationInput, "特事特办");
        break;
      // The unit dialog depends on the chosen type: 交办 opens the host-unit list, 转办 the
      // transfer-unit list, and any other type opens nothing. exceptIds is just "," here, unlike
      // the joint-unit query.
      case R.id.input_host_unit:
        Map<String, String> params = new HashMap<String, String>();
        params.put("issueId", issue.getId());
        params.put("dealOrgId", AppHelper.getCurrentOrgId());
        params.put("userId", AppHelper.getCurrentUserId());
        params.put("exceptIds", ",");
        if ("交办".equals(handleTypeInput.getContent())) {
          IssueDialogs.showHostUnitDialog(getActivity(), "主办单位", params, new IssueDialogs.UnitCallback() {
            // A new host unit clears the host contacts and the joint units and contacts, since
            // each was chosen for the previous unit.
            @Override public void onUnitSelected(UnitBean item) {
              hostContactsInput.setContent("");
              handlerIds = null;
              jointlyUnitInput.setContent("");
              jointUnitIds = null;
              jointlyContactsInput.setContent("");
              jointContactIds = null;
              hostUnitInput.setContent(item.getLabel());
              selectedUnit = item;
            }
          });
        } else if ("转办".equals(handleTypeInput.getContent())) {
          IssueDialogs.showTransferUnitDialog(getActivity(), params,
              new IssueDialogs.UnitCallback() {
                @Override public void onUnitSelected(UnitBean item) {
            hostContactsInput.setContent("");
            handlerIds = null;
            jointlyUnitInput.setContent("");
            jointUnitIds = null;
            jointlyContactsInput.setContent("");
            jointContactIds = null;
            hostUnitInput.setContent(item.getLabel());
            selectedUnit = item;
          }
        });
      }
      break;
      case R.id.input_host_contacts:
        // Contacts are loaded by the selected unit's value, so a unit must be chosen first.
        if (TextUtils.isEmpty(hostUnitInput.getContent()) | selectedUnit == null) {
          ToastUtil.show("请选择单位", false);
          return;
        }
        Map<String, String> unitParams = new HashMap<String, String>();
        unitParams.put("orgId", selectedUnit.getValue());
        if ("交办".equals(handleTypeInput.getContent())) {
          IssueDialogs.showHostContactsDialog(getActivity(), "主办联系人选择", unitParams,
              new IssueDialogs.UserSelectCallback() {
                @Override public void onUsersSelected(List<User> items) {
                  // For users A (id 7) and B (id 9) this yields handlerIds "7,9," and displays the
                  // trimmed name list.
                  StringBuilder userNames = new StringBuilder();
                  handlerIds = new StringBuilder();
                  for (User user : items) {
                    userNames.append(user.getName()).append(",");
                    handlerIds.append(user.getId()).append(",");
                  }
                  hostContactsInput.setContent(AppHelper.trimTrailingComma(userNames));
                }
              });
        } else if ("转办".equals(handleTypeInput.getContent())) {
          IssueDialogs.showHostContactsDialog(getActivity(), "转办联系人选择", unitParams,
              new IssueDialogs.UserSelectCallback() {
                @Override public void onUsersSelected(List<User> items) {
                  StringBuilder userNames = new StringBuilder();
                  handlerIds = new StringBuilder();
                  for (User user : items) {
                    userNames.append(user.getName()).append(",");
                    handlerIds.append(user.getId()).append(",");
                  }
                  hostContactsInput.setContent(AppHelper.trimTrailingComma(userNames));
                }
              });
        }
        break;
      case R.id.input_jointly_unit:
        // Which warning appears follows the handle type. Any other type returns silently.
        if (selectedUnit == null || TextUtils.isEmpty(hostUnitInput.getContent())) {
          if ("交办".equals(handleTypeInput.getContent())) {
            ToastUtil.show("请选择主办单位", false);
          } else if ("转办".equals(handleTypeInput.getContent())) {
            ToastUtil.show("请选择转办单位", false);
          }
          return;
        }
        Map<String, String> coParams = new HashMap<String, String>();
        coParams.put("issueId", issue.getId());
        coParams.put("dealOrgId", AppHelper.getCurrentOrgId());
        coParams.put("userId", AppHelper.getCurrentUserId());
        // Passes the host unit's value as exceptIds for the cooperating-unit query.
        coParams.put("exceptIds", selectedUnit.getValue());
        IssueDialogs.showCooperateUnitDialog(getActivity(), handleTypeInput.getContent(), coParams,
            new IssueDialogs.UnitListCallback() {
          @Override public void onUnitsSelected(List<UnitBean> items) {
            // New joint units invalidate the joint contacts picked for the old ones.
            jointlyContactsInput.setContent("");
            jointContactIds = null;
            StringBuilder unitNames = new StringBuilder();
            jointUnitIds = new StringBuilder();
            for (UnitBean unit : items) {
              unitNames.append(unit.getLabel()).append(",");
              jointUnitIds.append(unit.getValue()).append(",");
            }
            jointlyUnitInput.setContent(AppHelper.trimTrailingComma(unitNames));
          }
        });
        break;
      case R.id.input_jointly_contacts:

        // Joint contacts need at least one cooperating unit id.
        if ((TextUtils.isEmpty(jointlyUnitInput.getContent()) && jointUnitIds == null) || jointUnitIds.length() == 0) {
          ToastUtil.show("请选择协办单位", false);
          return;
        }
        Map<String, String> jointParams = new HashMap<String, String>();
        // All chosen joint unit ids go as one comma-separated orgId, e.g. "3,5".
        jointParams.put("orgId", AppHelper.trimTrailingComma(jointUnitIds));
        IssueDialogs.showHostContactsDialog(getActivity(), "协办联系人选择", jointParams,
            new IssueDialogs.UserSelectCallback() {
          @Override public void onUsersSelected(List<User> items) {
            StringBuilder userNames = new StringBuilder();
            jointContactIds = new StringBuilder();
            for (User user : items) {
              userNames.append(user.getName()).append(",");
              jointContactIds.append(user.getId()).append(",");
            }
            jointlyContactsInput.setContent(AppHelper.trimTrailingComma(userNames));
          }
        });
        break;
      case R.id.input_feedback_mode:
        IssueDialogs.showDictDialog(getActivity(), "反馈方式", new IssueDialogs.OptionCallback() {
          @Override public void onSelected(String text, PropertyDict item) {
            feedbackType = item;
            feedbackModeInput.setContent(text);
            // Choosing "其他" reveals a free-text field. submit sends that text only while "其他" is
            // selected and the text is non-empty.
            if ("其他".equals(text)) {
              feedbackOtherInput.setVisibility(View.VISIBLE);
            } else {
              feedbackOtherInput.setVisibility(View.GONE);
            }
          }
        });
        break;
      case R.id.input_opinions_work_attitude:
        IssueDialogs.showDictDialog(getActivity(), "反映人意见", new IssueDialogs.OptionCallback() {
          @Override public void onSelected(String text, PropertyDict item) {
            helpPersonAdvice = item;
            workAttitudeInput.setContent(text);
            if ("其他".equals(text)) {
              attitudeOtherInput.setVisibility(View.VISIBLE);
            } else {
              attitudeOtherInput.setVisibility(View.GONE);
            }
          }
        });
        break;
      case R.id.input_delay:
        // getDelayDays maps these labels to day counts for submit.
        List<String> delayOptions = Arrays.asList("一天", "三天", "五天");
        DialogUtils.showSingleOptionDialog(getActivity(), delayOptions,
            "延期时间选择", new SingleOptionDialog.SingleOptionDialogListener() {
          @Override public void onSingleOptionItemSelected(String text, int which) {
            delayInput.setContent(text);
          }
        });
        break;
    }
  }

  /**
   * In 转办 mode the picker is opened with mode 2 and the year and day strings are stored joined by
   * a space. Otherwise mode 1 is used and only the year string is stored.
   */
  private void showDatePicker(final InputView input) {
    if ("转办".equals(handleTypeInput.getContent())) {
      DialogUtils.showDatePickerDialog(getActivity(), 2, new Date(), new DatePickerDialog.DatePickerListener() {
        @Override public void onDatePickResult(String year, String month, String day, Date date) {
          input.setContent(year + " " + day);
        }
      });
    } else {
      DialogUtils.showDatePickerDialog(getActivity(), 1, new Date(), new DatePickerDialog.DatePickerListener() {
        @Override public void onDatePickResult(String year, String month, String day, Date date) {
          input.setContent(year);
        }
      });
    }
  }

  /**
   * Offers "是" and "否" and writes the choice into the input. submit maps "是" to true or "1" and
   * anything else to false or "".
   */
  private void showYesNoDialog(final InputView input, String title) {
    List<String> yesOnNoOptions = new ArrayList<String>();
    yesOnNoOptions.add("是");
    yesOnNoOptions.add("否");
    DialogUtils.showSingleOptionDialog(getActivity(), yesOnNoOptions,
        title, new SingleOptionDialog.SingleOptionDialogListener() {
      @Override public void onSingleOptionItemSelected(String text, int which) {
        input.setContent(text);
      }
    });
  }

  /**
   * The options exist only after buttonPermission was parsed. With an empty list, the permission
   * request is retried and nothing is shown.
   */
  private void showHandleTypeDialog() {
    if (handleTypeOptions != null && handleTypeOptions.size() != 0) {
      DialogUtils.showSingleOptionDialog(getActivity(), handleTypeOptions,
          "请选择操作类型", new SingleOptionDialog.SingleOptionDialogListener() {
        @Override public void onSingleOptionItemSelected(String text, int which) {
          handleTypeInput.setContent(text);
          // Each branch retitles the shared handler, phone, recorder and time inputs and sets the
          // action URL. Only 办理 shows handleLayout, only 交办 and 转办 show assignLayout, and only
          // 延期申请 shows the delay input.
          if ("办理".equals(text)) {
            endTimeInput.setVisibility(View.VISIBLE);

            handlerInput.setTitle("承办人：");
            handlerPhoneInput.setTitle("联系电话：");
            recorderInput.setTitle("办理结果：");
            endTimeInput.setTitle("办结时间：");
            endTimeInput.setVisibility(View.VISIBLE);
            reportUnitInput.setVisibility(View.GONE);
            assignLayout.setVisibility(View.GONE);
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.VISIBLE);
            endTimeInput.setVisibility(View.VISIBLE);
            // buttonPermission is non-null here because options are built only after it is set.
            // The xbDeal flag picks the cooperating-handle action over the normal one.
            if (buttonPermission.isXbDealRadio()) {
              issueActionName = getString(R.string.action_todo_issue_xbHandleIssue);
            } else {
              issueActionName = getString(R.string.action_todo_issue_handleIssue);
            }
          } else if ("回退".equals(text)) {
            handlerInput.setTitle("回退人：");
            handlerPhoneInput.setTitle("联系电话：");
            recorderInput.setTitle("回退意见：");
            endTimeInput.setVisibility(View.GONE);
            reportUnitInput.setVisibility(View.GONE);
            assignLayout.setVisibility(View.GONE);
            issueActionName = getString(R.string.action_to_issue_back);
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.GONE);
          } else if ("上报".equals(text)) {
            issueActionName = getString(R.string.action_issue_handle);
            handlerInput.setTitle("上报人：");
            handlerPhoneInput.setTitle("联系电话：");
            endTimeInput.setTitle("上报时间：");
            reportUnitInput.setTitle("上报单位：");
            recorderInput.setTitle("上报意见：");
            endTimeInput.setVisibility(View.VISIBLE);
            reportUnitInput.setVisibility(View.GONE);
            assignLayout.setVisibility(View.GONE);
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.GONE);
          } else if ("上报乡镇".equals(text)) {
            issueActionName = getString(R.string.action_issue_report);
            endTimeInput.setVisibility(View.VISIBLE);
            handlerInput.setTitle("上报人：");
            handlerPhoneInput.setTitle("联系电话：");
            endTimeInput.setTitle("上报时间：");
            recorderInput.setTitle("上报意见：");
            reportUnitInput.setVisibility(View.GONE);
            assignLayout.setVisibility(View.GONE);
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.GONE);
          } else if ("办结".equals(text)) {
            issueActionName = getString(R.string.action_issue_deal);
            handlerInput.setTitle("办结人：");
            endTimeInput.setTitle("办结时间：");
            reportUnitInput.setTitle("办结单位：");
            recorderInput.setTitle("办结内容：");
            endTimeInput.setVisibility(View.VISIBLE);
            reportUnitInput.setVisibility(View.VISIBLE);
            assignLayout.setVisibility(View.GONE);
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.GONE);
          } else if ("交办".equals(text)) {//交办
            handlerInput.setTitle("交办人：");
            assignLayout.setVisibility(View.VISIBLE);
            reportUnitInput.setVisibility(View.GONE);
            issueActionName = getString(R.string.action_issue_assign_issue);
            endTimeInput.setTitle("交办时间：");
            recorderInput.setTitle("交办意见：");
            hostUnitInput.setTitle("主办单位：");
            hostContactsInput.setTitle("主办联系人");
            endTimeInput.setVisibility(View.VISIBLE);
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.GONE);
          } else if ("延期申请".equals(text)) {
            handlerInput.setTitle("经手人：");
            handlerPhoneInput.setTitle("联系电话：");
            recorderInput.setTitle("续报理由：");
            endTimeInput.setVisibility(View.GONE);
            reportUnitInput.setVisibility(View.GONE);
            assignLayout.setVisibility(View.GONE);
            delayInput.setVisibility(View.VISIBLE);
            handleLayout.setVisibility(View.GONE);
            issueActionName = getString(R.string.action_to_issue_delay);
          } else if ("批示".equals(text)) {
            handlerInput.setTitle("批示人：");
            handlerPhoneInput.setTitle("联系电话：");
            recorderInput.setTitle("批示内容：");
            endTimeInput.setVisibility(View.GONE);
            reportUnitInput.setVisibility(View.GONE);
            assignLayout.setVisibility(View.GONE);
            delayInput.setVisibility(View.GONE);
            issueActionName = getString(R.string.action_issue_instruct);
            handleLayout.setVisibility(View.GONE);
          } else if ("转办".equals(text)) {
            handlerInput.setTitle("转办人：");
            assignLayout.setVisibility(View.VISIBLE);
            reportUnitInput.setVisibility(View.GONE);
            issueActionName = getString(R.string.action_todo_issue_transferIssue);
            endTimeInput.setTitle("转办时间：");
            recorderInput.setTitle("转办意见：");
            hostUnitInput.setTitle("转办单位：");
            hostContactsInput.setTitle("转办联系人");
            delayInput.setVisibility(View.GONE);
            handleLayout.setVisibility(View.GONE);
            endTimeInput.setVisibility(View.VISIBLE);
          }
        }
      });
    } else {
      // Retries the permission load so options can appear on a later tap.
      loadPermission();
    }
  }

  /**
   * Code 1092 with an OK result delivers selected image paths under "return_image_path". Code 819
   * with OK asks the attachment view to add its captured file. Other results only reach the
   * default handler.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 1092 && resultCode == Activity.RESULT_OK) {
      ArrayList<String> returnPaths = data.getStringArrayListExtra("return_image_path");
      if (null != returnPaths) {
        ArrayList<AttachFile> attachFiles = new ArrayList<AttachFile>();
        for (String path : returnPaths) {
          File file = new File(path);
          AttachFile attachFile = new AttachFile();
          attachFile.setAttachFileByFile(file);
          attachFiles.add(attachFile);
        }
        attachmentView.addAttachFiles(attachFiles);
      }
    }
    if (requestCode == 819 && resultCode == Activity.RESULT_OK) {
      attachmentView.addCapturedFile();
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Checks that an operation is chosen and the attachments fit the size limit. Then builds common
   * parameters, runs the checks for the chosen operation, renames attachments again for upload and
   * posts them to issueActionName. Any failed check shows a toast and returns with the attachments
   * under their original names.
   */
  private void submit() {
    if (TextUtils.isEmpty(handleTypeInput.getContent())) {
      ToastUtil.show("请选择操作类型", false);
      return;
    }
    // The local list named attachmentFiles hides the field of the same name. collectAttachments
    // fills this list and the field separately.
    Map<String, String> map = new HashMap<String, String>();
    List<File> attachmentFiles = new ArrayList<File>();
    // This pass is only for measuring. The renames are undone just below before any check can
    // return.
    collectAttachments(attachmentFiles);
    // Sizes add up as long values into an int. For example, three 3 MiB files total 9,437,184
    // bytes, over the limit.
    int length = 0;
    if (attachmentFiles.size() > 0) {
      for (File f : attachmentFiles) {
        length += f.length();
      }
    }
    restoreAttachmentNames();
    // Any total above 8 MiB (8,388,608 bytes) is rejected.
    if (length > 8 * 1024 * 1024) {
      ToastUtil.show(getString(R.string.attachment_total_size), false);
      return;
    }
    // Parameters sent for every operation: user, handler name and phone, issue id, issue step id
    // as keyId, and dealing organisation.
    map.put("userId", CommonVariable.currentUser.getId());
    map.put("operation.dealUserName", handlerInput.getContent());
    map.put("operation.mobile", handlerPhoneInput.getContent());
    map.put("operation.issueId", issue.getId());
    map.put("keyId", issue.getIssueStep().getId());
    map.put("dealOrgId", CommonVariable.currentUser.getOrganization().getId());
    // 办结 needs a time and either a recording or non-blank text. It also sends the current
    // organisation's name.
    if (issueActionName.equals(getString(R.string.action_issue_deal))) {
      if (TextUtils.isEmpty(endTimeInput.getContent())) {
        ToastUtil.show("请选择时间！", false);
        return;
      }
      // A recording alone satisfies the content rule. Text counts only if it is non-blank after
      // trimming.
      if (recorderInput.getRecorders().size() == 0
          && recorderInput.getText().toString().trim().length() < 1) {
        ToastUtil.show(getString(R.string.issue_operation_opinions), false);
        return;
      }
      map.put("operation.createDate", endTimeInput.getContent());
      map.put("operation.issueIsEmergency", "true");
      map.put("selectOrgName", CommonVariable.currentUser.getOrganization().getOrgName());
    } else if (issueActionName.equals(getString(R.string.action_issue_assign_issue))) {
      if (TextUtils.isEmpty(endTimeInput.getContent())) {
        ToastUtil.show("请选择交办时间！", false);
        return;
      }
      map.put("operation.createDate", endTimeInput.getContent());
      if (recorderInput.getRecorders().size() == 0
          && recorderInput.getText().toString().trim().length() < 1) {
        ToastUtil.show(getString(R.string.issue_operation_opinions), false);
        return;
      }
      if (TextUtils.isEmpty(endDaysInput.getContent())) {
        ToastUtil.show("请输入办理期限", false);
        return;
      }
      if (isEndDaysOutOfRange()) {
        ToastUtil.show("办理期限取值范围0--200", false);
        return;
      }
      if (TextUtils.isEmpty(hostUnitInput.getContent())) {
        ToastUtil.show("请选择主办单位", false);
        return;
      }
      // Importance and special operation default to "否", so they send "false" and "" unless
      // changed.
      if ("是".equals(importanceInput.getContent())) {
        map.put("businessApi.isImportantDocument", "true");
      } else {
        map.put("businessApi.isImportantDocument", "false");
      }
      if ("是".equals(specialOperationInput.getContent())) {
        map.put("operation.flag", "1");
      } else {
        map.put("operation.flag", "");
      }
      // Fixed flag values sent with every assignment.
      map.put("businessApi.assignFlag", "0");
      map.put("businessApi.leadershipInstruction", "");
      map.put("operation.deadlineDays", endDaysInput.getContent());

      // Host contacts are optional. messageMainIds is sent only when some were picked.
      if (null != selectedUnit) {
        map.put("targeOrgId", selectedUnit.getValue());
      }

      if (null != handlerIds && handlerIds.length() > 0) {
        map.put("messageMainIds", AppHelper.trimTrailingComma(handlerIds));
      }

      // Joint ids are sent only with the box checked and only when non-empty.
      if (jointEnforcement) {
        if (null != jointUnitIds && jointUnitIds.length() > 0) {
          map.put("tellOrgIds", AppHelper.trimTrailingComma(jointUnitIds));
        }
        if (null != jointContactIds && jointContactIds.length() > 0) {
          map.put("messageCcIds", AppHelper.trimTrailingComma(jointContactIds));
        }
      }
    } else if ("上报".equals(handleTypeInput.getContent()) || "上报乡镇".equals(handleTypeInput.getContent())) {
      if (TextUtils.isEmpty(endTimeInput.getContent())) {
        ToastUtil.show("请选择上报时间！", false);
        return;
      }
      map.put("operation.createDate", endTimeInput.getContent());
      if (recorderInput.getRecorders().size() == 0
          && recorderInput.getText().toString().trim().length() < 1) {
        ToastUtil.show("请输入上报意见", false);
        return;
      }
    } else if ("批示".equals(handleTypeInput.getContent())) {
      if (recorderInput.getRecorders().size() == 0
          && TextUtils.isEmpty(recorderInput.getText())) {
        ToastUtil.show("请输入批示内容", false);
        return;
      }
    } else if ("回退".equals(handleTypeInput.getContent())) {
      if (recorderInput.getRecorders().size() == 0
          && TextUtils.isEmpty(recorderInput.getText())) {
        ToastUtil.show("请输入回退意见", false);
        return;
      }
      // The 回退 deadline is fixed at five days.
      map.put("operation.deadlineDays", "5");
    } else if ("延期申请".equals(handleTypeInput.getContent())) {
      if (recorderInput.getRecorders().size() == 0
          && TextUtils.isEmpty(recorderInput.getText())) {
        ToastUtil.show("请输入续报理由", false);
        return;
      }
      if (TextUtils.isEmpty(delayInput.getContent())) {
        ToastUtil.show("请选择延期时间", false);
        return;
      }
      // Sends "1", "3" or "5" from the chosen delay label.
      map.put("operation.deadlineDays", getDelayDays());
    } else if ("办理".equals(handleTypeInput.getContent())) {
      if (TextUtils.isEmpty(leadershipOpinionInput.getContent())) {
        ToastUtil.show("请输入领导意见", false);
        return;
      }
      if (TextUtils.isEmpty(undertakeDepartInput.getContent())) {
        ToastUtil.show("请输入承办科室", false);
        return;
      }
      if (recorderInput.getRecorders().size() == 0
          && TextUtils.isEmpty(recorderInput.getText())) {
        ToastUtil.show("请输入办理结果", false);
        return;
      }
      if (TextUtils.isEmpty(feedbackModeInput.getContent())) {
        ToastUtil.show("请选择反馈方式", false);
        return;
      }

      if (!AppHelper.isFunctionalDepartment()
          && TextUtils.isEmpty(workAttitudeInput.getContent())) {
        ToastUtil.show("请选择工作态度意见", false);
        return;
      }
      if (TextUtils.isEmpty(issuingLeadershipInput.getContent())) {
        ToastUtil.show("请输入签发领导", false);
        return;
      }
      if (TextUtils.isEmpty(startTimeInput.getContent())) {
        ToastUtil.show("请选择签发时间", false);
        return;
      }
      if (TextUtils.isEmpty(endTimeInput.getContent())) {
        ToastUtil.show("请输入办结时间", false);
        return;
      }

      map.put("issueDeal.isHost", "1");
      map.put("issueDeal.leaderOpinion", leadershipOpinionInput.getContent());
      map.put("issueDeal.undertakeDepartment", undertakeDepartInput.getContent());
      map.put("issueDeal.issueLeader", issuingLeadershipInput.getContent());
      map.put("issueDeal.issueDate", startTimeInput.getContent());
      map.put("issueDeal.endDate", endTimeInput.getContent());
      // feedbackType is set only by the dialog that also fills feedbackModeInput, so passing the
      // emptiness check means the dialog ran. helpPersonAdvice pairs with workAttitudeInput the
      // same way.
      map.put("issueDeal.feedbackTypeId", feedbackType.getId());
      if (!AppHelper.isFunctionalDepartment()) {
        map.put("issueDeal.helpPersonAdviceId", helpPersonAdvice.getId());
      }

      // The "other" texts are sent only alongside the "其他" choice.
      if ("其他".equals(feedbackModeInput.getContent())
          && !TextUtils.isEmpty(feedbackOtherInput.getContent())) {
        map.put("issueDeal.feedbackTypeOther", feedbackOtherInput.getContent());
      }
      if ("其他".equals(workAttitudeInput.getContent())
          && !TextUtils.isEmpty(attitudeOtherInput.getContent())) {
        map.put("issueDeal.helpPersonAdviceOther", attitudeOtherInput.getContent());
      }
    } else if ("转办".equals(handleTypeInput.getContent())) {
      if (TextUtils.isEmpty(endTimeInput.getContent())) {
        ToastUtil.show("请选择转办时间！", false);
        return;
      }
      map.put("operation.createDate", endTimeInput.getContent());
      if (TextUtils.isEmpty(endDaysInput.getContent())) {
        ToastUtil.show("请输入办理期限", false);
        return;
      }
      if (isEndDaysOutOfRange()) {
        ToastUtil.show("办理期限取值范围0--200", false);
        return;
      }
      if (TextUtils.isEmpty(hostUnitInput.getContent())) {
        ToastUtil.show("请选择转办单位", false);
        return;
      }
      if (recorderInput.getRecorders().size() == 0
          && recorderInput.getText().toString().trim().length() < 1) {
        ToastUtil.show("请输入转办意见", false);
        return;
      }
      if ("是".equals(importanceInput.getContent())) {
        map.put("businessApi.isImportantDocument", "true");
      } else {
        map.put("businessApi.isImportantDocument", "false");
      }
      if ("是".equals(specialOperationInput.getContent())) {
        map.put("operation.flag", "1");
      } else {
        map.put("operation.flag", "");
      }
      map.put("targeOrgId", selectedUnit.getValue());
      map.put("businessApi.assignFlag", "0");
      map.put("businessApi.leadershipInstruction", "");
      map.put("operation.deadlineDays", endDaysInput.getContent());
      if (null != selectedUnit) {
        map.put("targeOrgId", selectedUnit.getValue());
      }

      if (null != handlerIds && handlerIds.length() > 0) {
        map.put("messageMainIds", AppHelper.trimTrailingComma(handlerIds));
      }

      if (jointEnforcement) {
        if (null != jointUnitIds && jointUnitIds.length() > 0) {
          map.put("tellOrgIds", AppHelper.trimTrailingComma(jointUnitIds));
        }
        if (null != jointContactIds && jointContactIds.length() > 0) {
          map.put("messageCcIds", AppHelper.trimTrailingComma(jointContactIds));
        }
      }
    }
    // The first pass's renames were undone before validation, so attachments are collected and
    // renamed again for the upload. The list is cleared first because collectAttachments appends.
    attachmentFiles.clear();
    collectAttachments(attachmentFiles);
    // 办结 and 办理 need at least one image among the upload files. Encoded names keep their
    // extension, so the check still works.
    if ("办结".equals(handleTypeInput.getContent()) || "办理".equals(handleTypeInput.getContent())) {
      boolean isHasPicture = false;
      for (File eachFile : attachmentFiles) {
        if ((FileTypeUtils.isImageFile(eachFile.getPath()))) {
          isHasPicture = true;
        }
      }
      if (!isHasPicture) {
        restoreAttachmentNames();
        ToastUtil.show("请添加至少一张图片", false);
        return;
      }
    }
    // With only recordings and no text, a standard recording note is put in the text so
    // operation.content is not empty.
    if (recorderInput.getRecorders().size() > 0
        && TextUtils.isEmpty(recorderInput.getText())) {
      recorderInput.setText(getString(R.string.recording_attachment));
    }
    map.put("operation.content", recorderInput.getText());
    // Stays disabled until either callback runs, which blocks repeat submissions while the request
    // is in flight.
    submitButton.setEnabled(false);
    HttpClientManager.init(getActivity()).sendRequestWithProgress(new HttpSender(getActivity(),
        HttpClientManager.getInstance().getHttpClient(), issueActionName,
        ParamEncoder.encode(map), attachmentFiles, false, true, new EventRecorder() {
      // Both callbacks re-enable the button and rename attachments back before handling the reply.
      @Override public void recordEvent(String info, int... what) {
        submitButton.setEnabled(true);
        restoreAttachmentNames();
        try {
          JSONObject result = new JSONObject(info);
          // A reply with "flag" true closes the screen. A false flag shows a generic toast.
          // Unparsable JSON shows the exception text.
          if (result.getBoolean("flag")) {
            ToastUtil.show("操作成功", false);
            getActivity().finish();
          } else {
            ToastUtil.show("未知异常", false);
          }
        } catch (JSONException e) {
          e.printStackTrace();
          ToastUtil.show(e.toString(), false);
        }
      }

      // Shows the transport error text; the form stays filled for a retry.
      @Override public void recordError(String info, int... what) {
        submitButton.setEnabled(true);
        restoreAttachmentNames();
        ToastUtil.show(info, false);
      }
    }, 0));
  }

  /**
   * Posts user, organisation and issue step id to a permission action. For the
   * "issue_charge_back_audit" type the request and the reply key both differ. On success the reply
   * becomes buttonPermission and the option list is built. Parse failures are only printed, which
   * leaves the options empty.
   */
  private void loadPermission() {
    String action = "";
    // The same type test picks the reply object below, so the request and parsing stay paired.
    if ("issue_charge_back_audit".equals(issueType)) {
      action = getString(R.string.action_returnIssueBtnPermission);
    } else {
      action = getString(R.string.action_do_issue_permission);
    }
    Map<String, String> params = new HashMap<String, String>(3);
    params.put("userId", AppHelper.getCurrentUserId());
    params.put("dealOrgId", AppHelper.getCurrentOrgId());
    params.put("keyId", issue.getIssueStep().getId());
    HttpClientManager.init(getActivity()).sendRequestWithProgress(new HttpSender(getActivity(),
        HttpClientManager.getInstance().getHttpClient(), action,
        ParamEncoder.encode(params), null, false, true, new EventRecorder() {
      @Override public void recordEvent(String info, int... what) {
        try {
          JSONObject jsonResult = new JSONObject(info);
          JSONObject result;
          if ("issue_charge_back_audit".equals(issueType)) {
            result = jsonResult.getJSONObject("returnIssueBtn");
          } else {
            result = jsonResult.getJSONObject("issueBtnPermission");
          }
          String jsonIssueBtnPermission = result.toString();
          buttonPermission = JsonUtils.fromJson(jsonIssueBtnPermission, IssueBtnPermission.class);
          // Options are built only from a parsed permission object.
          if (null != buttonPermission) {
            buildHandleTypeOptions();
          }
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }

      @Override public void recordError(String info, int... what) {
        ToastUtil.show(info, false);
      }
    }, 0));
  }

  /**
   * Appends one label per granted flag in a fixed order. Either deal flag grants 办理, and
   * showHandleTypeDialog later tells them apart. The list is appended to, not rebuilt.
   */
  private void buildHandleTypeOptions() {
    if (buttonPermission.isDealRadio() || buttonPermission.isXbDealRadio()) {
      handleTypeOptions.add("办理");
    }
    if (buttonPermission.isBackToRadio()) {
      handleTypeOptions.add("回退");
    }
    if (buttonPermission.isReportRadio()) {
      handleTypeOptions.add("上报");
    }
    if (buttonPermission.isReportXZRadio()) {
      handleTypeOptions.add("上报乡镇");
    }
    if (buttonPermission.isZjhfRadio()) {
      handleTypeOptions.add("办结");
    }
    if (buttonPermission.isJbRadio()) {
      handleTypeOptions.add("交办");
    }
    if (buttonPermission.isYqsqRadio()) {
      handleTypeOptions.add("延期申请");
    }
    if (buttonPermission.isPsRadio()) {
      handleTypeOptions.add("批示");
    }
    if (buttonPermission.isZbRadio()) {
      handleTypeOptions.add("转办");
    }
  }

  /**
   * True when the deadline field is not a whole number from 0 to 200.
   */
  private boolean isEndDaysOutOfRange() {
    try {
      // "0" and "200" pass and "201" fails. An empty or non-numeric value throws and counts as out
      // of range.
      int days = Integer.parseInt(endDaysInput.getContent());
      return days > 200 || days < 0;
    } catch (NumberFormatException e) {
      return true;
    }
  }

  /**
   * Maps the delay label to a day count. "一天" gives "1", "三天" gives "3", and any other content,
   * including "五天", gives "5".
   */
  public String getDelayDays() {
    if ("一天".equals(delayInput.getContent())) {
      return "1";
    } else if ("三天".equals(delayInput.getContent())) {
      return "3";
    } else {
      return "5";
    }
  }
}
