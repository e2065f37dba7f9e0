/*
 * Hosts the mood log list; on first creation it puts a new MoodLogFragment into content_frame.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.MoodLogFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

/**
 * 数字关怀父activity
 * 
 */
public class MoodLogActivity extends GridActivity {
	private MoodLogFragment moodLogFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 从已保存状态恢复时不再添加 fragment
		if (savedInstanceState != null) {
			// The fragment manager restores the earlier fragment itself, so adding another would
			// stack a duplicate; moodLogFragment stays null in this case.
			return;
		}
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		moodLogFragment = new MoodLogFragment();
		transaction.replace(R.id.content_frame, moodLogFragment);
		transaction.commit();
	}

}
