/*
 * Feeds a pull-to-refresh list with pages of NineSmall records by overriding the PagedListAdapter
 * hooks: getUrl and fillParams describe each page request, parsePage turns the response text into
 * a GridPage, and bindItem fills one row. Filters given through setExtraParams are merged into
 * every later page request. Taps on a row's edit and delete views and on the row itself are passed
 * to the base class's listener.
 */
package com.aldelin.sgcp.android.activity.ninesmall;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.ninesmall.bean.NineSmall;
import com.aldelin.sgcp.android.adapter.PagedListAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class NineSmallAdapter extends PagedListAdapter<NineSmall>{
    /**
     * Optional filters for page requests. Null or empty adds nothing. The caller's map is stored
     * as is, so later changes to it show up in the next request.
     */
    private HashMap<String, String> extraParams;

    public NineSmallAdapter(PullToRefreshListView listView) {
        super(listView, R.layout.item_common_layout, true);
    }

    @Override
    protected GridPage<NineSmall> parsePage(String content) {
        // The anonymous TypeToken subclass keeps the full generic type GridPage<NineSmall> at
        // runtime. Without it, Gson could not tell that the page entries are NineSmall objects.
        Gson gson = new GsonBuilder().create();
        TypeToken<GridPage<NineSmall>> typeToken = new TypeToken<GridPage<NineSmall>>() {
        };
        return gson.fromJson(content, typeToken.getType());
    }

    @Override
    protected String getUrl() {
        return context.getString(R.string.action_nine_small_list);
    }

    @Override
    protected void fillParams(Map<String, String> params, int page) {
        // Later puts win on equal keys. extraParams can override the paging keys, and orgId,
        // written last, always replaces any "orgId" passed in extraParams.
        params.putAll(AppHelper.buildPageQuery(page, "createDate"));
        if (extraParams != null && extraParams.size() > 0) {
            params.putAll(extraParams);
        }
        params.put("orgId", AppHelper.getCurrentOrgId());
    }

    @Override
    protected void bindItem(ViewHolder holder, final NineSmall item) {
        // A null item leaves the text views unchanged. It still gets click handlers, which then
        // pass null to the listener.
        if (item != null) {
            holder.setText(R.id.tv_name, item.getName());
            holder.setText(R.id.tv_no, item.getPrincipalPhone());
            holder.setText(R.id.tv_address, item.getAddress());
        }
        // Handlers are created on every bind so each one captures this row's item. The listener
        // field is read at click time, not at bind time.
        holder.findView(R.id.tv_edit)
              .setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if (listener != null) {
                          listener.onEdit(item);
                      }
                  }
              });
        holder.findView(R.id.tv_delete)
              .setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if (listener != null) {
                          listener.onRemove(item);
                      }
                  }
              });

        holder.getRootView()
              .setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View view) {
                      if (listener != null) {
                          listener.onSelect(item);
                      }
                  }
              });

    }

    /**
     * Takes effect from the next page request; it does not reload the list.
     */
    public void setExtraParams(HashMap<String, String> extraParams) {
        this.extraParams = extraParams;
    }
}
