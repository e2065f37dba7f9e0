/*
 * Hosts the common settings fragment in content_frame and creates it only on a fresh start.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.SettingCommonFragment;
import com.aldelin.sgcp.android.framework.BaseActivity;

/**
 * 设置父activity
 */
public class SettingActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// 从已保存状态恢复时不再添加 fragment
		if (savedInstanceState != null) {
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		// replace swaps out whatever fragment already occupies content_frame instead of stacking a
		// new one on it.
		transaction.replace(R.id.content_frame, new SettingCommonFragment());
		transaction.commit();
	}
}
