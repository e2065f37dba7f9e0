/*
 * Puts a new WorkDiaryFragment into the content_frame container when the activity is created.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.WorkDiaryFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

public class WorkDiaryActivity extends GridActivity {
	private WorkDiaryFragment workDiaryFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		workDiaryFragment=new WorkDiaryFragment();
		// replace removes any fragment already in content_frame, and the transaction is committed
		// without being added to the back stack.
		transaction.replace(R.id.content_frame, workDiaryFragment);
		transaction.commit();
	}
}
