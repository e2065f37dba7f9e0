/*
 * Shows the user's events in a pull-to-refresh list and routes row actions. MyIssueAdapter loads
 * the pages. refreshData reloads it with no filters on every resume and pull, while the search
 * dialog reloads it with filters built from the form. Add, edit and view open MyEventActivity with
 * the matching Action and the item's informationId. Evaluate opens the verification screen with
 * the issueId. Delete posts the informationId after confirmation and refreshes on success.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.EventSearchDialog;
import com.aldelin.sgcp.android.activity.issue.adapter.MyIssueAdapter;
import com.aldelin.sgcp.android.activity.issue.base.GridPageAdapter;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.issue.GriderClueInformations;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;

/**
 * 管理事件列表
 */
public class MyEventListActivity extends AppCompatActivity implements MyIssueAdapter.ActionListener, GridPageAdapter.ItemListener<GriderClueInformations>, MoodlogActionBar.AddListener, MoodlogActionBar.SearchListener {

    private PullToRefreshListView pullRefresh;
    private MyIssueAdapter adapter;

    public static void start(Context context) {
        context.startActivity(new Intent(context, MyEventListActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_event_list);
        new MoodlogActionBar.Builder(this)
                .withAddButton()
                .withSearchButton()
                .setTitle("列表")
                .setAddListener((MoodlogActionBar.AddListener) this)
                .setSearchListener((MoodlogActionBar.SearchListener) this)
                .build();
        initViews();
    }

    private void initViews() {
        pullRefresh = (PullToRefreshListView) findViewById(R.id.pull_refresh);
        // Loading here is driven by refreshData, which the pull listener and onResume both call.
        pullRefresh.setLoadPageWhileSetAdapter(false);

        // The adapter is built on the pull view and receives both listeners before it is attached
        // to the list.
        adapter = new MyIssueAdapter(pullRefresh);
        adapter.setItemListener((GridPageAdapter.ItemListener) this);
        adapter.setListener((MyIssueAdapter.ActionListener) this);
        pullRefresh.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isFooter) {
                refreshData();
            }
        });
        ((ListView) pullRefresh.getRefreshableView()).setAdapter(adapter);
    }

    private void refreshData() {
        // Clearing the extra params first means a pull, or a return to the screen, drops any
        // search filter set by onSearch.
        adapter.setExtraParams((HashMap<String, String>) null);
        adapter.refresh();
        pullRefresh.onRefreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshData();
    }

    @Override
    public void onEditClick(GriderClueInformations info) {
        // Edit and view differ only in the Action passed. Both identify the event by its
        // informationId turned into a string.
        MyEventActivity.start(this, Action.Edit, String.valueOf(info.getInformationId()));
    }

    @Override
    public void onItemClick(GriderClueInformations info) {
        MyEventActivity.start(this, Action.View, String.valueOf(info.getInformationId()));
    }

    @Override
    public void onDeleteClick(final GriderClueInformations info) {
        // Deletion runs only when the confirm button is pressed. Dismissing the dialog leaves the
        // item untouched.
        DialogUtils.showConfirmDialog(this, "确认删除？", "删除", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteInfo(info);
            }
        });
    }

    private void deleteInfo(GriderClueInformations info) {
        HashMap<String, String> params = new HashMap<>();
        params.put("infoId", "" + info.getInformationId());

        final HttpSender httpSender = new HttpSender(this, HttpClientManager.getInstance().getHttpClient(), "/issue/issueNewMobileManage/deleteGriderInfo.json", ParamEncoder.encode(params), null, false,
                true, new EventRecorder() {

            @Override
            public void recordEvent(String event, int... ids) {
                // Only a response exactly equal to "true" counts as success and reloads the list.
                // Any other text shows the failure toast, and request errors show their own
                // description.
                if ("true".equals(event)) {
                    ToastUtil.show("删除成功", false);
                    refreshData();
                } else {
                    ToastUtil.show("删除失败", false);
                }
            }

            @Override
            public void recordError(String error, int... ids) {
                ToastUtil.show(error, false);
            }
        }, 0);
        HttpClientManager.init(this).sendRequestWithProgress(httpSender);
    }

    @Override
    public void onAdd() {
        MyEventActivity.start(this, Action.Add, "");
    }

    @Override
    public void onSearch() {
        final EventSearchDialog dialog = new EventSearchDialog(this);
        // Each empty field is left out of the map, so an all-empty form reloads with no filters.
        // The new map replaces any earlier extra params, and the dialog closes only after a
        // submit.
        dialog.setListener(new EventSearchDialog.OnSearchSubmitListener() {
            @Override
            public void onSubmit(String status, String address, String startTime, String endTime) {
                HashMap<String, String> params = new HashMap<>();
                if (!TextUtils.isEmpty(address)) {
                    params.put("griderClueInformationsVo.griderClueInformations.address", address);
                }
                if (!TextUtils.isEmpty(startTime)) {
                    params.put("griderClueInformationsVo.acceptDateStart", startTime);
                }
                if (!TextUtils.isEmpty(endTime)) {
                    params.put("griderClueInformationsVo.acceptDateEnd", endTime);
                }
                if (!TextUtils.isEmpty(status)) {
                    // The status text is turned into its code first; for example, "已结案" gives "2".
                    params.put("griderClueInformationsVo.griderClueInformations.state", stateToCode(status));
                }
                adapter.setExtraParams(params);
                adapter.refresh();
                dialog.dismiss();
            }
        }).show();
    }

    /**
     * 将事件状态文字转换为接口使用的状态码
     */
    public String stateToCode(String status) {
        // Unknown text falls through to "". onSearch still puts that "" whenever the status it got
        // was non-empty.
        if ("未受理".equals(status)) {
            return "0";
        } else if ("已受理".equals(status)) {
            return "1";
        } else if ("已结案".equals(status)) {
            return "2";
        } else if ("已办理".equals(status)) {
            return "3";
        } else if ("已回复".equals(status)) {
            return "4";
        } else {
            return "";
        }
    }

    @Override
    public void onCommentClick(GriderClueInformations info) {
        // Unlike edit and view, this passes the item's issueId, which the evaluate screen later
        // sends as operation.issueId.
        MyEventEvaluateActivity.start(this, String.valueOf(info.getIssueId()));
    }

}
