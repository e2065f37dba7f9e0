/*
 * Lists issue drafts stored on the device: loadDrafts reads a map of draft id to JSON from
 * OrganizationDao, parses each value into an IssueCheck with Gson, copies the map key into its id
 * and hands the list to DraftIssueAdapter. The action bar is captured in onCreate and configured
 * in onCreateView before the drafts load, and the options menu's cancel item pops this fragment
 * off the back stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.DraftIssueAdapter;
import com.aldelin.sgcp.bean.issue.IssueCheck;
import com.aldelin.sgcp.util.storage.OrganizationDao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MyIssueDraftFragment extends Fragment {

    private ActionBar actionBar;
    private View rootView;
    private ListView listView;
    private DraftIssueAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Taken in onCreate so onCreateView can configure it; the cast requires an
        // AppCompatActivity host.
        actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_issue_draft, null);

        listView = (ListView) rootView.findViewById(R.id.listView);
        actionBar.setDisplayOptions(10, 10);
        // The one-argument setDisplayOptions replaces every display option, so it overrides the
        // masked call above.
        actionBar.setDisplayOptions(8);
        actionBar.setTitle(getString(R.string.my_issue_draft));
        actionBar.setDisplayUseLogoEnabled(false);

        actionBar.setDisplayShowHomeEnabled(false);
        setHasOptionsMenu(true);
        loadDrafts();
        return rootView;
    }

    private void loadDrafts() {
        OrganizationDao mOrganizationDao = new OrganizationDao(getActivity());
        HashMap<Integer, String> drafts = mOrganizationDao.getIssueDrafts();
        String draft;
        Gson gson = new Gson();
        IssueCheck item;
        ArrayList<IssueCheck> list = new ArrayList<>();
        // List order follows HashMap iteration, which is not sorted by draft id; an empty map
        // gives an empty list.
        for (Map.Entry<Integer, String> entry : drafts.entrySet()) {
            Integer id = entry.getKey();
            draft = entry.getValue();
            item = gson.fromJson(draft, IssueCheck.class);
            // The parsed id is replaced by the map key as a string, so key 7 becomes id "7".
            item.setId(String.valueOf(id));
            list.add(item);
        }
        listView.setVisibility(View.VISIBLE);
        adapter = new DraftIssueAdapter(getActivity(), list);
        listView.setAdapter(adapter);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Existing items are cleared so only the draft menu shows.
        menu.clear();
        inflater.inflate(R.menu.fragment_issue_draft_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.issuedraft_menu_cancel:
                // Cancel pops the back stack and then still falls through to the superclass.
                getActivity().getSupportFragmentManager().popBackStack();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
