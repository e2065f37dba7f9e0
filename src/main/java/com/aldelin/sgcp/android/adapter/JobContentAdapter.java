/*
 * Pages through job content items fetched from a server endpoint and shows each as a row with
 * title, content and creation date. loadPage posts the page number and a descending sort,
 * overridden by any queryParams, to the url set through setQuery, and parses the reply as a
 * GridPage of JobContent. getCount also enables the ListView only while there are items, and a
 * parsed page with no rows triggers the EmptyListener. url is an empty string until setQuery sets
 * it.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.JobContent;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

public class JobContentAdapter extends PagedAdapter<JobContent> {
    private Context context;
    private JobViewHolder holder = null;
    private String url = "";
    /**
     * Row count of the last parsed page; only used for the empty check.
     */
    private int rowCount = 0;
    //附加的请求参数，会覆盖默认参数
    private HashMap<String, String> queryParams;

    public JobContentAdapter(final ListView listView) {
        super(listView);
        this.context = listView.getContext();
    }

    public void setQuery(String url, HashMap<String, String> queryParams) {
        this.url = url;
        this.queryParams = queryParams;
    }

    @Override
    public int getCount() {
        // Counting has a side effect: the ListView is disabled while there are no items, so it
        // takes no taps, and enabled again once items exist.
        if (items.size() <= 0) {
            listView.setEnabled(false);
        } else {
            listView.setEnabled(true);
        }
        return items != null ? items.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.fragment_dynamicwork_item, null);
            holder = new JobViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.dynamicwork_title);
            holder.contentView = (TextView) view.findViewById(R.id.dynamicwork_content);
            holder.timeView = (TextView) view.findViewById(R.id.dynamicwork_time);
            view.setTag(holder);
        } else {
            holder = (JobViewHolder) view.getTag();
            // Clears the old texts of a recycled row before the new item's values are set.
            resetHolder(holder, view);
        }
        holder.titleView.setText(items.get(position).getJobContentTitle());
        holder.contentView.setText(items.get(position).getJobContentMatter());
        holder.timeView.setText(items.get(position).getCreateDate());
        return view;
    }

    private void resetHolder(JobViewHolder holder, View view) {
        holder.titleView.setText(null);
        holder.contentView.setText(null);
        holder.timeView.setText(null);
    }

    @Override
    public GridPage<JobContent> loadPage(int pageNumber) {
        GridPage<JobContent> gridPage = null;
        Map<String, String> params = new HashMap<String, String>();
        // page and sord go in first, so entries in queryParams with the same keys replace them.
        params.put("page", pageNumber + "");//需要这个参数
        params.put("sord", "desc");
        if (queryParams != null) {
            params.putAll(queryParams);
        }
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
        HttpSender sender;
        sender = new HttpSender(context, HttpClientManager.getInstance()
                .getHttpClient(), url,
                ParamEncoder.encode(params), null, false, false, null,
                new int[]{0});
        String result = sender.doPost();
        // A null or empty reply, or a parse failure, returns null instead of a page; parse errors
        // are only printed.
        if (result != null && !result.equals("")) {
            try {
                gridPage = gson.fromJson(result, new TypeToken<GridPage<JobContent>>() {
                }.getType());
                rowCount = gridPage.getRows().size();
                // Fires for any requested page that comes back with zero rows, not just the first,
                // so setEmptyListener is needed before loading.
                if (rowCount == 0) {
                    emptyListener.onEmpty();
                }
            } catch (Exception e) {
                if (e != null) {
                    e.printStackTrace();
                }
            }
        }
        return gridPage;
    }

    private class JobViewHolder {
        private TextView titleView;
        private TextView contentView;
        private TextView timeView;
    }


    /**
     * Public, so it can be set directly as well as through setEmptyListener.
     */
    public EmptyListener emptyListener;

    public void setEmptyListener(EmptyListener listener) {
        emptyListener = listener;
    }

    public interface EmptyListener {
        public void onEmpty();
    }

}
