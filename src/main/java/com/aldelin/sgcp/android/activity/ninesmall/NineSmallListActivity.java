/*
 * Paged list of records with pull-to-refresh and add and search buttons, plus per-item view, edit
 * and delete callbacks that either open NineSmallActivity in the matching mode or confirm a
 * delete. The adapter owns paging and any search filter. reload clears the filter and refreshes,
 * and it runs on every onResume, so changes made in the detail screen show on return. A search
 * sets a name filter that lasts until the next reload.
 */
package com.aldelin.sgcp.android.activity.ninesmall;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.activity.ninesmall.bean.NineSmall;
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

import java.util.HashMap;

public class NineSmallListActivity extends AppCompatActivity
    implements MoodlogActionBar.AddListener, MoodlogActionBar.SearchListener,
    PagedListAdapter.ItemCallback {
  private PullToRefreshListView listView;
  private NineSmallAdapter adapter;

  @Override public void onSelect(Object item) {
    openView((NineSmall) item);
  }

  @Override public void onEdit(Object item) {
    openEdit((NineSmall) item);
  }

  @Override public void onRemove(Object item) {
    confirmDelete((NineSmall) item);
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nine_small_list);
    new MoodlogActionBar.Builder(this)
        .withAddButton()
        .withSearchButton()
        .setTitle("列表")
        .setAddListener(this)
        .setSearchListener(this)
        .build();
    initList();
  }

  private void initList() {
    listView = (PullToRefreshListView) this.findViewById(R.id.pull_refresh);
    // The first fetch is done by reload in onResume, which Android runs after onCreate.
    listView.setLoadPageWhileSetAdapter(false);
    adapter = new NineSmallAdapter(listView);

    adapter.setListener(this);
    listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
      @Override public void onRefresh(boolean isRefreshFromStart) {
        reload();
      }
    });
    ((ListView) listView.getRefreshableView()).setAdapter(adapter);
  }

  private void reload() {
    // Passing null clears any search filter, so a pull-to-refresh or a return to this screen shows
    // the full list again.
    adapter.setExtraParams((HashMap<String, String>) null);
    adapter.refresh();
    listView.refreshComplete();
  }

  @Override protected void onResume() {
    super.onResume();
    reload();
  }

  public void openEdit(NineSmall nineSmall) {
    // Ids are turned into strings because start carries the id as a String extra.
    NineSmallActivity.start(this, Action.Edit, String.valueOf(nineSmall.getId()));
  }

  public void openView(NineSmall nineSmall) {
    NineSmallActivity.start(this, Action.View, String.valueOf(nineSmall.getId()));
  }

  public void confirmDelete(final NineSmall nineSmall) {
    DialogUtils.showConfirmDialog(this, "确认删除？", "删除", new View.OnClickListener() {
      @Override public void onClick(View v) {
        deleteNineSmall(nineSmall);
      }
    });
  }

  private void deleteNineSmall(final NineSmall nineSmall) {
    HashMap<String, String> params = new HashMap<String, String>();
    // The id is sent under "ids" as a plain string; e.g. a record with id 42 sends ids=42.
    params.put("ids", "" + nineSmall.getId());
    HttpClientManager.init(this).sendRequestWithProgress(new HttpSender(this,
        HttpClientManager.getInstance().getHttpClient(),
        getString(R.string.action_nine_small_delete),
        ParamEncoder.encode(params),
        null, false, true,
        new EventRecorder() {
          @Override
          public void recordEvent(String jsonData, int... forWhat) {
            // Only a body equal to the text "true" counts as deleted; anything else shows the
            // failure toast and leaves the list as it is.
            if ("true".equals(jsonData)) {
              ToastUtil.show("删除成功", false);
              reload();
            } else {
              ToastUtil.show("删除失败", false);
            }
          }

          @Override
          public void recordError(String error, int... forWhat) {
            ToastUtil.show(error, false);
          }
        }, 0));
  }

  @Override public void onAdd() {
    // Add mode needs no record id, so an empty string is passed.
    NineSmallActivity.start(this, Action.Add, "");
  }

  @Override public void onSearch() {
    final ConfirmSearchDialog dialog = new ConfirmSearchDialog(this);
    dialog.setOnConfirmListener(new ConfirmSearchDialog.OnConfirmListener() {
      @Override public void onConfirm(String s) {
        HashMap<String, String> extraParams = new HashMap<String, String>();
        // An empty query sends no name key, which lists all records; a non-empty one filters on
        // nineSmall.name until the next reload.
        if (!TextUtils.isEmpty(s)) {
          extraParams.put("nineSmall.name", s);
        }
        adapter.setExtraParams(extraParams);
        adapter.refresh();
        dialog.dismiss();
      }
    }).show();
  }
}
