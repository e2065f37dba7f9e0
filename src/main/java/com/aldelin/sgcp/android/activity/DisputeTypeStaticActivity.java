/*
 * Shows dispute type statistics by putting a DisputeTypeStaticFragment, with no arguments, into
 * the content frame and enabling the action bar's up button.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.DisputeTypeStaticFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

public class DisputeTypeStaticActivity extends GridActivity {

	private DisputeTypeStaticFragment typeFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		typeFragment = new DisputeTypeStaticFragment();
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction transaction = fm.beginTransaction();
		transaction.replace(R.id.content_frame, typeFragment);
		// Plain commit() is used because this runs in onCreate, before any state save, so the
		// commit cannot be rejected for lost state.
		transaction.commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

}
