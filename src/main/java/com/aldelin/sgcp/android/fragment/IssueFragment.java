/*
 * Shows one of several server-loaded issue lists in a pull-to-refresh list, with the list type
 * chosen by the "issueType" and "operateType" arguments. onAttach reads the arguments, and
 * onCreateView turns them into actionName (the request action the adapter loads), a title and two
 * button flags, then loads the list through refreshList. The list switch dialog and the search
 * dialog later replace the adapter's request without changing issueType. Item taps fetch the issue
 * detail, while adapter callbacks lead to handling, accepting or evaluating an issue. The button
 * flags are saved to shared preferences on pause, read when the options menu is built, and cleared
 * on detach.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.aldelin.lib.dialog.DatePickerDialog;
import com.aldelin.lib.dialog.DialogUtils;
import com.aldelin.lib.dialog.SingleOptionDialog;
import com.aldelin.lib.util.DateUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.EvaluateActivity;
import com.aldelin.sgcp.android.activity.issue.activity.IssueCosingAuditHandleActivity;
import com.aldelin.sgcp.android.activity.issue.activity.IssueDetailActivity;
import com.aldelin.sgcp.android.activity.issue.activity.IssueHandleActivity;
import com.aldelin.sgcp.android.adapter.IssueListAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.issue.Issue;
import com.aldelin.sgcp.bean.issue.IssueCheck;
import com.aldelin.sgcp.bean.issue.PetConfirmation;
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

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的事件
 */
