/*
 * Paged list adapter for important places. It builds each page request for the list endpoint,
 * parses the JSON reply into a GridPage, and binds name, principal phone and address into each
 * row. Row, edit and delete taps are passed to the inherited listener as onSelect, onEdit and
 * onRemove. Filters set through setExtraParams are merged into every later page request until they
 * are replaced.
 */
package com.aldelin.sgcp.android.activity.importantplace;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.importantplace.bean.ImportantPlace;
import com.aldelin.sgcp.android.adapter.PagedListAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class ImportantPlaceAdapter extends PagedListAdapter<ImportantPlace> {
	/**
	 * Search filters merged into each page request. A null or empty map means no filter.
	 */
	private HashMap<String, String> extraParams;

	public ImportantPlaceAdapter(PullToRefreshListView refresh) {
		super(refresh, R.layout.item_common_layout, true);
	}

	@Override
	protected GridPage<ImportantPlace> parsePage(String json) {
		Gson gson = new GsonBuilder().create();
		return gson.fromJson(json, new TypeToken<GridPage<ImportantPlace>>() {}.getType());
	}

	@Override
	protected String getUrl() {
		return context.getString(R.string.action_important_place_list);
	}

	@Override
	protected void fillParams(Map<String, String> params, int page) {
		// Order matters: the page query goes in first, then the filters, then orgId. A filter key
		// named orgId would therefore be overwritten, and the list always stays scoped to the
		// current organization.
		params.putAll(AppHelper.buildPageQuery(page, "createDate"));
		if (extraParams != null && extraParams.size() > 0)
			params.putAll(extraParams);
		params.put("orgId", AppHelper.getCurrentOrgId());
	}

	@Override
	protected void bindItem(ViewHolder holder, final ImportantPlace item) {
		// A null item leaves the row texts unchanged, but the click listeners are still attached
		// and would pass null.
		if (item != null) {
			holder.setText(R.id.tv_name, item.getName());
			holder.setText(R.id.tv_no, item.getPrincipalPhone());
			holder.setText(R.id.tv_address, item.getAddress());
		}
		holder.findView(R.id.tv_edit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onEdit(item);
			}
		});
		holder.findView(R.id.tv_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onRemove(item);
			}
		});

		holder.getRootView().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null)
					listener.onSelect(item);
			}
		});
	}

	public void setExtraParams(HashMap<String, String> params) {
		this.extraParams = params;
	}

}
