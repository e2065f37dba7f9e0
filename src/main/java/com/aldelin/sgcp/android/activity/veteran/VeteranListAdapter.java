/*
 * Feeds the paged list with Veteran rows. The base class asks getUrl and fillParams to build each
 * page request and parsePage to decode the JSON reply into a GridPage. bindItem fills each row and
 * sends edit, delete and row taps to the listener. search changes the URL and extra filters used
 * by later requests, but it does not fetch anything itself.
 */
package com.aldelin.sgcp.android.activity.veteran;

import android.view.View;

import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.veteran.bean.Veteran;
import com.aldelin.sgcp.android.adapter.PagedListAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.util.AgeCalculator;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public class VeteranListAdapter extends PagedListAdapter<Veteran> {
    private HashMap<String, String> searchParams;
    /**
     * Field initializers run after the superclass constructor, so the inherited context is already
     * available here. The default URL is the plain list.
     */
    private String url = context.getString(R.string.action_veteran_list);

    public VeteranListAdapter(PullToRefreshListView listView) {
        super(listView, R.layout.item_people_common_layout, true);
    }

    @Override
    protected GridPage<Veteran> parsePage(String response) {
        return new GsonBuilder().create().fromJson(response,
                new TypeToken<GridPage<Veteran>>() {
                }.getType());
    }

    @Override
    protected String getUrl() {
        return url;
    }


    @Override
    protected void fillParams(Map<String, String> params, int pageNum) {
        // Paging keys go in first, then search filters, then organizationId last. The current
        // organization therefore overrides any key of the same name in the filters.
        params.putAll(AppHelper.buildPageQuery(pageNum, "createDate"));
        // A null or empty filter map adds nothing.
        if (null != searchParams && searchParams.size() > 0) {
            params.putAll(searchParams);
        }
        params.put("organizationId", AppHelper.getCurrentOrgId());
    }

    @Override
    protected void bindItem(ViewHolder holder, final Veteran veteran) {
        if (veteran != null) {
            holder.setText(R.id.tv_name, veteran.getName());
            holder.setText(R.id.tv_age, AgeCalculator.getAge(veteran.getBirthday()));
            holder.setText(R.id.tv_address, veteran.getPresentDetailNativeAddress());
            // Any display name other than the one compared here, including an empty one, gets the
            // woman icon. getGender must be non-null or this throws.
            if ("男性".equals(veteran.getGender().getDisplayName())) {
                holder.setImageRes(R.id.iv_image, R.drawable.man);
            } else {
                holder.setImageRes(R.id.iv_image, R.drawable.woman);
            }
        }

        // Click handlers are bound even when veteran is null, and then pass null to the listener.
        holder.findView(R.id.tv_edit)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onEdit(veteran);
                        }
                    }
                });
        holder.findView(R.id.tv_delete)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener != null) {
                            listener.onRemove(veteran);
                        }
                    }
                });

        holder.getRootView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSelect(veteran);
                }
            }
        });
    }

    /**
     * Only stores the URL and filters, and null is allowed for the filters. The caller must call
     * refresh for them to take effect.
     */
    public void search(String action, HashMap<String, String> params) {
        this.url = action;
        this.searchParams = params;
    }
}
