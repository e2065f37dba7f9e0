/*
 * Shows population statistics by putting a new PopulationStaticFragment into content_frame, with
 * an up arrow in the action bar.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.PopulationStaticFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

/**
 * 人口统计
 * 
 */
public class PopulationStaticActivity extends GridActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// There is no saved-state check, so after each recreation, rotation included, a fresh
		// fragment replaces the restored one.
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		PopulationStaticFragment populationStaticFragment = new PopulationStaticFragment();
		transaction.replace(R.id.content_frame, populationStaticFragment);
		transaction.commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
}
