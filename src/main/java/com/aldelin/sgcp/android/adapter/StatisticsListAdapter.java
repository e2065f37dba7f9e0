/*
 * Shows organisation-level statistics rows (type, total count, this month, today) and lets the
 * user drill down the organisation tree by tapping a row's type label. Tapping an org above level
 * 0 reloads the list with that org as the query, records the path in selectedOrgs and parentIds,
 * and raises level. Tapping an org at level 0 opens the module's activity with the chosen path.
 * Each tap also loads the tapped org's child organisations on a background thread, from the local
 * store or the server, and publishes them in CommonVariable.CURRENTORGLIST. loadPage fetches only
 * page 1.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.PropertyDictSimple;
import com.aldelin.sgcp.bean.StatisticsBaseInfoAddCountVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.util.storage.OrganizationDao;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StatisticsListAdapter extends PagedAdapter<StatisticsBaseInfoAddCountVo> {

    /**
     * Shared field reassigned on every getView call, so it only ever holds the holder of the row
     * currently being bound.
     */
    private StatisticsViewHolder holder = null;
    /**
     * Default endpoint used until setRequest replaces it. onItemClick passes the current url back
     * in and changes only the parameters.
     */
    private String url = "/commonPopulation/getLeaderViewCurrentData.json";

    private Activity activity;
    private Moudle moudle;

    // 用于下一个activity传递orgId到查询中
    public List<Organization> selectedOrgs = new ArrayList<Organization>();
    /**
     * Keyed by the depth before the tap. For example, the first drill-down stores its parent id
     * under key 0 and then level becomes 1.
     */
    public Map<Integer, String> parentIds = new HashMap<Integer, String>();
    /**
     * Counts drill-downs done so far and is raised only in onItemClick.
     */
    public int level = 0;

    public StatisticsListAdapter(ListView listView, Moudle moudle) {
        super(listView);
        activity = (Activity) listView.getContext();
        this.listView = listView;
        this.moudle = moudle;
    }

    private HashMap<String, String> queryParams;

    /**
     * Replaces the parameters wholesale. loadPage merges them with page and sord on each load.
     */
    public void setRequest(String url, HashMap<String, String> queryParams) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(activity).inflate(R.layout.statistic_list_item,
                    null);
            holder = new StatisticsViewHolder();
            holder.typeView = (TextView) convertView.findViewById(R.id.statisticsTypeItemId);
            holder.allCountView = (TextView) convertView.findViewById(R.id.allCountItemId);
            holder.thisMonthView = (TextView) convertView.findViewById(R.id.thisMonthCountItemId);
            holder.todayAddView = (TextView) convertView.findViewById(R.id.todayAddCountItemId);
            convertView.setTag(holder);
        } else {
            holder = (StatisticsViewHolder) convertView.getTag();
            clearHolder(holder);
        }
        // Counts are concatenated with an empty string so setText receives text, rather than a
        // number going to the setText overload that takes a resource id.
        holder.allCountView.setText(items.get(position).getAllCount() + "");
        holder.typeView.setText(items.get(position).getStatisticsType());
        holder.thisMonthView.setText(items.get(position).getThisMonthCount() + "");
        holder.todayAddView.setText(items.get(position).getTodayAddCount() + "");
        // A new listener per bind captures the current position, so a recycled row never reports
        // the position it held before.
        holder.typeView.setOnClickListener(new ItemClickListener(position));
        return convertView;
    }

    private StatisticsBaseInfoAddCountVo selectedVo;

    // 在非总计的列表上按层级进入
    private void onItemClick(int position) {
        // The total row is recognised by its display text matching the localised total string, so
        // it cannot be drilled into.
        if (items.get(position).getStatisticsType().equals(activity.getString(R.string.total))) {
            return;// 如果是总计则什么都不做
        }
        selectedVo = items.get(position);
        Organization org = new Organization();
        int orgLevel = selectedVo.getOrgLevel();
        org.setOrgName(selectedVo.getStatisticsType());
        org.setId(selectedVo.getId());
        // Organization takes its level as a PropertyDictSimple, so the int level is wrapped as
        // that object's internal id.
        org.setOrgLevel(new PropertyDictSimple().setInternalId(orgLevel));
        // Added before branching. At level 0 with a module set, it is removed again below, so the
        // list handed to the next activity holds only the orgs tapped above level 0.
        selectedOrgs.add(org);
        // Above level 0, the code records the parent, queries the same url for this module type
        // and the tapped org, reloads, and then counts one more level.
        if (orgLevel > 0) {
            parentIds.put(level, selectedVo.getParentId());
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("type", moudle.getmRequestMoudleName());
            params.put("orgId", selectedVo.getId());
            // setRequest replaces the whole parameter map, so the previous org's query is dropped
            // before refresh.
            setRequest(url, params);
            refresh();
            level++;
        } else if (orgLevel == 0) {// 是否到达最低层
            if (moudle != null) {
                selectedOrgs.remove(selectedOrgs.size() - 1);
                // The module, its path and the list of tapped orgs travel as extras. The
                // Serializable cast holds for the ArrayList that selectedOrgs is created as.
                Intent intent = new Intent(activity, moudle.getmClass());
                intent.putExtra("path", moudle.getPath());
                intent.putExtra("moudle", moudle);
                intent.putExtra("selectOrg", (Serializable) selectedOrgs);
                activity.startActivity(intent);
                activity.overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
            }
        }
        // Runs for every non-total tap at any level, including the tap that opens another
        // activity.
        loadOrgInfo(org);
    }

    /**
     * 获取当前点击的组织机构的子机构信息
     */
    private void loadOrgInfo(final Organization org) {
        // Database and network work runs off the UI thread. Its only result is the static
        // CommonVariable.CURRENTORGLIST, set when the thread finishes, so readers can still see
        // the previous org's list until then.
        new Thread(new Runnable() {
            public void run() {
                String json = null;
                OrganizationList allOrgList = null;
                OrganizationDao dao = new OrganizationDao(activity);

                // A null or empty record id means the org is not stored locally yet, so its
                // children are fetched from the server and inserted. When the first lookup is
                // non-null, the same query runs a second time.
                if (dao.findRecordId((Organization) null, org) == null
                        || dao.findRecordId((Organization) null, org).equals("")) {
                    List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    params.add(new BasicNameValuePair("orgId", org.getId()));

                    final HttpSender sender = new HttpSender(activity,
                            HttpClientManager.getInstance().getHttpClient(), "/orgInfo.json",
                            params, null, false, false, null, new int[]{0});

                    json = sender.doPost();
                    // On a failed request the DAO is closed and CURRENTORGLIST is left unchanged.
                    if (sender.isFailed()) {
                        dao.close();
                        return;
                    }

                    Gson gson = new Gson();
                    Type type = new TypeToken<OrganizationList>() {
                    }.getType();
                    allOrgList = gson.fromJson(json, type);

                    dao.insertOrganizations(allOrgList.getChildOrgList(),
                            allOrgList.getCurrentOrg());
                }

                // In the cached case no request was made, so the children come from the local
                // store instead.
                if (allOrgList == null) {
                    allOrgList = dao
                            .findChildOrganizations(org.getId());
                }
                CommonVariable.CURRENTORGLIST = allOrgList;
                dao.close();
            }
        }).start();
    }

    /**
     * Listener bound to one row position. It acts only on the type label view, which is the only
     * view it is attached to here.
     */
    private class ItemClickListener implements View.OnClickListener {
        private int position;

        public ItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.statisticsTypeItemId:
                    onItemClick(position);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public GridPage<StatisticsBaseInfoAddCountVo> loadPage(int page) {
        GridPage<StatisticsBaseInfoAddCountVo> pageResult = new GridPage<StatisticsBaseInfoAddCountVo>();

        // Only page 1 makes a request. Any later page returns an empty GridPage, so the list never
        // grows past the first response.
        if (page == 1) {
            Map<String, String> params = new HashMap<String, String>();
            params.put("page", page + "");
            params.put("sord", "desc");
            // Caller parameters are applied after page and sord, so they can override either one.
            if (this.queryParams != null) {
                params.putAll(this.queryParams);
            }
            // Dates in the response are parsed in yyyy-MM-dd form.
            Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

            String json = null;
            HttpSender sender = new HttpSender(activity,
                    HttpClientManager.getInstance().getHttpClient(), this.url,
                    ParamEncoder.encode(params), null, false, false, null, new int[]{0});
            json = sender.doPost();

            // A null or empty response, or JSON that fails to parse, leaves the empty GridPage as
            // the result.
            if (json != null && !json.equals("")) {
                try {
                    pageResult = gson.fromJson(json,
                            new TypeToken<GridPage<StatisticsBaseInfoAddCountVo>>() {
                            }.getType());
                } catch (Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return pageResult;
    }

    private void clearHolder(StatisticsViewHolder holder) {
        holder.allCountView.setText(null);
        holder.typeView.setText(null);
        holder.thisMonthView.setText(null);
        holder.todayAddView.setText(null);
    }

    private class StatisticsViewHolder {
        private TextView typeView;
        private TextView allCountView;
        private TextView todayAddView;
        private TextView thisMonthView;
    }
}
