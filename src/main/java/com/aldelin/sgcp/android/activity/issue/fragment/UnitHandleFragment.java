/*
 * Simplest handling form, where only a withdrawal reason is entered. validate requires it, and
 * buildParams sends it as the operation content with the current user's ids and contact details
 * and a fixed deadline of five days.
 */
package com.aldelin.sgcp.android.activity.issue.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.InputView;

import java.util.HashMap;

public class UnitHandleFragment extends Fragment implements HandleForm {

  private InputView withdrawalReasonInput;

  /**
   * Reused across calls; buildParams clears it first so no keys from an earlier call remain.
   */
  private final HashMap<String, String> params = new HashMap<>();

  public static UnitHandleFragment newInstance(Bundle args) {
    UnitHandleFragment fragment = new UnitHandleFragment();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_unit_handle, container, false);
    initViews(root);
    return root;
  }

  private void initViews(View root) {
    withdrawalReasonInput = (InputView) root.findViewById(R.id.input_withdrawal_reason);
  }

  @Override
  public boolean validate() {
    if (TextUtils.isEmpty(withdrawalReasonInput.getContent())) {
      ToastUtil.show("请输入退办理由", false);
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
    params.put("operation.content",withdrawalReasonInput.getContent());
    params.put("operation.dealUserName",AppHelper.getCurrentUserName());
    // No delay is chosen on this form, so the deadline is always "5", the same count the
    // county-level form sends for its five-day option.
    params.put("operation.deadlineDays","5");
    return params;
  }
}
