/*
 * Shows the list of issue processing log entries that is passed in through the fragment arguments,
 * under an action bar whose back button removes this fragment from the back stack. onAttach stores
 * the host activity, onCreate uses it to build the action bar and reads the list, and onCreateView
 * then hands that list to the adapter.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.adapter.IssueFlowAdapter;
import com.aldelin.sgcp.android.framework.GridActivity;
import com.aldelin.sgcp.bean.issue.IssueLogNew;

import java.util.List;

public class IssueFlowFragment extends Fragment implements
        View.OnClickListener, MoodlogActionBar.BackListener {
    private GridActivity activity;
    private View rootView;
    private ListView listView;
    private List<IssueLogNew> issueLogs;
    private IssueFlowAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        // The host must be a GridActivity or this cast throws. The field has to be set here
        // because onCreate builds the action bar from it.
        this.activity = (GridActivity) activity;
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present and must hold the log list under "issueDealLogs", or the
        // adapter is built with null.
        issueLogs = (List<IssueLogNew>) getArguments().getSerializable("issueDealLogs");
        // The back listener is this fragment, so a tap on the back button ends in onBack.
        new MoodlogActionBar.Builder(activity).withBackButton().setBackListener(this)
                .setTitle(getString(R.string.issue_process)).build();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.issue_flow_layout, container, false);
        listView = (ListView) rootView.findViewById(R.id.issue_flow_list);
        adapter = new IssueFlowAdapter(getActivity(), issueLogs);
        listView.setAdapter(adapter);
        return rootView;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onBack() {
        // Removes the most recent entry from the host's back stack.
        getActivity().getSupportFragmentManager().popBackStack();
    }
}
