/*
 * Shows the processing log of one event. The event id comes from the "id" extra. Every resume
 * posts that id with the current org id and reads the "issueDealLogs" array from the JSON
 * response. The array is mapped to IssueLogNew items and handed to the list, which hides the empty
 * view. When the array is empty or parsing fails the list is left unchanged, so on a first load
 * the empty view stays visible with its hint.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.adapter.IssueProcessAdapter;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.framework.BaseActivity;
import com.aldelin.sgcp.bean.issue.IssueLogNew;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.widget.view.DotLineItemDecoration;
import com.aldelin.sgcp.widget.view.EmptyView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 流程详情
 */
public class MyEventProcessActivity extends BaseActivity implements MoodlogActionBar.BackListener {

    private RecyclerView processList;
    private EmptyView emptyView;
    private String eventId;

    public static void start(Context context, String id) {
        Intent intent = new Intent(context, MyEventProcessActivity.class);
        intent.putExtra("id", id);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event_process);
        // Read once here and reused by every reload triggered from onResume.
        eventId = getIntent().getStringExtra("id");
        new MoodlogActionBar.Builder(this)
                .withBackButton()
                .setBackListener(this)
                .setTitle("事件流程")
                .build();
        initViews();
    }

    private void initViews() {
        processList = (RecyclerView) findViewById(R.id.rv_my_issue_process);
        // The decoration is added once here. Adding it in the reload path would stack one more
        // decoration per resume.
        processList.addItemDecoration(new DotLineItemDecoration());
        emptyView = (EmptyView) findViewById(R.id.empty_view);
        emptyView.setEmptyHint("暂无流程数据");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloading in onResume refreshes the logs each time the screen comes back to the front.
        loadProcessLogs();
    }

    private void loadProcessLogs() {
        final List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("keyId", eventId));
        params.add(new BasicNameValuePair("orgId", AppHelper.getCurrentOrgId()));

        final HttpSender httpSender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_my_issue_process), params, null, false,
                true, new EventRecorder() {
            @Override
            public void recordEvent(String event, int... ids) {
                try {
                    JSONObject object = new JSONObject(event);
                    // getJSONArray throws JSONException when the key is missing or is not an
                    // array. The catch below handles this by printing the trace.
                    JSONArray array = object.getJSONArray("issueDealLogs");
                    if (array != null && array.length() > 0) {
                        List<IssueLogNew> issueLog = JsonUtils.fromJsonListCached(array.toString(), IssueLogNew.class);
                        showProcessLogs(issueLog);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void recordError(String description, int... ids) {
                // Errors only show a toast, and the list keeps whatever it showed before.
                ToastUtil.show(description, false);
            }
        }, 0);
        HttpClientManager.init(this).sendRequestWithProgress(httpSender);

    }

    private void showProcessLogs(List<IssueLogNew> issueLogs) {
        // A new layout manager and adapter are set on each load, so the previous list is replaced
        // rather than appended to.
        if (issueLogs != null && issueLogs.size() > 0) {
            emptyView.setVisibility(View.GONE);
            processList.setLayoutManager(new LinearLayoutManager(this));
            processList.setAdapter(new IssueProcessAdapter(issueLogs));
        }
    }

    @Override
    public void onBack() {
        finish();
    }
}
