/*
 * Lists per-type issue statistics for the current organization and date, one row per type with its
 * added and assisted-handling counts. loadPage posts orgId and the date, plus any extra
 * queryParams, to the configured url and parses the reply as a plain JSON array, so only page 1
 * carries data. Rows are clickable unless their type text equals the total string resource:
 * tapping the type name reruns the query with that row's id as orgId, while tapping either count
 * opens IssueActivity with the date, the row's type name and "add" or "done". setQuery followed by
 * refresh is how that drill-down swaps the request.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.issue.DisputeStatistic;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DisputeStatisticAdapter extends PagedAdapter<DisputeStatistic> {
    /**
     * Holds the most recently bound row's views; getView reassigns it on every call, so it only
     * means something within one getView.
     */
    private DisputeViewHolder holder = null;
    private Activity activity;
    /**
     * Default endpoint; setQuery may replace it, and the type-name drill-down passes the current
     * url back unchanged.
     */
    private String url = "/issueStatistic/findIssueTypeData.json";
    //附加的请求参数，会覆盖默认参数
    private HashMap<String, String> queryParams;
    public Map<Integer, String> issueTypes = new HashMap<Integer, String>();
    public int selectedIndex = 0;
    private ListView listView2;
    private String date;

    /**
     * The ListView's context is cast to Activity, so the list must live in an Activity; it is used
     * for inflating, string lookups, the HTTP sender and starting IssueActivity.
     */
    public DisputeStatisticAdapter(final ListView listView, String date) {
        super(listView);
        this.activity = (Activity) listView.getContext();
        this.listView2 = listView;
        this.date = date;
    }

    public void setQuery(String url, HashMap<String, String> queryParams) {
        this.url = url;
        this.queryParams = queryParams;
    }

    @Override
    public int getCount() {
        return items.size();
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
            view = LayoutInflater.from(activity).inflate(
                    R.layout.dispute_type_static_list_item, null);
            holder = new DisputeViewHolder();
            holder.typeView = (TextView) view.findViewById(R.id.tv_dispute_typeId);
            holder.addView = (TextView) view.findViewById(R.id.tv_dispute_addId);
            holder.assistView = (TextView) view.findViewById(R.id.tv_dispute_assisthandleId);
            view.setTag(holder);
        } else {
            holder = (DisputeViewHolder) view.getTag();
            resetHolder(holder);
        }
        holder.typeView.setText(items.get(position).getDomainName());
        holder.addView.setText(items.get(position).getIssueadd() + "");
        holder.assistView.setText(items.get(position).getAssisthandle() + "");
        // The total row is recognised only by its displayed name matching R.string.total; its
        // three cells are disabled and get no new click listeners.
        if (holder.typeView.getText().toString().equals(activity.getString(R.string.total))) {
            holder.typeView.setEnabled(false);
            holder.addView.setEnabled(false);
            holder.assistView.setEnabled(false);
        } else {
            holder.typeView.setEnabled(true);
            holder.addView.setEnabled(true);
            holder.assistView.setEnabled(true);
            // Each cell gets its own listener bound to this position, and onClick tells them apart
            // by view id.
            holder.typeView.setOnClickListener(new DisputeClickListener(position));
            holder.addView.setOnClickListener(new DisputeClickListener(position));
            holder.assistView.setOnClickListener(new DisputeClickListener(position));
        }
        return view;
    }

    @Override
    public GridPage<DisputeStatistic> loadPage(int pageNumber) {
        GridPage<DisputeStatistic> gridPage = new GridPage<DisputeStatistic>();
        // Only page 1 is requested; any later page number returns the empty GridPage, since the
        // whole array is parsed into the first page.
        if (pageNumber == 1) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
            params.put("time", date);
            // queryParams is added last, so an orgId or time in it replaces the defaults set
            // above.
            if (queryParams != null) {
                params.putAll(queryParams);
            }
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
            HttpSender sender;
            sender = new HttpSender(activity, HttpClientManager.getInstance()
                    .getHttpClient(), url,
                    ParamEncoder.encode(params), null, false, false, null,
                    new int[]{0});
            String result = sender.doPost();
            // A null or empty reply, or one Gson cannot parse as a list, leaves the empty GridPage
            // in place; parse errors are only logged.
            if (result != null && !result.equals("")) {
                try {
                    List<DisputeStatistic> data = gson.fromJson(result,
                            new TypeToken<List<DisputeStatistic>>() {
                            }.getType());
                    gridPage = new GridPage<DisputeStatistic>(data);
                } catch (Exception e) {
                    ErrorLogger.log(e);
                }
            }
        }
        return gridPage;
    }

    /**
     * Clears the three texts of a recycled row before the new row's values are set.
     */
    private void resetHolder(DisputeViewHolder holder) {
        holder.typeView.setText(null);
        holder.addView.setText(null);
        holder.assistView.setText(null);
    }

    private class DisputeClickListener implements View.OnClickListener {

        private int position;

        public DisputeClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                // Drill-down: keeps the url, replaces queryParams with this row's id as orgId and
                // the same date, then reloads the list.
                case R.id.tv_dispute_typeId:
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("time", date);
                    map.put("orgId", String.valueOf(items.get(position).getId()));
                    setQuery(url, map);
                    refresh();
                    break;
                // Both count cells open IssueActivity the same way and differ only in throughType;
                // issueType carries the row's display name, not its id.
                case R.id.tv_dispute_addId:
                    Intent intent = new Intent();
                    intent.setClass(activity, IssueActivity.class);
                    intent.putExtra("choiceDate", date);//日期
                    intent.putExtra("throughType", "add");//新增
                    intent.putExtra("operateType", "issue_through");//统计跳转
                    intent.putExtra("issueType", items.get(position).getDomainName());
                    activity.startActivity(intent);
                    break;
                case R.id.tv_dispute_assisthandleId:
                    intent = new Intent();
                    intent.setClass(activity, IssueActivity.class);
                    intent.putExtra("choiceDate", date);//日期
                    intent.putExtra("throughType", "done");//已办
                    intent.putExtra("operateType", "issue_through");//统计跳转
                    intent.putExtra("issueType", items.get(position).getDomainName());
                    activity.startActivity(intent);
                    break;

                default:
                    break;
            }
        }

    }

    private class DisputeViewHolder {
        private TextView typeView;
        private TextView addView;
        private TextView assistView;
    }
}
