/*
 * Opens the contact picker. It reads the contacts and group contacts already chosen from the
 * launching intent and passes them to a ContactFragment in content_frame, together with
 * Action.Select and the isFromGroup flag. The transaction goes on the back stack, so a back press
 * first pops the fragment and then onBackPressed finishes the activity. Back and the up arrow both
 * close with the finish_enter/finish_exit animations.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.ContactFragment;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.platformmsg.ContactMobileManage;

import java.util.ArrayList;

public class SelectContacterActivity extends AppCompatActivity {
	private ArrayList<ContactMobileManage> selectedContacts = null;
	private ArrayList<ContactMobileManage> selectedGroupContacts = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow()
				.setSoftInputMode(
						WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_issue);

		Intent intent = getIntent();
		selectedContacts = (ArrayList<ContactMobileManage>) intent
				.getSerializableExtra("hasSelectedContacts");
		selectedGroupContacts = (ArrayList<ContactMobileManage>) intent
				.getSerializableExtra("hasSelectedGroupContacts");

		showContactFragment();
	}

	private void showContactFragment() {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Bundle bundle = new Bundle();
		// A null list is left out of the bundle, so the fragment finds the key absent.
		if (selectedContacts != null) {
			bundle.putSerializable("hasSelectedContacts", selectedContacts);
		}
		if (selectedGroupContacts != null)
			bundle.putSerializable("hasSelectedGroupContacts",
					selectedGroupContacts);
		bundle.putSerializable("action", Action.Select);
		bundle.putBoolean("isFromGroup",
				getIntent().getBooleanExtra("isFromGroup", false));
		ContactFragment contactFragment = new ContactFragment();
		contactFragment.setArguments(bundle);
		transaction.replace(R.id.content_frame, contactFragment);
		// onBackPressed pops this transaction and then closes the screen.
		transaction.addToBackStack(null);
		transaction.commit();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}


	@Override
	public void onBackPressed() {
		// super pops the back-stack entry added in showContactFragment, and finish then closes the
		// activity, so one back press leaves the screen instead of showing an empty frame.
		super.onBackPressed();
		finish();
	}

	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The platform home id and the app's own R.id.home are both matched, so either id for the
		// up button closes the screen.
		case android.R.id.home:
		case R.id.home:
			finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
}
