/*
 * Shows service records in a pull-to-refresh list filtered by a display level, and sends the user
 * from that list to the add, edit, view and mood-log screens. A custom action bar holds add,
 * search and organization buttons plus a level spinner. The spinner, the search dialog and
 * pull-to-refresh each rebuild the shared queryParams map and hand it to the adapter together with
 * listAction. Edit and view taps fetch the record by id over HTTP, parse the JSON with a date-only
 * Gson and swap the content frame to an edit fragment on the back stack. onAttach must run before
 * onCreateView, because the action bar is built through the activity field.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.ServiceRecordAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.ServiceRecord;
import com.aldelin.sgcp.bean.moodlog.PeopleLog;
import com.aldelin.sgcp.bean.moodlog.ServiceRecordVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

/**
 * As the adapter's ServiceRecordListener (registered in setupList), it receives the per-row edit,
 * click and add-log callbacks.
 */
public class ServiceRecordFragment extends Fragment implements
		View.OnClickListener, ServiceRecordAdapter.ServiceRecordListener {
	private PullToRefreshListView listView;
	private ServiceRecordAdapter adapter;
	/**
	 * Filled from a string resource in onCreateView before setupList passes it to the adapter, so
	 * it stays empty until the view exists.
	 */
	private String listAction = "";
	private ImageButton searchButton;
	private ImageButton addButton;
	private TextView titleView;
	private View rootView;
	public AppCompatActivity activity;
	private Menu menu;
	/**
	 * The default matches spinner position 0, so the first list load and the first spinner
	 * selection ask for the same level.
	 */
	private String displayLevel = "sameGrade";
	/**
	 * The same map object is passed to the adapter on every change, so each caller clears and
	 * refills it rather than merging into it.
	 */
	private HashMap<String, String> queryParams = new HashMap<String, String>();
	/**
	 * Stays true until spinner position 1 or 2 is chosen or an edit fetch succeeds; while true,
	 * selecting position 0 does not reload the list.
	 */
	private boolean initialLoad = true;
	private TitleAdapter spinnerAdapter;
	private ImageButton selectOrgButton;
	private Spinner spinner;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast makes attaching to any activity other than a GridActivity fail with a
		// ClassCastException.
		this.activity = (GridActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The spinner titles depend on the current organization's level: internal id 0 uses
		// service_record_title1, and every other level uses service_record_title.
		if (CommonVariable.CURRENTORGLIST.getCurrentOrg().getOrgLevel()
				.getInternalId() == 0)
			spinnerAdapter = new TitleAdapter(getActivity(),
					android.R.layout.simple_list_item_1, android.R.id.text1,
					getActivity().getResources().getStringArray(
							R.array.service_record_title1));
		else {
			spinnerAdapter = new TitleAdapter(getActivity(),
					android.R.layout.simple_list_item_1, android.R.id.text1,
					getActivity().getResources().getStringArray(
							R.array.service_record_title));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater
				.inflate(R.layout.fragment_service_record, null);
		listView = (PullToRefreshListView) rootView
				.findViewById(R.id.service_record_list);
		// Must be read before setupList, which sends listAction along with the first request
		// parameters.
		listAction = getString(R.string.action_service_record_list);
		// The spinner listener built here refers to adapter, which setupList assigns in this same
		// call before the view is returned.
		setupActionBar();
		setupList();
		return rootView;
	}

	private void setupList() {
		adapter = new ServiceRecordAdapter((ListView) listView.getRefreshableView());
		// Only displayLevel survives the rebuild, so the list always starts without a name filter.
		if (!queryParams.isEmpty())
			queryParams.clear();
		queryParams.put("serviceRecordVo.displayLevel", displayLevel);
		adapter.setRequestParams(listAction, queryParams);
		((ListView) listView.getRefreshableView()).setAdapter(adapter);
		// A pull rebuilds the parameters from displayLevel alone, so any name filter entered in
		// the search dialog is dropped on refresh.
		listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(boolean fromStart) {
				queryParams.clear();
				queryParams.put("serviceRecordVo.displayLevel", displayLevel);
				adapter.setRequestParams(listAction, queryParams);
				adapter.refresh();
				// Called straight after refresh() returns to end the pull indicator.
				listView.onRefreshComplete();
			}
		});

		adapter.setListener(this);
	}

	/**
	 * Needs the activity to have a support action bar, since inflateActionBar returns null
	 * otherwise and the findViewById calls below depend on its view.
	 */
	private void setupActionBar() {
		View view = inflateActionBar(R.layout.activity_list_fragment_actionbar);
		titleView = (TextView) view.findViewById(R.id.tv_actionbar_title);
		titleView.setVisibility(View.VISIBLE);

		addButton = (ImageButton) view
				.findViewById(R.id.imgbtn_actionbar_add);
		searchButton = (ImageButton) view
				.findViewById(R.id.imgbtn_actionbar_search);
		addButton.setVisibility(View.VISIBLE);
		selectOrgButton = (ImageButton) view
				.findViewById(R.id.imgbtn_actionbar_select_org);
		selectOrgButton.setImageResource(R.drawable.org_normal);
		selectOrgButton.setOnClickListener(this);
		selectOrgButton.setVisibility(View.VISIBLE);
		addButton.setOnClickListener(this);
		searchButton.setOnClickListener(this);
		spinner = (Spinner) view.findViewById(R.id.spinner);
		spinner.setVisibility(View.VISIBLE);
		spinner.setAdapter(spinnerAdapter);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Positions map to levels: 0 is sameGrade, 1 is directJurisdiction and 2 is
				// allJurisdiction.
				switch (position) {
				case 0:
					// Skipping position 0 while initialLoad is true keeps the first automatic
					// selection from repeating the load setupList already configured; once another
					// level has been picked, returning to 0 reloads.
					if (!initialLoad) {
						displayLevel = "sameGrade";
						queryParams.clear();
						queryParams.put("serviceRecordVo.displayLevel",
								displayLevel);
						adapter.setRequestParams(listAction, queryParams);
						listView.reset();
						listView.onRefreshComplete();
					}
					break;
				case 1:
					displayLevel = "directJurisdiction";
					queryParams.clear();
					queryParams.put("serviceRecordVo.displayLevel",
							displayLevel);
					adapter.setRequestParams(listAction, queryParams);
					listView.reset();
					listView.onRefreshComplete();
					initialLoad = false;
					break;
				case 2:
					displayLevel = "allJurisdiction";
					queryParams.clear();
					queryParams.put("serviceRecordVo.displayLevel",
							displayLevel);
					adapter.setRequestParams(listAction, queryParams);
					listView.reset();
					listView.onRefreshComplete();
					initialLoad = false;
					break;
				default:
					break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/**
	 * Replaces the action bar's title and home icon with the given layout, stretched to fill the
	 * bar, and returns the inflated view, or null when the activity has no support action bar.
	 */
	public View inflateActionBar(int id) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflator = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View customTitleSupportActionBar = inflator.inflate(id, null);
			ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(
					ActionBar.LayoutParams.MATCH_PARENT,
					ActionBar.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(customTitleSupportActionBar, layoutParams);
			return customTitleSupportActionBar;
		}
		return null;
	}

	/**
	 * A new drawer toggle is installed on every resume, so its close handler always refers to this
	 * fragment's current list and spinner.
	 */
	@Override
	public void onResume() {
		super.onResume();
		((GridActivity) getActivity())
				.setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
						((GridActivity) getActivity()).getDrawerLayout(),
						R.drawable.login_logo, R.string.pass, R.string.cancel) {
					@Override
					public void onDrawerClosed(View drawerView) {
						// On close, the list is reset and the spinner titles are rebuilt from the
						// organization that is current at that moment, choosing between the two
						// title arrays by the same level-0 test as onCreate.
						listView.reset();
						TitleAdapter spinnerAdapter;
						if (CommonVariable.CURRENTORGLIST.getCurrentOrg()
								.getOrgLevel().getInternalId() == 0)
							spinnerAdapter = new TitleAdapter(getActivity(),
									android.R.layout.simple_list_item_1,
									android.R.id.text1, getActivity()
											.getResources().getStringArray(
													R.array.service_record_title1));
						else {
							spinnerAdapter = new TitleAdapter(getActivity(),
									android.R.layout.simple_list_item_1,
									android.R.id.text1, getActivity()
											.getResources().getStringArray(
													R.array.service_record_title));
						}
						spinnerAdapter
								.setDropDownViewResource(R.layout.spinner_dropdown_item);
						// Stores the rebuilt adapter in the field as well, so the spinner and the
						// fragment hold the same titles.
						ServiceRecordFragment.this.spinnerAdapter = spinnerAdapter;
						spinner.setAdapter(spinnerAdapter);
					}

					@Override
					public void onDrawerOpened(View drawerView) {
					}
				});
	}

	/**
	 * Dispatches by view id: add opens an empty editor, search opens the query dialog, and the
	 * organization button toggles the navigation drawer.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imgbtn_actionbar_add:
			openEditor(Action.Add, null);
			break;
		case R.id.imgbtn_actionbar_search:
			showSearchDialog();
			break;
		case R.id.imgbtn_actionbar_select_org:
			((GridActivity) getActivity()).toggleDrawer();
			break;
		default:
			break;
		}
	}

	/**
	 * Passes the action and record as serializable arguments; the record is null for Add. Adding
	 * to the back stack lets Back return to this list.
	 */
	private void openEditor(Action action, ServiceRecord serviceRecord) {
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
		ServiceRecordEditFragment editFragment = new ServiceRecordEditFragment();
		Bundle args = new Bundle();
		args.putSerializable("action", action);
		args.putSerializable("serviceRecord", serviceRecord);
		editFragment.setArguments(args);
		transaction.replace(R.id.content_frame, editFragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}

	/**
	 * Fetches the pre-update data for the record's id with a progress indicator, then opens the
	 * editor in Edit mode with the server's copy rather than the row object.
	 */
	@Override
	public void onEdit(ServiceRecord serviceRecord) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("serviceRecord.id", serviceRecord.getId());
		HttpClientManager
				.init(getActivity())
				.sendRequestWithProgress(
						new HttpSender(getActivity(), HttpClientManager
								.getInstance().getHttpClient(), getActivity()
								.getString(
										R.string.action_service_record_before_update),
								ParamEncoder.encode(param), null, false, true,
								new EventRecorder() {
									@Override
									public void recordEvent(String result,
											int... successCodes) {
										FragmentTransaction transaction = getActivity()
												.getSupportFragmentManager()
												.beginTransaction();
										// The yyyy-MM-dd pattern lets date fields in the response
										// parse as day-only values.
										Gson gson = new GsonBuilder()
												.setDateFormat("yyyy-MM-dd")
												.create();
										try {
											// Cleared before parsing, so after coming back from an
											// edit, choosing spinner position 0 reloads the list.
											initialLoad = false;
											// A ServiceRecordVo is passed where openEditor expects
											// a ServiceRecord, so the type must be assignable to
											// ServiceRecord.
											ServiceRecordVo serviceRecordVo = gson
													.fromJson(
															result,
                                                            ServiceRecordVo.class);
											openEditor(Action.Edit,
													serviceRecordVo);

										} catch (Exception e) {
											e.printStackTrace();
										}
									}

									@Override
									public void recordError(String errorMsg,
											int... errorCodes) {
										// Server or network errors are shown as a toast, and
										// nothing else changes.
										ToastUtil.show(errorMsg,
												false);
									}
								}, 0));
	}

	/**
	 * Same fetch-and-parse flow as onEdit, but it uses the detail action, opens the editor in View
	 * mode and leaves initialLoad unchanged.
	 */
	@Override
	public void onRecordClick(ServiceRecord serviceRecord) {
		HashMap<String, String> param = new HashMap<String, String>();
		param.put("serviceRecord.id", serviceRecord.getId());
		HttpClientManager.init(getActivity()).sendRequestWithProgress(
				new HttpSender(getActivity(), HttpClientManager.getInstance()
						.getHttpClient(), getActivity().getString(R.string.action_service_record_detail),
						ParamEncoder.encode(param), null, false, true,
						new EventRecorder() {
							@Override
							public void recordEvent(String result,
							                        int... successCodes) {
								Gson gson = new GsonBuilder()
										.setDateFormat("yyyy-MM-dd").create();
								try {
									ServiceRecordVo serviceRecordVo = gson
											.fromJson(result,
                                                    ServiceRecordVo.class);
									openEditor(Action.View, serviceRecordVo);

								} catch (Exception e) {
									e.printStackTrace();
								}
							}

							@Override
							public void recordError(String errorMsg,
							                        int... errorCodes) {
								ToastUtil.show(errorMsg,
										false);
							}
						}, 0));
	}

	/**
	 * Prefills a new mood log from the service record: organization, service members as belonger,
	 * occur date as publish date, occur place as address, and service content as contents.
	 */
	@Override
	public void onAddLog(ServiceRecord serviceRecord) {
		DateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		PeopleLog peopleLog = new PeopleLog();
		peopleLog.setOrganization(serviceRecord.getOrganization());
		peopleLog.setBelonger(serviceRecord.getServiceMembers());
		Date publishDate = null;
		try {
			// A null occur date, or one that does not start with the year-month-day pattern (for
			// example "abc"), leaves publishDate null, and the log editor still opens.
			if (serviceRecord.getOccurDate() != null)
				publishDate = format.parse(serviceRecord.getOccurDate());
		} catch (ParseException e1) {
			e1.printStackTrace();
		}
		peopleLog.setPublishDate(publishDate);
		peopleLog.setAddress(serviceRecord.getOccurPlace());
		peopleLog.setContents(serviceRecord.getServiceContent());
		openMoodLogEditor(peopleLog, serviceRecord.getId());
	}

	private void openMoodLogEditor(PeopleLog peopleLog, String serviceRecordId) {
		FragmentTransaction transaction = getActivity()
				.getSupportFragmentManager().beginTransaction();
        // The record id goes to the mood-log fragment alongside the action string, the prefilled
        // log and the title resource.
        transaction.replace(
                R.id.content_frame,
                new MoodLogEditFragment(getActivity().getString(
                        R.string.action_service_record_add_to_mood_log),
                        peopleLog, R.string.service_record_add_mood_log,
                        serviceRecordId));
		transaction.addToBackStack(null);
		transaction.commit();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflator) {
		// The menu is kept in a field; its items are handled in onOptionsItemSelected.
		this.menu = menu;
		menuInflator
				.inflate(R.menu.fragment_service_record_list_action, menu);
		super.onCreateOptionsMenu(menu, menuInflator);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opens the same Add editor as the action bar button, but without putting a serviceRecord
		// argument.
		case R.id.service_record_menu_add:
			FragmentTransaction transaction = getActivity()
					.getSupportFragmentManager().beginTransaction();
			ServiceRecordEditFragment editFragment = new ServiceRecordEditFragment();
			Bundle args = new Bundle();
			args.putSerializable("action", Action.Add);
			editFragment.setArguments(args);
			transaction.replace(R.id.content_frame, editFragment);
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		case R.id.service_record_menu_search:
			showSearchDialog();
			break;
		default:
			break;
		}
		// Returns the superclass result even for handled items, so the selection is not reported
		// as consumed here.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds a query dialog with a scope picker and a name field; confirming it replaces the list
	 * parameters and refreshes the list.
	 */
	private void showSearchDialog() {
		View serviceRecordSearchView = LayoutInflater.from(getActivity())
				.inflate(R.layout.dialog_servicerecord_search, null);

		final InputView scopeView = (InputView) serviceRecordSearchView
				.findViewById(R.id.record_scope);
		final InputView nameView = (InputView) serviceRecordSearchView
				.findViewById(R.id.record_name);
		Button okBtn = (Button) serviceRecordSearchView.findViewById(R.id.ok);
		Button cancelBtn = (Button) serviceRecordSearchView
				.findViewById(R.id.cancel);
		// These labels are ordered direct, current, all, unlike the spinner positions; the OK
		// handler matches by label text, not by index.
		final String[] scopeLabels = new String[] {
				getString(R.string.administer_directly_under),
				getString(R.string.current_level),
				getString(R.string.all_level) };
		scopeView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new DialogHelper.DialogBuilder(getActivity())
						.setTitle(getString(R.string.please_selecter))
						.showCloseIcon()
						.setItems(scopeLabels,
								new DialogHelper.DialogBuilder.ItemClickListener() {
									@Override
									public boolean onChoice(
											AdapterView<?> adapter,
											View view, int which,
											boolean ischecked) {
										// The picked label is written into the scope field, which
										// the OK handler later compares against the same three
										// strings.
										scopeView.getEditText().setText(
												scopeLabels[which]);
										return false;
									}
								}).show();
			}
		});
		final DialogHelper.DialogBuilder dialog = new DialogHelper.DialogBuilder(getActivity())
				.showCloseIcon().setCustomView(serviceRecordSearchView)
				.setTitle(getString(R.string.query));
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (dialog != null) {
					dialog.hideKeyboardAndDismiss();
				}
			}
		});
		okBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.hideKeyboardAndDismiss();
				// Falls back to the current displayLevel when no scope was picked; picking the
				// current_level label, for example, gives sameGrade.
				String scopeKey = displayLevel;
				if (scopeView.getContent().equals(
						getString(R.string.administer_directly_under)))
					scopeKey = "directJurisdiction";
				else if (scopeView.getContent().equals(
						getString(R.string.current_level)))
					scopeKey = "sameGrade";
				else if (scopeView.getContent().equals(
						getString(R.string.all_level)))
					scopeKey = "allJurisdiction";
				// displayLevel itself is not updated, so the spinner and the next pull-to-refresh
				// still use the earlier level.
				queryParams.clear();
				queryParams.put("serviceRecordVo.displayLevel", scopeKey);
				// The name filter is added only when the trimmed text is non-empty, but the
				// untrimmed text is what gets sent.
				if (!nameView.getText().trim().equals(""))
					queryParams.put("serviceRecordVo.serviceObjects",
							nameView.getText());
				adapter.setRequestParams(listAction, queryParams);
				adapter.refresh();
				listView.onRefreshComplete();
			}
		});
		dialog.show();
	}

	/**
	 * An ArrayAdapter for the level spinner whose drop-down view is the unchanged base
	 * implementation.
	 */
	private class TitleAdapter extends ArrayAdapter<String> {

		public TitleAdapter(Context context, int resource, int itemResourceId,
				String[] data) {
			super(context, resource, itemResourceId, data);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return super.getDropDownView(position, convertView, parent);
		}
	}
}
