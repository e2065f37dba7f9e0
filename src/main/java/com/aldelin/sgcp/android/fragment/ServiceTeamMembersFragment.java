/*
 * Lists service team members for the current organization, filtered by an organization scope
 * chosen from a spinner in the action bar. onAttach takes a copy of the global organization list.
 * On each resume, onResume puts that copy back if the global organization has changed, installs a
 * drawer toggle that reloads the list when the organization drawer closes, and reapplies the
 * stored scope. Each scope pairs with a code from 51 to 54 and an orgScope request parameter
 * handed to ServiceTeamAdapter. Adapter callbacks fetch one member by id and open
 * ServiceTeamMemberEditFragment in View or Edit mode, and the add button opens it in Add mode,
 * each on the back stack so returning resumes this list.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.ServiceTeamAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.ServiceTeamMember;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceTeamMembersFragment extends Fragment implements View.OnClickListener,
        AdapterView.OnItemSelectedListener, ServiceTeamAdapter.TeamMemberListener {

    private GridActivity activity;

    /**
     * Built in onAttach from the global current organization and child list as they were then;
     * onResume compares against it.
     */
    private OrganizationList orgList;
    /**
     * The editor most recently opened; each open creates a new one.
     */
    private ServiceTeamMemberEditFragment editFragment;
    private PullToRefreshListView listView;
    private View rootView;

    private TextView titleText;
    private ImageButton orgButton;
    private ImageButton addButton;
    private ImageButton searchButton;
    private Spinner scopeSpinner;
    private Organization currentOrg;

    private ArrayAdapter<String> spinnerAdapter;
    private ServiceTeamAdapter listAdapter;
    /**
     * Set in initList; the drawer-close handler restores it on the adapter.
     */
    private String listAction;

    /**
     * One map shared by initList, applyScope, buildParams and onItemSelected and handed to the
     * adapter; it only ever holds the orgScope entry.
     */
    private Map<String, String> params = new HashMap<String, String>();
    /**
     * Tracks orgScope as 51 sameGrade, 52 allJurisdiction, 53 directJurisdiction or 54 all, and is
     * also passed to the adapter as its page size.
     */
    private int scopeCode = 51;
    private boolean loadOnResume = true;
    /**
     * Changed only by spinner selection and read by applyScope on every resume, so the chosen
     * scope survives a trip to the editor and back.
     */
    private String orgScope = "sameGrade";

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (GridActivity) activity;
        orgList = new OrganizationList();
        orgList.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
        orgList.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_service_team_members, container, false);
        // initList must run first: its initSpinner builds spinnerAdapter, which initActionBar then
        // attaches to the spinner.
        initList();
        initActionBar();
        return rootView;
    }

    private void initList() {
        listView = (PullToRefreshListView) rootView.findViewById(R.id.list_service_team_member);
        // A pull asks the adapter to refresh and ends the pull indicator at once, without waiting
        // for the response.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(boolean isScrolledDown) {
                listAdapter.refresh();
                listView.onRefreshComplete();
            }
        });

        listAdapter = new ServiceTeamAdapter(
                listView.getRefreshableView());
        listAdapter.setListener(this);
        listAction = getString(R.string.action_service_team_member_list);
        if (!params.isEmpty()) {
            params.clear();
        }
        // Starts with the same-level scope, which also matches orgScope's default.
        params.put("serviceTeamMemberVo.orgScope", "sameGrade");
        listAdapter.setRequestParams(listAction, params);
        ((ListView) listView.getRefreshableView()).setAdapter(listAdapter);
        initSpinner();
    }

    /**
     * Organizations whose level internal id is 0 get one set of scope labels and all others get
     * the other set. With no current organization spinnerAdapter stays null, and the spinner
     * receives no items.
     */
    private void initSpinner() {
        currentOrg = CommonVariable.CURRENTORGLIST.getCurrentOrg();
        if (currentOrg != null) {
            if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel().getInternalId() == 0) {
                spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1,
                        getActivity().getResources().getStringArray(R.array.service_team_member_wg));
            } else {
                spinnerAdapter = new ArrayAdapter<String>(getActivity(),
                        android.R.layout.simple_list_item_1, android.R.id.text1,
                        getActivity().getResources().getStringArray(
                                R.array.service_team_member_other));
            }
        }
    }

    private void initActionBar() {
        View actionBar = inflateActionBar(R.layout.activity_list_fragment_actionbar);
        titleText = (TextView) actionBar.findViewById(R.id.tv_actionbar_title);
        addButton = (ImageButton) actionBar.findViewById(R.id.imgbtn_actionbar_add);
        searchButton = (ImageButton) actionBar.findViewById(R.id.imgbtn_actionbar_search);
        // INVISIBLE keeps the button's space in the bar, unlike GONE.
        searchButton.setVisibility(View.INVISIBLE);
        orgButton = (ImageButton) actionBar.findViewById(R.id.imgbtn_actionbar_select_org);
        scopeSpinner = ((Spinner) actionBar.findViewById(R.id.spinner));
        addButton.setVisibility(View.VISIBLE);
        orgButton.setImageResource(R.drawable.org_normal);
        orgButton.setOnClickListener(this);
        addButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        scopeSpinner.setVisibility(View.VISIBLE);
        scopeSpinner.setAdapter(spinnerAdapter);
        scopeSpinner.setOnItemSelectedListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A missing current org in either list counts as a null id. If the global org changed while
        // this list was away, the snapshot from onAttach is put back and the activity's org views
        // are cleared.
        Organization snapshotOrg = orgList.getCurrentOrg();
        Organization globalOrg = CommonVariable.CURRENTORGLIST.getCurrentOrg();
        if (!TextUtils.equals(snapshotOrg == null ? null : snapshotOrg.getId(),
                globalOrg == null ? null : globalOrg.getId())) {
            CommonVariable.CURRENTORGLIST = orgList;
            ((GridActivity) getActivity()).clearOrgViews();
        }
        ((GridActivity) getActivity()).setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
                ((GridActivity) getActivity()).getDrawerLayout(),
                R.drawable.login_logo, R.string.pass, R.string.cancel) {
            @Override
            public void onDrawerOpened(View drawerView) {
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                // onDrawerClosed resets the adapter to the list action and reloads. It puts back the list URL
                // in case the adapter was switched to another action.
                listAdapter.setActionUrl(listAction);
                listView.setRefreshing();
            }
        });
        // Reissues the list request with the stored scope on every resume, including the return
        // from the editor.
        applyScope();
    }

    /**
     * Clears the shared map, then sets the spinner position and code for the stored scope. For
     * example, "directJurisdiction" gives position 2 and code 53. buildParams then turns the code
     * back into the request parameter before the list reloads.
     */
    private void applyScope() {
        if (getOrgScope() != null) {
            if (!params.isEmpty()) {
                params.clear();
            }
            if (getOrgScope().equals("sameGrade")) {
                scopeSpinner.setSelection(0);
                scopeCode = 51;
            } else if (getOrgScope().equals("allJurisdiction")) {
                scopeSpinner.setSelection(1);
                scopeCode = 52;
            } else if (getOrgScope().equals("directJurisdiction")) {
                scopeSpinner.setSelection(2);
                scopeCode = 53;
            } else if (getOrgScope().equals("all")) {
                scopeSpinner.setSelection(3);
                scopeCode = 54;
            }
            listAdapter.setRequestParams(listAction, buildParams(scopeCode));
            listAdapter.setPageSize(scopeCode);
            listView.setRefreshing();
        }
    }

    /**
     * Maps a scope code back to its orgScope parameter in the shared map and returns that same
     * map. An unknown code leaves the map unchanged.
     */
    private Map<String, String> buildParams(int requestMode) {
        switch (requestMode) {
            case 51:
                params.put("serviceTeamMemberVo.orgScope", "sameGrade");
                break;
            case 52:
                params.put("serviceTeamMemberVo.orgScope", "allJurisdiction");
                break;
            case 53:
                params.put("serviceTeamMemberVo.orgScope", "directJurisdiction");
                break;
            case 54:
                params.put("serviceTeamMemberVo.orgScope", "all");
                break;
            default:
                break;
        }
        return params;
    }

    private View inflateActionBar(int resId) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater li = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View v = li.inflate(resId, null);
            actionBar.setCustomView(v, new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            return v;
        }
        return null;
    }

    /**
     * The search button has this listener but no case, so clicking it does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.imgbtn_actionbar_add:
                openAddEditor();
                break;
            case R.id.imgbtn_actionbar_select_org:
                if (((GridActivity) getActivity()).drawerLayout.isDrawerOpen(Gravity.START)) {
                    ((GridActivity) getActivity()).drawerLayout.closeDrawer(Gravity.START);
                } else {
                    ((GridActivity) getActivity()).drawerLayout.openDrawer(Gravity.START);
                }
                break;
            default:
                break;
        }
    }

    /**
     * The adapter's edit callback opens the member in View mode.
     */
    @Override
    public void onEdit(String id) {
        loadMember(Action.View, id);
    }

    /**
     * The adapter's delete callback opens the member in Edit mode.
     */
    @Override
    public void onDelete(String id) {
        loadMember(Action.Edit, id);
    }

    /**
     * Posts the member id to the view action. A successful response is parsed as JSON into a
     * ServiceTeamMember and opened in the editor with the given mode. Unparsable data shows a
     * toast and logs the raw response, with no editor opened; a request error only shows a toast.
     */
    private void loadMember(final Action action, String id) {
        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("serviceTeamMemberBase.id", id));
        HttpSender sender = new HttpSender(getActivity(), HttpClientManager.getInstance()
                .getHttpClient(),
                getString(R.string.action_service_team_member_view), nvps,
                null, false, true, new EventRecorder() {
                    @Override
                    public void recordEvent(String event, int... value) {
                        // Date fields in the response must be in yyyy-MM-dd form, or parsing fails
                        // into the catch branch.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                        ServiceTeamMember member = null;
                        try {
                            member = gson.fromJson(event,
                                    new TypeToken<ServiceTeamMember>() {
                                    }.getType());
                        } catch (JsonSyntaxException e) {
                            ToastUtil.showToast(R.string.error_response_data_invalid, false);
                            ErrorLogger.log(event);
                            return;
                        }
                        // Reached only when the response parsed.
                        openEditor(action, member);
                    }

                    @Override
                    public void recordError(String event, int... value) {
                        ToastUtil.showToast(R.string.error_msg_invalid, false);
                    }
                });
        HttpClientManager.init(getActivity()).sendRequestWithProgress(sender);
    }

    /**
     * Passes the mode and member under the keys the editor reads in onAttach, and records this
     * list as its target. The editor replaces the content frame and goes on the back stack, so
     * popping it returns here and onResume reloads the list.
     */
    private void openEditor(final Action action, final ServiceTeamMember member) {
        editFragment = new ServiceTeamMemberEditFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", action);
        bundle.putSerializable("ServiceTeamMember", member);
        editFragment.setArguments(bundle);
        editFragment.setTargetFragment(this, 0);
        ft.replace(R.id.content_frame, editFragment);
        ft.addToBackStack(null);
        ft.commit();
    }

    /**
     * Passes only the Add mode, with no member. The arguments are set before commit, so they are
     * in place when the editor attaches.
     */
    private void openAddEditor() {
        editFragment = new ServiceTeamMemberEditFragment();
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.replace(R.id.content_frame, editFragment);
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", Action.Add);
        ft.addToBackStack(null);
        editFragment.setArguments(bundle);
        ft.commit();
    }

    public String getOrgScope() {
        return orgScope;
    }

    /**
     * Maps spinner positions 0 to 3 onto scope, code and parameter; for example, position 1 gives
     * "allJurisdiction" and 52. The list is then reloaded through both setRefreshing and refresh.
     * Any other position leaves the map empty, so the request goes out with no scope parameter.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        if (!params.isEmpty()) {
            params.clear();
        }
        switch (position) {
            case 0:
                orgScope = "sameGrade";
                scopeCode = 51;
                params.put("serviceTeamMemberVo.orgScope", "sameGrade");
                break;
            case 1:
                orgScope = "allJurisdiction";
                scopeCode = 52;
                params.put("serviceTeamMemberVo.orgScope", "allJurisdiction");
                loadOnResume = false;
                break;
            case 2:
                orgScope = "directJurisdiction";
                scopeCode = 53;
                loadOnResume = false;
                params.put("serviceTeamMemberVo.orgScope", "directJurisdiction");
                break;
            case 3:
                orgScope = "all";
                scopeCode = 54;
                params.put("serviceTeamMemberVo.orgScope", "all");
                loadOnResume = false;
                break;
            default:
                break;
        }
        listAdapter.setRequestParams(listAction, params);
        listAdapter.setPageSize(scopeCode);
        listView.setRefreshing();
        listAdapter.refresh();
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
