/*
 * Closing-audit handling form: it collects a feedback person, an evaluation text and two
 * dictionary-picked opinions, then turns them into request parameters for a caller that drives it
 * through HandleForm. Picking an opinion in a dialog stores the chosen PropertyDict and shows its
 * text, and choosing "其他" reveals a matching free-text field. Callers should run validate before
 * buildParams, because buildParams reads the ids of both stored options and only validate checks
 * that both were picked.
 */
package com.aldelin.sgcp.android.activity.issue.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.IssueDialogs;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.InputView;

import java.util.HashMap;

public class ClosingAuditHandleFragment extends Fragment
    implements View.OnClickListener, HandleForm {

  private InputView feedbackPeopleInput;
  private InputView workAttitudeInput;
  private InputView handleAttitudeInput;
  private InputView evaluateInput;

  /** 工作态度意见“其他”类型 */
  private InputView workAttitudeOtherInput;

  /** 处理结果意见"其他"类型 */
  private InputView handleAttitudeOtherInput;

  /**
   * Dictionary entries from the last pick in each opinion dialog; they stay null until the user
   * picks, and their ids, not the displayed text, are what get submitted.
   */
  private PropertyDict workAttitudeOption;
  private PropertyDict handleAttitudeOption;

  /**
   * One map reused by every buildParams call: it is cleared and refilled, so a map returned
   * earlier changes when buildParams runs again.
   */
  private final HashMap<String, String> params = new HashMap<>();

  public static ClosingAuditHandleFragment newInstance(Bundle arg) {
    ClosingAuditHandleFragment fragment = new ClosingAuditHandleFragment();
    fragment.setArguments(arg);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_closing_audit_handle, container, false);
    initViews(root);
    return root;
  }

  private void initViews(View root) {
    feedbackPeopleInput = (InputView) root.findViewById(R.id.input_feedback_people);

    workAttitudeInput = (InputView) root.findViewById(R.id.input_work_attitude);
    workAttitudeInput.setOnClickListener(this);

    handleAttitudeInput = (InputView) root.findViewById(R.id.input_handle_attitude);

    handleAttitudeInput.setOnClickListener(this);
    evaluateInput = (InputView) root.findViewById(R.id.input_evaluate);

    workAttitudeOtherInput = (InputView) root.findViewById(R.id.input_work_attitude_other);
    handleAttitudeOtherInput = (InputView) root.findViewById(R.id.input_handle_attitude_other);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.input_work_attitude:
        IssueDialogs.showDictDialog(getActivity(), "反映人意见", new IssueDialogs.OptionCallback() {
          @Override
          public void onSelected(String value, PropertyDict option) {
            workAttitudeOption = option;
            workAttitudeInput.setContent(value);
            // The free-text field is shown only while "其他" is the selection; switching away hides
            // it but keeps whatever was typed in it.
            if ("其他".equals(value)) {
              workAttitudeOtherInput.setVisibility(View.VISIBLE);
            } else {
              workAttitudeOtherInput.setVisibility(View.GONE);
            }
          }
        });
        break;

      case R.id.input_handle_attitude:
        IssueDialogs.showDictDialog(getActivity(), "反映人意见", new IssueDialogs.OptionCallback() {
          @Override
          public void onSelected(String value, PropertyDict option) {
            handleAttitudeOption = option;
            handleAttitudeInput.setContent(value);
            if ("其他".equals(value)) {
              handleAttitudeOtherInput.setVisibility(View.VISIBLE);
            } else {
              handleAttitudeOtherInput.setVisibility(View.GONE);
            }
          }
        });
        break;
    }
  }

  @Override
  public boolean validate() {
    // Checks run in a fixed order and stop at the first failure, so only one toast appears; e.g.
    // with both the feedback person and the evaluation empty, only the feedback-person message is
    // shown.
    if (TextUtils.isEmpty(feedbackPeopleInput.getContent())) {
      ToastUtil.show("反馈人不能为空", false);
      return false;
    }
    if (TextUtils.isEmpty(evaluateInput.getContent())) {
      ToastUtil.show("评价内容不能为空", false);
      return false;
    }
    // Both the shown text and the stored option are required, because buildParams calls getId on
    // the option.
    if (TextUtils.isEmpty(workAttitudeInput.getContent()) || workAttitudeOption == null) {
      ToastUtil.show("请选择工作态度意见", false);
      return false;
    }
    if (TextUtils.isEmpty(handleAttitudeInput.getContent()) || handleAttitudeOption == null) {
      ToastUtil.show("请选择办理结果意见", false);
      return false;
    }
    return true;
  }

  @Override
  public HashMap<String, String> buildParams() {
    params.clear();
    params.put("userId",AppHelper.getCurrentUserId());
    params.put("dealOrgId",AppHelper.getCurrentOrgId());
    params.put("operation.mobile",AppHelper.getCurrentUserMobile());
    params.put("operation.content",evaluateInput.getContent());
    params.put("operation.dealUserName",AppHelper.getCurrentUserName());
    params.put("issueConfirmationApi.feedbackPerson", feedbackPeopleInput.getContent());
    params.put("issueConfirmationApi.serviceAttitudeOpinionId", workAttitudeOption.getId());
    params.put("issueConfirmationApi.managementOpinionId", handleAttitudeOption.getId());

    // Free text for "其他" is sent only while that is still the displayed choice and the field is
    // non-empty, so text left behind in a hidden field is dropped.
    if ("其他".equals(workAttitudeInput.getContent())) {
      if (!TextUtils.isEmpty(workAttitudeOtherInput.getContent())) {
        params.put("issueConfirmationApi.attitudeOpinionOther",workAttitudeOtherInput.getContent());
      }
    }

    if ("其他".equals(handleAttitudeInput.getContent())) {
      if (!TextUtils.isEmpty(handleAttitudeOtherInput.getContent())) {
        params.put("issueConfirmationApi.managementOpinionOther",handleAttitudeOtherInput.getContent());
      }
    }

    return params;
  }
}
