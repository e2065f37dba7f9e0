/*
 * Builds a home dashboard for the current organisation and fills it from the server each time the
 * page becomes visible. When the data is needed, initCycleView starts one of two AsyncTasks,
 * chosen by whether the current user is a leader. The task posts to the same home-page action on a
 * background thread and parses the reply into mHomePageInfo. It then sends the parsed object
 * through MessageHandler, so the UI is filled on the main thread. Users for whom
 * canDisableIssueCount is false also get a separate issue-count request, whose callback writes
 * counts straight into the header views. initView must run before any load, because every fill
 * method writes into views it binds.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.AreaSurveyMoudleActivity;
import com.aldelin.sgcp.android.activity.DynamicworkActivity;
import com.aldelin.sgcp.android.activity.IssueActivity;
import com.aldelin.sgcp.android.activity.issue.activity.MyEventListActivity;
import com.aldelin.sgcp.android.activity.issue.activity.PendingIssuesActivity;
import com.aldelin.sgcp.android.adapter.StringListAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.JobContent;
import com.aldelin.sgcp.bean.MobilePictureInfo;
import com.aldelin.sgcp.bean.NewHomePageInfo;
import com.aldelin.sgcp.bean.issue.Issue;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.CycleShowView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * MessageHandler is a non-static inner Handler and keeps a reference to the fragment; this
 * annotation only silences the lint warning about that.
 */
