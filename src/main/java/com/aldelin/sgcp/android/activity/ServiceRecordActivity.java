/*
 * Shows service visit records by putting a new ServiceRecordFragment into content_frame on every
 * creation.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.ServiceRecordFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

/**
 * 回访记录
 * 
 */
public class ServiceRecordActivity extends GridActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no saved-state check, after recreation a new fragment replaces the restored one.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		ServiceRecordFragment serviceRecordFragment = new ServiceRecordFragment();
		transaction.replace(R.id.content_frame, serviceRecordFragment);
		transaction.commit();
	}
}
