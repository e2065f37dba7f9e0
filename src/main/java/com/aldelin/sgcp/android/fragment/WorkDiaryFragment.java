/*
 * Shows a pull-to-refresh list of work diaries with a custom action bar that holds a scope
 * spinner, an add button and an organization drawer button. The scope is kept as a filter key plus
 * a request code from 18 to 21. applyFilter turns that code into a "searchChild" extra parameter
 * on the adapter and returns the list URL. Each scope change sets the URL and request code on the
 * adapter before the list reloads. Edit and delete callbacks from the adapter fetch one diary from
 * the server and open WorkDiaryEditFragment with it. The organization list is copied on attach and
 * compared with the global one on resume.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.WorkDiaryAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.Organization;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.workdiary.WorkDiary;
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

public class WorkDiaryFragment extends Fragment implements
		View.OnClickListener, WorkDiaryAdapter.OnWorkDiaryActionListener {
	private PullToRefreshListView listView;
	private WorkDiaryAdapter adapter;
	private View rootView;
	private ImageButton addButton;
	private ImageButton searchButton;
	private ImageView orgButton;
	private TextView titleView;
	private Spinner filterSpinner;
	private ArrayAdapter typeAdapter;
	private WorkDiaryEditFragment editFragment;
	private GridActivity gridActivity;
	private String keyword = "";
	private Map<String, String> searchParams = new HashMap<String, String>();
	/**
	 * Copy of the global organization list taken in onAttach, holding its child list and current
	 * organization; onResume uses it to put back the current organization if the global one has
	 * changed.
	 */
	private OrganizationList orgList;
	/**
	 * Request code for the current scope; starts at 18 (sameGrade) until the spinner or onResume
	 * changes it.
	 */
	private int searchType = 18;
	/**
	 * Scope name chosen in the spinner; while it is null, onResume keeps searchType unchanged.
	 */
	private String filterKey = null;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		gridActivity = (GridActivity) activity;
		// A new holder is built instead of keeping the global reference, so a later change of the
		// global current organization leaves this copy holding the one seen at attach.
		orgList = new OrganizationList();
		orgList.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
		orgList.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		rootView = inflater.inflate(R.layout.fragment_workdiary, container,
				false);
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.workdiary_list);
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {

			@Override
			public void onRefresh(boolean refreshFromStart) {
				// The pull indicator is ended right after the adapter is asked to reload.
				adapter.refresh();
				listView.onRefreshComplete();
			}
		});

		// The adapter must exist before applyFilter runs, because applyFilter writes into
		// adapter.extraParams.
		adapter = new WorkDiaryAdapter(
				listView.getRefreshableView());

		adapter.setListener(this);
		adapter.setRequestCode(searchType);
		adapter.setUrl(applyFilter(searchType));
		((ListView) listView.getRefreshableView()).setAdapter(adapter);
		adapter.notifyDataSetChanged();
		// The action bar is rebuilt on every view creation and replaces the activity's custom
		// action bar view.
		initActionBar();
		return rootView;
	}

	/**
	 * Picks the spinner entries by organization level: internal id 0 uses workdiary_type1 and any
	 * other level uses workdiary_type2; if the current organization or its level is null,
	 * typeAdapter keeps its previous value.
	 */
	private void initTypeAdapter() {
		Organization organization = CommonVariable.CURRENTORGLIST
				.getCurrentOrg();
		if (organization != null && organization.getOrgLevel() != null) {
			if (organization.getOrgLevel().getInternalId() == 0) {
				typeAdapter = new ArrayAdapter(getActivity(),
						android.R.layout.simple_list_item_1, android.R.id.text1,
						getActivity().getResources().getStringArray(
								R.array.workdiary_type1));
			} else {
				typeAdapter = new ArrayAdapter(getActivity(),
						android.R.layout.simple_list_item_1, android.R.id.text1,
						getActivity().getResources().getStringArray(
								R.array.workdiary_type2));
			}
		}
	}

	/**
	 * Clears the title, hides the home icon and fills the action bar with the given layout;
	 * returns the inflated view, or null when the activity has no action bar.
	 */
	private View inflateActionBarView(int view) {
		ActionBar actionBar = gridActivity.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			View actionBarView = inflater.inflate(view, null);

			actionBar.setCustomView(actionBarView, new ActionBar.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			return actionBarView;
		}
		return null;
	}

	private void initActionBar() {
		initTypeAdapter();
		View actionBarView = inflateActionBarView(R.layout.activity_list_fragment_actionbar);
		titleView = (TextView) actionBarView
				.findViewById(R.id.tv_actionbar_title);
		titleView.setVisibility(View.GONE);
		addButton = (ImageButton) actionBarView
				.findViewById(R.id.imgbtn_actionbar_add);
		searchButton = (ImageButton) actionBarView
				.findViewById(R.id.imgbtn_actionbar_search);
		searchButton.setVisibility(View.GONE);
		orgButton = (ImageButton) actionBarView
				.findViewById(R.id.imgbtn_actionbar_select_org);
		filterSpinner = (Spinner) actionBarView.findViewById(R.id.spinner);
		addButton.setVisibility(View.VISIBLE);

		orgButton.setImageResource(R.drawable.org_normal);
		orgButton.setOnClickListener(this);

		addButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		filterSpinner.setVisibility(View.VISIBLE);
		filterSpinner.setAdapter(typeAdapter);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Search parameters are reset on every scope change.
				if (!searchParams.isEmpty()) {
					searchParams.clear();
				}
				// The spinner position maps to a scope and request code; for example position 2
				// gives directJurisdiction and code 20, which applyFilter sends as
				// searchChild=directJurisdiction, while any other position keeps the previous
				// values.
				switch (position) {
				case 0:
					filterKey = "sameGrade";
					searchType = 18;
					break;
				case 1:
					filterKey = "allJurisdiction";
					searchType = 19;
					break;
				case 2:
					filterKey = "directJurisdiction";
					searchType = 20;
					break;
				case 3:
					filterKey = "all";
					searchType = 21;
					break;
				default:
					break;
				}
				adapter.setUrl(applyFilter(searchType));
				adapter.setRequestCode(searchType);
				listView.refreshList();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// Puts the spinner back on the last chosen scope.
		if (getFilter() != null) {
			if (getFilter().equals("sameGrade")) {
				filterSpinner.setSelection(0);
				searchType = 18;
			} else if (getFilter().equals("allJurisdiction")) {
				filterSpinner.setSelection(1);
				searchType = 19;
			} else if (getFilter().equals("directJurisdiction")) {
				filterSpinner.setSelection(2);
				searchType = 20;
			} else if (getFilter().equals("all")) {
				filterSpinner.setSelection(3);
				searchType = 21;
			}
		}
		// The URL and request code are reset before every refresh so that the list follows
		// searchType.
		adapter.setUrl(applyFilter(searchType));
		adapter.setRequestCode(searchType);
		listView.setRefreshing();
		// If the global current organization differs by id from the one copied in onAttach, the
		// global list is replaced by that copy and the activity's organization views are cleared;
		// a null on either side skips this step.
		if (orgList.getCurrentOrg() != null && CommonVariable.CURRENTORGLIST.getCurrentOrg() != null
				&& !TextUtils.equals(orgList.getCurrentOrg().getId(), CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId())) {
			CommonVariable.CURRENTORGLIST = orgList;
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
					public void onDrawerClosed(View drawerView) {
						// Closing the drawer reapplies the current scope parameters and reloads
						// the list; the request code is left as it was.
						adapter.setUrl(applyFilter(searchType));
						listView.refreshList();
					}
				});
	}

	private String getFilter() {
		return filterKey;
	}

	@Override
	public void onEdit(String id) {
		fetchDiary(Action.Edit, id);
	}

	@Override
	public void onDelete(String id) {
		// Delete also fetches the diary and opens the editor, passing Action.View.
		fetchDiary(Action.View, id);
	}

	/**
	 * Requests one diary by id, adding the current organization id when one is set; the response
	 * is parsed with Gson using the yyyy-MM-dd date format and then handed to openEditor with the
	 * given action, while a request error only shows a toast.
	 */
	private void fetchDiary(final Action action, String id) {
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (CommonVariable.CURRENTORGLIST.getCurrentOrg() != null) {
			params.add(new BasicNameValuePair("workDiary.organization.id",
					CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()));
		}
		params.add(new BasicNameValuePair("workDiary.id", id));
		HttpSender sender = new HttpSender(getActivity(), HttpClientManager
				.getInstance().getHttpClient(),
				getString(R.string.action_workdiary_view), params, null, false,
				true, new EventRecorder() {

					@Override
					public void recordError(String responseMessage, int... codes) {
						ToastUtil.show(R.string.error_msg_invalid, false);
					}

					@Override
					public void recordEvent(String responseMessage, int... codes) {
						Gson gson = new GsonBuilder().setDateFormat(
								"yyyy-MM-dd").create();
						WorkDiary diary = null;
						try {
							diary = gson.fromJson(responseMessage,
									new TypeToken<WorkDiary>() {
									}.getType());
						} catch (JsonSyntaxException jse) {
							ToastUtil.show(R.string.error_response_data_invalid,
									false);
							// Malformed JSON is logged raw and the editor is not opened.
							ErrorLogger.log(responseMessage);
							return;
						}
						// The editor opens only when parsing succeeded.
						openEditor(action, diary);
					}
				});

		// The request runs through the shared client manager and shows a progress indicator while
		// it is pending.
		HttpClientManager.init(getActivity()).sendRequestWithProgress(sender);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_actionbar_add:
			openEditor(Action.Add, null);
			break;
		case R.id.imgbtn_actionbar_select_org:
			// The organization button toggles the activity's start-side drawer.
			if (((GridActivity) getActivity()).drawerLayout
					.isDrawerOpen(Gravity.START))
				((GridActivity) getActivity()).drawerLayout.closeDrawer(
						Gravity.START);
			else
				((GridActivity) getActivity()).drawerLayout.openDrawer(
						Gravity.START);
			break;
		default:
			break;
		}
	}

	/**
	 * Replaces the content frame with a new editor and adds it to the back stack so that Back
	 * returns to this list; the arguments carry the action and the diary under the keys "action"
	 * and "WorkDiary", and the diary is null for Add.
	 */
	private void openEditor(Action action, WorkDiary WorkDiary) {
		FragmentManager fragmentManager = getActivity()
				.getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		editFragment = new WorkDiaryEditFragment();
		ft.replace(R.id.content_frame, editFragment);
		Bundle bundle = new Bundle();
		bundle.putSerializable("action", action);
		bundle.putSerializable("WorkDiary", WorkDiary);
		ft.addToBackStack(null);
		editFragment.setArguments(bundle);
		ft.commit();
	}

	/**
	 * Resets adapter.extraParams to a single searchChild entry for codes 18 to 21, leaving it
	 * empty for any other code, and returns the same list URL whatever the code; the parameter
	 * shadows the field, so the argument decides the filter.
	 */
	private String applyFilter(int searchType) {
		adapter.extraParams.clear();
		switch (searchType) {
		case 18:
			adapter.extraParams.put("searchChild", "sameGrade");
			break;
		case 19:
			adapter.extraParams.put("searchChild", "allJurisdiction");
			break;
		case 20:
			adapter.extraParams.put("searchChild", "directJurisdiction");
			break;
		case 21:
			adapter.extraParams.put("searchChild", "all");
			break;
		default:
			break;
		}
		return getString(R.string.action_workdiary_list);
	}
}
