/*
 * Shows the details of one service team, chosen by the "id" argument. onCreate titles the action
 * bar and builds a parameter map keyed "serviceTeam.id". Each onResume runs LoadTeamInfoTask,
 * which posts that map to a fixed endpoint off the main thread and returns the reply on the main
 * thread. The reply is parsed with Gson and shown. The team type's display name comes from
 * matching its id against dictionary entries loaded through OrganizationDao.
 */
package com.aldelin.sgcp.android.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.PropertyDict;
import com.aldelin.sgcp.bean.serviceteamnew.ServiceTeamInfo;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.util.HashMap;
import java.util.List;

public class TeamServiceInfoFragment extends Fragment {
    private TextView teamNameText;
    private TextView teamTypeText;
    private TextView memberCountText;
    private TextView summaryText;
    private TextView buildDateText;
    private TextView orgText;
    private HashMap<String, String> params;
    private View rootView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires a GridActivity host that has a support action bar; any other host fails on the
        // cast or on the null bar.
        ActionBar actionBar = ((GridActivity) getActivity()).getSupportActionBar();
        actionBar.setTitle("服务团队信息");
        actionBar.setDisplayShowHomeEnabled(false);
        // Requires arguments holding "id", as set through newInstance; without arguments this line
        // throws NullPointerException.
        String id = (String) this.getArguments().get("id");
        params = new HashMap<String, String>();
        params.put("serviceTeam.id", id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the view to the container
        // itself.
        rootView = inflater.inflate(R.layout.fragment_service_team_new_info, container, false);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {

        super.onResume();
        // A fresh task runs on every resume, so returning to the screen reloads the team. The
        // anonymous listener keeps a reference to this fragment until the task finishes.
        new LoadTeamInfoTask(new LoadTeamInfoTask.ResultListener() {
            @Override
            public void onResult(String result) {
                ServiceTeamInfo serviceTeamInfo = parseTeamInfo(result);
                showTeamInfo(serviceTeamInfo);
            }
        }).execute(params);
    }

    private void showTeamInfo(ServiceTeamInfo serviceTeamInfo) {
        if (rootView == null) {
            return;
        }
        if (serviceTeamInfo == null) {
            return;
        }
        teamNameText.setText(serviceTeamInfo.getTeamName());
        // Joining with an empty string turns the count into text before it is shown.
        memberCountText.setText(serviceTeamInfo.getAllTeamMembers() + "");
        orgText.setText(serviceTeamInfo.getOrg() != null ? serviceTeamInfo.getOrg().getOrgName() : "");
        buildDateText.setText(serviceTeamInfo.getBuildDate());
        summaryText.setText(serviceTeamInfo.getRemark());
        String dictName = "服务团队类型-插件";
        OrganizationDao organizationDao = new OrganizationDao(GlobalApplication.getInstance());
        List<PropertyDict> propertyDictList = organizationDao.getDictionaries(dictName);
        PropertyDict teamType = null;
        // Scans every dictionary entry and keeps the last one whose id matches; with no match the
        // type label is empty.
        for (int i = 0; i < propertyDictList.size(); i++) {
            PropertyDict property = propertyDictList.get(i);
            // TextUtils.equals treats two null ids as equal. The team type object itself must be
            // present, or getId throws.
            if (TextUtils.equals(serviceTeamInfo.getTeamType().getId(), property.getId())) {
                teamType = property;
            }
        }
        teamTypeText.setText(teamType != null ? teamType.getDisplayName() : "");
    }

    private ServiceTeamInfo parseTeamInfo(String result) {
        Gson gson = new Gson();
        // Gson returns null for a null reply, which showTeamInfo skips; malformed JSON throws
        // JsonSyntaxException from here on the main thread.
        return gson.fromJson(result, ServiceTeamInfo.class);
    }

    private void initViews() {
        if (rootView == null) {
            return;
        }
        teamNameText = (TextView) rootView.findViewById(
                R.id.service_team_info_tv_team_name);
        memberCountText = (TextView) rootView.findViewById(
                R.id.service_team_info_tv_team_members);
        teamTypeText = (TextView) rootView.findViewById(
                R.id.service_team_info_tv_team_type);
        orgText = (TextView) rootView.findViewById(
                R.id.service_team_info_tv_team_orgname);
        buildDateText = (TextView) rootView.findViewById(
                R.id.service_team_info_tv_team_builddate);
        summaryText = (TextView) rootView.findViewById(
                R.id.service_team_info_tv_team_summary);
    }

    /**
     * Static, so the task holds no hidden reference to the fragment, only the listener it is
     * given.
     */
    private static class LoadTeamInfoTask extends AsyncTask<HashMap<String, String>, Void, String> {
        private final ResultListener listener;

        public LoadTeamInfoTask(ResultListener listener) {
            this.listener = listener;
        }

        @Override
        protected String doInBackground(HashMap<String, String>... params) {
            return fetchTeamInfo(params);
        }

        /**
         * Only the first map is used. It is encoded by ParamEncoder and posted to the fixed
         * team-view path, and doPost blocks the background thread.
         */
        protected String fetchTeamInfo(HashMap<String, String>... params) {
            String action = "/serviceTeam/serviceTeamManage/viewServiceTeam.json";
            HttpSender sender = new HttpSender(GlobalApplication.getInstance(),
                    HttpClientManager.getInstance().getHttpClient(), action,
                    ParamEncoder.encode(params[0]), null, false, true, null, new int[]{0});
            return sender.doPost();
        }

        @Override
        protected void onPostExecute(String s) {
            notifyResult(s);
        }

        protected void notifyResult(String result) {
            listener.onResult(result);
        }

        private interface ResultListener {
            void onResult(String result);
        }
    }

    /**
     * The caller's bundle must contain the "id" string that onCreate reads.
     */
    public static TeamServiceInfoFragment newInstance(Bundle bundle) {
        TeamServiceInfoFragment teamServiceInfoFragment = new TeamServiceInfoFragment();
        teamServiceInfoFragment.setArguments(bundle);
        return teamServiceInfoFragment;
    }
}
