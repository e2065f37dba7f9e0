/*
 * County-level handling form: the user picks a delay of one, three or five days from a
 * single-choice dialog and types a withdrawal reason. validate requires both, and buildParams
 * sends the reason as the operation content, together with the current user's details and the
 * delay converted to a day count.
 */
package com.aldelin.sgcp.android.activity.issue.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.InputView;

import java.util.Arrays;
import java.util.HashMap;

public class CountyLevelHandleFragment extends Fragment
    implements View.OnClickListener, HandleForm {

  private InputView delayTimeInput;
  private InputView withdrawalReasonInput;

  /**
   * Cleared and refilled on each buildParams call rather than replaced, so the caller always gets
   * back the same instance.
   */
  private final HashMap<String, String> params = new HashMap<>();

  public static CountyLevelHandleFragment newInstance(Bundle args) {
    CountyLevelHandleFragment fragment = new CountyLevelHandleFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_county_level_handle, container, false);
    initViews(root);
    return root;
  }

  private void initViews(View root) {
    delayTimeInput = (InputView) root.findViewById(R.id.input_delay_time);
    withdrawalReasonInput = (InputView) root.findViewById(R.id.input_withdrawal_reason);
    delayTimeInput.setOnClickListener(this);
  }

  @Override
  public boolean validate() {
    if (TextUtils.isEmpty(delayTimeInput.getContent())) {
      ToastUtil.show("请输入延期时间", false);
      return false;
    }
    if (TextUtils.isEmpty(withdrawalReasonInput.getContent())) {
      ToastUtil.show("请输入退办理由", false);
      return false;
    }
    return true;
  }

  @Override
  public HashMap<String, String> buildParams() {
    // userId, dealOrgId, mobile and dealUserName come from the logged-in user via AppHelper, not
    // from the form.
    params.clear();
    params.put("userId",AppHelper.getCurrentUserId());
    params.put("dealOrgId",AppHelper.getCurrentOrgId());
    params.put("operation.mobile",AppHelper.getCurrentUserMobile());
    params.put("operation.content",withdrawalReasonInput.getContent());
    params.put("operation.dealUserName",AppHelper.getCurrentUserName());
    params.put("operation.deadlineDays", toDeadlineDays(delayTimeInput.getContent()));
    return params;
  }

  /**
   * Maps a dialog label to its day count: "一天" gives "1" and "三天" gives "3"; "五天" and any other
   * text, including null or empty, give "5".
   */
  private String toDeadlineDays(String selection) {
    if ("一天".equals(selection)) {
      return "1";
    }
    if ("三天".equals(selection)) {
      return "3";
    }
    if ("五天".equals(selection)) {
      return "5";
    }
    return "5";
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.input_delay_time:
        DialogUtils.showSingleOptionDialog(getActivity(),Arrays.asList("一天", "三天", "五天"),
            "延期时间选择", new SingleOptionDialog.SingleOptionDialogListener() {
              @Override
              public void onSingleOptionItemSelected(String language, int position) {
                // The chosen label is stored as the field's text and is later converted by
                // toDeadlineDays; the position index is not used.
                delayTimeInput.setContent(language);
              }
            });
        break;
    }
  }
}
