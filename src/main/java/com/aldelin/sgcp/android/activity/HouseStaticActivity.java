/*
 * Shows a monthly trend for one statistics module of the current organization. onCreate reads the
 * module name and type from the launching intent, takes the org id and leader flag from shared
 * globals, and starts HouseStaticLoadTask. The task posts these values to the server on a
 * background thread and fills trendNum and trendMonth from the returned JSON list. When it
 * finishes, it sends a message to showFragmentHandler, which builds HouseStaticFragment with the
 * arrays and module fields as arguments. The arrays are written on the background thread and read
 * afterwards on the main thread.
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
import com.aldelin.sgcp.android.fragment.HouseStaticFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.StatisticsBaseInfoAddCountVo;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.util.ArrayList;
import java.util.List;

public class HouseStaticActivity extends GridActivity {
	private boolean isLeader = false;
	private int[] trendNum;// 趋势数量
	private String[] trendMonth;
	private String moduleName;// 数据类型[householdStaff,floatingPopulation]
	private String moduleType;
	private String orgId;
	private HouseStaticFragment staticFragment;
	private HouseStaticLoadTask loadTask; // 异步加载任务;
	/**
	 * Created with the activity, so it handles messages on the main thread. Only what == 1 builds
	 * the fragment; other messages go to the default handling.
	 */
	Handler showFragmentHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				staticFragment = new HouseStaticFragment();
				FragmentManager fragmentManager = getSupportFragmentManager();
				FragmentTransaction transaction = fragmentManager
						.beginTransaction();
				transaction.replace(R.id.content_frame, staticFragment);
				Bundle bundle = new Bundle();
				bundle.putBoolean("isLeader", isLeader);
				// Both arrays are null here when the response could not be parsed, and the
				// fragment receives them as they are.
				bundle.putSerializable("trendNum", trendNum);
				bundle.putSerializable("trendMonth", trendMonth);
				bundle.putString("moduleName", moduleName);
				// Uses the same key spelling that onCreate reads from the intent.
				bundle.putString("moudleType", moduleType);
				staticFragment.setArguments(bundle);
				// The message can arrive after the activity's state was saved. Allowing state loss
				// lets the commit go through instead of throwing in that case.
				transaction.commitAllowingStateLoss();
				getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			super.handleMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		isLeader = CommonVariable.currentUser.isLeader();
		Bundle bundle = intent.getExtras();
		// Extras are required. Without them bundle is null, and without moduleName the equals
		// check below throws.
		moduleName = bundle.getString("moduleName");
		moduleType = bundle.getString("moudleType");
		orgId = CommonVariable.CURRENTORGLIST.getCurrentOrg().getId();
		loadTask = new HouseStaticLoadTask(this);
		loadTask.execute((Void) null);
		if (moduleName.equals("householdStaff")) {
		} else if (moduleName.equals("floatingPopulation")) {
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * 异步加载数据任务;
	 */
	public class HouseStaticLoadTask extends AsyncTask<Void, Void, Boolean> {
		private Dialog dialog;
		private String result;

		/**
		 * Dismissing the loading dialog, from anywhere, calls cancel on this task.
		 */
		public HouseStaticLoadTask(Context context) {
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
			pairs.add(new BasicNameValuePair("type", moduleName));
			pairs.add(new BasicNameValuePair("yearMonth", ""));
			HttpSender sender = new HttpSender(HouseStaticActivity.this,
					HttpClientManager.getInstance().getHttpClient(),
					getString(R.string.action_get_line_static_data), pairs,
					null, false, false, null, new int[] { 0 });
			// Blocks on the background thread until the post returns.
			result = sender.doPost();
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			List<StatisticsBaseInfoAddCountVo> lines = new ArrayList<StatisticsBaseInfoAddCountVo>();

			try {
				lines = gson.fromJson(result,
						new TypeToken<List<StatisticsBaseInfoAddCountVo>>() {
						}.getType());
				// A null or unparseable body leaves no list. The exception is caught and the
				// arrays are cleared to null.
				int num = lines.size();
				trendNum = new int[num];
				trendMonth = new String[num];
				for (int i = 0; i < num; i++) {
					trendMonth[i] = lines.get(i).getStatisticsType();
					// The count goes through a string: 12 becomes "12" and then 12. A null count
					// becomes "null" and throws, and the arrays are cleared to null.
					trendNum[i] = Integer.parseInt(lines.get(i)
							.getThisMonthCount() + "");
				}
			} catch (Exception e) {
				e.printStackTrace();
				trendNum = null;
				trendMonth = null;
			}
			// Reports only the HTTP send, so a parse failure can still return true with null
			// arrays. onDataLoaded ignores the value and shows the fragment either way.
			return !sender.isFailed();
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			onDataLoaded(success);
		}

		/**
		 * Clears the activity's task reference so the finished task is not kept. Dismissing the
		 * dialog also fires the cancel listener set in the constructor.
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
