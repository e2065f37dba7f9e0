/*
 * Lets the current user choose a handling operation for one issue and submit it. The keyId and
 * issueId arrive as intent extras from start and are read in onCreate. On each resume until
 * options exist, the activity asks the server for the allowed operations. The first operation is
 * preselected, which writes its label into operateInput and swaps in the matching HandleForm
 * fragment. On submit, the form is validated, the endpoint is chosen from the label in
 * operateInput, and the form's params are sent together with both ids; the activity finishes when
 * the response's flag is true. The label in operateInput and handleFragment are the shared state
 * and are always set together by showHandleFragment.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.IssueDialogs;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.activity.issue.bean.PendingIssueBtn;
import com.aldelin.sgcp.android.activity.issue.fragment.ClosingAuditHandleFragment;
import com.aldelin.sgcp.android.activity.issue.fragment.CountyLevelHandleFragment;
import com.aldelin.sgcp.android.activity.issue.fragment.HandleForm;
import com.aldelin.sgcp.android.activity.issue.fragment.UnitHandleFragment;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.ClickGuard;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class IssueCosingAuditHandleActivity extends AppCompatActivity
        implements View.OnClickListener, MoodlogActionBar.BackListener {

    /**
     * Sent both with the permission query in loadHandleOptions and with the submitted operation.
     */
    private String keyId;

    /**
     * Labels offered in the operation dialog. The field is assigned whatever IssueDialogs returns
     * from a parsed response, so it stays null until then, and onResume keeps retrying while it is
     * null.
     */
    private ArrayList<String> handleOptions;

    private InputView operateInput;

    /**
     * Form for the selected label, supplying validate and buildParams for submitHandle. Each
     * implementation is cast to a support Fragment when it is added, so it must be one.
     */
    private HandleForm handleFragment;

    private Button submitButton;

    private String issueId;

    /**
     * The extra keys here must match the ones read back in onCreate.
     */
    public static void start(Activity activity, String keyId, String issueId) {
        Intent intent = new Intent(activity, IssueCosingAuditHandleActivity.class);

        intent.putExtra("keyId", keyId);
        intent.putExtra("issueId", issueId);

        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_issue_cosing_audit_handle);

        // Both ids are read before onResume runs, which matters because loadHandleOptions sends
        // keyId.
        keyId = getIntent().getStringExtra("keyId");
        issueId = getIntent().getStringExtra("issueId");
        new MoodlogActionBar.Builder(this).setTitle("办理").withBackButton()
                .setBackListener(this).build();

        initViews();
    }

    private void initViews() {
        operateInput = (InputView) findViewById(R.id.input_handle_operate);
        operateInput.setOnClickListener(this);
        submitButton = (Button) findViewById(R.id.btn_submit);
        submitButton.setOnClickListener(this);
    }

    /**
     * Options load on resume until a load has succeeded. A successful load preselects the first
     * option, which replaces the current form fragment.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (handleOptions == null)
            loadHandleOptions();
    }

    @Override
    public void onBack() {
        finish();
    }

    /**
     * Posts the user id, org id and keyId to the permission action. A successful response must
     * hold a "pendingIssueBtn" object, which is mapped to PendingIssueBtn and turned into option
     * labels. On an error callback the message is toasted and handleOptions is left unchanged.
     */
    private void loadHandleOptions() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("userId", AppHelper.getCurrentUserId());
        params.put("dealOrgId", AppHelper.getCurrentOrgId());
        params.put("keyId", keyId);

        HttpClientManager.init(this).sendRequestWithProgress(
                new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
                        getString((R.string.action_cosing_audit_issue_permission)),
                        ParamEncoder.encode(params), null, false, true,
                        new EventRecorder() {
                            @Override
                            public void recordEvent(String s, int... eventCodes) {
                                try {
                                    JSONObject root = new JSONObject(s);

                                    PendingIssueBtn pendingIssueBtn = JsonUtils.fromJson(
                                            root.getJSONObject("pendingIssueBtn").toString(),
                                            PendingIssueBtn.class);
                                    handleOptions = IssueDialogs
                                            .getPendingIssueOptions(pendingIssueBtn);

                                    // An empty or null list leaves no form and an empty input, so
                                    // submitHandle stops at its "请选择办理操作" toast.
                                    if (handleOptions != null && handleOptions.size() > 0)
                                        showHandleFragment(handleOptions.get(0));
                                } catch (JSONException e) {
                                    // A response without "pendingIssueBtn" is only logged, and
                                    // handleOptions keeps its previous value, so a null list is
                                    // retried on the next resume.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void recordError(String s, int... eventCodes) {
                                ToastUtil.show(s, false);
                            }
                        }, new int[]{0}));
    }

    /**
     * An empty label is ignored. Otherwise the label is shown before the fragment is chosen, so
     * submitHandle later reads the same text that picked the form. Only "结案审核", "县级退办" and
     * "单位申请退办" map to a form, each created with a null argument.
     */
    private void showHandleFragment(String option) {
        if (TextUtils.isEmpty(option))
            return;

        operateInput.setContent(option);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        handleFragment = null;
        if ("结案审核".equals(option)) {
            handleFragment = ClosingAuditHandleFragment.newInstance(null);
        } else if ("县级退办".equals(option)) {
            handleFragment = CountyLevelHandleFragment.newInstance(null);
        } else if ("单位申请退办".equals(option)) {
            handleFragment = UnitHandleFragment.newInstance(null);
        }

        if (handleFragment != null) {
            transaction.replace(R.id.fragment_container, (Fragment) handleFragment);
            // This can run inside a network callback that arrives after the activity state is
            // saved, where commit() would throw IllegalStateException.
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_submit:
                // Taps that ClickGuard reports as too fast are dropped, so rapid taps do not send
                // the request twice.
                if (ClickGuard.isFastClick(view))
                    return;

                submitHandle();

                break;
            case R.id.input_handle_operate:
                // When no options have loaded yet, tapping the input retries the load instead of
                // opening an empty dialog.
                if (handleOptions == null || handleOptions.size() == 0) {
                    loadHandleOptions();
                    return;
                }

                DialogUtils
                        .showSingleOptionDialog(this, handleOptions, "办理操作",
                                new SingleOptionDialog.SingleOptionDialogListener() {
                                    @Override
                                    public void onSingleOptionItemSelected(String optionText,
                                                                           int which) {
                                        // Each pick replaces the container with a new form
                                        // instance for that label, so entries in the previous form
                                        // are not carried over.
                                        showHandleFragment(optionText);
                                    }
                                });
                break;
        }
    }

    /**
     * Runs three checks in order: a label must be chosen, the form's own validate must pass, and
     * the label picks the endpoint.
     */
    private void submitHandle() {
        if (TextUtils.isEmpty(operateInput.getContent())) {
            ToastUtil.show("请选择办理操作", false);
            return;
        }

        if (!handleFragment.validate())
            return;

        // "县级退办" and "单位申请退办" post to the same completePunshIssue action and differ only in the
        // params their fragments build.
        String url = "";
        if ("结案审核".equals(operateInput.getContent())) {
            url = getString(R.string.action_issue_extensionCompleteApplyIssue);
        } else if ("县级退办".equals(operateInput.getContent())) {
            url = getString(R.string.action_issue_completePunshIssue);
        } else if ("单位申请退办".equals(operateInput.getContent())) {
            url = getString(R.string.action_issue_completePunshIssue);
        }

        // The form's params are taken first and the ids are put afterwards, so the ids overwrite
        // any form entries with the same keys.
        HashMap<String, String> params = handleFragment.buildParams();
        params.put("operation.issueId", issueId);
        params.put("keyId", keyId);

        // The button stays disabled while the request runs, and both callbacks enable it again.
        submitButton.setEnabled(false);

        HttpClientManager.init(this).sendRequestWithProgress(
                new HttpSender(this, HttpClientManager.getInstance().getHttpClient(), url,
                        ParamEncoder.encode(params), null, false, true, new EventRecorder() {
                    @Override
                    public void recordEvent(String s, int... eventCodes) {
                        submitButton.setEnabled(true);
                        try {
                            JSONObject root = new JSONObject(s);

                            // When flag is false, the button is enabled again and the activity
                            // stays open without any message.
                            if (root.getBoolean("flag")) {
                                ToastUtil.show("操作成功", false);
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void recordError(String s, int... eventCodes) {
                        submitButton.setEnabled(true);
                        ToastUtil.show(s, false);
                    }
                }, new int[]{0}));
    }
}