@SuppressLint("InflateParams")
@SuppressWarnings("deprecation")
public class IssueFragment extends Fragment implements AdapterView.OnItemClickListener,
				IssueListAdapter.IssueActionListener {

	private View rootView;
	private PullToRefreshListView refreshListView;
	private IssueListAdapter issueAdapter;
	private ListView contentListView;
	private TextView titleView;
	private ImageButton searchButton;
	private GridActivity activity;
	private Menu optionsMenu;
	/**
	 * Request action the adapter loads. It stays empty until onCreateView picks a list.
	 */
	private String actionName = "";
	/**
	 * Saved in onPause. Every list branch in onCreateView sets this false.
	 */
	private boolean isHaveHomeButton = false;
	/**
	 * Saved in onPause and read back in onCreateOptionsMenu. Every list branch in onCreateView
	 * sets this false.
	 */
	private boolean isHaveAddButton = true;
	// 是否显示顶部的actionbar
	private boolean isShowActionBar = true;
	//我的事件类型
	private String issueType = "";
	private String choiceDate = "";
	private String throughType = "";

	private String operateType = "";
	/**
	 * Base request parameters for refreshList. Only the "issue_through" branch fills it, so the
	 * other lists load with an empty map.
	 */
	private HashMap<String, String> searchParams;
	/** 当前组织获得其子孙组织织结构 */
	private OrganizationList orgList;
	/**
	 * Per-activity preference file that carries the button flags from onPause to
	 * onCreateOptionsMenu.
	 */
	private SharedPreferences prefs;

	@Override
	public void onAttach(Activity activity) {
		// These are created here, before onCreateView, so the branches there can write into
		// searchParams.
		searchParams = new HashMap<String, String>();
		orgList = new OrganizationList();
		orgList.setChildOrgList(CommonVariable.CURRENTORGLIST.getChildOrgList());
		orgList.setCurrentOrg(CommonVariable.CURRENTORGLIST.getCurrentOrg());
		Bundle args = getArguments();
		if (args != null) {
			// This is null when the key is absent, so every later check on operateType tests for
			// null first.
			operateType = args.getString("operateType");
			// choiceDate and throughType are read only for "issue_through". Otherwise they stay
			// "".
			if (operateType != null && !operateType.equals("")
							&& operateType.equals("issue_through")) {
				if (args.getString("choiceDate") != null) {
					choiceDate = args.getString("choiceDate");
				}
				if (args.getString("throughType") != null) {
					throughType = args.getString("throughType");
				}
			}
			if (args.getString("issueType") != null) {
				issueType = args.getString("issueType");
			}
			// The custom action bar is shown unless the caller passes false explicitly.
			isShowActionBar = args.getBoolean("isShowActionBar", true);
		}
		// The host must be a GridActivity, since inflateActionBarView uses its support action bar.
		this.activity = (GridActivity) activity;
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never called for
		// this fragment.
		setHasOptionsMenu(true);
		// Mode 0 is Context.MODE_PRIVATE. The file name is shared by every instance of this
		// fragment in the app.
		prefs = getActivity().getSharedPreferences("issue_fragment_state", 0);
	}

	/**
	 * Replaces the action bar's title and home icon with the given layout, stretched to fill the
	 * bar. It returns null when the host has no support action bar.
	 */
	private View inflateActionBarView(int resource) {
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
							Context.LAYOUT_INFLATER_SERVICE);
			View view = inflater.inflate(resource, null);
			actionBar.setCustomView(view,
							new ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
											ViewGroup.LayoutParams.MATCH_PARENT));
			return view;
		}
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
					Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_issue, null);
		refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.issue_list);
		refreshListView.setLoadPageWhileSetAdapter(false);
		// The adapter gets the inner ListView so that it can drive that list itself.
		issueAdapter = new IssueListAdapter((ListView) refreshListView.getRefreshableView());
		issueAdapter.setListener(this);
		((ListView) refreshListView.getRefreshableView()).setAdapter(issueAdapter);
		contentListView = (ListView) rootView.findViewById(R.id.listView);
		// A pull reloads the adapter and then stops the refresh indicator straight away rather
		// than waiting for the load to finish.
		refreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
			@Override
			public void onRefresh(boolean headerRefresh) {
				issueAdapter.refresh();
				refreshListView.stopRefreshing();
			}
		});
		contentListView.setVisibility(View.GONE);
		((ListView) refreshListView.getRefreshableView()).setOnItemClickListener(this);
		// When the custom bar is not shown, titleView stays null, so setTitleText does nothing.
		if (isShowActionBar) {
			View view = inflateActionBarView(R.layout.activity_moodlog_actionbar);
			titleView = (TextView) view.findViewById(R.id.moodlog_title);
			titleView.setVisibility(View.VISIBLE);
			ImageButton addButton = (ImageButton) view.findViewById(R.id.moodlog_addId);
			searchButton = (ImageButton) view.findViewById(R.id.moodlog_searchId);
			addButton.setVisibility(View.GONE);
			ImageView imageView = (ImageView) view.findViewById(R.id.moodlog_icon);
			imageView.setImageResource(R.drawable.icon_back);
			// The back icon finishes the whole host activity rather than popping this fragment.
			imageView.setOnClickListener(new ActionBarClickListener());
			searchButton.setOnClickListener(new ActionBarClickListener());
		}
		// Picks the list from issueType. For example, "done" calls showDoneList, which sets
		// actionName to action_issue_donelist, sets the title to done_issue and clears both flags.
		// Any unknown or empty value falls through to the last branch.
		if (issueType.equals("todo")) {
			showTodoList();
		} else if (issueType.equals("done")) {
			showDoneList();
		} else if (issueType.equals("finish")) {
			showCompletedList();
		} else if (issueType.equals("closing_audit")) {
			showClosingAuditList();
		} else if (issueType.equals("exam")) {
			contentListView.setVisibility(View.GONE);
			actionName = getString(R.string.action_prang_exam_list);
			setTitleText(getString(R.string.exam_issue));
			isHaveHomeButton = false;
			isHaveAddButton = false;
		} else if (issueType.equals("issue_charge_back_audit")) {
			showReturnIssueList();
		} else {
			// "issue_through" loads a list filtered by the date and type passed in. Any other
			// operateType shows the to-do list, whose title opens the list switch dialog.
			if (operateType != null && !operateType.equals("")
							&& operateType.equals("issue_through")) {
				contentListView.setVisibility(View.GONE);
				actionName = getString(R.string.action_issue_static_through_data);
				// These three keys are the only entries searchParams ever gets, and they go with
				// every later refreshList call.
				searchParams.put("dateForMobile", choiceDate);
				searchParams.put("issueType", issueType);
				searchParams.put("throughType", throughType);
				setTitleText(getString(R.string.static_through_issue));
				isHaveHomeButton = false;
				isHaveAddButton = false;
			} else {
				contentListView.setVisibility(View.GONE);
				actionName = getString(R.string.action_issue_list);
				setTitleText(getString(R.string.todo_issue));
				if (titleView != null) {
					// Only this default to-do screen lets the title switch between lists. For the
					// lists chosen through issueType, the title is not clickable.
					titleView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							showListSwitchDialog();
						}
					});
				}
				isHaveHomeButton = false;
				isHaveAddButton = false;
			}
		}
		// onResume runs after this and calls refreshList again, so on first display the adapter is
		// asked to refresh twice.
		refreshList();
		return rootView;
	}

	/**
	 * Each show*List method sets the same four things: it hides the second list, sets actionName
	 * and the title, and clears both button flags. None of them loads data; the caller follows up
	 * with refreshList.
	 */
	private void showReturnIssueList() {
		contentListView.setVisibility(View.GONE);
		actionName = getString(R.string.action_issue_searchReturnIssue);
		isHaveHomeButton = false;
		isHaveAddButton = false;
		setTitleText(getString(R.string.charge_back_audit));
	}

	/**
	 * 结案审核件列表
	 */
	private void showClosingAuditList() {
		contentListView.setVisibility(View.GONE);
		actionName = getString(R.string.action_issue_ClosingAuditlist);
		isHaveHomeButton = false;
		isHaveAddButton = false;
		setTitleText(getString(R.string.closing_audit));
	}

	/**
	 * 已办结列表
	 */
	private void showCompletedList() {
		contentListView.setVisibility(View.GONE);
		actionName = getString(R.string.action_issue_Completedlist);
		isHaveHomeButton = false;
		isHaveAddButton = false;
		setTitleText(getString(R.string.finish_issue));
	}

	/**
	 * 在办列表
	 */
	private void showDoneList() {
		contentListView.setVisibility(View.GONE);
		actionName = getString(R.string.action_issue_donelist);
		isHaveHomeButton = false;
		isHaveAddButton = false;
		setTitleText(getString(R.string.done_issue));
	}

	/**
	 * 待办列表
	 */
	private void showTodoList() {
		contentListView.setVisibility(View.GONE);
		actionName = getString(R.string.action_issue_list);
		isHaveHomeButton = false;
		isHaveAddButton = false;
		setTitleText(getString(R.string.todo_issue));
	}

	/**
	 * The choice is matched by label text, so each label here must equal the one compared in the
	 * listener. Switching changes actionName but not issueType.
	 */
	private void showListSwitchDialog() {
		List<String> items = new ArrayList<String>();
		items.add("我的事件-待办");
		items.add("我的事件-在办");
		items.add("我的事件-已办结");
		items.add("结案审核件");
		items.add("退单审核件");
		DialogUtils.showSingleOptionDialog(getActivity(), items, "请选择",
						new SingleOptionDialog.SingleOptionDialogListener() {

							@Override
							public void onSingleOptionItemSelected(String value,
											int choice) {
								if (value.equals("我的事件-待办")) {
									showTodoList();
								} else if (value.equals("我的事件-在办")) {
									showDoneList();
								} else if (value.equals("我的事件-已办结")) {
									showCompletedList();
								} else if (value.equals("结案审核件")) {
									showClosingAuditList();
								} else if (value.equals("退单审核件")) {
									showReturnIssueList();
								}
								// Reloads with the newly chosen actionName and the unchanged
								// searchParams.
								refreshList();
							}
						});
	}

	/**
	 * Sends the current actionName and searchParams to the adapter, then reloads. This drops any
	 * filters a search had applied.
	 */
	private void refreshList() {
		issueAdapter.setRequest(actionName, searchParams);
		issueAdapter.refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("isHaveAddButton", isHaveAddButton);
		editor.putBoolean("isHaveHomeButton", isHaveHomeButton);
		// commit writes synchronously, so the flags are stored before the fragment can be
		// destroyed.
		editor.commit();

	}

	@Override
	public void onDetach() {
		super.onDetach();
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing the file means the next instance builds its menu without saved flags, so the
		// menu items keep their defaults.
		editor.clear();
		editor.commit();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
		HashMap<String, String> params = new HashMap<String, String>();
		// position indexes the adapter's issue list directly. Issues without an issue step are
		// ignored; otherwise the step id is sent as keyId.
		Issue issue = issueAdapter.getIssues().get(position);
		if (issue.getIssueStep() == null) {
			return;
		}
		params.put("keyId", issue.getIssueStep().getId());
		// The organization id comes from the logged-in user's organization, not from the issue.
		params.put("orgId", CommonVariable.currentUser.getOrganization().getId());
		// The detail is loaded with a progress indicator. The result arrives in recordEvent, and
		// any failure arrives in recordError.
		HttpClientManager.init(getActivity()).sendRequestWithProgress(
						new HttpSender(getActivity(), HttpClientManager.getInstance()
										.getHttpClient(), getActivity().getString(
										R.string.action_issue_info), ParamEncoder.encode(params),
										null, false, true, new EventRecorder() {
											@Override
											public void recordEvent(String resultString, int... id) {
												// Dates in the detail response are parsed as
												// yyyy-MM-dd. A parse failure shows a toast, and
												// no detail screen opens.
												Gson gson = new GsonBuilder().setDateFormat(
																"yyyy-MM-dd").create();
												try {
													IssueCheck issueDetailBean = gson.fromJson(
																	resultString,
																	IssueCheck.class);
													Bundle bundle = new Bundle();
													bundle.putSerializable("issueDetailBean",
																	issueDetailBean);
													// The parsed detail travels to the detail screen as
													// a serialized bundle entry.
													IssueDetailActivity.start(getActivity(), bundle);
												} catch (Exception e) {
													e.printStackTrace();
													ToastUtil.show("异常", false);
												}
											}

											@Override
											public void recordError(String message, int... id) {
												// The server or transport message is shown as it is,
												// and nothing else happens.
												ToastUtil.show(message, false);
											}
										}, new int[]{0}));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.issue_menu_search:
			showSearchDialog();
			break;
		case R.id.issue_menu_draft:
			FragmentTransaction transtion = getActivity().getSupportFragmentManager()
							.beginTransaction();
			// The draft list replaces the host's content frame. addToBackStack lets the back
			// button restore this list.
			transtion.replace(R.id.content_frame, new MyIssueDraftFragment());
			transtion.addToBackStack(null);
			transtion.commit();
			break;
		default:
			break;
		}
		// The result of super is returned even after the item was handled here.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Every return to this screen reloads the list with actionName and searchParams, so
		// filters from the search dialog are lost.
		refreshList();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.fragment_issue_list_todo, menu);
		optionsMenu = menu;
		// Saved flags exist only after an onPause within the current attach. In that case, menu
		// item 0 and the first entry of item 1's submenu follow isHaveAddButton, which every list
		// branch sets false, so both are hidden. The menu resource must have a second item with a
		// submenu.
		if (optionsMenu != null && prefs != null) {
			if (prefs.contains("isHaveAddButton") && optionsMenu != null) {
				optionsMenu.getItem(0).setVisible(prefs.getBoolean("isHaveAddButton", true));
				optionsMenu.getItem(1).getSubMenu().getItem(0)
								.setVisible(prefs.getBoolean("isHaveAddButton", true));
			}
		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Handles the two action bar controls created in onCreateView: the back icon and the search
	 * button.
	 */
	private class ActionBarClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.moodlog_icon:
				getActivity().finish();
				break;
			case R.id.moodlog_searchId:
				showSearchDialog();
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Builds a search dialog with five optional fields. OK replaces the adapter's request with
	 * only the filled fields, all keyed under searchIssueVoApi.
	 */
	public void showSearchDialog() {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.layout_dialog_issue_search, null);
		final InputView service_num = (InputView) view.findViewById(R.id.input_service_num);
		final InputView sourcePerson = (InputView) view.findViewById(R.id.input_sourcePerson);
		final InputView sourceMobile = (InputView) view.findViewById(R.id.input_sourceMobile);
		final InputView startTime = (InputView) view.findViewById(R.id.input_startTime);
		final InputView endTime = (InputView) view.findViewById(R.id.input_endTime);
		Button btn_ok = (Button) view.findViewById(R.id.ok);
		Button btn_cancel = (Button) view.findViewById(R.id.cancel);
		startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The picker opens on today's date, and the picked text becomes the start date.
				DialogUtils.showDatePickerDialog(getActivity(), 1, new Date(),
								new DatePickerDialog.DatePickerListener() {
									@Override
									public void onDatePickResult(String text, String date,
													String month, Date time) {
										startTime.setContent(text);
									}
								});
			}
		});
		endTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DialogUtils.showDatePickerDialog(getActivity(), 1, new Date(),
								new DatePickerDialog.DatePickerListener() {
									@Override
									public void onDatePickResult(String text, String date,
													String month, Date time) {
										// The end date is checked only when a start date is set.
										// Both texts are parsed as yyyy-MM-dd. For example, with a
										// start on the 10th, picking the 1st of the same month is
										// before the start, so a toast is shown and the end field
										// keeps its old value.
										if (!TextUtils.isEmpty(startTime.getContent())) {
											Date start = DateUtils.parseDateOrNull("yyyy-MM-dd",
															startTime.getContent());
											Date currDate = DateUtils.parseDateOrNull(
															"yyyy-MM-dd", text);
											if (currDate.before(start)) {
												ToastUtil.show("发生日期不能在结束日期之后", false);
												return;
											}
										}
										endTime.setContent(text);
									}
								});
			}
		});

		final DialogHelper.DialogBuilder alertDialog = new DialogHelper.DialogBuilder(getActivity())
						.showCloseIcon().setCustomView(view).setTitle("查询");
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Empty fields are left out, so a search with every field empty sends no filters
				// at all.
				HashMap<String, String> params = new HashMap<String, String>();
				if (!TextUtils.isEmpty(service_num.getContent())) {
					params.put("searchIssueVoApi.serialNumber", service_num.getContent());
				}
				if (!TextUtils.isEmpty(sourcePerson.getContent())) {
					params.put("searchIssueVoApi.sourcePerson", sourcePerson.getContent());
				}
				if (!TextUtils.isEmpty(sourceMobile.getContent())) {
					params.put("searchIssueVoApi.sourceMobile", sourceMobile.getContent());
				}
				if (!TextUtils.isEmpty(startTime.getContent())) {
					params.put("searchIssueVoApi.createdateStart", startTime.getContent());
				}
				if (!TextUtils.isEmpty(endTime.getContent())) {
					params.put("searchIssueVoApi.createdateEnd", endTime.getContent());
				}
				// Only the adapter's request changes. searchParams is untouched, so the next
				// refreshList, for example in onResume, drops these filters.
				issueAdapter.setRequest(actionName, params);
				// Resets the pull-to-refresh list so that it starts over with the new request.
				refreshListView.reset();
				refreshListView.stopRefreshing();
				if (alertDialog != null) {
					alertDialog.hideKeyboardAndDismiss();
				}
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (alertDialog != null) {
					alertDialog.hideKeyboardAndDismiss();
				}
			}
		});

		alertDialog.show();
	}

	@Override
	public void onRefresh() {
		refreshListView.reset();
	}

	@Override
	public void onHandle(Issue issue) {
		// actionName is checked as well as issueType because the list switch dialog can show the
		// closing audit list while issueType stays unchanged. Issues without an issue step are
		// ignored.
		if (issueType.equals("closing_audit")
						|| actionName.equals(getString(R.string.action_issue_ClosingAuditlist))) {
			if(issue.getIssueStep() != null){
				IssueCosingAuditHandleActivity.start(getActivity(),issue.getIssueStep().getId(),issue.getId());
			}
		} else {
			if (issue.getIssueStep() == null) {
				return;
			}
			// An issue with stateCode 110 must first be accepted through the accept dialog. Any
			// other state opens the handling screen directly.
			if (issue.stateCode == 110) {
				showAcceptDialog(issue);
			} else {
				openIssueHandle(issue);
			}
		}
	}

	@Override
	public void onEvaluate(Issue issue) {
		// An issue not evaluated yet gets an empty confirmation; onActivityResult reloads the list
		// after a submitted evaluation.
		Intent intent = new Intent(getActivity(), EvaluateActivity.class);
		intent.putExtra("issue", issue);
		intent.putExtra("petConfirmation", issue.getPetConfirmation() != null
						? issue.getPetConfirmation() : new PetConfirmation());
		// Request code 0 is the one onActivityResult checks before reloading.
		startActivityForResult(intent, 0);
	}

	private void openIssueHandle(Issue issue) {
		Bundle bundle = new Bundle();
		if (getString(R.string.action_issue_searchReturnIssue).equals(actionName)) {
			bundle.putString("issueType", "issue_charge_back_audit");
		} else {
			bundle.putString("issueType", "todo");
		}
		bundle.putSerializable("issue", issue);
		IssueHandleActivity.start(getActivity(), bundle);
	}

	/**
	 * Asks for the accepter's name and phone, prefilled from the logged-in user, then posts the
	 * acceptance. On success it reloads the list.
	 */
	public void showAcceptDialog(final Issue issue) {
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.dialog_layout_accept, null);
		Button btn_ok = (Button) view.findViewById(R.id.ok);
		Button btn_cancel = (Button) view.findViewById(R.id.cancel);
		final InputView input_accepter = (InputView) view.findViewById(R.id.edit_accepter);
		final InputView input_phone = (InputView) view.findViewById(R.id.edit_phone);
		// Numeric input only, so the phone field accepts digits only.
		input_phone.getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
		final DialogHelper.DialogBuilder exchangeDialog = new DialogHelper.DialogBuilder(getActivity())
						.showCloseIcon().setCustomView(view)
						.setTitle(getActivity().getResources().getString(R.string.receive));
		input_accepter.getEditText().setText(CommonVariable.currentUser.getName());
		input_phone.getEditText().setText(CommonVariable.currentUser.getMobile());
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both fields are required. An empty one shows a toast and leaves the dialog open.
				if (input_accepter.getEditText().getText().toString().equals("")) {
					ToastUtil.show(getActivity().getResources().getString(
									R.string.tip_input_receiver), false);
					return;
				}
				if (input_phone.getEditText().getText().toString().equals("")) {
					ToastUtil.show(getActivity().getResources().getString(
									R.string.tip_input_mobile), false);
					return;
				}
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("userId", CommonVariable.currentUser.getId());
				// This is reached only from onHandle, which has already returned for issues
				// without an issue step.
				params.put("keyId", issue.getIssueStep().getId());
				params.put("dealOrgId", CommonVariable.currentUser.getOrganization().getId()); // 办理部门id
				params.put("operation.issueId", issue.getId());
				params.put("operation.dealUserName", input_accepter.getEditText().getText()
								.toString());
				params.put("operation.mobile", input_phone.getEditText().getText().toString());
				HttpSender sendTask = new HttpSender(getActivity(), HttpClientManager
								.getInstance().getHttpClient(),
								getString(R.string.action_issue_concept), ParamEncoder.encode(params),
								null, false, true, new EventRecorder() {
									@Override
									public void recordEvent(String resultString, int... id) {
										try {
											JSONObject obj = new JSONObject(resultString);
											boolean flag = obj.getBoolean("flag");
											if (flag) {
												ToastUtil.show(getActivity().getResources()
																.getString(
																				R.string.tip_receive_success),
																false);
												// Closes every dialog still shown and then resets
												// the list so the accepted issue is reloaded.
												DialogHelper.DialogBuilder.dismissAllShown(true);
												refreshListView.reset();
												refreshListView.stopRefreshing();
											} else {
												ToastUtil.show("失败", false);
											}
										} catch (JSONException e) {
											e.printStackTrace();
											ToastUtil.show("异常", false);
										}
									}

									@Override
									public void recordError(String message, int... id) {
										ToastUtil.show(message, false);
									}

								}, new int[]{0});
				// The dialog closes before the request is sent, so after a failure the user must
				// reopen it from the list.
				exchangeDialog.hideKeyboardAndDismiss();
				HttpClientManager.init(getActivity()).sendRequestWithProgress(sendTask);
			}
		});
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				exchangeDialog.hideKeyboardAndDismiss();
			}
		});

		exchangeDialog.show();
	}

	/**
	 * Does nothing when the custom action bar was not created.
	 */
	public void setTitleText(String text) {
		if (titleView != null) {
			titleView.setText(text);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Reloads only after a successful evaluation started from onEvaluate, which used request
		// code 0.
		if (requestCode == 0 && resultCode == Activity.RESULT_OK) {
			issueAdapter.refresh();
		}
	}
}
