/*
 * start forwards a caller's bundle as intent extras. onCreate reads them back, adds the View
 * action and hands them to a new IssueEditFragment in content_frame.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.IssueEditFragment;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.Action;

/**
 * Shows one issue read-only: IssueEditFragment in View mode, with the arguments it was started
 * with ("issueDetailBean").
 */
public class IssueDetailActivity extends GridActivity {

    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, IssueDetailActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity must be started with extras, as start does, because the next line writes
        // into this bundle.
        Bundle args = getIntent().getExtras();
        // Overrides any action the caller put in the bundle, so this screen always opens
        // read-only.
        args.putSerializable("action", Action.View);
        IssueEditFragment fragment = new IssueEditFragment();
        fragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
