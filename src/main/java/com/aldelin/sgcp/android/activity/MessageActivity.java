/*
 * Shows a MessageFragmentList in the content frame. The "name" intent extra decides whether the
 * fragment is given the inbox or the other list type, and every finish uses a custom exit
 * animation.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.MessageFragmentList;

public class MessageActivity extends AppCompatActivity  {
  private String name =null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		setContentView(R.layout.activity_setting);
		name = getIntent().getStringExtra("name");
		FragmentTransaction fragmentTransaction=getSupportFragmentManager().beginTransaction();
		Bundle bundle = new Bundle();
		// listType is false only when name equals the inbox string resource; any other name gives
		// true.
		bundle.putBoolean("listType", !isInbox(name));
		MessageFragmentList messageFragmentList=new MessageFragmentList();
		messageFragmentList.setArguments(bundle);

		fragmentTransaction.replace(R.id.content_frame,messageFragmentList);
		fragmentTransaction.commit();
 		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

	}
	/**
	 * Compares the name field rather than the argument; onCreate passes that same field, so the
	 * result is the same.
	 */
	private boolean isInbox(String type) {
		if (name.equals(getString(R.string.inbox))) {
			return true;
		}
		return false;
	}
	@Override
	public void finish() {
		super.finish();
		// Applied after every finish, including the one triggered by the Up button.
		overridePendingTransition(R.anim.finish_enter, R.anim.finish_exit);
	}


}
