/*
 * Shows the group list for choosing a group. It passes the earlier selected group and group
 * contacts from the launching extras to a GroupListFragment. The extras are read on every
 * creation, but the fragment is added only when there is no saved state, because the fragment
 * manager restores the earlier one. Closing plays the finish_enter/finish_exit animations.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.GroupListFragment;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;

import java.util.ArrayList;

/**
 * @ClassName: MyGroupActivity.java
 * @Description: 群组的界面
 * 
 */
public class MyGroupActivity extends AppCompatActivity {
	/**
	 * The extra overwrites this empty list and can leave it null; addGroupFragment then leaves the
	 * key out of the bundle.
	 */
	private ArrayList<ContactMobileManage> selectedContacts = new ArrayList<ContactMobileManage>();
	private Action selectedGroup = null;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_no_content);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			selectedGroup = (Action) (bundle.getSerializable("selectGroup"));
			selectedContacts = (ArrayList<ContactMobileManage>) bundle
					.getSerializable("hasSelectedGroupContacts");
		}
		if (savedInstanceState == null)
			addGroupFragment();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}

	private void addGroupFragment() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Bundle bundle = new Bundle();
		// With no extras selectedGroup is null, and the bundle stores null under "selectGroup".
		bundle.putSerializable("selectGroup", selectedGroup);
		if (selectedContacts != null)
			bundle.putSerializable("hasSelectedGroupContacts", selectedContacts);
		GroupListFragment groupListFragment = new GroupListFragment();
		groupListFragment.setArguments(bundle);
		transaction.add(R.id.fragment_container, groupListFragment);
		transaction.commit();
	}


	@Override
	public void finish() {
		super.finish();
		// overridePendingTransition must come right after finish to apply to this closing
		// transition.
		overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
	}

}
