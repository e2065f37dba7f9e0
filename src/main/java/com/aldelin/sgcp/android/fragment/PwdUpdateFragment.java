/*
 * Lets the user change the login password. onAttach reads the stored password from the
 * "LoginActivity" preferences by Base64-decoding it and decrypting it with AesHexCipher. onCreate
 * installs a custom action bar with back navigation, and onCreateView binds three input fields and
 * a submit button. The submit listener validates the input against the stored password, then sends
 * the change with HttpSender. On success it stores the new password in the same format and returns
 * to LoginActivity.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.LoginActivity;
import com.aldelin.sgcp.util.AesHexCipher;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.PasswordChecker;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

public class PwdUpdateFragment extends Fragment {

	private View rootView;
	private EditText currentPwdEdit;
	private EditText newPwdEdit;
	private EditText confirmPwdEdit;

	private String currentPassword;
	private AppCompatActivity activity;
	private SharedPreferences prefs;
	private View.OnClickListener submitClickListener = new View.OnClickListener() {

		@Override
		public void onClick(android.view.View pView) {
			// Checks stop at the first failure, in this order: empty fields, mismatch with the
			// stored password, length, confirmation match, sameness with the old password, then
			// PasswordChecker.isStrong.
			String oldPwd = currentPwdEdit.getText().toString();
			if (!ToastUtil.isNotEmpty(oldPwd)) {
				currentPwdEdit.requestFocus();
				currentPwdEdit.setError("请输入当前密码");
				return;
			}
			final String newPwd = newPwdEdit.getText().toString();
			if (!ToastUtil.isNotEmpty(newPwd)) {
				newPwdEdit.setError("请输入新密码");
				newPwdEdit.requestFocus();
				return;
			}
			String confirmPwd = confirmPwdEdit.getText().toString();
			if (!ToastUtil.isNotEmpty(confirmPwd)) {
				confirmPwdEdit.setError("请输入确认密码");
				confirmPwdEdit.requestFocus();
				return;
			}
			// currentPassword is set in onAttach and is "" if decoding failed there, in which case
			// no non-empty input matches it.
			if (!currentPassword.equals(oldPwd)) {
				ToastUtil.showToast("当前密码不正确", false);
				currentPwdEdit.requestFocus();
				return;
			}
			// Length is counted in chars: a 7-character password falls to the else branch, while a
			// 16-character one passes.
			if (newPwd.length() >= 8 && newPwd.length() <= 16) {
				if (!newPwd.equals(confirmPwd)) {
					ToastUtil.showToast("新密码和确认密码不一致", false);
					return;
				} else if (newPwd.equals(oldPwd)) {
					ToastUtil.showToast("新密码不得和当前密码相同", false);
					return;
				} else {
					if (!PasswordChecker.isStrong(newPwd)) {
						ToastUtil.showToast("密码过弱,建议输入由8-16位"
								+ "字母、数字、特殊字符任意两种或三种组合的密码", false);
						return;
					}
				}
			} else {
				ToastUtil.showToast(R.string.error_invalid_password, false);
				newPwdEdit.requestFocus();
				return;
			}

			Map<String, String> map = new HashMap<String, String>();
			map.put("oldPassword", oldPwd);
			// The new password goes under the key currentPassword and the confirmation under
			// validatePassword.
			map.put("currentPassword", newPwd);
			map.put("validatePassword", confirmPwd);
			HttpSender sender = new HttpSender(
					activity,
					HttpClientManager.getInstance().getHttpClient(),
					activity.getString(R.string.action_login_pwd),
					ParamEncoder.encode(map),
					false,
					null,
					false,
					true,
					new EventRecorder() {

						@Override
						public void recordEvent(String pEvent, int... pFlag) {
							// Runs once the request reports success. The stored password is
							// replaced so the next onAttach decrypts the new value, and then
							// LoginActivity is opened.
							ToastUtil.showToast("密码修改成功,请重新登录", false);
							SharedPreferences.Editor editor = prefs.edit();
							try {
								// Writes the value in the format onAttach reads back: encrypt,
								// take UTF-8 bytes, then Base64-encode.
								editor.putString("pwd_encoded", Base64
										.encodeToString(AesHexCipher.encrypt(
												"YOUR_KEY", newPwd).getBytes(
												"utf-8"), Base64.DEFAULT));
								editor.commit();
							} catch (UnsupportedEncodingException e) {
								ErrorLogger.log(e);
							} catch (Exception e) {
								ErrorLogger.log(e);
							}
							Intent intent = new Intent(activity,
									LoginActivity.class);
							// CLEAR_TOP removes activities above an existing LoginActivity in the
							// task, so the user lands back at login.
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							startActivity(intent);
						}

						@Override
						public void recordError(String pError, int... pFlag) {
							// Request errors are only logged; the user sees no message.
							ErrorLogger.log(pError);
						}
					}, null);

			HttpClientManager.getInstance().sendRequest(sender);
		}
	};

	@Override
	public void onAttach(Activity pActivity) {
		super.onAttach(pActivity);
		// The cast requires an AppCompatActivity host. The reference is used later for the action
		// bar, string lookups and the request.
		activity = (AppCompatActivity) pActivity;
		prefs = pActivity.getSharedPreferences("LoginActivity", 0);
		String pwd_encode = prefs.getString("pwd_encoded", "");
		try {
			currentPassword = AesHexCipher.decrypt("YOUR_KEY",
					new String(Base64.decode(
							pwd_encode.getBytes("utf-8"), Base64.DEFAULT)));
		} catch (Exception e) {
			// Any failure leaves currentPassword non-null, so the equals check in the submit
			// listener can still run.
			currentPassword = "";
			ErrorLogger.log(e);
		}
	}

	@Override
	public void onCreate(Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		// The lookups below require the activity to have an action bar, since initActionBar
		// returns null otherwise.
		View actionBar = initActionBar(R.layout.activity_moodlog_actionbar);
		TextView title = (TextView) actionBar.findViewById(R.id.moodlog_title);
		title.setVisibility(View.VISIBLE);
		title.setText(R.string.saft_text_password);
		// Both the title and the back icon pop the back stack through NavClickListener.
		title.setOnClickListener(new NavClickListener());
		ImageView icon = (ImageView) actionBar.findViewById(R.id.moodlog_addId);
		icon.setImageResource(R.drawable.cancel);
		icon.setVisibility(View.GONE);
		icon = (ImageView) actionBar.findViewById(R.id.moodlog_searchId);
		icon.setVisibility(View.GONE);
		Spinner spinn = (Spinner) actionBar.findViewById(R.id.moodlog_spinner);
		spinn.setVisibility(View.GONE);
		icon = (ImageView) actionBar.findViewById(R.id.moodlog_icon);
		icon.setImageResource(R.drawable.icon_back);
		icon.setOnClickListener(new NavClickListener());
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer,
			Bundle pSavedInstanceState) {
		// When state is restored and this instance already built its view, that view is reused
		// instead of inflating again.
		if (pSavedInstanceState != null && rootView != null) {
			return rootView;
		}
		rootView = pInflater.inflate(R.layout.fragment_update_pwd_layout,
				pContainer, false);
		currentPwdEdit = (EditText) rootView
				.findViewById(R.id.update_pwd_current);
		newPwdEdit = (EditText) rootView.findViewById(R.id.update_pwd_new);
		confirmPwdEdit = (EditText) rootView
				.findViewById(R.id.update_pwd_confirm);
		rootView.findViewById(R.id.update_confirm).setOnClickListener(
				this.submitClickListener);
		return rootView;
	}

	private class NavClickListener implements View.OnClickListener {
		@Override
		public void onClick(android.view.View pView) {
			int id = pView.getId();
			if (id == R.id.moodlog_icon) {
				activity.getSupportFragmentManager().popBackStack();
			} else if (id == R.id.moodlog_title) {
				activity.getSupportFragmentManager().popBackStack();
			}
		}
	}

	/**
	 * 在action bar上显示自定义视图
	 *
	 * @param layoutResId
	 *            自定义视图的布局
	 * @return 自定义视图，没有action bar时为null
	 */
	private View initActionBar(int layoutResId) {
		// Clears the default title and home icon so only the custom view shows, stretched to fill
		// the bar.
		ActionBar actionBar = activity.getSupportActionBar();
		if (actionBar != null) {
			// 设置当前显示为自定义视图
			actionBar.setTitle("");
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			LayoutInflater inflater = (LayoutInflater) getActivity()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mCustomView = inflater.inflate(layoutResId, null);
			ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
					android.view.ViewGroup.LayoutParams.MATCH_PARENT,
					android.view.ViewGroup.LayoutParams.MATCH_PARENT);
			actionBar.setCustomView(mCustomView, layout);
			// 显示自定义视图到action bar
			return mCustomView;
		}
		return null;
	}
}
