/*
 * Shows the current organisation's service teams as a paged list with pull-to-refresh and
 * load-more, and hands item, alert and add actions to the host activity. onCreate picks the
 * spinner choices, onViewCreated builds the views and wires the adapters and listeners, and
 * onResume then loads page one. The spinner's selection sets displayLevel and reloads page one,
 * while scrolling requests the next page and appends it. Every list and delete call goes through
 * RequestTask, which posts form parameters off the main thread and returns the response to a
 * callback on the main thread. The page counter, displayLevel and the adapter pair are shared by
 * all of these paths.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.google.gson.Gson;
import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.ServiceTeamNewActivity;
import com.aldelin.sgcp.android.adapter.ServiceTeamAdapter2;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.serviceteamnew.ServiceTeamList;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.dialog.TipDialog;
import com.aldelin.sgcp.widget.refresh.DividerItemDecoration;
import com.aldelin.sgcp.widget.refresh.LoadMoreAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServiceTeamNewFragment extends Fragment implements View.OnClickListener, ServiceTeamAdapter2.OnAlertListener, ServiceTeamAdapter2.OnDeleteListener, ServiceTeamAdapter2.OnItemClickListener {
    private GridActivity activity;
    private ImageButton addButton;
    private ImageButton searchButton;
    private ImageButton selectOrgButton;
    private Spinner spinner;
    private ArrayAdapter<String> spinnerAdapter;
    /**
     * Starts as the value setDisplayLevel gives for spinner position 0, so the first load matches
     * the spinner's default entry.
     */
    private String displayLevel = "sameGrade";
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private ServiceTeamAdapter2 adapter;
    private LoadMoreAdapter wrapperAdapter;
    /**
     * Handed to the adapter when it is built in initListeners; later rows reach the adapter
     * through setItems and addItems, not through this list.
     */
    private final List<ServiceTeamList.RowsBean> serviceTeams = new ArrayList<ServiceTeamList.RowsBean>();
    private final HashMap<String, String> params = new HashMap<String, String>(1);
    /**
     * Holds the page number the server last reported; load-more increments it before asking for
     * the next page, and each response overwrites it.
     */
    private int page = 0;
    private final String listUrl = "/serviceTeam/serviceTeamManage/findServiceTeams.json";

    public static ServiceTeamNewFragment newInstance() {
        return new ServiceTeamNewFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 初始化spinner 适配器
        if (CommonVariable.CURRENTORGLIST.getCurrentOrg() != null) {
            int parentOrgLevelId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId();
            // 网格层级使用单独的选项列表
            if (parentOrgLevelId == 0) {
                spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        getActivity().getResources()
                                .getStringArray(R.array.service_team_member_wg));
            } else {
                spinnerAdapter = new ArrayAdapter<String>(
                        getActivity(),
                        android.R.layout.simple_list_item_1,
                        android.R.id.text1,
                        getActivity().getResources().getStringArray(R.array.service_team_member_other));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_service_team_new, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
        initListeners();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a GridActivity, or this cast fails at attach; setupActionBar needs its
        // support action bar.
        this.activity = (GridActivity) activity;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads page one every time the fragment returns to the foreground, for example after
        // the add or detail screens the host shows, so edits made there appear in the list.
        loadServiceTeams();
    }

    private void loadServiceTeams() {
        // Always asks for page 1 and replaces the adapter contents rather than appending.
        final HashMap<String, String> formParams = buildQueryParams(1, displayLevel);
        // Carries only the endpoint path; RequestTask reads it as the first map and the form as
        // the second.
        final HashMap<String, String> params = new HashMap<String, String>(1);
        params.put("url", listUrl);
        // The callback turns the spinner off once the response is applied.
        refreshLayout.setRefreshing(true);
        new RequestTask(new RequestTask.ResultCallback() {
            @Override
            public void deliverResult(String result) {
                ServiceTeamList serviceTeamList = parseList(result);
                page = serviceTeamList.getPage();
                List<ServiceTeamList.RowsBean> serviceTeams = serviceTeamList.getRows();
                adapter.setItems(serviceTeams);
                wrapperAdapter.notifyDataSetChanged();
                if (refreshLayout.isRefreshing()) {
                    refreshLayout.setRefreshing(false);
                }
                // Sets load state 3 only when the adapter holds exactly the server's record count,
                // e.g. 5 rows shown of 5 records; otherwise the load state is left unchanged.
                if (adapter.getSize() == serviceTeamList.getRecords()) {
                    wrapperAdapter.setLoadState(3);
                }
            }
        }).execute(new HashMap[]{params, formParams});
    }

    private ServiceTeamList parseList(String json) {
        return new Gson().fromJson(json, ServiceTeamList.class);
    }

    /**
     * Must run after onCreateView, since getView supplies the list and refresh layout. The buttons
     * and spinner come from the action bar's custom view, and the spinner receives the adapter
     * built in onCreate.
     */
    private void initViews() {
        View rootView = getView();
        assert rootView != null;
        View view = setupActionBar();
        addButton = (ImageButton) view.findViewById(R.id.imgbtn_actionbar_add);
        addButton.setVisibility(View.VISIBLE);
        searchButton = (ImageButton) view.findViewById(R.id.imgbtn_actionbar_search);
        selectOrgButton = (ImageButton) view.findViewById(R.id.imgbtn_actionbar_select_org);
        selectOrgButton.setImageResource(R.drawable.org_normal);
        spinner = (Spinner) view.findViewById(R.id.spinner);
        spinner.setVisibility(View.VISIBLE);
        spinner.setAdapter(spinnerAdapter);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fragment_service_team_new_rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.fragment_service_team_refresh);
    }

    /**
     * Creates the adapters here, so they exist before onResume calls loadServiceTeams, which
     * dereferences both.
     */
    private void initListeners() {
        selectOrgButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        adapter = new ServiceTeamAdapter2(getActivity(), serviceTeams);
        recyclerView.addItemDecoration(new DividerItemDecoration(Color.LTGRAY, 20));
        // The RecyclerView shows the LoadMoreAdapter wrapper, so after setItems the refresh is
        // signalled through the wrapper.
        wrapperAdapter = new LoadMoreAdapter(adapter);
        recyclerView.setAdapter(wrapperAdapter);
        adapter.setItemClickListener(this);
        adapter.setAlertListener(this);
        adapter.setDeleteListener(this);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadServiceTeams();
            }
        });
        recyclerView.setOnScrollListener(new LoadMoreAdapter.LoadMoreListener() {
            @Override
            protected void onLoadMore() {
                wrapperAdapter.setLoadState(1);
                // The pre-increment advances page before the response arrives; the response then
                // sets it to the server's page number.
                final HashMap<String, String> formParams = buildQueryParams(++page, displayLevel);
                final HashMap<String, String> params = new HashMap<String, String>(1);
                params.put("url", listUrl);
                new RequestTask(new RequestTask.ResultCallback() {
                    @Override
                    public void deliverResult(String result) {
                        ServiceTeamList serviceTeamList = parseList(result);
                        page = serviceTeamList.getPage();
                        List<ServiceTeamList.RowsBean> serviceTeams = serviceTeamList.getRows();
                        adapter.addItems(serviceTeams);
                        if (adapter.getSize() == serviceTeamList.getRecords()) {
                            wrapperAdapter.setLoadState(3);
                        } else {
                            wrapperAdapter.setLoadState(2);
                        }
                    }
                }).execute(new HashMap[]{params, formParams});
            }
        });

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Maps the chosen position to a displayLevel, then restarts from page one under
                // the new filter.
                setDisplayLevel(position);
                loadServiceTeams();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /**
     * Replaces the title with a custom view that fills the bar and returns it so initViews can
     * look up the buttons and spinner inside it.
     */
    private View setupActionBar() {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setTitle("");
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflator = (LayoutInflater) getActivity()
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflator.inflate(R.layout.activity_list_fragment_actionbar, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        return view;
    }

    /**
     * Hides the custom bar before another screen takes over; the spinner becomes INVISIBLE, so it
     * keeps its layout space.
     */
    private void hideActionBarControls() {
        ActionBar actionBar = activity.getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(false);
        spinner.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes only the team id to the host, which must be a ServiceTeamNewActivity.
     */
    @Override
    public void onItemClick(ServiceTeamList.RowsBean rowsBean) {
        // 隐藏ActionBar相关按钮
        hideActionBarControls();
        ((ServiceTeamNewActivity) getActivity()).showTeamInfoFragment(rowsBean.getId());
    }

    /**
     * Unlike item clicks, passes the whole row to the host activity.
     */
    @Override
    public void onAlert(ServiceTeamList.RowsBean rowsBean, int position) {
        // 隐藏ActionBar相关控件
        hideActionBarControls();
        ((ServiceTeamNewActivity) getActivity()).showAlertFragment(rowsBean);
    }

    /**
     * Deletes only after confirmation, sending the id as selectedIds; whatever the server returns,
     * the callback reloads page one.
     */
    @Override
    public void onDelete(final String id, final int position) {
        final TipDialog tipDialog = TipDialog.newInstance();
        // Not cancelable, so back presses and outside touches do not dismiss it; only confirm or
        // cancel close it.
        tipDialog.setCancelable(false);
        tipDialog.setTitle("确认删除？").setCallback(new TipDialog.ConfirmCallback() {
            @Override
            public void onConfirm() {
                final HashMap<String, String> params = new HashMap<String, String>(1);
                params.put("url", "/serviceTeam/serviceTeamManage/deleteServiceTeam.json");
                HashMap<String, String> formParams = new HashMap<String, String>();
                formParams.put("selectedIds", id);
                new RequestTask(new RequestTask.ResultCallback() {
                    @Override
                    public void deliverResult(String result) {
                        // After the request returns, page one is reloaded so the list matches
                        // the server.
                        loadServiceTeams();
                    }
                }).execute(new HashMap[]{params, formParams});
            }

            @Override
            public void onCancel() {
            }
        }).show(getActivity().getFragmentManager(), "Cancle");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imgbtn_actionbar_add:
                // 隐藏ActionBar相关按钮
                hideActionBarControls();
                ((ServiceTeamNewActivity) getActivity()).showAddFragment();
                break;
            case R.id.imgbtn_actionbar_select_org:
                // Toggles the host GridActivity's start-side drawer: closes it if open, opens it
                // otherwise.
                if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START)) {
                    ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
                } else {
                    ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START);
                }
                break;
        }
    }

    /**
     * Reads the global current org at each call, so switching org and reloading queries the new
     * one. Pages hold 5 rows, sorted by id descending; e.g. page 2 with "sameGrade" sends
     * page="2", rows="5" and serviceTeamVo.displayLevel="sameGrade".
     */
    private static HashMap<String, String> buildQueryParams(int page, String displayLevel) {
        HashMap<String, String> formParams = new HashMap<String, String>();
        formParams.put("serviceTeamVo.org.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
        formParams.put("page", page + "");
        formParams.put("rows", "5");
        formParams.put("sord", "desc");
        formParams.put("serviceTeamVo.displayLevel", displayLevel);
        formParams.put("serviceTeamVo.logOut", "0");
        formParams.put("sidx", "id");
        return formParams;
    }

    /**
     * As a static nested class it holds no implicit fragment reference itself, though its
     * anonymous callbacks do. doInBackground runs the POST on a worker thread, and onPostExecute
     * delivers the response on the main thread, where the callbacks update views.
     */
    private static class RequestTask extends AsyncTask<HashMap<String, String>, Void, String> {
        private final ResultCallback callback;

        public RequestTask(ResultCallback callback) {
            this.callback = callback;
        }

        @Override
        protected String doInBackground(HashMap<String, String>[] params) {
            return requestData(params);
        }

        // params[0] 携带请求地址，params[1] 为表单参数
        protected String requestData(HashMap<String, String>[] params) {
            // Posts the encoded form to the url from the first map; doPost's returned string
            // becomes the task result.
            final HttpSender sender = new HttpSender(GlobalApplication.getInstance(), HttpClientManager.getInstance().getHttpClient(),
                    params[0].get("url"), ParamEncoder.encode(params[1]), null, false, false,
                    null, new int[]{0});
            return sender.doPost();
        }

        @Override
        protected void onPostExecute(String result) {
            deliverResult(result);
        }

        protected void deliverResult(String result) {
            callback.deliverResult(result);
        }

        private interface ResultCallback {
            void deliverResult(String result);
        }
    }

    /**
     * Maps spinner positions 0 to 3 onto the server's displayLevel values, e.g. 2 gives
     * "directJurisdiction"; any other position keeps the previous value.
     */
    private void setDisplayLevel(int which) {
        if (which == 0) {
            displayLevel = "sameGrade";
        } else if (which == 1) {
            displayLevel = "allJurisdiction";
        } else if (which == 2) {
            displayLevel = "directJurisdiction";
        } else if (which == 3) {
            displayLevel = "all";
        }
    }
}
