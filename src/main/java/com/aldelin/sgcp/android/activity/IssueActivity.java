/*
 * Chooses between a dispute trend view and an issue list. onCreate reads optional extras from the
 * intent. A leader whose organization type display name differs from one fixed value, outside the
 * exam issue type and with no operateType, gets IssueLoadTask. That task posts the org id, parses
 * a monthly list into trendNum and trendMonth, and then shows DisputeStaticFragment through
 * showFragmentHandler. In every other case IssueFragment is built at once with the issue type and,
 * for issue_through, the date and through type. The trend arrays are written on the background
 * thread and read afterwards on the main thread.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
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
import com.aldelin.sgcp.android.fragment.IssueFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.issue.DisputeStatistic;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.util.ArrayList;
import java.util.List;

public class IssueActivity extends GridActivity {
	private IssueFragment issueFragment;
	private DisputeStaticFragment disputeFragment;
	private IssueLoadTask loadTask; // 异步加载任务;
	private int[] trendNum;// 趋势数量
	private String[] trendMonth;// 趋势月份
	/**
	 * These defaults of "" keep the equals checks in onCreate from hitting null when the extras
	 * are absent.
	 */
	private String issueType = "";
	private String orgId;
	private String choiceDate = "";
	private String throughType = "";
	private String operateType = "";

	Handler showFragmentHandler = new Handler() {
		public void handleMessage(android.os.Message arg) {
			if (arg.what == 1) {
				disputeFragment = new DisputeStaticFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				Bundle bundle = new Bundle();
				// Both arrays are null here when the response could not be parsed.
				bundle.putSerializable("trendNum", trendNum);
				bundle.putSerializable("trendMonth", trendMonth);
				disputeFragment.setArguments(bundle);
				transaction.replace(R.id.content_frame, disputeFragment);
				// The message can arrive after the activity's state was saved. Allowing state loss
				// avoids an exception in that case.
				transaction.commitAllowingStateLoss();
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			super.handleMessage(arg);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			// operateType decides whether choiceDate and throughType are read. Either of them can
			// still be null if its extra is missing.
			if (intent.getStringExtra("operateType") != null) {
				operateType = intent.getStringExtra("operateType");
				choiceDate = intent.getStringExtra("choiceDate");
				throughType = intent.getStringExtra("throughType");
			}
			if (intent.getStringExtra("issueType") != null) {
				issueType = intent.getStringExtra("issueType");
			}
		}
		Bundle bundle = new Bundle();
		bundle.putString("issueType", issueType);
		// All four conditions must hold for the trend path. For example, a leader opening
		// issueType "exam" falls through to the issue list.
		if (CommonVariable.currentUser.isLeader()
				&& !"\u804c\u80fd\u90e8\u95e8".equals(CommonVariable.currentUser
						.getOrganization().getOrgType().getDisplayName())
				&& !issueType.equals("exam")
				&& (operateType == null || operateType.equals(""))) {
			orgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
			loadTask = new IssueLoadTask(this);
			loadTask.execute((Void) null);
		} else {
			// Only issue_through adds extra keys. Other operateType values pass just issueType.
			if (!operateType.equals("")) {
				if (operateType.equals("issue_through")) {
					bundle.putString("choiceDate", choiceDate);
					bundle.putString("throughType", throughType);
					bundle.putString("operateType", "issue_through");
				}
			}
			issueFragment = new IssueFragment();
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction transaction = fragmentManager
					.beginTransaction();
			transaction.replace(R.id.content_frame, issueFragment);
			// The arguments are set before commit, so they are in place before the fragment is
			// attached.
			issueFragment.setArguments(bundle);
			// A plain commit is enough here because onCreate runs before any state is saved.
			transaction.commit();
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	/**
	 * 异步加载数据任务;
	 */
	public class IssueLoadTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog dialog;
		private String result;

		/**
		 * Dismissing the loading dialog, from anywhere, calls cancel on this task.
		 */
		public IssueLoadTask(Context context) {
			dialog = ToastUtil.createLoadingDialog(context);
			dialog.setOnDismissListener(new OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					cancel(true);
				}
			});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
			pairs.add(new BasicNameValuePair("orgId", orgId));
			pairs.add(new BasicNameValuePair("dateStr", ""));
			HttpSender sender = new HttpSender(IssueActivity.this,
					HttpClientManager.getInstance().getHttpClient(),
					getString(R.string.action_get_dispute_static_trend), pairs,
					null, false, false, null, new int[] { 0 });
			// Blocks on the background thread until the post returns.
			result = sender.doPost();
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			List<DisputeStatistic> lines = new ArrayList<DisputeStatistic>();
			try {
				lines = gson.fromJson(result,
						new TypeToken<List<DisputeStatistic>>() {
						}.getType());
				// A null or unparseable body leaves no list. The exception is caught and the
				// arrays are cleared to null.
				int num = lines.size();
				int[] nums = new int[num];
				String[] months = new String[num];
				for (int i = 0; i < num; i++) {
					months[i] = lines.get(i).getMonth();
					// The count goes through a string: 5 becomes "5" and then 5. A null count
					// throws and the arrays are cleared to null.
					nums[i] = Integer.parseInt(lines.get(i).getNum() + "");

				}
				// The local arrays are stored only after every row has parsed, so a failure
				// partway through never leaves partial arrays in the fields.
				trendNum = nums;
				trendMonth = months;
			} catch (Exception e) {
				e.printStackTrace();
				trendNum = null;
				trendMonth = null;
				return false;
			}
			// A parse failure has already returned false; here the result reports the HTTP send.
			return !sender.isFailed();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			onDataLoaded(success);
		}

		/**
		 * Shows the dispute fragment whatever success holds; a false result gives it null arrays.
		 */
		protected void onDataLoaded(Boolean success) {
			super.onPostExecute(success);
			loadTask = null;
			dialog.dismiss();
			// The message is sent from a new thread, but the handler still processes it on the
			// main thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					Message msg = new Message();
					msg.what = 1;
					showFragmentHandler.sendMessage(msg);
				}
			}).start();
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
			loadTask = null;
			dialog.dismiss();
		}
	}
}
