/*
 * Hosts DynamicworkFragment and passes it the "title" and "moduleType" extras from the launching
 * intent as fragment arguments. If the caller left an extra out, getStringExtra returns null and
 * the fragment gets null for that key.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.DynamicworkFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

public class DynamicworkActivity extends GridActivity {

	private DynamicworkFragment dynamicFragment;

	private String moduleTitle, moduleType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		moduleTitle = intent.getStringExtra("title");
		moduleType = intent.getStringExtra("moduleType");
		//动态工作
		dynamicFragment = new DynamicworkFragment();
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction transaction = fragmentManager.beginTransaction();
		transaction.replace(R.id.content_frame, dynamicFragment);
		Bundle args = new Bundle();
		args.putString("title", moduleTitle);
		args.putString("moduleType", moduleType);
		// The arguments are set before commit(), so they are in place before the fragment is
		// attached.
		dynamicFragment.setArguments(args);
		transaction.commit();
		getSupportActionBar().setHomeButtonEnabled(true);
	}
}
