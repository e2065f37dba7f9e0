/*
 * Lists important places with pull-to-refresh, a search button and an add button, and routes each
 * row action to the form or to a delete request. The adapter calls back into onEdit, onSelect and
 * onRemove, which open ImportantPlaceActivity in edit or view mode or ask to confirm a delete.
 * reload clears any search filter and refreshes. It runs on every resume and after a successful
 * delete, so changes made in the form appear when the list returns. onSearch instead sets a name
 * filter and refreshes without clearing it.
 */
package com.aldelin.sgcp.android.activity.importantplace;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.importantplace.bean.ImportantPlace;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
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

public class ImportantPlaceListActivity extends AppCompatActivity
  implements MoodlogActionBar.AddListener, MoodlogActionBar.SearchListener, PagedListAdapter.ItemCallback {
	private PullToRefreshListView listView;
	private ImportantPlaceAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_important_place_list);
		new MoodlogActionBar.Builder(this).withAddButton().withSearchButton().setTitle("列表")
		  .setAddListener(this).setSearchListener(this).build();

		initListView();
	}

	private void initListView() {
		listView = (PullToRefreshListView)this.findViewById(R.id.pull_refresh);
		listView.setLoadPageWhileSetAdapter(false);
		adapter = new ImportantPlaceAdapter(listView);
		adapter.setListener(this);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(boolean start) {
				// A pull refresh also drops the search filter, because reload resets it.
				reload();
			}
		});
		ListView list = (ListView)listView.getRefreshableView();
		list.setAdapter(adapter);
	}

	private void reload() {
		adapter.setExtraParams(null);
		adapter.refresh();
		// The refresh indicator is closed right after the refresh is requested, not from a load
		// callback.
		listView.onRefreshComplete();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on first show and on return from the form, so the list reflects adds and edits made
		// there, at the cost of losing any search filter.
		reload();
	}

	@Override
	public void onEdit(Object t) {
		editPlace((ImportantPlace) t);
	}

	@Override
	public void onSelect(Object t) {
		viewPlace((ImportantPlace) t);
	}

	@Override
	public void onRemove(Object t) {
		confirmDelete((ImportantPlace) t);
	}

	public void editPlace(ImportantPlace place) {
		// The id is converted to text because the form reads it back as a String extra.
		ImportantPlaceActivity.start(this, Action.Edit, String.valueOf(place.getId()));
	}

	public void viewPlace(ImportantPlace place) {
		ImportantPlaceActivity.start(this, Action.View, String.valueOf(place.getId()));
	}

	public void confirmDelete(final ImportantPlace place) {
		DialogUtils.showConfirmDialog(this, "确认删除？", "删除", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				deletePlace(place);
			}
		});
	}

	private void deletePlace(ImportantPlace place) {
		HashMap<String, String> params = new HashMap<String, String>();
		// The delete endpoint takes an ids parameter, which here always holds a single id.
		params.put("ids", place.getId() + "");

		HttpClientManager.init(this).sendRequestWithProgress(
		  new HttpSender(this, HttpClientManager.getInstance().getHttpClient(),
		    this.getString(R.string.action_important_place_delete), ParamEncoder.encode(params), null,
		    false, true, new EventRecorder() {
			    @Override
			    public void recordEvent(String operate, int... loadPage) {
				    // Only a response body exactly equal to true counts as deleted. On success the
				    // list reloads; on failure it stays as it was.
				    if ("true".equals(operate)) {
					    ToastUtil.show("删除成功", false);
					    reload();
				    } else {
					    ToastUtil.show("删除失败", false);
				    }
			    }

			    @Override
			    public void recordError(String message, int... loadPage) {
				    ToastUtil.show(message, false);
			    }
		    }, new int[] {
		      0
		    }));
	}

	@Override
	public void onAdd() {
		// The empty id is never used, because add mode loads no record.
		ImportantPlaceActivity.start(this, Action.Add, "");
	}

	@Override
	public void onSearch() {
		final ConfirmSearchDialog dialog = new ConfirmSearchDialog(this);
		dialog.setOnConfirmListener(new ConfirmSearchDialog.OnConfirmListener() {

			@Override
			public void onConfirm(String queryName) {
				HashMap<String, String> params = new HashMap<String, String>();
				// A blank query sends no name filter, so confirming an empty search shows the
				// unfiltered list for the current organization.
				if (!TextUtils.isEmpty(queryName))
					params.put("keyUnit.name", queryName);

				// The new map replaces the previous filter rather than adding to it.
				adapter.setExtraParams(params);
				adapter.refresh();
				dialog.dismiss();
			}
		}).show();
	}

}
