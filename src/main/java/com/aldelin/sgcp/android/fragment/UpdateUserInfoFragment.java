/*
 * Shows the current user's profile in input fields that start read-only, and lets the user edit
 * and submit them. onCreateView inflates the layout, binds the inputs and starts loadUserInfoTask
 * on a new thread. That task fetches the user over HTTP, parses it with Gson into
 * CommonVariable.currentUser and posts a message to userInfoHandler, which copies the fields into
 * the inputs on the handler's thread. onResume rebuilds a custom action bar and disables every
 * input; the edit icon re-enables them, and the confirm listener validates the fields and sends an
 * update request whose callbacks show a toast. The inputs must already be bound when onResume
 * runs, because setupActionBar calls setEnabled on them.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.User;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.InputView;

import java.util.HashMap;
import java.util.Map;

public class UpdateUserInfoFragment extends Fragment {
	private InputView userNameInput;
	private InputView nameInput;
	private InputView mobileInput;
	private InputView workPhoneInput;
	private InputView homePhoneInput;
	private InputView workCompanyInput;
	private Button confirmButton;
	private View rootView;
	/**
	 * Set in onAttach by a cast, so the host activity must be an AppCompatActivity or onAttach
	 * throws ClassCastException.
	 */
	private AppCompatActivity parentActivity;
	private TextView titleView;
	private ImageView addIcon;
	private ImageView editIcon;
	private Spinner filterSpinner;
	private ImageView backIcon;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		parentActivity = (AppCompatActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The action bar is rebuilt on every resume, so coming back from another screen restores
		// the title and icons and puts the inputs back into read-only mode without clearing their
		// text.
		setupActionBar();
	}

	/**
	 * Relies on the host having a support action bar, because the view returned by
	 * inflateCustomActionBar is used without a null check and that method returns null when there
	 * is none.
	 */
	public void setupActionBar() {
		View titleActionView = inflateCustomActionBar(R.layout.activity_moodlog_actionbar);
		titleView = (TextView) titleActionView.findViewById(R.id.moodlog_title);
		titleView.setVisibility(View.VISIBLE);
		titleView.setText(R.string.update_userinfo);
		// The title, edit icon and back icon each get their own ActionBarClickListener, which
		// dispatches on view id, so tapping the title acts the same as the back icon.
		titleView.setOnClickListener(new ActionBarClickListener());
		addIcon = (ImageView) titleActionView.findViewById(R.id.moodlog_addId);
		addIcon.setImageResource(R.drawable.cancel);
		addIcon.setVisibility(View.GONE );

		editIcon = (ImageView) titleActionView.findViewById(R.id.moodlog_searchId);
		editIcon.setImageResource(R.drawable.issue_edit);
		editIcon.setOnClickListener(new ActionBarClickListener());
		editIcon.setVisibility(View.VISIBLE);

		filterSpinner = (Spinner)titleActionView.findViewById(R.id.moodlog_spinner);
		filterSpinner.setVisibility(View.GONE);

		backIcon = (ImageView) titleActionView.findViewById(R.id.moodlog_icon);
		backIcon.setImageResource(R.drawable.icon_back);
		backIcon.setOnClickListener(new ActionBarClickListener());

		// Every input starts disabled here; only the edit icon turns editing on.
		userNameInput.setEnabled(false);
		nameInput.setEnabled(false);
		mobileInput.setEnabled(false);
		workPhoneInput.setEnabled(false);
		homePhoneInput.setEnabled(false);
		workCompanyInput.setEnabled(false);
	}

	/**
	 * Clears the bar's title, hides the home area, turns on custom-view mode and installs the
	 * inflated layout so it fills the bar with MATCH_PARENT in both directions. The caller
	 * receives the new view so it can look up the icons.
	 */
	private View inflateCustomActionBar(int resId) {
		ActionBar actionBar = parentActivity.getSupportActionBar();

		if (actionBar != null) {
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated with no parent, so the XML root's layout params are dropped and the
			// explicit ActionBar.LayoutParams below set the size.
			View customView = inflater.inflate(resId, null);
			android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(customView, layoutParams);
			return customView;
		}
		return null;
	}

	private class ActionBarClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.moodlog_title:
				case R.id.moodlog_icon:
					parentActivity.getSupportFragmentManager().popBackStack();
					break;
				case R.id.moodlog_searchId:
					// userNameInput is left out, so the user name stays read-only even in edit
					// mode. The confirm button is enabled together with the other fields.
					nameInput.setEnabled(true);
					mobileInput.setEnabled(true);
					workPhoneInput.setEnabled(true);
					homePhoneInput.setEnabled(true);
					workCompanyInput.setEnabled(true);
					confirmButton.setEnabled(true);
					break;
			}
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		// The existing view is reused only when state is being restored and this instance still
		// holds rootView; in that case no reload is started. Otherwise a new layout is inflated
		// and the user is fetched again.
		if (savedInstanceState != null && rootView != null) {
			return rootView;
		}
		rootView = inflater.inflate(
				R.layout.fragment_update_userinfo_layout, container, false);
		bindViews();
		// A new plain Thread is started on every fresh inflation, so the blocking request stays
		// off the UI thread and its result comes back through userInfoHandler.
		new Thread(loadUserInfoTask).start();
		return rootView;
	}


	private void bindViews() {
		userNameInput = (InputView) rootView.findViewById(R.id.update_username);
		nameInput = (InputView) rootView.findViewById(R.id.update_name);
		mobileInput = (InputView) rootView.findViewById(R.id.update_mobilephone);
		workPhoneInput = (InputView) rootView.findViewById(R.id.update_workphone);
		homePhoneInput = (InputView) rootView.findViewById(R.id.update_familyphone);
		workCompanyInput = (InputView) rootView
				.findViewById(R.id.update_workcompany);
		confirmButton = (Button) rootView.findViewById(R.id.update_confirm);

		rootView.findViewById(R.id.update_confirm).setOnClickListener(confirmClickListener);
	}

	/**
	 * Created with the no-argument Handler constructor, so it is tied to the Looper of the thread
	 * that builds this fragment. It reads the user from CommonVariable.currentUser rather than
	 * from the message.
	 */
	Handler userInfoHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The bundle's string is read and discarded; the message only signals that currentUser
			// has been replaced.
			msg.getData().getString("value");
			User currentUser = CommonVariable.currentUser;
			userNameInput.setText(currentUser.getUserName());
			nameInput.setText(currentUser.getName());
			mobileInput.setText(currentUser.getMobile());
			workPhoneInput.setText(currentUser.getWorkPhone());
			homePhoneInput.setText(currentUser.getHomePhone());
			workCompanyInput.setText(currentUser.getWorkCompany());
		}
	};

	Runnable loadUserInfoTask = new Runnable() {
		@Override
		public void run() {
			HttpSender request = new HttpSender(parentActivity,
					HttpClientManager.getInstance().getHttpClient(),
					parentActivity.getString(R.string.action_get_user_info),
					null, false, null, false, true, null);
			String userInfo = request.doGet();
			// On a JSON parse failure or an empty result, currentUser keeps its earlier value and
			// the handler does not fire.
			User loadedUser = null;
			try {
				loadedUser = new Gson().fromJson(userInfo,
						new TypeToken<User>() {
						}.getType());
			} catch (JsonSyntaxException e1) {
				ErrorLogger.log(e1.getMessage());
			}
			if (loadedUser == null) {
				return;
			}
			// This shared static is written here on the worker thread. The handler then reads it,
			// and the confirm listener takes the user id from it.
			CommonVariable.currentUser = loadedUser;
			Message message = new Message();
			Bundle bundle = new Bundle();
			bundle.putString("value", "请求结果");
			message.setData(bundle);
			userInfoHandler.sendMessage(message);
		}
	};

	/**
	 * Checks user name, name, mobile and work phone in that order. The first of these that is
	 * empty gets a hint and focus, and the click returns without sending anything; for example,
	 * with a user name but no name, only nameInput changes.
	 */
	private android.view.View.OnClickListener confirmClickListener = new android.view.View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String userName = userNameInput.getText().toString();
			if (!ToastUtil.isNotEmpty(userName)) {
				userNameInput.requestFocus();
				userNameInput.setHint("请输入用户名");
				return;
			}
			String name = nameInput.getText().toString();
			if (!ToastUtil.isNotEmpty(name)) {
				nameInput.setHint("请输入用户姓名");
				nameInput.requestFocus();
				return;
			}
			String mobile = mobileInput.getText().toString();
			if (!ToastUtil.isNotEmpty(mobile)) {
				mobileInput.setHint("请输入联系电话");
				mobileInput.requestFocus();
				return;
			}
			String workphone = workPhoneInput.getText().toString();
			if (!ToastUtil.isNotEmpty(workphone)) {
				workPhoneInput.setHint("请输入工作电话");
				workPhoneInput.requestFocus();
				return;
			}
			String homePhone = homePhoneInput.getText().toString();
			if (!ToastUtil.isNotEmpty(homePhone)) {
				homePhoneInput.setHint("请输入家庭电话");
				homePhoneInput.requestFocus();
			}
			String workCompany = workCompanyInput.getText().toString();
			if (!ToastUtil.isNotEmpty(workCompany)) {
				workCompanyInput.setHint("请输入工作单位");
				workCompanyInput.requestFocus();
			}
			// Form parameters use a "user." prefix. The id comes from the User object that
			// loadUserInfoTask last stored; the other values are the text currently in the inputs.
			Map<String, String> params = new HashMap<String, String>();
			params.put("user.id", CommonVariable.currentUser.getId());
			params.put("user.userName", userName);
			params.put("user.name", name);
			params.put("user.mobile", mobile);
			params.put("user.workPhone", workphone);
			params.put("user.homePhone", homePhone);
			params.put("user.workCompany", workCompany);
			// The encoded map is sent as the request parameters. recordEvent shows the success
			// toast and pops this fragment off the back stack; recordError logs the description
			// and shows a failure toast, leaving the screen open.
			HttpSender request = new HttpSender(getActivity(),
					HttpClientManager.getInstance().getHttpClient(),
					getActivity().getString(R.string.action_update_userinfo),
					ParamEncoder.encode(params), false, null, false, true,
					new EventRecorder() {
						@Override
						public void recordEvent(String description,
												int... typeId) {
							ToastUtil.showToast("用户信息修改成功！", false);
							getActivity()
									.getSupportFragmentManager()
									.popBackStack();

						}

						@Override
						public void recordError(String description,
												int... errorId) {
							ErrorLogger.log(description);
							ToastUtil.showToast("用户信息修改失败，请确认信息填写完整！", false);
						}
					}, null);
			// Unlike the initial load, the update is handed to the shared HttpClientManager
			// instead of running on a thread created here.
			HttpClientManager.getInstance().sendRequest(request);

		}
	};


}
