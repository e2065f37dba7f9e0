/*
 * start packs the caller's bundle into the intent. onCreate passes those extras unchanged as
 * arguments to a new IssueHandleFragment placed in content_frame.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.IssueHandleFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

/**
 * Handles one issue: IssueHandleFragment with the arguments it was started with ("issue",
 * "issueType").
 */
public class IssueHandleActivity extends GridActivity {

    public static void start(Activity activity, Bundle bundle) {
        Intent intent = new Intent(activity, IssueHandleActivity.class);
        intent.putExtras(bundle);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IssueHandleFragment fragment = new IssueHandleFragment();
        // Unlike the detail screen, no action is added here, so the fragment gets exactly what the
        // caller supplied.
        fragment.setArguments(getIntent().getExtras());
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
    }
}
