/*
 * Shows a per-month statistics list of disputes grouped by type for the current organization, with
 * a month picker that reloads the list. onAttach keeps a private snapshot of the global
 * organization list. onResume uses that snapshot to restore the global current organization if it
 * was changed elsewhere, then builds a new DisputeStatisticAdapter queried with the month
 * ("yyyy-MM") and the organization id. Tapping the time text opens a year-month dialog whose
 * callback rewrites the month and calls reloadList, which repeats onResume's adapter setup. The
 * request action is read in onCreateView, so both adapter builders rely on that having run first.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.DisputeStatisticAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.widget.dialog.YearTitleDatePickerDialog;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

/**
 * 矛盾类型统计类
 */

public class DisputeTypeStaticFragment extends Fragment implements
		View.OnClickListener {
	private View rootView;
	private TextView typeText, addText, assistHandleText;
	public PullToRefreshListView refreshList;
	/**
	 * Set in onCreateView from a string resource and passed as the request address to every
	 * adapter built in onResume and reloadList.
	 */
	private String requestAction = "";// 请求地址

	/**
	 * Replaced on every onResume and every month change; the pull-to-refresh listener always acts
	 * on whichever instance is current.
	 */
	private DisputeStatisticAdapter adapter = null;
	/**
	 * Snapshot taken on attach; onResume compares the global current organization against it and
	 * puts it back if another screen changed it.
	 */
	private OrganizationList orgList;

	// 时间标识
	private String time;
	private TextView selectTimeText;
	/**
	 * Year and 1-based month of the last dialog selection, written by the date callback.
	 */
	private int year;
	private int month;

	@Override
	public void onAttach(Activity activity) {
		// A new wrapper holding the global list's current child list and current organization, so
		// later reassignment of CommonVariable.CURRENTORGLIST does not alter this snapshot.
		orgList = new OrganizationList();
		orgList.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
		orgList.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		// Defaults to the current month as a four-digit year, a dash and a two-digit month, the
		// same shape the date callback produces.
		time = new SimpleDateFormat("yyyy-MM").format(new Date());
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.dispute_type_static_list, null);
		bindViews();
		requestAction = getResources().getString(
				R.string.action_get_dispute_static_type);
		return rootView;
	}

	private void bindViews() {
		typeText = (TextView) rootView.findViewById(R.id.tv_dispute_type);
		addText = (TextView) rootView.findViewById(R.id.tv_dispute_add);
		assistHandleText = (TextView) rootView
				.findViewById(R.id.tv_dispute_assisthandle);
		refreshList = (PullToRefreshListView) rootView
				.findViewById(R.id.dispute_statistic_refreshlist);
		selectTimeText = (TextView) rootView
				.findViewById(R.id.tv_disputetype_select_time);
		// The fragment is its own click listener; onClick dispatches on the view id.
		selectTimeText.setOnClickListener(this);
		refreshList
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
					@Override
					public void onRefresh(boolean fromUser) {
						// Uses the adapter created in onResume or reloadList, and dismisses the
						// refresh indicator right after asking it to refresh.
						adapter.refresh();
						refreshList.onRefreshComplete();
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();
		refreshList.setVisibility(View.VISIBLE);
		// TextUtils.equals treats two null ids as equal; on a mismatch the snapshot becomes the
		// global list again and the host activity clears its organization views.
		if (!TextUtils.equals(orgList.getCurrentOrg().getId(), CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId())) {
			CommonVariable.CURRENTORGLIST = orgList;
			((GridActivity) getActivity()).clearOrgViews();
		}
		((GridActivity) getActivity()).setDrawerToggle(new ActionBarDrawerToggle(
				getActivity(), ((GridActivity) getActivity()).getDrawerLayout(),
				R.drawable.login_logo, R.string.pass, R.string.cancel) {
			// Opening and closing the drawer need no action on this screen.
			@Override
			public void onDrawerOpened(View drawerView) {
			}

			@Override
			public void onDrawerClosed(View drawerView) {
			}
		});

		// A fresh adapter each resume, so the query always carries the current month and the
		// organization id, which may just have been restored above.
		adapter = new DisputeStatisticAdapter(((ListView) refreshList
				.getRefreshableView()), time);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("time", time);
		map.put("orgId", "" + CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		adapter.setQuery(requestAction, map);
		((ListView) refreshList.getRefreshableView()).setAdapter(adapter);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_dispute_static, menu);
		// Hides the second item of the inflated menu, leaving the return item to act in
		// onOptionsItemSelected.
		menu.getItem(1).setVisible(false);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.dispute_menu_return:
			// Returning ends the whole host activity, not just this fragment.
			getActivity().finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_disputetype_select_time:
			// Starts at today, so the dialog opens on the current year and month; the callback
			// writes the chosen year into this same object.
			final Calendar cal = Calendar.getInstance();
			YearTitleDatePickerDialog datePickerDialog = new YearTitleDatePickerDialog(
					getActivity(), new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year,
								int monthOfYear, int dayOfMonth) {
							cal.set(Calendar.YEAR, year);
							cal.set(Calendar.MONTH, monthOfYear + 1);
							DisputeTypeStaticFragment.this.year = year;
							// DatePicker months are 0-based, so a monthOfYear of 4 becomes month
							// 5.
							month = monthOfYear + 1;
							// Pads one-digit months: month 5 gives "<year>-05", month 11 gives
							// "<year>-11", matching the default "yyyy-MM" text.
							if (month < 10) {
								time = year + "-0" + month;
							} else {
								time = year + "-" + month;
							}
							selectTimeText.setText(time);
							// The label and the list query both take the new month at once.
							reloadList();
						}
					}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
					cal.get(Calendar.DAY_OF_MONTH));
			// Shown before the search below, so the dialog's window already holds the picker
			// views.
			datePickerDialog.show();
			DatePicker datePicker = datePickerDialog
					.findDatePicker((ViewGroup) datePickerDialog.getWindow()
							.getDecorView());
			// Walks from the picker into its first child, that child's first child, and takes the
			// third child of that as the day column; getChildAt gives null for a missing index,
			// and both null checks leave the day column in place.
			if (datePicker != null) {
				// 隐藏日选择列，只选年月
				View dayColumn = ((ViewGroup) ((ViewGroup) datePicker.getChildAt(0))
						.getChildAt(0)).getChildAt(2);
				if (dayColumn != null) {
					dayColumn.setVisibility(View.GONE);
				}
			}
			break;
		}
	}

	/**
	 * 重载listView
	 */
	private void reloadList() {
		// Same adapter setup as onResume, rebuilt with the newly chosen month.
		adapter = new DisputeStatisticAdapter(((ListView) refreshList
				.getRefreshableView()), time);
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("time", time);
		map.put("orgId", "" + CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		adapter.setQuery(requestAction, map);
		((ListView) refreshList.getRefreshableView()).setAdapter(adapter);
	}
}
