/*
 * List screen shared by two modules chosen by the "moduleType" argument ("info_progress" or
 * "dynmaic_work"), showing job-content records for the current organization at its own level or
 * the level below. onAttach snapshots the global organization list and reads the arguments,
 * onCreate picks the list action, and onCreateView builds the pull-to-refresh list, an action-bar
 * spinner whose entries depend on the organization level and module, and an icon that opens or
 * closes the drawer. onResume restores the organization snapshot when needed, installs a new
 * JobContentAdapter querying level "0", and spinner selections replace the query on the current
 * adapter. Tapping a row sends a view request whose reply is parsed and shown in
 * DynamicworkDetailFragment. onEmpty swaps the list for a no-data message.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.JobContentAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.JobContent;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 工作动态
 */
public class DynamicworkFragment extends BaseFragment implements
		AdapterView.OnItemClickListener, JobContentAdapter.EmptyListener {
	private View rootView;
	private PullToRefreshListView listView;
	private JobContentAdapter adapter;
	private Menu menu;
	/**
	 * Snapshot taken on attach; onResume uses it to put back the global current organization if
	 * another screen changed it.
	 */
	private OrganizationList orgList;
	private ImageView iconView;
	private ImageButton addButton;
	private ImageButton searchButton;
	private TextView titleText;
	private String title;
	/**
	 * Set per module in onCreate and overwritten by each spinner selection before that selection's
	 * query.
	 */
	private String actionName = "";
	private String moduleType;
	private boolean isRefreshing = false;
	private boolean isFirstShow = true;
	private boolean isEnabled = true;
	/**
	 * Its entries come from one of four string arrays, chosen in onCreateView by organization
	 * level and module.
	 */
	private LevelSpinnerAdapter levelAdapter;
	private Spinner levelSpinner;
	private TextView noDataText;

	@Override
	public void onAttach(Activity activity) {
		orgList = new OrganizationList();
		orgList.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
		orgList.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
		// Stores the host in a field inherited from BaseFragment.
		appCompatActivity = (GridActivity) activity;
		Bundle bundle = getArguments();
		title = bundle.getString("title");
		// Both "title" and "moduleType" are read without a null check on the bundle, so arguments
		// must be set before attach.
		moduleType = bundle.getString("moduleType");
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only the two known module values set an action; any other value keeps the empty default.
		if (moduleType.equals("info_progress")) {
			actionName = getString(R.string.action_get_inforprogress_list);
		} else if (moduleType.equals("dynmaic_work")) {
			actionName = getString(R.string.action_get_dynamicwork_list);
		}
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_dynamicwork, null);
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.dynamicwork_list);
		noDataText = (TextView) rootView.findViewById(R.id.nodata_tv);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(boolean isStart) {
				// Refreshes whichever adapter is current and dismisses the indicator right after.
				adapter.refresh();
				listView.onRefreshComplete();
			}
		});
		((ListView) listView.getRefreshableView()).setOnItemClickListener(this);
		// An organization level whose internal id is 0 gets the "type1" arrays; every other level
		// gets the plain arrays.
		if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel()
				.getInternalId() == 0) {
			if (moduleType.equals("dynmaic_work")) {
				levelAdapter = new LevelSpinnerAdapter(getActivity(),
						android.R.layout.simple_list_item_1,
						android.R.id.text1, getActivity().getResources()
								.getStringArray(R.array.dynamicwork_type1));
			} else {
				levelAdapter = new LevelSpinnerAdapter(getActivity(),
						android.R.layout.simple_list_item_1,
						android.R.id.text1, getActivity().getResources()
								.getStringArray(R.array.infoprogress_type1));
			}
		} else {
			if (moduleType.equals("dynmaic_work")) {
				levelAdapter = new LevelSpinnerAdapter(getActivity(),
						android.R.layout.simple_list_item_1,
						android.R.id.text1, getActivity().getResources()
								.getStringArray(R.array.dynamicwork_type));
			} else {
				levelAdapter = new LevelSpinnerAdapter(getActivity(),
						android.R.layout.simple_list_item_1,
						android.R.id.text1, getActivity().getResources()
								.getStringArray(R.array.infoprogress_type));
			}
		}

		// The custom view is installed by the same steps as in the detail fragment; here the icon
		// and spinner stay visible while add and search are hidden.
		View actionBarView = inflateActionBarView(R.layout.activity_moodlog_actionbar);
		titleText = (TextView) actionBarView.findViewById(R.id.moodlog_title);
		titleText.setVisibility(View.GONE);
		addButton = (ImageButton) actionBarView
				.findViewById(R.id.moodlog_addId);
		searchButton = (ImageButton) actionBarView
				.findViewById(R.id.moodlog_searchId);
		searchButton.setVisibility(View.GONE);
		addButton.setVisibility(View.GONE);
		iconView = (ImageView) actionBarView.findViewById(R.id.moodlog_icon);
		iconView.setImageResource(R.drawable.org_normal);
		// Tapping the organization icon toggles the host's left drawer through
		// DrawerToggleListener.
		iconView.setOnClickListener(new DrawerToggleListener());
		iconView.setVisibility(View.VISIBLE);
		levelSpinner = (Spinner) actionBarView
				.findViewById(R.id.moodlog_spinner);
		levelSpinner.setVisibility(View.VISIBLE);
		// Created here so the spinner listener has an adapter to query; onResume later installs a
		// new one.
		adapter = new JobContentAdapter((ListView) listView
				.getRefreshableView());
		((ListView) listView.getRefreshableView()).setOnItemClickListener(this);
		// Only this instance gets the empty listener, so onEmpty fires for queries made through
		// it.
		adapter.setEmptyListener(this);
		levelSpinner.setAdapter(levelAdapter);
		levelSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Position 0 queries jobContentLevel "0" and position 1 queries "1", each
						// for the current organization; for "info_progress" the query also carries
						// moduleType "informatization". Any other position does nothing.
						switch (position) {
						case 0:
							HashMap<String, String> map = new HashMap<String, String>();
							map.put("orgId", CommonVariable.CURRENTORGLIST
									.getCurrentOrg().getId());
							map.put("jobContentLevel", String.valueOf("0"));
							if (moduleType.equals("info_progress")) {
								map.put("moduleType", "informatization");
							}
							listView.setVisibility(View.VISIBLE);
							actionName = getString(R.string.action_get_dynamicwork_list);
							// Replaces the query on the existing adapter, then resets the list and
							// ends any running refresh so it reloads under the new level.
							adapter.setQuery(actionName, map);
							listView.reset();
							listView.onRefreshComplete();
							if (moduleType.equals("info_progress")) {
								titleText
										.setText(getString(R.string.current_level_info));
							}
							if (moduleType.equals("dynmaic_work")) {
								titleText
										.setText(getString(R.string.current_level_work));
							}
							break;
						// Same steps as position 0, but for the level below; only the level value
						// and title strings differ.
						case 1:
							HashMap<String, String> map2 = new HashMap<String, String>();
							map2.put("orgId", CommonVariable.CURRENTORGLIST
									.getCurrentOrg().getId());
							map2.put("jobContentLevel", String.valueOf("1"));
							if (moduleType.equals("info_progress")) {
								map2.put("moduleType", "informatization");
							}
							listView.setVisibility(View.VISIBLE);
							actionName = getString(R.string.action_get_dynamicwork_list);
							adapter.setQuery(actionName, map2);
							listView.reset();
							listView.onRefreshComplete();
							if (moduleType.equals("info_progress")) {
								titleText
										.setText(getString(R.string.under_level_info));
							}
							if (moduleType.equals("dynmaic_work")) {
								titleText
										.setText(getString(R.string.under_level_work));
							}
							break;
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}

				});
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		listView.setVisibility(View.VISIBLE);
		// TextUtils.equals treats two null ids as equal; on a mismatch the snapshot becomes the
		// global list again and the host clears its organization views.
		if (!TextUtils.equals(orgList.getCurrentOrg().getId(), CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId())) {
			CommonVariable.CURRENTORGLIST = orgList;
			((GridActivity) (getActivity())).clearOrgViews();
		}
		((GridActivity) (getActivity()))
				.setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
						((GridActivity) (getActivity())).getDrawerLayout(),
						R.drawable.login_logo, R.string.pass, R.string.cancel) {
					@Override
					public void onDrawerOpened(View drawerView) {

					}

					// Closing the drawer resets the list, so it reloads once an organization may
					// have been picked there.
					@Override
					public void onDrawerClosed(View drawerView) {
						listView.reset();
					}
				});
		// The default query on each resume is the organization's own level ("0"), with the module
		// tag added for "info_progress".
		HashMap<String, String> map = new HashMap<String, String>();
		if (moduleType.equals("info_progress")) {
			map.put("moduleType", "informatization");
		}
		map.put("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		map.put("jobContentLevel", String.valueOf("0"));
		// A new adapter each resume, so the query uses the organization id as it stands now.
		adapter = new JobContentAdapter((ListView) listView
				.getRefreshableView());
		adapter.setQuery(actionName, map);
		((ListView) listView.getRefreshableView()).setAdapter(adapter);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Local variable shadowing the field; it holds the view action for this tap only.
		String actionName = null;
		HashMap<String, String> map = new HashMap<String, String>();
		if (!map.isEmpty()) {
			map.clear();
		}
		map.put("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		// The tapped row's record id plus mode "view" tells the server to return one record for
		// display.
		map.put("jobContent.id", ((JobContent) adapter.getItem(position))
				.getId());
		map.put("mode", "view");
		if (moduleType.equals("info_progress")) {
			actionName = getActivity().getResources().getString(
					R.string.action_inforprogress_view);
			map.put("moduleType", "informatization");
		} else if (moduleType.equals("dynmaic_work")) {
			actionName = getActivity().getResources().getString(
					R.string.action_dynamicwork_view);
		}
		// Sends the request with a progress indicator; on success the reply is handled in
		// recordEvent, on failure the message is shown as a toast.
		HttpClientManager
				.init(getActivity())
				.sendRequestWithProgress(
						new HttpSender(
								getActivity(),
								HttpClientManager.getInstance().getHttpClient(),
								actionName, ParamEncoder.encode(map), null, false,
								true, new EventRecorder() {

									@Override
									public void recordEvent(String data,
											int... tag) {
										FragmentTransaction ft = getActivity()
												.getSupportFragmentManager()
												.beginTransaction();
										JobContent jobContent = new JobContent();
										GsonBuilder gsonb = new GsonBuilder();
										// Dates in the reply are parsed as year-month-day, the
										// same pattern the detail screen uses to display them.
										gsonb.setDateFormat("yyyy-MM-dd");
										Gson gson = gsonb.create();
										// A null or empty reply does nothing; a parse or
										// transaction failure is printed and the list stays on
										// screen.
										if (data != null && !data.equals("")) {
											try {
												jobContent = gson.fromJson(data,
														JobContent.class);
												Bundle bundle = new Bundle();
												bundle.putString("moduleType",
														moduleType);
												bundle.putSerializable(
														"content", jobContent);
												DynamicworkDetailFragment dynamicworkDetailFragment = new DynamicworkDetailFragment();
												dynamicworkDetailFragment
														.setArguments(bundle);
												// Replaces the host's content frame and adds the
												// change to the back stack, so the detail screen's
												// return item pops back to this list.
												ft.replace(R.id.content_frame,
														dynamicworkDetailFragment);
												ft.addToBackStack(null);
												ft.commit();
											} catch (Exception e1) {
												if (e1 != null) {
													e1.printStackTrace();
												}
											}
										}
									}

									@Override
									public void recordError(String msg,
											int... tag) {
										ToastUtil.show(msg, false);
									}
								}, 0));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The return item from menu_issue_edit ends the whole host activity.
		case R.id.issue_menu_return:
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_issue_edit, menu);
		this.menu = menu;
		// The first item of the shared menu is retitled "back" and the second is hidden.
		this.menu.getItem(0).setTitle(getString(R.string.back));
		this.menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shows the no-data text in place of the list; onResume and each spinner selection make the
	 * list visible again.
	 */
	@Override
	public void onEmpty() {
		noDataText.setVisibility(View.VISIBLE);
		listView.setVisibility(View.GONE);
		rootView.invalidate();
	}

	/**
	 * Displays the string array passed to the constructor; its drop-down rows are those of
	 * ArrayAdapter.
	 */
	private class LevelSpinnerAdapter extends ArrayAdapter<String> {
		private List<String> levelNames;

		public LevelSpinnerAdapter(Context context, int resource,
				int textViewResourceId, String[] objects) {
			super(context, resource, textViewResourceId, objects);
			levelNames = new ArrayList<String>();
			levelNames.add("本级");
			levelNames.add("下辖");
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}
	}
	
	/**
	 * Opens the host's start drawer when it is closed and closes it when it is open; clicks from
	 * any view other than the icon are ignored.
	 */
	private class DrawerToggleListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.moodlog_icon:
				if (((GridActivity) (getActivity())).drawerLayout
						.isDrawerOpen(Gravity.START)) {
					((GridActivity) (getActivity())).drawerLayout
							.closeDrawer(Gravity.START);
				} else {
					((GridActivity) (getActivity())).drawerLayout
							.openDrawer(Gravity.START);
				}
				break;
			}
		}
	}
}
