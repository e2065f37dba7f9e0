/*
 * Lets the user verify an issue as passed or not passed and submit the result. setupDrawer builds
 * the action bar, finds the views and prepares the permission helper. The pass selector's dialog
 * toggles the opinion section, and onOptionSelected stores the two chosen opinion ids in fields.
 * onSubmit checks the choice, the opinions and the text, merges the helper's collected values with
 * addParams, and posts them. A response containing "true" sets RESULT_OK and closes the screen.
 * The issue id arrives as the "issueId" extra written by start.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.BaseEditExtGridActivity;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 评价界面
 */
public class MyEventEvaluateActivity extends BaseEditExtGridActivity implements View.OnClickListener, MoodlogActionBar.BackListener, MoodlogActionBar.SubmitListener {

    /**
     * Holds the pass choice as its text content. It starts as "通过" in initViews and is changed
     * only through the dialog in onClick.
     */
    private InputView isPassInput;
    private LinearLayout attitudeLayout;
    private EditText contentEdit;
    private TextView contentTitle;

    /**
     * Set by onOptionSelected and read only when the pass choice is "通过". It is null until an
     * opinion is picked.
     */
    private String workAttitudeOpinionId;
    private String handleOpinionId;

    /**
     * Only the id is passed. addParams later reads it back from the same "issueId" extra, so the
     * key names on both sides must match.
     */
    public static void start(Activity activity, String id) {
        Intent intent = new Intent(activity, MyEventEvaluateActivity.class);
        intent.putExtra("issueId", id);
        activity.startActivity(intent);
    }


    @Override
    protected void setupDrawer() {
        super.setupDrawer();
        new MoodlogActionBar.Builder(this)
                .withBackButton()
                .withSubmitButton()
                .setBackListener((MoodlogActionBar.BackListener) this)
                .setSubmitListener((MoodlogActionBar.SubmitListener) this)
                .setTitle("核验")
                .build();
        // initViews must run before bindClickListener, because the listener is attached to
        // isPassInput, which stays null until findViewById has run.
        initViews();
        bindClickListener();

        initPermissionHelper();
    }

    private void bindClickListener() {
        isPassInput.setOnClickListener(this);
    }

    private void initViews() {
        isPassInput = (InputView) findViewById(R.id.input_is_pass);
        isPassInput.setContent("通过");
        attitudeLayout = (LinearLayout) findViewById(R.id.ll_attitude);
        contentEdit = (EditText) findViewById(R.id.edit_content);
        contentTitle = (TextView) findViewById(R.id.tv_content_title);
        contentEdit.setHint("请输入评价...");
    }

    @Override
    protected SparseArray<Object> getPermissionViews() {
        // Maps the two opinion selector view ids to one shared label text.
        final SparseArray<Object> views = new SparseArray<>();
        views.put(R.id.work_attitude, "反映人意见");
        views.put(R.id.handle_attitude, "反映人意见");
        return views;
    }

    @Override
    public void onBack() {
        finish();
    }

    @Override
    public void onSubmit() {
        // The checks run in a fixed order and stop at the first failure, each with its own toast:
        // first the pass choice, then both opinion ids when the choice is "通过", then the text,
        // whose prompt depends on the choice.
        if (TextUtils.isEmpty(isPassInput.getContent())) {
            showToast("请选择是否通过");
            return;
        }
        if (TextUtils.equals("通过", isPassInput.getContent())){
            if (TextUtils.isEmpty(workAttitudeOpinionId)) {
                showToast("请选择工作态度意见");
                return;
            }
            if (TextUtils.isEmpty(handleOpinionId)) {
                showToast("请选择办理结果意见");
                return;
            }
        }

        if (TextUtils.isEmpty(contentEdit.getText().toString())) {
            if ("通过".equals(isPassInput.getContent()))
                showToast("请输入评价内容");
            else
                showToast("请输入不通过原因");
            return;
        }

        // The helper's values are validated first. addParams then adds or overwrites the operation
        // fields on the same map, so a key set there wins over a collected value of the same name.
        final Map<String, String> params = permissionHelper.collectValues();
        if (!permissionHelper.validate(params)) {
            return;
        }
        addParams(params);

        final HttpSender httpSender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_my_issue_evaluates), ParamEncoder.encode(params), null, false,
                true, new EventRecorder() {
            @Override
            public void recordEvent(String event, int... ids) {
                // Success is detected by substring, so any response text containing "true" counts.
                // On any other text nothing happens and the screen stays open.
                if (event.contains("true")) {
                    ToastUtil.show("操作成功!",false);
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void recordError(String description, int... ids) {
                ToastUtil.show(description,false);
            }
        }, 0);
        HttpClientManager.init(this).sendRequestWithProgress(httpSender);

    }

    /**
     * Example: for "不通过" the map gets operation.flag "0" and no opinion ids. For "通过" it gets flag
     * "1", with handleOpinionId sent as managementOpinionId and workAttitudeOpinionId as
     * serviceAttitudeOpinionId. The content is the raw text of contentEdit, already checked as
     * non-empty in onSubmit.
     */
    private void addParams(Map<String, String> params) {
        params.put("userId", AppHelper.getCurrentUserId());
        params.put("operation.mobile", AppHelper.getCurrentUserMobile());
        params.put("operation.issueId", getIntent().getStringExtra("issueId"));
        params.put("operation.content", contentEdit.getText().toString());
        params.put("operation.dealUserName", AppHelper.getCurrentUserName());
        params.put("dealOrgId", AppHelper.getCurrentOrgId());

        if (TextUtils.equals("通过", isPassInput.getContent())) {
            params.put("operation.flag", "1");
            params.put("operation.managementOpinionId", handleOpinionId);
            params.put("operation.serviceAttitudeOpinionId", workAttitudeOpinionId);
        } else{
            params.put("operation.flag", "0");
        }

    }

    @Override
    public void onOptionSelected(String tag, int id, String permissionId, String permissionName) {
        // Any tag other than the two handled here is ignored. A later pick for the same tag
        // replaces the earlier id.
        if (tag.equals("work_attitude")){
            workAttitudeOpinionId = permissionId;
        }else if (tag.equals("handle_attitude")){
            handleOpinionId = permissionId;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.input_is_pass) {
            List<String> items = new ArrayList<>();
            items.add("通过");
            items.add("不通过");
            // The dialog's two entries must stay spelled exactly as the strings compared in
            // onSubmit and addParams, because the choice is stored and compared as text.
            DialogUtils.showSingleOptionDialog(this, items, "是否通过？", new SingleOptionDialog.SingleOptionDialogListener() {
                @Override
                public void onSingleOptionItemSelected(String content, int position) {
                    isPassInput.setContent(content);
                    // Choosing "不通过" hides the opinion section and its title and changes the hint.
                    // The stored opinion ids are kept, but addParams sends them only for "通过".
                    if (TextUtils.equals("通过", content)) {
                        attitudeLayout.setVisibility(View.VISIBLE);
                        contentTitle.setVisibility(View.VISIBLE);
                        contentEdit.setHint("请输入评价...");
                    } else {
                        attitudeLayout.setVisibility(View.GONE);
                        contentTitle.setVisibility(View.GONE);
                        contentEdit.setHint("请输入不通过原因...");
                    }
                }
            });
        }
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.activity_my_event_evaluate;
    }

    @Override
    protected String getModuleCode() {
        return "Evaluate_My_Issue";
    }
}
