/*
 * Lets the user rate a handled issue. It reads the issue and any earlier confirmation from the
 * launching intent, and prefills the two opinion pickers and the evaluation text from that
 * confirmation. It records the chosen opinion ids as the pickers report them. On submit it checks
 * the inputs, merges the form values with the issue and user ids, and posts them. The two opinion
 * id fields are shared by the prefill, the picker callback and the submit path, so each holds
 * whichever id was set last.
 */
package com.aldelin.sgcp.android.activity.issue;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.widget.EditText;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.BaseEditExtGridActivity;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.issue.Issue;
import com.aldelin.sgcp.bean.issue.PetConfirmation;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.InputView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 评价模块详情-评价提交页面
 */
public class EvaluateActivity extends BaseEditExtGridActivity implements MoodlogActionBar.BackListener,
        MoodlogActionBar.SubmitListener {
    private Issue issue;
    private PetConfirmation petConfirmation;
    /**
     * Both pickers are registered with the dictionary domain 反映人意见, the same domain getOpinionName
     * searches.
     */
    private InputView workAttitude, handleAttitude;
    /**
     * These are set either by the prefill in getPermissionViews or by onOptionSelected. Submit is
     * refused while either is empty.
     */
    private String workAttitudeOpinionId, handleAttitudeOpinionId;
    private EditText etContent;

    @Override
    protected void setupDrawer() {
        super.setupDrawer();
        new MoodlogActionBar.Builder(this)
                .withBackButton()
                .withSubmitButton()
                .setBackListener(this).setSubmitListener(this)
                .setTitle("评价").build();
        // getPermissionViews reads petConfirmation and etContent, so both must be assigned before
        // anything calls it. Here the extras and views are set first.
        issue = (Issue) getIntent().getSerializableExtra("issue");
        petConfirmation = (PetConfirmation) getIntent().getSerializableExtra("petConfirmation");
        initViews();
        initPermissionHelper();
    }

    private void initViews(){
        etContent = (EditText) findViewById(R.id.edit_content);
        workAttitude = (InputView) findViewById(R.id.work_attitude);
        handleAttitude = (InputView) findViewById(R.id.handle_attitude);
        TextView txt_content = (TextView) findViewById(R.id.txt_content);
        // The required-mark icon is sized to the requiredicon_height dimension and drawn to the
        // left of the content label.
        Drawable imgRequired = ToastUtil.getRequiredIcon(getResources().getDimensionPixelSize(R.dimen.requiredicon_height));
        txt_content.setCompoundDrawablesWithIntrinsicBounds(imgRequired, null, null, null);
    }

    @Override
    protected SparseArray<Object> getPermissionViews() {
        // Each picker's view id maps to its dictionary domain. When an earlier confirmation
        // exists, the negated view id maps to the saved opinion's display name. The same step
        // copies the saved ids into the id fields and the saved text into etContent, so an
        // untouched form resubmits the old values.
        SparseArray<Object> args = new SparseArray<>();
        args.put(R.id.work_attitude, "反映人意见");
        args.put(R.id.handle_attitude, "反映人意见");
        if (petConfirmation != null) {
            if (petConfirmation.getFeedbackPerson() != null) {
                args.put(R.id.feedback_people, petConfirmation.getFeedbackPerson());
            }
            if (petConfirmation.getServiceAttitudeOpinion() != null) {
                args.put(-R.id.work_attitude, getOpinionName(petConfirmation.getServiceAttitudeOpinion().getId()));
                workAttitudeOpinionId = petConfirmation.getServiceAttitudeOpinion().getId();
            }
            if (petConfirmation.getManagementOpinion() != null) {
                args.put(-R.id.handle_attitude, getOpinionName(petConfirmation.getManagementOpinion().getId()));
                handleAttitudeOpinionId = petConfirmation.getManagementOpinion().getId();
            }
            if (petConfirmation.getPetitonEvaluate() != null) {
                etContent.setText(petConfirmation.getPetitonEvaluate());
            }
        }
        return args;
    }

    @Override
    public void onSubmit() {
        // Checks run in this order and stop at the first failure with a toast: the text, the
        // work-attitude id, the handling-result id, then the helper's own validation.
        if (TextUtils.isEmpty(etContent.getText().toString())) {
            showToast("请输入评价内容");
            return;
        }
        if (TextUtils.isEmpty(workAttitudeOpinionId)) {
            showToast("请选择工作态度意见");
            return;
        }
        if (TextUtils.isEmpty(handleAttitudeOpinionId)) {
            showToast("请选择办理结果意见");
            return;
        }

        // The helper's collected values form the base map. fillSubmitParams puts its keys on top,
        // so its values replace any with the same key.
        Map<String, String> params = permissionHelper.collectValues();
        if (!permissionHelper.validate(params)) {
            return;
        }
        fillSubmitParams(params);
        HttpSender sender = new HttpSender(EvaluateActivity.this, HttpClientManager
                .getInstance().getHttpClient(), getString(R.string.action_issue_evaluates), ParamEncoder.encode(params), null, false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... requestCode) {
                // Success is judged only by the reply containing the text true. Any other reply
                // leaves the screen open with no message.
                if (result.contains("true")) {
                    ToastUtil.show("操作成功!", false);
                    // RESULT_OK tells the calling screen the evaluation was accepted before this
                    // one closes.
                    setResult(RESULT_OK);
                    finish();
                }
            }

            @Override
            public void recordError(String error, int... errorCode) {
                ToastUtil.show(error, false);
            }
        }, 0);
        HttpClientManager.init(EvaluateActivity.this).sendRequestWithProgress(sender);
    }

    private void fillSubmitParams(Map<String, String> params) {
        // The two opinion ids come from the fields, not from the helper map. Issue, step,
        // organisation and user ids are sent as their string form.
        params.put("issueConfirmationApi.managementOpinionId", handleAttitudeOpinionId);
        params.put("issueConfirmationApi.serviceAttitudeOpinionId", workAttitudeOpinionId);
        params.put("issueConfirmationApi.issueStepId", issue.getIssueStep().getId() + "");
        params.put("issueConfirmationApi.petitonEvaluate", etContent.getText().toString());
        params.put("issueConfirmationApi.issueId", issue.getId() + "");
        params.put("dealOrgId", CommonVariable.currentUser.getOrganization().getId() + "");
        params.put("userId", CommonVariable.currentUser.getId() + "");
        // Expects at least one deal log. The first entry's id is sent.
        params.put("issueConfirmationApi.issueLogId", issue.getIssueDealLogs().get(0).getId() + "");

        // The confirmation id is added only when the earlier confirmation carries one.
        if (petConfirmation.getId() != null) {
            params.put("issueConfirmationApi.id", petConfirmation.getId());
        }
    }

    @Override
    public void onBack() {
        finish();
    }

    /**
     * Returns the display name of the 反映人意见 entry whose id equals opinionId. A null or empty
     * opinionId, or no matching entry, returns null. For example, opinionId 3 matching an entry
     * with id 3 returns that entry's display name and stops the loop.
     */
    private String getOpinionName(String opinionId) {
        List<PropertyDict> list = new ArrayList<PropertyDict>();
        list = ToastUtil.getDictsByDomain("反映人意见");
        String opinionName = null;
        for (PropertyDict dict : list) {
            String propertyId = dict.getId();
            if (opinionId != null && !"".equals(opinionId)) {
                if (opinionId.equals(propertyId)) {
                    opinionName = dict.getDisplayName();
                    break;
                }
            }
        }
        return opinionName;
    }


    @Override
    public void onOptionSelected(String inputViewTag, int itemCode, String id, String name) {
        if (inputViewTag.equals("work_attitude")) {
            workAttitudeOpinionId = id;
        } else if (inputViewTag.equals("handle_attitude")) {
            handleAttitudeOpinionId = id;
        }
    }

    @Override
    public int getContentLayoutId() {
        return R.layout.dialog_evaluta_issue;
    }

    @Override
    protected String getModuleCode() {
        return "Evaluate_Completed_Issue";
    }
}