@SuppressLint("HandlerLeak")
public class NewAreaSurveyMoudleFragment extends NewMoudleBaseFragment
		implements OnClickListener {
	/**
	 * Message codes for MessageHandler: 0 and 2 carry a parsed NewHomePageInfo from the leader and
	 * non-leader task respectively, and 1 is the failure code both tasks share.
	 */
	private final static int LOADINFO_LEADER_MESSAGE_SUC = 0;
	private final static int LOADINFO_MESSAGE_FAILE = 1;
	private final static int LOADINFO_CADRE_MESSAGE_SUC = 2;
	private View mContentView;
	private TextView mMyEventCountTv;
	private LinearLayout mMyEventLayout;
	private TextView statisticsType;
	private TextView houseCount;
	private TextView peopleCount;
	private TextView householdStaffCount;
	private TextView floatingPopulationCount;
	private TextView rentalHouseCount;
	private TextView rentalPeopleCount;
	private LinearLayout moreDataLayout;
	private LinearLayout workOrInfoLayout;
	private LinearLayout importEventLayout;
	/**
	 * Written on a background thread by whichever load task ran last, then handed to the main
	 * thread as the message object; a load that gets no response text leaves the previous value in
	 * place.
	 */
	private NewHomePageInfo mHomePageInfo;
	/**
	 * Non-null only while a load is running; cleared in handleResult or onCancelled, and cancelled
	 * from onDestroy.
	 */
	private LeaderDataLoadTask mLoadLeaderDateTask;
	private PublicDataLoadTask mLoadPublicDataTask;
	private TextView mClosingAuditNumTv;
	private LinearLayout losingAuditLayout;
	private TextView toDoView;
	private TextView doneView;
	private TextView finishView;
	private LinearLayout toDoLayout;
	private LinearLayout doneLayout;
	private LinearLayout finishLayout;
	private TextView moreInfoTextView;
	// dynmaic_work or info_progress
	private TextView dynamicWorkTextView;
	private TextView infoProgressTextView;
	/**
	 * Rebuilt by initHomePageImage on every successful load and then copied into an array for
	 * cycleView.
	 */
	private List<String> listUrl = new ArrayList<String>();
	private CycleShowView cycleView;
	private ListView workListView;
	private ListView infoListView;
	private ListView propagandaCaseListView;
	private ListView todoEventListView;
	private TextView propagandaCaseMore;
	private TextView todoEventMore;
	private TextView workMore;
	private TextView infoMore;
	private Handler handler;
	private LinearLayout staticPlaceLayout1;
	private LinearLayout staticPlaceLayout2;
	private LinearLayout staticPlaceLayout3;
	private LinearLayout myIssueStaticLayout;
	private TextView propagandaCaseTextView;
	private TextView toDoEventTextView;

	/**
	 * The Handler is created here on the main thread, so its no-argument constructor binds it to
	 * the main Looper and every result message is handled on the UI thread.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mContentView = inflater.inflate(R.layout.newarea_survey_moudle_layout,
				null);
		handler = new MessageHandler();
		initView();
		return mContentView;
	}

	/**
	 * cancel(true) may interrupt a running request; AsyncTask then calls onCancelled instead of
	 * onPostExecute, which dismisses the loading dialog without a failure toast.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mLoadLeaderDateTask != null) {
			mLoadLeaderDateTask.cancel(true);
		}
		if (mLoadPublicDataTask != null) {
			mLoadPublicDataTask.cancel(true);
		}
		cycleView.stopAutoScroll();
	}

	/**
	 * Auto-scroll is stopped here, and onResume does not restart it; it starts again only when a
	 * load finishes and sets new image data.
	 */
	@Override
	public void onPause() {
		super.onPause();
		cycleView.stopAutoScroll();
	}
	/**
	 * The leader check alone picks the task, while the layout uses canDisableIssueCount; a leader
	 * in a functional department therefore gets the leader request but the statistics layout. Each
	 * call creates a new task and overwrites the field without looking at a running one.
	 */
	public void initCycleView() {
		if (CommonVariable.currentUser.isLeader()) {
			mLoadLeaderDateTask = new LeaderDataLoadTask(getActivity());
			mLoadLeaderDateTask.execute((Void) null);
		} else {
			mLoadPublicDataTask = new PublicDataLoadTask(getActivity());
			mLoadPublicDataTask.execute((Void) null);
		}
	}

	/**
	 * Non-leader load: asks the home-page action with actionType "cadre" for the current
	 * organisation, and its result fills the statistics block and the image carousel.
	 */
	public class PublicDataLoadTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog progressDialog;
		private String responseText;

		/**
		 * Dismissing the dialog, for example with the back key, cancels the task; the completion
		 * paths dismiss it too, and cancelling a task that has already finished has no effect.
		 */
		public PublicDataLoadTask(Context context) {
			progressDialog = ToastUtil.createLoadingDialog(context);
			progressDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					PublicDataLoadTask.this.cancel(true);
				}
			});
		}

		/**
		 * Runs off the main thread; parsing is attempted only when doPost returned text, and the
		 * result is then decided by the sender's own failure flag.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> emailValue = new ArrayList<BasicNameValuePair>();
			emailValue.add(new BasicNameValuePair("actionType", "cadre"));
			emailValue.add(new BasicNameValuePair("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()));
			HttpSender httpSender = new HttpSender(getActivity(),
					HttpClientManager.getInstance().getHttpClient(),
					getString(R.string.action_get_homepage_date), emailValue,
					null, false, false, null, new int[] { 0 });
			responseText = httpSender.doPost();
			if (responseText != null) {
				try {
					// The anonymous TypeToken here yields the same type as NewHomePageInfo.class,
					// because the bean is not generic.
					Gson gson = new Gson();
					mHomePageInfo = gson.fromJson(responseText,
							new TypeToken<NewHomePageInfo>() {
							}.getType());
				} catch (JsonSyntaxException ex) {
					return false;
				}
			}
			// Success depends on the HTTP outcome; a JSON parse error is reported as a failure.
			return !httpSender.isFailed();

		}
		
		@Override
		protected void onPostExecute(final Boolean result) {
			handleResult(result);
		}

		/**
		 * Runs on the main thread from onPostExecute; it clears the task field and dismisses the
		 * dialog before routing the outcome to MessageHandler as code 2 (success) or 1 (failure).
		 */
		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			mLoadPublicDataTask = null;
			progressDialog.dismiss();
			if (result) {
				handler.obtainMessage(LOADINFO_CADRE_MESSAGE_SUC,
						mHomePageInfo).sendToTarget();
			} else {
				handler.obtainMessage(LOADINFO_MESSAGE_FAILE).sendToTarget();
			}
		}

		/**
		 * After cancel, AsyncTask skips onPostExecute, so the field reset and dialog dismissal
		 * have to be repeated here.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			mLoadPublicDataTask = null;
			progressDialog.dismiss();
		}

	}

	/**
	 * Leader load: requests the first page of 5 rows sorted by issueId descending, with moduleType
	 * "informatization" and jobContentLevel "0", and its result fills the list sections and the
	 * carousel.
	 */
	public class LeaderDataLoadTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog progressDialog;
		private String responseText;

		public LeaderDataLoadTask(Context context) {
			progressDialog = ToastUtil.createLoadingDialog(context);
			progressDialog.setOnDismissListener(new OnDismissListener() {

				@Override
				public void onDismiss(DialogInterface dialog) {
					LeaderDataLoadTask.this.cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> emailValue = new ArrayList<BasicNameValuePair>();
			emailValue.add(new BasicNameValuePair("actionType", "leader"));
			emailValue.add(new BasicNameValuePair("jobContentLevel", String
					.valueOf("0")));
			emailValue.add(new BasicNameValuePair("page", "1"));
			emailValue.add(new BasicNameValuePair("sord", "desc"));
			emailValue.add(new BasicNameValuePair("moduleType",
					"informatization"));
			emailValue.add(new BasicNameValuePair("rows", "5"));
			emailValue.add(new BasicNameValuePair("sidx", "issueId"));
			emailValue.add(new BasicNameValuePair("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()));
			HttpSender httpSender = new HttpSender(getActivity(),
					HttpClientManager.getInstance().getHttpClient(),
					getString(R.string.action_get_homepage_date), emailValue,
					null, false, false, null, new int[] { 0 });
			responseText = httpSender.doPost();
			// Unlike the non-leader task, this parses even when doPost returned null; Gson returns
			// null for null input, so a successful flag would then send code 0 with a null object,
			// which MessageHandler skips.
			try {
				GsonBuilder gsonb = new GsonBuilder();
				// Date fields in the reply are read as yyyy-MM-dd.
				Gson gson = gsonb.setDateFormat("yyyy-MM-dd").create();
				mHomePageInfo = gson.fromJson(responseText,
						NewHomePageInfo.class);
			} catch (JsonSyntaxException e) {
				return false;
			}
			return !httpSender.isFailed();
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			handleResult(result);
		}

		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			mLoadLeaderDateTask = null;
			progressDialog.dismiss();
			if (result) {
				handler.obtainMessage(LOADINFO_LEADER_MESSAGE_SUC,
						mHomePageInfo).sendToTarget();
			} else {
				handler.obtainMessage(LOADINFO_MESSAGE_FAILE).sendToTarget();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			mLoadLeaderDateTask = null;
			progressDialog.dismiss();
		}

	}

	/**
	 * A success code with a null object is dropped silently, so the screen keeps what an earlier
	 * load showed and no toast appears.
	 */
	class MessageHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case LOADINFO_LEADER_MESSAGE_SUC:
				NewHomePageInfo leaderHomePageInfo = (NewHomePageInfo) msg.obj;
				if (leaderHomePageInfo != null) {
					loadLeaderData(leaderHomePageInfo);
				}
				break;
			case LOADINFO_MESSAGE_FAILE:
				Toast.makeText(getActivity(),
						getString(R.string.load_data_failed), Toast.LENGTH_SHORT)
						.show();
				break;
			case LOADINFO_CADRE_MESSAGE_SUC:
				NewHomePageInfo cadreHomePageInfo = (NewHomePageInfo) msg.obj;
				if (cadreHomePageInfo != null) {
					loadCaderData(cadreHomePageInfo);
				}
				break;
			}
		}
	}

	/**
	 * Binds every view once and wires clicks to this fragment's onClick. The closing-audit entry
	 * is hidden for top-level orgs and functional departments. One of two mutually exclusive
	 * layout groups is then shown according to canDisableIssueCount.
	 */
	private void initView() {
		mMyEventCountTv = (TextView) mContentView
				.findViewById(R.id.tv_my_event_count);
		mClosingAuditNumTv = (TextView) mContentView
				.findViewById(R.id.tv_closing_audit);
		mMyEventLayout = (LinearLayout) mContentView
				.findViewById(R.id.layout_my_event);
		mMyEventLayout.setOnClickListener(this);

		toDoView = (TextView) mContentView.findViewById(R.id.tv_todo);
		doneView = (TextView) mContentView.findViewById(R.id.tv_done);
		finishView = (TextView) mContentView.findViewById(R.id.tv_finish);

		statisticsType = (TextView) mContentView
				.findViewById(R.id.statisticsTypeId);
		houseCount = (TextView) mContentView.findViewById(R.id.houseCountId);
		peopleCount = (TextView) mContentView.findViewById(R.id.peopleCountId);
		householdStaffCount = (TextView) mContentView
				.findViewById(R.id.householdStaffCountId);
		floatingPopulationCount = (TextView) mContentView
				.findViewById(R.id.floatingPopulationCountId);
		rentalHouseCount = (TextView) mContentView
				.findViewById(R.id.rentalHouseCountId);
		rentalPeopleCount = (TextView) mContentView
				.findViewById(R.id.rentalPeopleCountId);
		moreDataLayout = (LinearLayout) mContentView
				.findViewById(R.id.moreDataLayoutId);

		toDoLayout = (LinearLayout) mContentView.findViewById(R.id.layout_todo);
		losingAuditLayout = (LinearLayout) mContentView
				.findViewById(R.id.layout_closing_audit);
		doneLayout = (LinearLayout) mContentView.findViewById(R.id.layout_done);
		finishLayout = (LinearLayout) mContentView
				.findViewById(R.id.layout_finish);
		toDoEventTextView = (TextView) mContentView
				.findViewById(R.id.tv_todoevent_nodata);
		dynamicWorkTextView = (TextView) mContentView
				.findViewById(R.id.tv_dynamic_nodata);
		infoProgressTextView = (TextView) mContentView
				.findViewById(R.id.tv_infoprogress_nodata);
		propagandaCaseTextView = (TextView) mContentView
				.findViewById(R.id.tv_propaganda_nodata);
		toDoLayout.setOnClickListener(this);
		doneLayout.setOnClickListener(this);
		finishLayout.setOnClickListener(this);
		losingAuditLayout.setOnClickListener(this);

		if (AppHelper.isTopLevelOrg() || AppHelper.isFunctionalDepartment()) {
			losingAuditLayout.setVisibility(View.GONE);
		}

		moreDataLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(),
						AreaSurveyMoudleActivity.class);
				getActivity().startActivity(intent);
			}
		});
		// issue more
		moreInfoTextView = (TextView) mContentView.findViewById(R.id.tv_more);
		moreInfoTextView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(getActivity(), IssueActivity.class);
				getActivity().startActivity(intent);

			}
		});
		cycleView = (CycleShowView) mContentView.findViewById(R.id.cycle_view);
		workListView = (ListView) mContentView.findViewById(R.id.list_dynamic_work);
		infoListView = (ListView) mContentView.findViewById(R.id.list_info_progress);
		propagandaCaseListView = (ListView) mContentView
				.findViewById(R.id.list_propaganda_case);
		todoEventListView = (ListView) mContentView
				.findViewById(R.id.list_todo_event);
		propagandaCaseMore = (TextView) mContentView
				.findViewById(R.id.tv_propaganda_case_more);
		todoEventMore = (TextView) mContentView
				.findViewById(R.id.tv_todo_event_more);
		workMore = (TextView) mContentView
				.findViewById(R.id.tv_dynamic_work_more);
		infoMore = (TextView) mContentView
				.findViewById(R.id.tv_info_progress_more);
		workOrInfoLayout = (LinearLayout) mContentView
				.findViewById(R.id.work_or_info_title_layout);
		staticPlaceLayout1 = (LinearLayout) mContentView
				.findViewById(R.id.stattic_place_layout1);
		staticPlaceLayout2 = (LinearLayout) mContentView
				.findViewById(R.id.stattic_place_layout2);
		staticPlaceLayout3 = (LinearLayout) mContentView
				.findViewById(R.id.stattic_place_layout3);
		importEventLayout = (LinearLayout) mContentView
				.findViewById(R.id.import_issue_title_layout);
		myIssueStaticLayout = (LinearLayout) mContentView
				.findViewById(R.id.myIssueStaticLayout);

		propagandaCaseMore.setOnClickListener(this);
		todoEventMore.setOnClickListener(this);
		workMore.setOnClickListener(this);
		infoMore.setOnClickListener(this);

		// Leaders outside functional departments see the work, information and important-issue
		// lists; everyone else sees the population statistics, the "more data" link and the
		// personal issue counts.
		if (canDisableIssueCount()) {
			workOrInfoLayout.setVisibility(View.VISIBLE);
			importEventLayout.setVisibility(View.VISIBLE);
			staticPlaceLayout1.setVisibility(View.GONE);
			staticPlaceLayout2.setVisibility(View.GONE);
			staticPlaceLayout3.setVisibility(View.GONE);
			moreDataLayout.setVisibility(View.GONE);
			myIssueStaticLayout.setVisibility(View.GONE);
		} else {
			workOrInfoLayout.setVisibility(View.GONE);
			importEventLayout.setVisibility(View.GONE);
			staticPlaceLayout1.setVisibility(View.VISIBLE);
			staticPlaceLayout2.setVisibility(View.VISIBLE);
			staticPlaceLayout3.setVisibility(View.VISIBLE);
			moreDataLayout.setVisibility(View.VISIBLE);
			myIssueStaticLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * True only for a leader not in a functional department. It decides both which layout group is
	 * visible and whether the issue-count request is sent at all.
	 */
	private boolean canDisableIssueCount() {
		return CommonVariable.currentUser.isLeader()
				&& !AppHelper.isFunctionalDepartment();
	}

	/**
	 * initHomePageImage has to run before listUrl is copied below, or the carousel would show the
	 * previous load's images.
	 */
	private void loadLeaderData(NewHomePageInfo newHomePageInfo) {
		initDynamicWork(newHomePageInfo);
		initPropagandaCase(newHomePageInfo);
		initHomePageImage(newHomePageInfo);
		initInformation(newHomePageInfo);
		initNeedtodoIssue(newHomePageInfo);
		// The array is sized from the list, so a reply with no enabled pictures gives the carousel
		// an empty array.
		int leng = listUrl.size();
		String[] url = listUrl.toArray(new String[leng]);
		cycleView.setData(url);
		cycleView.startAutoScroll();
	}

	/**
	 * Concatenating with "" turns the counts into text; passing an int straight to
	 * TextView.setText would be read as a string resource id.
	 */
	private void loadCaderData(NewHomePageInfo newHomePageInfo) {
		statisticsType.setText(newHomePageInfo.getGridInfoStatistics()
				.getStatisticsType());
		houseCount.setText(""
				+ newHomePageInfo.getGridInfoStatistics().getHouseCount());
		peopleCount.setText(""
				+ newHomePageInfo.getGridInfoStatistics().getPeopleCount());
		householdStaffCount.setText(""
				+ newHomePageInfo.getGridInfoStatistics()
						.getHouseholdStaffCount());
		floatingPopulationCount.setText(""
				+ newHomePageInfo.getGridInfoStatistics()
						.getFloatingPopulationCount());
		rentalHouseCount.setText(""
				+ newHomePageInfo.getGridInfoStatistics().getRentalHouseCount());
		rentalPeopleCount.setText("" + newHomePageInfo.getGridInfoStatistics()
				.getRentalPeopleCount());
		initHomePageImage(newHomePageInfo);
		int leng = listUrl.size();
		String[] url = listUrl.toArray(new String[leng]);
		cycleView.setData(url);
		cycleView.startAutoScroll();
	}

	/**
	 * Shows the titles of at most the first three rows: 5 rows show 3 titles, 2 rows show 2, and 0
	 * rows show the no-data text and hide the list.
	 */
	public void initInformation(NewHomePageInfo info) {
		GridPage<JobContent> informationContent = info
				.getInformatizationList();
		List<String> infoTitle = new ArrayList<String>();
		int size = informationContent.getRows().size();
		// The list is made visible before branching, so an earlier empty result that hid it does
		// not keep it hidden once rows arrive.
		infoListView.setVisibility(View.VISIBLE);
		if (size >= 3) {
			for (int i = 0; i < 3; i++) {
				JobContent jobContent = informationContent.getRows().get(i);
				infoTitle.add(jobContent.getJobContentTitle());
			}
			StringListAdapter adapter = new StringListAdapter(getActivity(),
					infoTitle);
			infoListView.setAdapter(adapter);
			infoProgressTextView.setVisibility(View.GONE);
		}else if (size==0) {
			infoProgressTextView.setVisibility(View.VISIBLE);
			infoListView.setVisibility(View.GONE);
		} else if(size>0 && size<3) {
			for (int i = 0; i < size; i++) {
				JobContent jobContent = informationContent.getRows().get(i);
				infoTitle.add(jobContent.getJobContentTitle());
			}
			StringListAdapter adapter = new StringListAdapter(getActivity(),
					infoTitle);
			infoListView.setAdapter(adapter);
			infoProgressTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same three-row cap as initInformation, showing issue subjects from the need-to-do page.
	 */
	public void initNeedtodoIssue(NewHomePageInfo info) {
		GridPage<Issue> needDoIssuePage = info.getNeedDoIssuePage();
		List<String> issues = new ArrayList<String>();
		int size = needDoIssuePage.getRows().size();
		todoEventListView.setVisibility(View.VISIBLE);
		if (size >= 3) {
			for (int i = 0; i < 3; i++) {
				Issue issue = needDoIssuePage.getRows().get(i);
				issues.add(issue.getSubject());
			}
			StringListAdapter adapter = new StringListAdapter(getActivity(),
					issues);
			todoEventListView.setAdapter(adapter);
			toDoEventTextView.setVisibility(View.GONE);
		} else if (size == 0) {
			toDoEventTextView.setVisibility(View.VISIBLE);
			todoEventListView.setVisibility(View.GONE);
		} else if (size > 0 && size < 3) {
			for (int i = 0; i < size; i++) {
				Issue issue = needDoIssuePage.getRows().get(i);
				issues.add(issue.getSubject());
			}
			StringListAdapter adapter = new StringListAdapter(getActivity(),
					issues);
			todoEventListView.setAdapter(adapter);
			toDoEventTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Same three-row cap, showing the subjects of the publicity-case issues; the no-data text is
	 * hidden before the adapter is set.
	 */
	public void initPropagandaCase(NewHomePageInfo info) {
		GridPage<Issue> publicltyCassIssues = info.getPublicltyCassIssues();
		List<String> cassIssuetils = new ArrayList<String>();
		int size = publicltyCassIssues.getRows().size();
		propagandaCaseListView.setVisibility(View.VISIBLE);
		if (size >= 3) {
			for (int i = 0; i < 3; i++) {
				Issue issue = publicltyCassIssues.getRows().get(i);
				cassIssuetils.add(issue.getSubject());
			}
			propagandaCaseTextView.setVisibility(View.GONE);
			StringListAdapter adapter = new StringListAdapter(getActivity(),
					cassIssuetils);
			propagandaCaseListView.setAdapter(adapter);
		} else if (size == 0) {
			propagandaCaseTextView.setVisibility(View.VISIBLE);
			propagandaCaseListView.setVisibility(View.GONE);
		} else if (size > 0 && size < 3) {
			for (int i = 0; i < size; i++) {
				Issue issue = publicltyCassIssues.getRows().get(i);
				cassIssuetils.add(issue.getSubject());
			}
			propagandaCaseTextView.setVisibility(View.GONE);
			StringListAdapter adapter = new StringListAdapter(getActivity(),
					cassIssuetils);
			propagandaCaseListView.setAdapter(adapter);
		}

	}

	/**
	 * Unlike the other list fillers, a null work page is skipped entirely, which leaves both the
	 * list and its no-data text as they were.
	 */
	public void initDynamicWork(NewHomePageInfo info) {
		GridPage<JobContent> workList = info.getWorkList();
		List<String> wroks = new ArrayList<String>();
		if (workList != null) {
			int size = workList.getRows().size();
			workListView.setVisibility(View.VISIBLE);
			if (size >= 3) {
				for (int i = 0; i < 3; i++) {
					JobContent content = workList.getRows().get(i);
					wroks.add(content.getJobContentTitle());
				}
				StringListAdapter adapter = new StringListAdapter(
						getActivity(), wroks);
				workListView.setAdapter(adapter);
				dynamicWorkTextView.setVisibility(View.GONE);
			} else if (size==0) {
				dynamicWorkTextView.setVisibility(View.VISIBLE);
				workListView.setVisibility(View.GONE);
			} else if (size>0 && size<3){
				for (int i = 0; i < size; i++) {
					JobContent content = workList.getRows().get(i);
					wroks.add(content.getJobContentTitle());
				}
				StringListAdapter adapter = new StringListAdapter(
						getActivity(), wroks);
				workListView.setAdapter(adapter);
				dynamicWorkTextView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Replaces the URL list with the large-resolution URL of each enabled picture, in reply order;
	 * for example, 4 pictures give 4 URLs.
	 */
	public void initHomePageImage(NewHomePageInfo info) {
		if (!listUrl.isEmpty()) {
			listUrl.clear();
		}
		List<MobilePictureInfo> picture = info.getEnablePicture();
		for (MobilePictureInfo mobilePictureInfo : picture) {
			String pictureUrl = mobilePictureInfo.getLargeResolutionPower();
			listUrl.add(pictureUrl);
		}
	}

	/**
	 * Builds form parameters through ParamEncoder and queues the request on HttpClientManager
	 * rather than an AsyncTask; the EventRecorder callbacks below deliver the outcome.
	 */
	public void initMyIssueCount() {
		HashMap<String, String> props = new HashMap<String, String>();
		props.put("userId", AppHelper.getCurrentUserId());
		props.put("targeOrgId", CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId());
		props.put("searchIssueVoApi.isUnite", "0");// 是否为联合事件
		props.put("searchIssueVoApi.screen", "0");// 0为正常事件
		props.put("dealOrgId", CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId());
		HttpSender sender = new HttpSender(getActivity(), HttpClientManager
				.getInstance().getHttpClient(),
				getString(R.string.action_event_count),
				ParamEncoder.encode(props), null, false, true, new EventRecorder() {

					// Errors only raise a toast; the count views keep their previous text.
					@Override
					public void recordError(String errorMessage, int... emptys) {
						ToastUtil.showToast(errorMessage, false);

					}

					@Override
					public void recordEvent(String event, int... emptys) {
						// getInt throws on the first missing key, so the earlier setText calls
						// stay applied: if "pendingIssueNum" is absent, the my-event, to-do and
						// done counts update while closing-audit and finish keep their old text.
						try {
							JSONObject jsonObj = new JSONObject(event);
							mMyEventCountTv.setText(String.valueOf(jsonObj
									.getInt("myGriderClueNum")));
							toDoView.setText(String.valueOf(jsonObj
									.getInt("toDoIssueNum")));
							doneView.setText(String.valueOf(jsonObj
									.getInt("alreadyDoneIssueNum")));
							mClosingAuditNumTv.setText(String.valueOf(jsonObj
									.getInt("pendingIssueNum")));
							finishView.setText(String.valueOf(jsonObj
									.getInt("completeIssueNum")));
						} catch (JSONException e) {
							e.printStackTrace();
						}

						// Paint.setFlags replaces every paint flag with underline alone, so
						// anti-aliasing has to be switched back on afterwards; this runs even when
						// parsing failed.
						toDoView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
						toDoView.getPaint().setAntiAlias(true);
						doneView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
						doneView.getPaint().setAntiAlias(true);
						finishView.getPaint()
								.setFlags(Paint.UNDERLINE_TEXT_FLAG);
						finishView.getPaint().setAntiAlias(true);

					}
				}, new int[] { -1 });
		HttpClientManager.getInstance().sendRequest(sender);
	}

	/**
	 * Routes taps by view id. IssueActivity receives an "issueType" extra of "closing_audit",
	 * "done", "finish" or "exam". The to-do block and the to-do "more" link both open
	 * PendingIssuesActivity. The work and info "more" links open DynamicworkActivity with a
	 * moduleType and a title.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.layout_my_event:
			MyEventListActivity.start(getActivity());
			break;
		case R.id.layout_closing_audit:
			Intent intent = new Intent();
			intent.setClass(getActivity(), IssueActivity.class);
			intent.putExtra("issueType", "closing_audit");
			getActivity().startActivity(intent);
			break;
		case R.id.layout_todo:
			PendingIssuesActivity.start(getActivity());
			break;
		case R.id.layout_done:
			Intent alreardIntent = new Intent();
			alreardIntent.setClass(getActivity(), IssueActivity.class);
			alreardIntent.putExtra("issueType", "done");
			getActivity().startActivity(alreardIntent);
			break;
		case R.id.layout_finish:
			Intent finishIntent = new Intent();
			finishIntent.setClass(getActivity(), IssueActivity.class);
			finishIntent.putExtra("issueType", "finish");
			getActivity().startActivity(finishIntent);
			break;
		case R.id.tv_propaganda_case_more:
			Intent examIntent = new Intent();
			examIntent.setClass(getActivity(), IssueActivity.class);
			examIntent.putExtra("issueType", "exam");
			getActivity().startActivity(examIntent);
			break;
		case R.id.tv_todo_event_more:
			PendingIssuesActivity.start(getActivity());
			break;
		case R.id.tv_dynamic_work_more:
			Intent workIntent = new Intent();
			workIntent.setClass(getActivity(), DynamicworkActivity.class);
			workIntent.putExtra("moduleType", "dynmaic_work");
			workIntent.putExtra("title", getString(R.string.xiaqu_dynamic_work));
			getActivity().startActivity(workIntent);
			break;
		case R.id.tv_info_progress_more:
			Intent infoIntent = new Intent();
			infoIntent.setClass(getActivity(), DynamicworkActivity.class);
			infoIntent.putExtra("moduleType", "info_progress");
			infoIntent.putExtra("title",
					getString(R.string.xiaqu_info_progress));
			getActivity().startActivity(infoIntent);
		}

	}

	/**
	 * Covers a fragment that is already the visible page when first created; setUserVisibleHint
	 * cannot load in that case, because isVisible is still false then.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if(getUserVisibleHint()){
	        loadDatas();
	    }
	}
	/**
	 * Each time the fragment becomes the visible page again it reloads everything, showing the
	 * loading dialog again; the isVisible check keeps this from running before the view is
	 * attached.
	 */
	@Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        if (isVisibleToUser&&isVisible()) {
        	loadDatas();          
        }
        super.setUserVisibleHint(isVisibleToUser);
    }
	

	/**
	 * Refreshes the counts on every resume, for example after returning from an activity opened in
	 * onClick, but only for users who see the count panel.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (!canDisableIssueCount()) {
			initMyIssueCount();
		}
	}
	/**
	 * One full refresh: the role-specific home-page load, plus the issue-count request when the
	 * count panel is shown.
	 */
	public void loadDatas(){

		initCycleView();
		if (!canDisableIssueCount()) {
			initMyIssueCount();
		}
	}

}
