/*
 * Loads the dispute statistics trend for the current organisation and shows it in a fragment.
 * onCreate reads the organisation id and starts a TrendLoadTask. The task posts the id to the
 * server and parses the JSON list into two parallel arrays, months and counts. When the task ends
 * it sends message 1 to messageHandler, which builds DisputeStaticFragment with both arrays as
 * arguments. Dismissing the loading dialog or destroying the activity cancels the task, and both
 * paths set loadTask back to null.
 */
package com.aldelin.sgcp.android.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import org.apache.http.message.BasicNameValuePair;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.DisputeStaticFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.issue.DisputeStatistic;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("HandlerLeak")
public class DisputeStaticActivity extends GridActivity {

	private TrendLoadTask loadTask;
	private DisputeStaticFragment trendFragment;

	private int[] trendNums;
	private String[] trendMonths;
	private String orgId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Read on the main thread before the task starts, because doInBackground reads orgId from
		// the background thread.
		orgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
		loadTask = new TrendLoadTask(this);
		loadTask.execute();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (loadTask != null) {
			// cancel(true) leads to onCancelled, which dismisses the loading dialog. Removing
			// message 1 stops a queued fragment swap from running after the activity is gone.
			loadTask.cancel(true);
		}
		messageHandler.removeMessages(1);
		super.onDestroy();
	}

	public class TrendLoadTask extends AsyncTask<Void, Void, Boolean> {

		private Dialog progressDialog;
		private String responseBody;

		public TrendLoadTask(Context context) {
			progressDialog = ToastUtil.createLoadingDialog(context);
			// Dismissing the loading dialog, for example with the back key, cancels the request.
			progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
			parameters
					.add(new BasicNameValuePair("orgId", orgId));
			parameters.add(new BasicNameValuePair("dateStr", ""));
			// Posts orgId with an empty dateStr to the trend action.
			HttpSender httpSender = new HttpSender(DisputeStaticActivity.this, HttpClientManager
					.getInstance().getHttpClient(), getString(R.string.action_get_dispute_static_trend),
					parameters, null, false, false, null, 0);
			responseBody = httpSender.doPost();

			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			List<DisputeStatistic> trendData = new ArrayList<DisputeStatistic>();
			try {
					trendData = gson.fromJson(responseBody,
							new TypeToken<List<DisputeStatistic>>() {}.getType());
					int size = trendData.size();
					trendNums = new int[size];
					trendMonths = new String[size];
					for (int i = 0; i < size; i++) {
						trendMonths[i] = trendData.get(i).getMonth();
						// getNum() is turned into text and then parsed, so a count of 12 becomes
						// "12" and then 12. A value that is not a whole number throws, and the
						// catch below leaves the rest of both arrays at their defaults.
						trendNums[i] = Integer.parseInt(trendData.get(i).getNum() + "");
					}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// The result only reflects whether the HTTP call failed. A parse error inside the try
			// does not change it.
			return !httpSender.isFailed();
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onTrendLoaded(result);
		}

		protected void onTrendLoaded(Boolean result) {
			super.onPostExecute(result);
			loadTask = null;
			progressDialog.dismiss();
			// The message can be sent from any thread. messageHandler still runs handleMessage on
			// the main thread, which the fragment transaction needs.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					messageHandler.sendMessage(msg);
				}
			}).start();

		}

		@SuppressWarnings("deprecation")
		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadTask = null;
			progressDialog.dismiss();
		}
	}

	/**
	 * Created when the activity is constructed on the main thread, so it is bound to the main
	 * looper. If the task failed before the arrays were assigned, they are still null when the
	 * handler reads them.
	 */
	Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				trendFragment = new DisputeStaticFragment();
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();

				Bundle bundle = new Bundle();
				bundle.putSerializable("trendNum", trendNums);
				bundle.putSerializable("trendMonth", trendMonths);
				trendFragment.setArguments(bundle);
				transaction.replace(R.id.content_frame, trendFragment);
				// commitAllowingStateLoss lets the swap go ahead even if the activity has already
				// saved its state by the time the message arrives.
				transaction.commitAllowingStateLoss();
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			super.handleMessage(msg);
		}
	};

}
