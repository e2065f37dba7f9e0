/*
 * Shows area statistics for the current organisation. A StatisticsLoadTask posts the org id in the
 * background, parses the reply with Gson, then posts a second request for the jurisdiction list on
 * the same sender. Its result reaches the main thread through onPostExecute, which sends a message
 * to ResultHandler: what 0 carries the parsed statistics for the text views, and what 1 shows a
 * load-failure toast. A new load starts on view creation, on every resume and whenever the
 * navigation drawer closes. onAttach snapshots the global current organisation list, and onResume
 * restores that snapshot if the global current org has since changed.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.OrganizationList;
import com.aldelin.sgcp.bean.StatisticsBaseInfoAddCountVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class AreaSurveyMoudleFragment extends Fragment {
	private View rootView;
	private Handler handler;
	/**
	 * The running load, set to null when it finishes or is cancelled.
	 */
	private StatisticsLoadTask loadTask;
	private TextView statisticsType;
	private TextView houseCount;
	private TextView peopleCount;
	private TextView householdStaffCount;
	private TextView floatingPopulationCount;
	private TextView rentalHouseCount;
	private TextView rentalPeopleCount;
	/**
	 * Snapshot built in onAttach from the global list's child list and current org.
	 */
	private OrganizationList currentOrgList;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.area_survey_moudle_layout, null);
		// Created before the first load so the task has a handler to post its result to.
		handler = new ResultHandler();
		bindViews();
		loadTask = new StatisticsLoadTask(getActivity());
		// This load and the one in onResume both run when the fragment first appears.
		loadTask.execute((Void) null);
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		loadTask = new StatisticsLoadTask(getActivity());
		loadTask.execute((Void) null);
		// If the global current org id differs from the one seen at attach time, the snapshot is
		// restored and the activity's org views are cleared; TextUtils.equals also handles null
		// ids.
		if (!TextUtils.equals(currentOrgList.getCurrentOrg().getId(), CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId())) {
			CommonVariable.CURRENTORGLIST = currentOrgList;
			((GridActivity) getActivity()).clearOrgViews();
		}

		((GridActivity) getActivity())
				.setDrawerToggle(new ActionBarDrawerToggle(getActivity(),
						((GridActivity) getActivity()).getDrawerLayout(),
						R.drawable.login_logo,
						R.string.pass,
						R.string.cancel) {
					// Each drawer close starts a fresh load using the global current org at that
					// moment.
					public void onDrawerClosed(View drawerView) {
						loadTask = new StatisticsLoadTask(getActivity());
						loadTask.execute((Void) null);
					}

					public void onDrawerOpened(View drawerView) {
					}
				});
	}

	@Override
	public void onAttach(Activity activity) {
		// Built before super.onAttach, so the snapshot exists before onResume compares against it.
		currentOrgList = new OrganizationList();
		currentOrgList.setChildOrgList(CommonVariable.CURRENTORGLIST
				.getChildOrgList());
		currentOrgList.setCurrentOrg(CommonVariable.CURRENTORGLIST
				.getCurrentOrg());
		super.onAttach(activity);
	}

	private void bindViews() {
		statisticsType = (TextView) rootView.findViewById(R.id.statisticsTypeId);
		houseCount = (TextView) rootView.findViewById(R.id.houseCountId);
		peopleCount = (TextView) rootView.findViewById(R.id.peopleCountId);
		householdStaffCount = (TextView) rootView.findViewById(R.id.householdStaffCountId);
		floatingPopulationCount = (TextView) rootView.findViewById(R.id.floatingPopulationCountId);
		rentalHouseCount = (TextView) rootView.findViewById(R.id.rentalHouseCountId);
		rentalPeopleCount = (TextView) rootView.findViewById(R.id.rentalPeopleCountId);
	}

	public class StatisticsLoadTask extends AsyncTask<Void, String, Boolean> {
		private Dialog loadingDialog;
		private StatisticsBaseInfoAddCountVo statistics;
		private String responseBody;

		public StatisticsLoadTask(Context context) {
			super();
			loadingDialog = ToastUtil.createLoadingDialog(context);
			// Dismissing the loading dialog, by the user or by the finish handlers, cancels the
			// task; cancel has no effect once the task has already finished.
			loadingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			return requestStatistics(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			handleResult(result);
		}

		/**
		 * Runs on the background thread. Both posts share one sender, and the returned flag
		 * reflects the sender's state after the second post and whether statistics were parsed.
		 */
		protected Boolean requestStatistics(Void... params) {
			final List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			// Reads the global current org id on the background thread, at the moment the task
			// runs.
			parameters.add(new BasicNameValuePair("orgId", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()));
			HttpSender asyncSender = new HttpSender(
					getActivity(),
					HttpClientManager.getInstance().getHttpClient(),
					getString(R.string.action_area_survey_moudle_list),
					parameters,
					null,
					false,
					false,
					null,
					new int[] { 0 });

			responseBody = asyncSender.doPost();
			// A malformed body is swallowed and leaves statistics null. Null statistics make the
			// returned flag false.
			try {
				statistics = new Gson().fromJson(responseBody,
						new TypeToken<StatisticsBaseInfoAddCountVo>() {
						}.getType());
			} catch (JsonSyntaxException e) {
			}
			
			// Cleared so the second request carries only organization.id.
			if (!parameters.isEmpty()) {
				parameters.clear();
			}
			
			parameters.add(new BasicNameValuePair("organization.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()));
			// The same sender is reused for the jurisdiction list request
			asyncSender.configure(
					getString(R.string.action_get_xiaqu_list),
					parameters,
					false,
					false,
					null,
					0);

			// The body of this second post is not kept; only the sender's failure state is used.
			asyncSender.doPost();
			
			if (asyncSender.isFailed()) {
				return !asyncSender.isFailed();
			}

			// Example: the second post succeeds but the first body was malformed, so statistics is
			// null and the task reports false.
			return !asyncSender.isFailed() && statistics != null;
		}

		protected void handleResult(Boolean result) {
			super.onPostExecute(result);
			// Cleared before dismissing, so the cancel triggered by the dismiss hits a finished
			// task.
			loadTask = null;
			loadingDialog.dismiss();
			if (result) {
				handler.obtainMessage(0, statistics)
						.sendToTarget();
			} else {
				handler.obtainMessage(1)
						.sendToTarget();
			}
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadTask = null;
			loadingDialog.dismiss();
		}
	}

	/**
	 * Handles messages on the looper of the thread that created it, which is the main thread here
	 * because onCreateView builds it.
	 */
	class ResultHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// obj is non-null here because what 0 is sent only when the task result is true,
				// which requires parsed statistics.
				StatisticsBaseInfoAddCountVo statistics = (StatisticsBaseInfoAddCountVo) msg.obj;
				showStatistics(statistics);
				break;
			case 1:
				Toast.makeText(getActivity(),
						getString(R.string.load_data_failed),
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
		}
	}

	private void showStatistics(StatisticsBaseInfoAddCountVo statistics) {
		// The counts are appended to an empty string so that setText receives text.
		statisticsType.setText(statistics.getStatisticsType());
		houseCount.setText(statistics.getHouseCount() + "");
		peopleCount.setText(statistics.getPeopleCount() + "");
		householdStaffCount.setText(statistics.getHouseholdStaffCount() + "");
		floatingPopulationCount.setText(statistics
				.getFloatingPopulationCount() + "");
		rentalHouseCount.setText(statistics.getRentalHouseCount() + "");
		rentalPeopleCount.setText(statistics.getRentalPeopleCount() + "");
	}

}
