/*
 * Shows a pull-to-refresh list of statistics for one module, scoped to the current organization.
 * It also offers a search bar that opens a web page, and a menu that steps back up the
 * organization levels or opens a chart screen. onAttach takes a snapshot of the global
 * CommonVariable.CURRENTORGLIST. onCreateView then chooses the search type and the total-count
 * label from the module's request name, and binds a StatisticsListAdapter whose request carries
 * "type" and "orgId". The adapter's level, parentIds and selectedOrgs act as a drill-down stack
 * that the back item and returnToParentOrg pop. Going below level zero resets the global
 * organization list to the user's own children and finishes the activity.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.HouseStaticActivity;
import com.aldelin.sgcp.android.adapter.StatisticsListAdapter;
import com.aldelin.sgcp.android.framework.BaseWebView;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.util.AppHandlerHolder;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.storage.OrganizationDao;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;

public class BasicDataMoudbleStatisticFragment extends Fragment implements
		View.OnClickListener {
	private View rootView;
	private Moudle moudle;
	private TextView statisticsTypeText, totalCountText;
	private ListView listView;
	public PullToRefreshListView refreshList;
	/**
	 * Search category set by setupSearchHint: 0 for people, 1 for houses, 2 for "longBan", 3 for
	 * "newEconomicOrganizations".
	 */
	private int searchType = 0;
	/**
	 * Snapshot built in onAttach; bindStatisticList compares it with the global list and makes it
	 * global again if the current organization changed.
	 */
	private OrganizationList organizationList;
	/**
	 * First argument handed to the adapter's setRequest, loaded from a string resource in
	 * onCreateView before the list is bound.
	 */
	private String leaderListTitle = "";

	/**
	 * Stays null until bindStatisticList runs, yet the refresh listener, the back menu item and
	 * returnToParentOrg all dereference it, so they depend on onCreateView having completed.
	 */
	private StatisticsListAdapter statisticAdapter = null;
	private LinearLayout searchLayout;
	private EditText searchEdit;
	private TextView searchButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreateView and the menu read moudle without a null check, so the caller is expected to
		// supply a "moudle" argument.
		if (getArguments() != null) {
			moudle = (Moudle) getArguments().getSerializable("moudle");
		}
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are not invoked for
		// this fragment.
		setHasOptionsMenu(true);
	}

	@SuppressLint("InflateParams")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.population_list, null);

		searchLayout = (LinearLayout) rootView
				.findViewById(R.id.basedata_layout_search);
		searchEdit = (EditText) rootView
				.findViewById(R.id.basedata_edittext_search);
		searchButton = (TextView) rootView
				.findViewById(R.id.basedata_tv_search);

		// 设置搜索栏提示
		setupSearchHint();

		searchButton.setOnClickListener(this);
		// Depends on setupSearchHint having run first, because searchType is read here. The bar is
		// shown only for people (0) and houses (1); otherwise it keeps its visibility from the
		// layout.
		if (!TextUtils.isEmpty(moudle.getmRequestMoudleName())
				&& (searchType == 0 || searchType == 1)) {
			searchLayout.setVisibility(View.VISIBLE);
		}

		statisticsTypeText = (TextView) rootView
				.findViewById(R.id.statisticsType);
		totalCountText = (TextView) rootView.findViewById(R.id.allCount);
		refreshList = (PullToRefreshListView) rootView
				.findViewById(R.id.population_statistic_refreshlist);
		listView = (ListView) rootView.findViewById(R.id.populcation_statistic_listview);

		refreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

					@Override
					public void onRefresh(boolean isPullDown) {
						// Pulling in either direction reloads the adapter, ends the refresh
						// indicator at once and clears any typed search text.
						statisticAdapter.refresh();
						refreshList.onRefreshComplete();
						searchEdit.setText("");
					}

				});
		statisticsTypeText.setText(getString(R.string.jurisdiction));
		// Loaded before bindStatisticList, which passes it to the adapter.
		leaderListTitle = getResources().getString(
				R.string.action_people_statistic_leader_list);
		// Uses the same branching as setupSearchHint; for example "rentalHouse" gets the house
		// total label, and any unmatched name gets the person total label.
		if (moudle.getmRequestMoudleName().equals("actualHouse")
				|| moudle.getmRequestMoudleName().equals("rentalHouse")) {
			totalCountText.setText(getString(R.string.house_total_number));
		}else if(moudle.getmRequestMoudleName().equals("longBan")){
			totalCountText.setText(getString(R.string.loudongchang_total_number));
		}else if(moudle.getmRequestMoudleName().equals("newEconomicOrganizations")){
			totalCountText.setText(getString(R.string.organization_total_number));
		}else {
			totalCountText.setText(getString(R.string.person_total_number));
		}
		
		bindStatisticList();
		return rootView;
	}

	/**
	 * 设置搜索栏提示
	 * 
	 */
	private void setupSearchHint() {
		// For example "longBan" yields searchType 2, and an unknown name falls back to type 0 with
		// the name-or-ID-card hint.
		if (moudle.getmRequestMoudleName().equals("actualHouse")
				|| moudle.getmRequestMoudleName().equals("rentalHouse")) {
			searchType = 1;
			searchEdit.setHint("搜索：地址");
		}else if(moudle.getmRequestMoudleName().equals("longBan")){
			searchType = 2;
			searchEdit.setHint("longBan");
		}else if(moudle.getmRequestMoudleName().equals("newEconomicOrganizations")){
			searchType = 3;
			searchEdit.setHint("newEconomicOrganizations");
		}
		else {
			searchType = 0;
			searchEdit.setHint("搜索：姓名或身份证");
		}
	}

	/**
	 * Shows the pull-to-refresh list and hides the plain list, resyncs the global organization,
	 * installs a drawer toggle, and binds an adapter whose request targets the current
	 * organization.
	 */
	private void bindStatisticList() {
		refreshList.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);

		// When the global organization was replaced after attach, the snapshot wins and the
		// activity's organization views are cleared, so the orgId sent below is the snapshot's.
		if (organizationList.getCurrentOrg().getId() != CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId()) {
			CommonVariable.CURRENTORGLIST = organizationList;
			((GridActivity) getActivity()).clearOrgViews();
		}

		((GridActivity) getActivity())
				.setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
						((GridActivity) getActivity()).getDrawerLayout(),
						R.drawable.login_logo, R.string.pass, R.string.cancel) {
					@Override
					public void onDrawerOpened(View view) {
					}

					@Override
					public void onDrawerClosed(View view) {
					}
				});

		// The adapter drives the inner ListView of the refresh widget; the orgId is the id turned
		// into text, so 42 becomes "42".
		statisticAdapter = new StatisticsListAdapter((ListView) refreshList
				.getRefreshableView(), moudle);
		HashMap<String, String> paramMap = new HashMap<String, String>();
		paramMap.put("type", moudle.getmRequestMoudleName());
		paramMap.put("orgId", "" + CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		statisticAdapter.setRequest(leaderListTitle, paramMap);
		((ListView) refreshList.getRefreshableView())
				.setAdapter(statisticAdapter);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		menu.clear();// 清除以前的Menu, 然后才可以重新inflate新的Menu.
		inflater.inflate(R.menu.menu_issue_edit, menu);
		// Relies on menu_issue_edit holding at least two items: item 0 becomes "back" and item 1
		// becomes the chart entry.
		menu.getItem(0).setTitle(getString(R.string.back));
		menu.getItem(1).setTitle("图表");
		// With no module name there is nothing to chart, so the chart entry is hidden.
		if (TextUtils.isEmpty(this.moudle.getmRequestMoudleName())) {
			menu.getItem(1).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Same steps as returnToParentOrg. For example, level 1 drops to 0 and reloads
		// parentIds.get(0), while level 0 drops to -1 and leaves the screen.
		if (item.getItemId() == R.id.issue_menu_return) {
			statisticAdapter.level -= 1;
			if (statisticAdapter.selectedOrgs != null
					&& statisticAdapter.selectedOrgs.size() > 0)
				statisticAdapter.selectedOrgs
						.remove(statisticAdapter.selectedOrgs.size() - 1);
			if (statisticAdapter.level < 0) {
				if (((GridActivity) getActivity()).organizations != null
						&& ((GridActivity) getActivity()).organizations.size() > 0)
					((GridActivity) getActivity()).organizations.clear();
				AppHandlerHolder.leftContainer.removeAllViews();
				// Restores the global list to the children of the user's own organization; the DAO
				// is closed before the activity finishes.
				OrganizationDao dao = new OrganizationDao(getActivity());
				CommonVariable.CURRENTORGLIST = dao
						.findChildOrganizations(CommonVariable.currentUser
								.getOrganization().getId());
				dao.close();
				getActivity().finish();
				// Returns without calling the superclass once the activity is finishing.
				return false;
			} else {
				// parentIds is indexed by the new level, so it must hold one entry for each level
				// stepped into.
				String orgId = statisticAdapter.parentIds
						.get(statisticAdapter.level);
				HashMap<String, String> paramMap = new HashMap<String, String>();
				paramMap.put("type", moudle.getmRequestMoudleName());
				paramMap.put("orgId", orgId);
				statisticAdapter.setRequest(leaderListTitle, paramMap);
				statisticAdapter.refresh();
			}
		}
		// Maps the module name to a moudleType for HouseStaticActivity: the two house kinds share
		// "house", and any unmatched name becomes "peopleNum". The raw name is passed as
		// moduleName as well.
		if (item.getItemId() == R.id.issue_menu_edit) {
			Intent intent = new Intent();
			Bundle bundle = new Bundle();
			if (moudle.getmRequestMoudleName().equals("actualHouse")
					|| moudle.getmRequestMoudleName().equals("rentalHouse")) {
				bundle.putString("moudleType", "house");
			}else if(moudle.getmRequestMoudleName().equals("longBan")){
				bundle.putString("moudleType", "longBan");
			}else if(moudle.getmRequestMoudleName().equals("newEconomicOrganizations")){
				bundle.putString("moudleType", "newEconomicOrganizations");
			}
			
			else {
				bundle.putString("moudleType", "peopleNum");
			}
			bundle.putString("moduleName", moudle.getmRequestMoudleName());
			Log.e("BasicDataMoudb", moudle.getmRequestMoudleName());
			intent.putExtras(bundle);
			intent.setClass(getActivity(), HouseStaticActivity.class);
			getActivity().startActivity(intent);
			
		}

		// Both handled items and any other item also reach the superclass here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onAttach(Activity activity) {
		// A new object is built from the global list's current organization and child list, so
		// later reassignments of CommonVariable.CURRENTORGLIST do not change this snapshot.
		organizationList = new OrganizationList();
		organizationList.setChildOrgList(CommonVariable.CURRENTORGLIST
				.getChildOrgList());
		organizationList.setCurrentOrg(CommonVariable.CURRENTORGLIST
				.getCurrentOrg());
		super.onAttach(activity);
	}

	/**
	 * 进入搜索页面进行搜索
	 * 
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public void onClick(View v) {
		// Only the search button is handled. Empty input is ignored; otherwise the web page opens
		// with the module, its path, optType true and the typed value, using a slide-in
		// transition.
		int id = v.getId();
		switch (id) {
		case R.id.basedata_tv_search:
			String editValue = searchEdit.getText().toString();
			if (TextUtils.isEmpty(editValue)) {
				return;
			}
			Intent intent = new Intent(getActivity(), BaseWebView.class);
			intent.putExtra("path", moudle.getPath());
			intent.putExtra("moudle", moudle);
			intent.putExtra("optType", true);
			intent.putExtra("searchValue", editValue);
			startActivity(intent);
			getActivity().overridePendingTransition(R.anim.in_from_right,
					R.anim.out_to_left);
			break;
		}
	}

	/**
	 * 返回上级组织
	 * 
	 */
	public void returnToParentOrg() {
		// Public counterpart of the back menu item: it pops one drill-down level, then either
		// leaves the screen below level zero or reloads the parent organization's statistics.
		statisticAdapter.level -= 1;
		if (statisticAdapter.selectedOrgs != null
				&& statisticAdapter.selectedOrgs.size() > 0)
			statisticAdapter.selectedOrgs
					.remove(statisticAdapter.selectedOrgs.size() - 1);
		if (statisticAdapter.level < 0) {
			if (((GridActivity) getActivity()).organizations != null
					&& ((GridActivity) getActivity()).organizations.size() > 0)
				((GridActivity) getActivity()).organizations.clear();
			AppHandlerHolder.leftContainer.removeAllViews();
			OrganizationDao dao = new OrganizationDao(getActivity());
			CommonVariable.CURRENTORGLIST = dao
					.findChildOrganizations(CommonVariable.currentUser
							.getOrganization().getId());
			dao.close();
			getActivity().finish();
		} else {
			String orgId = statisticAdapter.parentIds.get(statisticAdapter.level);
			HashMap<String, String> paramMap = new HashMap<String, String>();
			paramMap.put("type", moudle.getmRequestMoudleName());
			paramMap.put("orgId", orgId);
			statisticAdapter.setRequest(leaderListTitle, paramMap);
			statisticAdapter.refresh();
		}
	}
}
