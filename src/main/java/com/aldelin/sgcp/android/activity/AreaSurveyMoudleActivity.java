/*
 * Hosts the area survey fragment inside the GridActivity frame and opens or closes the navigation
 * drawer from the home control. The title goes into an inflated action-bar layout instead of the
 * Activity's own title.
 */
package com.aldelin.sgcp.android.activity;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.AreaSurveyMoudleFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

public class AreaSurveyMoudleActivity extends GridActivity implements View.OnClickListener {

  private View actionBarView;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    actionBarView = LayoutInflater.from(this).inflate(R.layout.activity_guidance_actionbar, null);
  }

  @Override protected void onResume() {
    super.onResume();
    // This runs on every resume and again after recreation, so the tag lookup keeps a second
    // fragment from being stacked on the first.
    if (getSupportFragmentManager().findFragmentByTag("areasurveymoudleFragmet") != null) {
      return;
    }
    AreaSurveyMoudleFragment areasurveymoudleFragment = new AreaSurveyMoudleFragment();
    getSupportFragmentManager().beginTransaction()
        .add(R.id.content_frame, areasurveymoudleFragment, "areasurveymoudleFragmet")
        .commit();
  }

  /**
   * Titles set before onCreate inflates actionBarView are ignored, and super is never called.
   */
  @Override public void setTitle(CharSequence title) {
    if (actionBarView != null) {
      TextView tv = (TextView) actionBarView.findViewById(R.id.guidance_title);
      tv.setText(title);
    }
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case android.R.id.home:
      case R.id.home:
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
          drawerLayout.closeDrawer(Gravity.START);
        } else {
          drawerLayout.openDrawer(Gravity.START);
        }
        break;
    }
  }
}
