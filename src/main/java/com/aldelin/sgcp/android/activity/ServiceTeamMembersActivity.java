/*
 * Shows the service team member list in content_frame and closes the whole screen on a back press.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.ServiceTeamMembersFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

public class ServiceTeamMembersActivity extends GridActivity {
	private ServiceTeamMembersFragment membersFragment;
	private FragmentTransaction fragmentTransaction;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		fragmentTransaction = getSupportFragmentManager().beginTransaction();
		membersFragment = new ServiceTeamMembersFragment();
		fragmentTransaction.replace(R.id.content_frame, membersFragment);
		// Because of this back-stack entry, super.onBackPressed pops the fragment and finish then
		// closes the activity, so the empty frame is never shown.
		fragmentTransaction.addToBackStack(null);
		fragmentTransaction.commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
}
