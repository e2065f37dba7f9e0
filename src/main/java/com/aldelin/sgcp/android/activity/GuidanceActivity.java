/*
 * A home screen with a custom action bar view. The view is inflated before super.onCreate so that
 * the overridden setTitle finds it already set. The guidance icon and settings buttons are hidden,
 * HomeFragment is added to the content frame, and the title is set to the collect-info text.
 * onClick toggles the inherited drawer for the icon and opens settings with a slide animation.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.HomeFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

public class GuidanceActivity extends GridActivity implements View.OnClickListener {

	private View actionBarView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		LayoutInflater inflater = LayoutInflater.from(this);
		actionBarView = inflater.inflate(R.layout.activity_guidance_actionbar, null);
		super.onCreate(savedInstanceState);
		//create component
		ActionBar.LayoutParams layout = new ActionBar.LayoutParams(
				HorizontalScrollView.LayoutParams.MATCH_PARENT,
				HorizontalScrollView.LayoutParams.MATCH_PARENT);
		// The MATCH_PARENT params let the custom view span the whole action bar.
		this.getSupportActionBar().setCustomView(actionBarView, layout);
		this.getSupportActionBar().setDisplayShowCustomEnabled(true);
		this.getSupportActionBar().setDisplayShowHomeEnabled(true);
		actionBarView.findViewById(R.id.guidance_icon).setVisibility(View.GONE);
		actionBarView.findViewById(R.id.guidance_set).setVisibility(View.GONE);

		// The "homefragment" tag lets the fragment manager find this fragment again by tag.
		Fragment contentFragment = new HomeFragment();
		getSupportFragmentManager().beginTransaction()
				.add(R.id.content_frame, contentFragment, "homefragment").commit();
		TextView titleTV = (TextView) actionBarView.findViewById(R.id.guidance_title);
		titleTV.setText(R.string.collect_info);

	}

	@Override
	public void setTitle(CharSequence title) {
		// Before the custom view exists the call is ignored. Because of this override, the title
		// only ever shows in the custom view's text field.
		if (actionBarView != null) {
			TextView titleTV = (TextView) actionBarView.findViewById(R.id.guidance_title);
			titleTV.setText(title);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guidance_icon:
			if (drawerLayout.isDrawerOpen(android.support.v4.view.GravityCompat.START)) {
				drawerLayout.closeDrawer(android.support.v4.view.GravityCompat.START);
			} else {
				drawerLayout.openDrawer(android.support.v4.view.GravityCompat.START);
			}
			break;
		case R.id.guidance_set:
			Intent intent = new Intent(GuidanceActivity.this, SettingActivity.class);
			startActivity(intent);
			overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
			break;
		default:
			break;
		}
		
	}
}
