/*
 * Lists petitioners with pull-to-refresh, add and search actions, and row callbacks for view, edit
 * and delete. View and edit both fetch the full record by id before opening PetitionerActivity in
 * the matching mode. Delete asks for confirmation, posts the id, and reloads the list when the
 * server answers "true". Search points the adapter at the search action with an optional keyword.
 * refreshList, run on pull and on resume, resets it to the plain list with no parameters.
 */
package com.aldelin.sgcp.android.activity.petitioner;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.activity.petitioner.bean.Petitioner;
import com.aldelin.sgcp.android.adapter.PagedListAdapter;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.dialog.ConfirmSearchDialog;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PetitionerListActivity extends AppCompatActivity implements MoodlogActionBar.AddListener,
        MoodlogActionBar.SearchListener, PagedListAdapter.ItemCallback {
    private PullToRefreshListView listView;
    private PetitionerAdapter adapter;

    /**
     * ItemCallback passes a plain Object. The cast relies on this adapter holding only Petitioner
     * items.
     */
    @Override
    public void onSelect(Object obj) {
        onView((Petitioner) obj);
    }

    @Override
    public void onEdit(Object obj) {
        onEdit((Petitioner) obj);
    }

    @Override
    public void onRemove(Object obj) {
        onDelete((Petitioner) obj);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_petitioner_list);
        new MoodlogActionBar.Builder(this).withAddButton()
                                          .withSearchButton()
                                          .setTitle("列表")
                                          .setAddListener(this)
                                          .setSearchListener(this)
                                          .build();
        initListView();
    }

    private void initListView() {
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
        // The list does not load when the adapter is attached. The first load comes from onResume.
        listView.setLoadPageWhileSetAdapter(false);
        adapter = new PetitionerAdapter(listView);
        adapter.setListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(boolean byTabButton) {
                refreshList();
            }
        });
        ((ListView) listView.getRefreshableView()).setAdapter(adapter);
    }

    private void refreshList() {
        // Clears any active search: a pull or a return to this screen goes back to the unfiltered
        // list.
        adapter.configure(PetitionerListActivity.this.getString(R.string.action_petitioner_list), null);
        adapter.refresh();
        // Ends the pull indicator right after asking the adapter to reload.
        listView.refreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs every time the screen becomes visible, including after PetitionerActivity closes,
        // so records that were added or edited appear in the list.
        refreshList();
    }

    public void onEdit(Petitioner petitioner) {
        openPetitioner(Action.Edit, String.valueOf(petitioner.getId()));
    }

    public void onView(Petitioner petitioner) {
        openPetitioner(Action.View, String.valueOf(petitioner.getId()));
    }

    public void onDelete(final Petitioner item) {
        DialogUtils.showConfirmDialog(this, "确认删除？", "删除", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deletePetitioner(item);
            }
        });
    }

    private void deletePetitioner(final Petitioner petitioner) {
        HashMap<String, String> params = new HashMap<>();
        // The id is sent as a string under "populationIds".
        params.put("populationIds", "" + petitioner.getId());

        HttpClientManager manager = HttpClientManager.init(this);
        HttpSender httpSender = new HttpSender(this
                , HttpClientManager.getInstance().getHttpClient()
                , getString(R.string.action_petitioner_delete)
                , ParamEncoder.encode(params)
                , null
                , false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... parserIndex) {
                // Only a response body of exactly "true" counts as a successful delete. Anything
                // else shows the failure toast and leaves the list as it is.
                if ("true".equals(result)) {
                    ToastUtil.show("删除成功", false);
                    refreshList();
                } else {
                    ToastUtil.show("删除失败", false);
                }

            }

            @Override
            public void recordError(String error, int... parserIndex) {
                ToastUtil.show(error, false);
            }
        });
        manager.sendRequestWithProgress(httpSender);
    }

    @Override
    public void onAdd() {
        PetitionerActivity.start(this, Action.Add);
    }

    @Override
    public void onSearch() {
        final ConfirmSearchDialog dialog = new ConfirmSearchDialog(this);
        dialog.setOnConfirmListener(new ConfirmSearchDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String fastSearchKeyWords) {
                HashMap<String, String> params = new HashMap<>();
                // An empty keyword sends no keyword parameter, but the search action is still used
                // with an empty map.
                if (!TextUtils.isEmpty(fastSearchKeyWords)) {
                    params.put("searchPetitionerVo.fastSearchKeyWords", fastSearchKeyWords);
                }
                // The search stays in effect until the next refreshList.
                adapter.configure(getString(R.string.action_petitioner_search), params);
                adapter.refresh();
                dialog.dismiss();
            }
        }).show();
    }

    private void openPetitioner(final Action action, String id) {
        List<BasicNameValuePair> params = new ArrayList<>();
        // This request passes name-value pairs directly instead of encoding a map through
        // ParamEncoder.
        params.add(new BasicNameValuePair("population.id",id));
        HttpClientManager manager = HttpClientManager.init(this);
        HttpSender sender = new HttpSender(this
                , HttpClientManager.getInstance().getHttpClient()
                , getString(R.string.action_petitioner_view)
                , params
                , null
                , false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... parserIndex) {
                // If the response does not parse, nothing opens and no message is shown.
                Petitioner issueItem = JsonUtils.fromJsonWithNewGson(result, Petitioner.class);
                if (issueItem != null) {
                    PetitionerActivity.start(PetitionerListActivity.this, action, issueItem);
                }
            }

            @Override
            public void recordError(String error, int... parserIndex) {
               ToastUtil.show(error,false);
            }
        });
        manager.sendRequestWithProgress(sender);
    }
}
