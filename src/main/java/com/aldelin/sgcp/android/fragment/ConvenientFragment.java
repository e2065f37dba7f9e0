/*
 * Shows the convenience-services page as five tappable rows that all share one listener, which
 * dispatches on the clicked view's id. The photograph, camera and record rows only show a hint
 * toast. The contacts and settings rows open ContactionActivity and SettingActivity.
 */
package com.aldelin.sgcp.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.ContactionActivity;
import com.aldelin.sgcp.android.activity.SettingActivity;
import com.aldelin.sgcp.util.ToastUtil;

/**
 * 类描述：便捷服务的页面
 */
public class ConvenientFragment extends NewMoudleBaseFragment {

	private View mConView;
	private RelativeLayout rlCamera;
	private RelativeLayout rlContacts;
	private RelativeLayout rlPhotograph;
	private RelativeLayout rlRecord;
	private RelativeLayout rlSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflated with no parent, so the layout's root parameters are not applied against a
		// container.
		mConView = inflater.inflate(R.layout.fragment_convenient, null);
		rlPhotograph = (RelativeLayout)mConView.findViewById(R.id.rl_photograph);
		rlCamera = (RelativeLayout)mConView.findViewById(R.id.rl_camera);
		rlRecord = (RelativeLayout)mConView.findViewById(R.id.rl_record);
		rlContacts = (RelativeLayout)mConView.findViewById(R.id.rl_contacts);
		rlSetting = (RelativeLayout)mConView.findViewById(R.id.rl_setting);

		// All five rows use the same listener, which tells them apart by view id.
		rlPhotograph.setOnClickListener(onClick);
		rlCamera.setOnClickListener(onClick);
		rlRecord.setOnClickListener(onClick);
		rlContacts.setOnClickListener(onClick);
		rlSetting.setOnClickListener(onClick);

		return mConView;
	}

	@Override
	public void onResume() {
		super.onResume();
	}


	/**
	 * Ids not listed in the switch are ignored. The three media rows show the R.string.hint toast
	 * with false as the second argument, and the other two rows start their activities from this
	 * fragment.
	 */
	View.OnClickListener onClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			switch (view.getId()) {
				case R.id.rl_photograph:
					ToastUtil.showToastRes(R.string.hint, false);
					break;
				case R.id.rl_camera:
					ToastUtil.showToastRes(R.string.hint, false);
					break;
				case R.id.rl_record:
					ToastUtil.showToastRes(R.string.hint, false);
					break;
				case R.id.rl_contacts:
					Intent intent = new Intent(getActivity(), ContactionActivity.class);
					startActivity(intent);
					break;
				case R.id.rl_setting:
					Intent settingIntent = new Intent(getActivity(), SettingActivity.class);
					startActivity(settingIntent);
					break;
			}
		}
	};
}
