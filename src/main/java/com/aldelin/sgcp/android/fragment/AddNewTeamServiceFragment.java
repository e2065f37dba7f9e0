/*
 * A form screen for adding a service team. onCreateView inflates the layout, finds the inputs,
 * attaches click handlers and binds a FormBinder that tags the team-type field with a dictionary
 * key. Submitting from the menu checks the fields in a fixed order, adds the current organization
 * id and the typed values to the form map, asks for confirmation, then posts the map on a
 * background SubmitTask. On success it shows a toast and goes back. Cancelling from the menu asks
 * before leaving.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.dialog.TipDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AddNewTeamServiceFragment extends Fragment implements
		View.OnClickListener {
	private View rootView;
	private InputView teamNameInput;
	private InputView establishDateInput;
	private InputView summaryInput;
	private InputView teamTypeInput;
	private DatePickerHelper datePopup = null;
	private FormBinder formBinder;
	private final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd");

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Expects the host activity to be a GridActivity with a support action bar. No views exist
		// yet at this point, so only the bar is changed here.
		ActionBar actionBar = ((GridActivity) getActivity())
				.getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setTitle("增加服务团队");
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		getActivity().getMenuInflater().inflate(R.menu.menu_issue_add, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(
				R.layout.fragment_add_new_service_team, container, false);
		// initViews must run before bindClickListeners, which uses the inputs it finds.
		initViews();
		bindClickListeners();
		// The FormBinder's tag values come from buildExtraParams, which maps the team-type view id
		// to its dictionary key.
		formBinder = new FormBinder() {

			@Override
			protected SparseArray<Object> createTagValues() {
				return buildExtraParams();
			}

		};
		formBinder.bindFields(rootView, "ServiceTeamNew");
		setHasOptionsMenu(true);
		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Submit breaks out and returns the superclass result, while cancel reports the item as
		// handled itself.
		switch (item.getItemId()) {
		case R.id.issue_menu_submit:
			submit();
			break;
		case R.id.issue_menu_cancel:
			TipDialog dialog = TipDialog.newInstance();
			dialog.setCancelable(false);
			dialog.setTitle("还未添加，确定退出？").setCallback(
					new TipDialog.ConfirmCallback() {
						@Override
						public void onConfirm() {
							getActivity().onBackPressed();
						}

						@Override
						public void onCancel() {
						}
					}).show(getActivity().getFragmentManager(), "Cancle");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void bindClickListeners() {
		establishDateInput.setOnClickListener(this);
		teamTypeInput.setOnClickListener(this);
	}

	private void initViews() {
		teamNameInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_team_name);
		establishDateInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_establishment_time);
		summaryInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_inputview_summary);
		teamTypeInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_team_type);
		datePopup = new DatePickerHelper(getActivity()) {
			@Override
			public void onDateSelected(String dateTime, View viewFlat) {
				// The picker writes the chosen date into the view it was bound to, so that view
				// must be an EditText.
				super.onDateSelected(dateTime, viewFlat);
				((EditText) viewFlat).setText(dateTime);
			}
			@Override
			public void clearView(View v) {
				super.clearView(v);
				((EditText) v).setText("");
			}
		};
	}

	@Override
	public void onClick(View v) {
		// Only the establishment-date field reacts here; any other id passes through with no
		// action.
		switch (v.getId()) {
		case R.id.fragment_add_serviceteam_establishment_time:
			showDatePicker(v);
			break;
		}
	}

	private void submit() {
		final HashMap<String, String> values = (HashMap<String, String>) formBinder
				.collectValues();
		final String teamName = teamNameInput.getText();
		final String establishDate = establishDateInput.getContent();
		final String summary = summaryInput.getContent();
		// The team type is read from the collected form map under its request key; a missing key
		// fails the check just as a blank one does.
		final String teamType = values.get("serviceTeam.teamType.id");

		// Checks run in the order type, name, date, summary. The first empty one shows its toast
		// and stops, so only one message appears per attempt.
		if (teamType == null || teamType.trim().equals("")) {
			ToastUtil.show("请选择团队类别！", false);
			return;
		}
		if (teamName.trim().equals("")) {
			ToastUtil.show("请输入团队名称！", false);
			return;
		}
		if (establishDate.trim().equals("")) {
			ToastUtil.show("请输入成立时间！", false);
			return;
		}
		if (summary.trim().equals("")) {
			ToastUtil.show("请输入简历！", false);
			return;
		}
		// These values go into the same map FormBinder returned, so any value it already collected
		// under these keys is overwritten.
		values
				.put("serviceTeam.org.id",
						CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
		values.put("serviceTeam.teamName", teamName);
		values.put("serviceTeam.buildDate", establishDate);
		values.put("serviceTeam.remark", summary);

		final TipDialog dialog = TipDialog.newInstance();
		dialog.setCancelable(false);
		// Nothing is sent until the user confirms; cancelling leaves the form as it is.
		dialog.setTitle("确认提交？").setCallback(new TipDialog.ConfirmCallback() {
			@Override
			public void onConfirm() {
				submitTeam(values);
			}

			@Override
			public void onCancel() {
			}
		}).show(getActivity().getFragmentManager(), "submit");
	}

	private void submitTeam(HashMap<String, String> attrs) {
		new SubmitTask(new SubmitTask.SubmitCallback() {
			@Override
			public void onSubmitted(String reutlt) {
				// Only a request that did not fail gets here; it reports success and leaves the
				// screen.
				ToastUtil.show("提交成功！", false);
				getActivity().onBackPressed();
			}
		}).execute(attrs);
	}

	private void showDatePicker(View dataView) {
		// The max date is today, formatted with the same yyyy-MM-dd pattern, so a future founding
		// date cannot be picked.
		String current = dateFormat.format(new Date());
		datePopup.setMaxDate(current);
		datePopup.bindView(dataView).show();
	}

	public static AddNewTeamServiceFragment newInstance() {
		return new AddNewTeamServiceFragment();
	}

	private SparseArray buildExtraParams() {
		SparseArray params = new SparseArray();
		params.put(R.id.fragment_add_serviceteam_team_type, "服务团队类型-插件");
		return params;
	}

	private static class SubmitTask extends AsyncTask<HashMap<String, String>, Void, String> {

		private interface SubmitCallback {
			void onSubmitted(String reutlt);
		}

		private final SubmitCallback callback;
		/**
		 * Set in the background step and read in onPostExecute. AsyncTask orders those two calls,
		 * so dispatchResult sees the value that sendRequest wrote.
		 */
		private boolean failed;

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			return sendRequest(params);
		}

		@Override
		protected void onPostExecute(String result) {
			dispatchResult(result);
		}

		public SubmitTask(SubmitCallback callback) {
			this.callback = callback;
		}

		/**
		 * Only the first map passed to execute is encoded and posted.
		 */
		protected String sendRequest(HashMap<String, String>[] params) {
			HttpSender sender = new HttpSender(GlobalApplication.getInstance(),
					HttpClientManager.getInstance().getHttpClient(),
					"/serviceTeam/serviceTeamManage/addServiceTeam.json",
					ParamEncoder.encode(params[0]), null, false, true, null, 0);
			String result = sender.doPost();
			failed = sender.isFailed();
			return result;
		}

		protected void dispatchResult(String result) {
			// Runs on the main thread because it is called from onPostExecute. A failed request
			// shows the server's reason and keeps the screen open.
			if (failed) {
				ToastUtil.show(result, false);
				return;
			}
			callback.onSubmitted(result);
		}
	}
}
