/*
 * Shows the attendance fragment under a custom action bar whose left icon closes the screen.
 * onCreate inflates the bar through inflateActionBarView, wires the icon to onClick, then puts a
 * new AttendanceFragment into content_frame.
 */
package com.aldelin.sgcp.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.AttendanceFragment;

public class AttendanceActivity extends AppCompatActivity implements View.OnClickListener {

  private View actionBarView;
  private ImageView backIcon;
  private TextView titleView;
  private AttendanceFragment fragment;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The soft keyboard stays hidden when the screen opens.
    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    setContentView(R.layout.activity_attendance);
    initActionBar();
    FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
    fragment = new AttendanceFragment();
    // replace runs on every creation, so after recreation a restored fragment in content_frame is
    // swapped for a fresh one.
    transaction.replace(R.id.content_frame, fragment);
    transaction.commit();
  }

  /**
   * This needs a support action bar, because inflateActionBarView returns null without one and the
   * lookups that follow use the returned view.
   */
  private void initActionBar() {
    actionBarView = inflateActionBarView(R.layout.activity_guidance_actionbar);
    backIcon = (ImageView) actionBarView.findViewById(R.id.guidance_icon);
    backIcon.setImageResource(R.drawable.action_left_return);
    backIcon.setOnClickListener(this);
    titleView = (TextView) actionBarView.findViewById(R.id.guidance_title);
    titleView.setText(R.string.attendance_management);
    actionBarView.findViewById(R.id.guidance_set).setVisibility(View.GONE);
  }

  @Override public void onClick(View v) {
    switch (v.getId()) {
      case R.id.guidance_icon:
        this.finish();
        break;
    }
  }

  /**
   * Clears the default title and home icon so only the inflated view shows, sized to fill the bar
   * both ways. It returns that view so callers can look up its children.
   */
  public View inflateActionBarView(int layoutResId) {
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setTitle("");
      actionBar.setDisplayShowHomeEnabled(false);
      actionBar.setDisplayShowCustomEnabled(true);
      LayoutInflater inflator =
          (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View v = inflator.inflate(layoutResId, null);
      ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.FILL_PARENT, ActionBar.LayoutParams.FILL_PARENT);
      actionBar.setCustomView(v, layoutParams);
      return v;
    }
    return null;
  }

  /**
   * finish runs after super, so back closes this screen even when super only popped a fragment
   * back-stack entry.
   */
  @Override public void onBackPressed() {
    super.onBackPressed();
    finish();
  }
}
