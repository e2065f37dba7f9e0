/*
 * Pages petitioner records into a pull-to-refresh list. configure swaps the URL and search
 * parameters, so the same adapter serves both the plain listing and search results. Each row shows
 * the name, an age computed from the birthday, an address, and a man or woman image chosen by
 * gender. Taps on edit, delete and the row itself are passed to the base listener.
 */
package com.aldelin.sgcp.android.activity.petitioner;

import android.view.View;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.petitioner.bean.Petitioner;
import com.aldelin.sgcp.android.adapter.PagedListAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.util.AgeCalculator;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class PetitionerAdapter extends PagedListAdapter<Petitioner> {
    /**
     * Starts as the plain list action. configure replaces it, and getUrl returns whatever was set
     * last.
     */
    private String url;
    /**
     * Null or empty means no search filters are added to page requests.
     */
    private HashMap<String, String> searchParams;

    public PetitionerAdapter(PullToRefreshListView listView) {
        super(listView, R.layout.item_people_common_layout, true);
        url = context.getString(R.string.action_petitioner_list);
    }

    @Override
    protected GridPage<Petitioner> parsePage(String content) {
        // The TypeToken subclass keeps the generic type GridPage<Petitioner>, so the page entries
        // are deserialized as Petitioner objects.
        Gson gson = new GsonBuilder().create();
        TypeToken<GridPage<Petitioner>> typeToken = new TypeToken<GridPage<Petitioner>>() {
        };
        return gson.fromJson(content, typeToken.getType());
    }

    @Override
    protected String getUrl() {
        return url;
    }

    @Override
    protected void fillParams(Map<String, String> params, int page) {
        params.putAll(AppHelper.buildPageQuery(page, "createDate"));
        // Order sets precedence: page query first, then searchParams, then organizationId last, so
        // organizationId always overrides the same key in searchParams.
        if (searchParams != null && searchParams.size() > 0) {
            params.putAll(searchParams);
        }
        params.put("organizationId", AppHelper.getCurrentOrgId());
    }

    @Override
    protected void bindItem(ViewHolder holder, final Petitioner item) {
        if (item != null) {
            holder.setText(R.id.tv_name, item.getName());
            // The age text comes from AgeCalculator.getAge applied to the stored birthday.
            holder.setText(R.id.tv_age, AgeCalculator.getAge(item.getBirthday()));
            holder.setText(R.id.tv_address, item.getPresentDetailNativeAddress());
            // Gender must be set on every non-null item, because its display name is read
            // directly. Any value other than this exact string shows the woman image.
            if ("男性".equals(item.getGender().getDisplayName())) {
                holder.setImageRes(R.id.iv_image, R.drawable.man);
            } else {
                holder.setImageRes(R.id.iv_image, R.drawable.woman);
            }
        }
        // Handlers are rebuilt on each bind so each one captures this row's item. The listener is
        // checked at click time.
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
     * Only stores the settings; the next page request uses them. Callers follow it with refresh to
     * reload.
     */
    public void configure(String url, HashMap<String, String> searchParams) {
        this.url = url;
        this.searchParams = searchParams;
    }

}
