/*
 * Lists veterans in a pull-to-refresh paged list, with add and search buttons in the action bar.
 * The adapter reports row taps to onSelect, onEdit and onRemove. View and edit first fetch the
 * full record by id and then open VeteranActivity. Delete asks for confirmation, posts the id and
 * reloads on success. onResume reloads, so changes made in VeteranActivity show up on return. A
 * search swaps the adapter's URL and filters until the next reload resets them.
 */
package com.aldelin.sgcp.android.activity.veteran;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;

import org.apache.http.message.BasicNameValuePair;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.activity.veteran.bean.Veteran;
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

public class VeteranListActivity extends AppCompatActivity
        implements MoodlogActionBar.AddListener, MoodlogActionBar.SearchListener,
        PagedListAdapter.ItemCallback {

    private PullToRefreshListView listView;
    private VeteranListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veteran_list);
        new MoodlogActionBar.Builder(this)
                .withAddButton()
                .withSearchButton()
                .setTitle("列表")
                .setAddListener(this)
                .setSearchListener(this)
                .build();

        initView();
    }

    private void initView() {
        listView = (PullToRefreshListView) findViewById(R.id.pull_refresh);
        // With page loading on setAdapter turned off, the list's data comes from reload(), which
        // onResume calls every time the screen shows.
        listView.setLoadPageWhileSetAdapter(false);
        adapter = new VeteranListAdapter(listView);
        adapter.setListener(this);
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isPullRefresh) {
                reload();
            }
        });
        listView.getRefreshableView().setAdapter(adapter);
    }

    /**
     * Resets the adapter to the plain list URL with no filters. A pull-to-refresh after a search
     * therefore drops the search.
     */
    private void reload() {
        adapter.search(getString(R.string.action_veteran_list), null);
        adapter.refresh();
        listView.refreshComplete();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs on the first show and again after returning from VeteranActivity, so added or
        // edited rows appear.
        reload();
    }

    /**
     * The row object is only used for its id. The full record is fetched fresh before the form
     * opens.
     */
    public void editVeteran(Veteran Veteran) {
        loadVeteran(Action.Edit, String.valueOf(Veteran.getId()));
    }

    public void viewVeteran(Veteran Veteran) {
        loadVeteran(Action.View, String.valueOf(Veteran.getId()));
    }

    /**
     * The parameter is final so the click listener can reach it. Deletion only happens once the
     * dialog's button is pressed.
     */
    public void confirmDelete(final Veteran Veteran) {
        DialogUtils.showConfirmDialog(this, "确认删除？", "删除",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteVeteran(Veteran);
                    }
                });
    }

    private void deleteVeteran(Veteran Veteran) {
        HashMap<String, String> deleteParams = new HashMap<>();
        // A single id is sent as a string under the plural key.
        deleteParams.put("populationIds", Veteran.getId() + "");
        HttpClientManager clientManager = HttpClientManager.init(this);
        HttpSender request = new HttpSender(this,
                HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_veteran_delete),
                ParamEncoder.encode(deleteParams),
                null,
                false, true, new EventRecorder() {
            @Override
            public void recordEvent(String event, int... what) {
                // Only a reply of exactly "true" counts as success, and the list reloads only
                // then. Any other text, including "TRUE", shows the failure message.
                if ("true".equals(event)) {
                    ToastUtil.show("删除成功", false);
                    reload();
                } else {
                    ToastUtil.show("删除失败", false);
                }
            }

            @Override
            public void recordError(String event, int... what) {
                ToastUtil.show(event, false);
            }
        }, new int[]{0});
        clientManager.sendRequestWithProgress(request);
    }

    @Override
    public void onAdd() {
        // Starts the form without a record, so VeteranActivity opens empty in Add mode.
        VeteranActivity.startWithAction(this, Action.Add);
    }

    @Override
    public void onSearch() {
        final ConfirmSearchDialog dialog = new ConfirmSearchDialog(this);
        dialog.setOnConfirmListener(new ConfirmSearchDialog.OnConfirmListener() {
            @Override
            public void onConfirm(String keyword) {
                HashMap<String, String> params = new HashMap<>();
                // An empty or null keyword adds no filter, so the search URL is queried with
                // paging and organization keys only.
                if (!TextUtils.isEmpty(keyword)) {
                    params.put("searchVeteranVo.fastSearchKeyWords", keyword);
                }
                // The search URL and filters stay in the adapter until the next reload replaces
                // them.
                adapter.search(getString(R.string.action_veteran_search), params);
                adapter.refresh();
                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public void onSelect(Object data) {
        // These casts rely on VeteranListAdapter passing Veteran rows, which its bindItem does.
        viewVeteran((Veteran) data);
    }

    @Override
    public void onEdit(Object data) {
        editVeteran((Veteran) data);
    }

    @Override
    public void onRemove(Object data) {
        confirmDelete((Veteran) data);
    }

    /**
     * action is final so the response callback can pass it on. The id goes as a name-value list
     * directly, without ParamEncoder.
     */
    private void loadVeteran(final Action action, String id) {
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("population.id", id));

        HttpClientManager clientManager = HttpClientManager.init(this);
        HttpSender request = new HttpSender(VeteranListActivity.this,
                HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_veteran_view),
                params,
                null,
                false, true, new EventRecorder() {
            @Override
            public void recordEvent(String event, int... what) {
                Veteran Veteran = JsonUtils.fromJsonWithNewGson(event,
                        Veteran.class);
                // A reply that does not parse opens nothing and shows no message.
                if (Veteran != null) {
                    VeteranActivity.startWithVeteran(VeteranListActivity.this, action, Veteran);
                }
            }

            @Override
            public void recordError(String event, int... what) {
                ToastUtil.show(event, false);
            }
        }, new int[]{0});
        clientManager.sendRequestWithProgress(request);
    }
}
