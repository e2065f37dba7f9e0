/*
 * Edits an existing service team. The team passed in the arguments under "RowsBean" prefills the
 * name field, and a FormBinder collects the bound form fields. The submit menu item validates the
 * input and asks for confirmation. On confirm, the form map plus the team id, current org id,
 * name, date and summary are posted from an EditTeamTask on a background thread. That task records
 * whether the sender failed and, back on the main thread, either toasts the server text or hands
 * the response to a listener that closes the screen. onCreateView must run before any menu or
 * click handler, since it builds the views and the form binder they use.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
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
import com.aldelin.sgcp.bean.serviceteamnew.ServiceTeamList;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.form.FormBinder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;
import com.aldelin.sgcp.widget.DatePickerHelper;
import com.aldelin.sgcp.widget.dialog.TipDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class AlertNewTeamServiceFragment extends Fragment implements
		View.OnClickListener {
	private View rootView;
	private InputView teamNameInput;
	private InputView establishDateInput, summaryInput, teamTypeInput;
	private DatePickerHelper datePicker;
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
	private FormBinder formHelper;
	/**
	 * Read from the arguments in onCreateView; it supplies the name shown in the form and the id
	 * sent on submit.
	 */
	private ServiceTeamList.RowsBean team;

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflates the menu holding the cancel and submit items handled in onOptionsItemSelected,
		// using the activity's inflater rather than the one passed in.
		MenuInflater miflater = getActivity().getMenuInflater();
		miflater.inflate(R.menu.menu_issue_add, menu);
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assumes the hosting activity is a GridActivity; any other host throws ClassCastException
		// here.
		ActionBar bar = ((GridActivity) getActivity()).getSupportActionBar();
		bar.setTitle("修改服务团队");
		bar.setDisplayShowHomeEnabled(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_add_new_service_team,
				container, false);
		// Read before initViews, because initViews copies the team name into the name field.
		team = (ServiceTeamList.RowsBean) getArguments().getSerializable("RowsBean");
		initViews();
		bindClickListeners();
		// The binder's tag values come from extraParams, which tags the team-type field.
		formHelper = new FormBinder() {

			@Override
			protected SparseArray<Object> createTagValues() {
				return extraParams();
			}
		};
		// Binds the form fields of the inflated view under the name ServiceTeamNew; the values it
		// collects later become the base of the submit map.
		formHelper.bindFields(rootView, "ServiceTeamNew");
		setHasOptionsMenu(true);
		return rootView;
	}

	private void bindClickListeners() {
		establishDateInput.setOnClickListener(this);
		// teamTypeInput gets this listener too, but onClick only acts on the date field, so its
		// clicks fall to the default branch.
		teamTypeInput.setOnClickListener(this);
	}

	private void initViews() {
		teamNameInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_team_name);
		// An absent team leaves the name field empty.
		teamNameInput.setText(team != null ? team.getTeamName() : "");
		establishDateInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_establishment_time);
		summaryInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_inputview_summary);
		teamTypeInput = (InputView) rootView
				.findViewById(R.id.fragment_add_serviceteam_team_type);
		// The bound view must be an EditText, since both callbacks cast it to write the picked
		// date or clear it to an empty string.
		datePicker = new DatePickerHelper(getActivity()) {
			@Override
			public void onDateSelected(String date, View view) {
				super.onDateSelected(date, view);
				((EditText) view).setText(date);
			}

			@Override
			public void clearView(View view) {
				super.clearView(view);
				((EditText) view).setText("");
			}
		};

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Cancel asks for confirmation first and only then leaves through the activity's back
		// handling; returning true stops further handling of the item.
		case R.id.issue_menu_cancel:
			TipDialog erextDialog = TipDialog.newInstance();
			erextDialog.setCancelable(false);
			erextDialog.setTitle("还未修改，确定退出？")
					.setCallback(new TipDialog.ConfirmCallback() {
						@Override
						public void onConfirm() {
							getActivity().onBackPressed();
						}

						@Override
						public void onCancel() {
						}
					})
					.show(getActivity().getFragmentManager(), "Cancle");
			return true;
		// Submit runs validation and then falls through to the superclass result, unlike cancel.
		case R.id.issue_menu_submit:
			submit();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.fragment_add_serviceteam_establishment_time:
			showDatePicker(v);
			break;

		default:
			break;
		}

	}

	private void submit() {
		// Starts from the values the form binder collected, so bound fields such as the team type
		// come along with the fields added below.
		final HashMap<String, String> map = (HashMap<String, String>) formHelper
				.collectValues();
		String teamName = teamNameInput.getText();
		String createTime = establishDateInput.getContent();
		String resume = summaryInput.getContent();
		// The team type is the only value read from the collected map; it is checked first, so a
		// missing type is reported even when other fields are also empty.
		String teamType = map.get("serviceTeam.teamType.id");
		if (teamType == null || teamType.toString().trim().equals("")) {
			ToastUtil.showToast("请选择团队类别！", false);
			return;
		}
		if (teamName.toString().trim().equals("")) {
			ToastUtil.showToast("请输入团队名称！", false);
			return;
		}
		if (createTime.toString().trim().equals("")) {
			ToastUtil.showToast("请输入成立时间！", false);
			return;
		}
		if (resume.toString().trim().equals("")) {
			ToastUtil.showToast("请输入简历！", false);
			return;
		}
		// These puts run only after all four checks pass; HashMap.put replaces any same-named keys
		// the binder collected.
		map.put("serviceTeam.id", team.getId() + "");
		map.put("serviceTeam.org.id", CommonVariable.CURRENTORGLIST
				.getCurrentOrg().getId()
				+ "");
		map.put("serviceTeam.teamName", teamName);
		map.put("serviceTeam.buildDate", createTime);
		map.put("serviceTeam.remark", resume);
		// The request is sent only when the user confirms; cancel leaves the screen open with its
		// input untouched.
		TipDialog submitDialog = TipDialog.newInstance();
		submitDialog.setCancelable(false);
		submitDialog.setTitle("确认修改？")
				.setCallback(new TipDialog.ConfirmCallback() {
					@Override
					public void onConfirm() {
						submitEdit(map);
					}

					@Override
					public void onCancel() {
					}
				})
				.show(getActivity().getFragmentManager(), "submit");
	}

	/**
	 * onResult runs on the main thread from onPostExecute and leaves the screen. A failed request
	 * or a missing or empty response keeps the screen open so the edits can be sent again.
	 */
	private void submitEdit(HashMap<String, String> map) {
		new EditTeamTask(new EditTeamTask.ResultListener() {
			@Override
			public void onResult(String response) {
				if (response == null || response.trim().equals("")) {
					ToastUtil.showToast("修改失败！", false);
					return;
				}
				ToastUtil.showToast("修改成功！", false);
				getActivity().onBackPressed();
			}
		}).execute(map);
	}

	private void showDatePicker(View v) {
		// Caps the picker at today, formatted as yyyy-MM-dd, so no future establishment date can
		// be chosen.
		String date = dateFormat.format(new Date());
		datePicker.setMaxDate(date);
		datePicker.bindView(v).show();
	}

	/**
	 * Arguments should carry the team under the key RowsBean, which onCreateView reads.
	 */
	public static AlertNewTeamServiceFragment newInstance(Bundle arguments) {
		AlertNewTeamServiceFragment instance = new AlertNewTeamServiceFragment();
		instance.setArguments(arguments);
		return instance;
	}

	@SuppressLint("SimpleDateFormat")
	public SparseArray<Object> extraParams() {
		SparseArray<Object> map = new SparseArray<Object>();
		map.put(R.id.fragment_add_serviceteam_team_type, "服务团队类型-插件");
		return map;
	}

	/**
	 * Static, so it holds no implicit reference to the fragment; results reach the screen only
	 * through the listener.
	 */
	private static class EditTeamTask extends
			AsyncTask<HashMap<String, String>, Void, String> {

		private ResultListener listener;
		/**
		 * Set on the background thread in requestEdit and read in notifyResult on the main thread
		 * afterwards.
		 */
		private boolean failed;

		private interface ResultListener {
			void onResult(String response);
		}

		@Override
		protected String doInBackground(HashMap<String, String>... params) {
			// Only the first map in params is sent.
			return requestEdit(params);
		}

		public EditTeamTask(ResultListener listener) {
			super();
			this.listener = listener;
		}

		@Override
		protected void onPostExecute(String result) {
			notifyResult(result);
		}

		protected String requestEdit(HashMap<String, String>[] params) {
			// Posts the encoded first map to the edit endpoint using the shared HTTP client.
			HttpSender httpSender = new HttpSender(
					GlobalApplication.getInstance(), HttpClientManager
							.getInstance().getHttpClient(),
					"/serviceTeam/serviceTeamManage/editServiceTeam.json",
					ParamEncoder.encode(params[0]), null, false, true, null,
					new int[] { 0 });
			String result = httpSender.doPost();
			// Captured here so the failure state survives until onPostExecute.
			failed = httpSender.isFailed();
			return result;
		}

		protected void notifyResult(String result) {
			// A failed request shows the server's reason and keeps the screen open.
			if (failed) {
				ToastUtil.showToast(result, false);
				return;
			}
			listener.onResult(result);
		}

	}

}
