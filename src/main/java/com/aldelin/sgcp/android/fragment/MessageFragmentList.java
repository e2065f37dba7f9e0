/*
 * Shows the inbox or the outbox as a pull-to-refresh list, chosen by the listType argument (true
 * is the outbox). MessageListAdapter loads the rows itself from a URL path; this fragment only
 * sets that path, the message-type filter and the box, then calls refresh. The options menu swaps
 * the path and filter for the inbox search action with a comma-joined set of type codes. The
 * action bar is set up in onResume, and composing a message opens SendMessageEditFragment in
 * content_frame on the back stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.MessageListAdapter;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessageType;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshBase;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

/**
 * 消息界面列表
 *
 */
public class MessageFragmentList extends BaseFragment implements View.OnClickListener {
    private View rootView;
    private PullToRefreshListView listView;
    private MessageListAdapter adapter;
    /**
     * True for the outbox, false for the inbox; read once from the arguments in onCreate.
     */
    private boolean listType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for onCreateOptionsMenu and onOptionsItemSelected below to be called.
        setHasOptionsMenu(true);
        Bundle data = getArguments();
        if (data != null) {
            listType = data.getBoolean("listType");
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires an AppCompatActivity host.
        appCompatActivity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_platform, null);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.msg_list);
        // The adapter is given the inner ListView and is set as its adapter just below.
        adapter = new MessageListAdapter((ListView) listView.getRefreshableView());
        // The starting path lists sent or received messages; the filter menu items can later
        // replace it.
        adapter.setUrlPath(getActivity().getString(listType ? R.string.action_sendmsg_list : R.string.action_receivemsg_list));
        adapter.setListType(listType);
        ((ListView) listView.getRefreshableView()).setAdapter(adapter);
        // Pulling reloads through the adapter; the indicator is marked complete as soon as
        // refresh() returns.
        listView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener() {
            @Override
            public void onRefresh(boolean fromStart) {
                adapter.refresh();
                listView.onRefreshComplete();
            }
        });
        // Initial load each time the view is created.
        adapter.refresh();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume rather than onCreateView so the bar is set again each time this
        // fragment comes back to the front, e.g. after back from a fragment opened from here.
        View actionBar = inflateActionBarView(R.layout.activity_moodlog_actionbar);
        TextView title = (TextView) actionBar.findViewById(R.id.moodlog_title);
        title.setVisibility(View.VISIBLE);
        ImageView addIcon = (ImageView) actionBar.findViewById(R.id.moodlog_addId);
        addIcon.setImageResource(R.drawable.cancel);
        // The add slot is hidden in both boxes; only the search slot may show.
        addIcon.setVisibility(View.GONE);
        ImageView searchIcon = (ImageView) actionBar.findViewById(R.id.moodlog_searchId);
        searchIcon.setOnClickListener(this);
        Spinner spinnerView = (Spinner) actionBar.findViewById(R.id.moodlog_spinner);
        spinnerView.setVisibility(View.GONE);
        // In the outbox the search slot becomes a visible compose button, handled in onClick.
        if (listType) {
            title.setText("发件箱");
            searchIcon.setImageResource(R.drawable.add);
            searchIcon.setVisibility(View.VISIBLE);
        }
        // In the inbox the search slot is hidden, so onClick never receives it there.
        if (!listType) {
            title.setText("收件箱");
            searchIcon.setImageResource(R.drawable.searchnoword);
            searchIcon.setVisibility(View.GONE);
        }
        ImageView logo = (ImageView) actionBar.findViewById(R.id.moodlog_icon);
        logo.setImageResource(R.drawable.icon_back);
        logo.setOnClickListener(this);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Cleared first so items added by other fragments or earlier calls do not stay in the
        // menu.
        menu.clear();
        inflater.inflate(R.menu.fragment_message_list_action, menu);
        if (listType) {
            // Items are hidden by position, so this depends on the item order in
            // fragment_message_list_action: item 0 is hidden in the outbox, item 1 in the inbox.
            menu.getItem(0).setVisible(false);
        }
        if (!listType) {
            menu.getItem(1).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The filter items below all use the inbox search action; only "all" goes back to the
        // plain list path.
        String url = getActivity().getString(R.string.action_inmsg_search);
        switch (item.getItemId()) {
            // Both the platform home id and the app's own R.id.home close the whole activity.
            case android.R.id.home:
                getActivity().finish();
                break;
            case R.id.home:
                getActivity().finish();
                break;
            case R.id.all:
                // Restores the list path for the current box; the message-type filter set by an
                // earlier choice is not changed here.
                adapter.setUrlPath(getActivity().getString(listType ? R.string.action_sendmsg_list : R.string.action_receivemsg_list));
                adapter.refresh();
                break;
            case R.id.report:
                // Filters are comma-joined type codes, e.g. codes A, B and C give "A,B,C"; this
                // one joins ten report-related codes.
                String reportTypeStr = PlatformMessageType.DAILYDIRECTORY_START_REMIND + "," +
                        PlatformMessageType.STATED_REPORT_REPORT_REMIND + "," +
                        PlatformMessageType.STATED_RUSHTO_REPORT_REMIND + "," +
                        PlatformMessageType.STATED_REPORT_BACK_REMIND + "," +
                        PlatformMessageType.UN_STATED_REPORT_REPORT_REMIND + "," +
                        PlatformMessageType.UN_STATED_REPORT_BACK_REMIND + "," +
                        PlatformMessageType.SIGN_FILE_REMIND + "," +
                        PlatformMessageType.SHARED_FILE_REMIND + "," +
                        PlatformMessageType.EVALUATE_REPORT_REMIND + "," +
                        PlatformMessageType.EVALUATE_BACK_REMIND;
                adapter.setUrlPath(url);
                adapter.setMessageType(reportTypeStr);
                adapter.refresh();
                break;
            case R.id.issue:
                // Joins three issue-related codes into one filter.
                String issueTypeStr = PlatformMessageType.NEED_DO_ISSUE_REMIND + "," +
                        PlatformMessageType.SERIOUS_ISSUE_REMIND + "," +
                        PlatformMessageType.ISSUE_FEEDBACK_REMIND;
                adapter.setUrlPath(url);
                adapter.setMessageType(issueTypeStr);
                adapter.refresh();
                break;
            case R.id.person:
                // Joins four codes for groups of people into one filter.
                String personTypeStr = PlatformMessageType.RECTIFICATIVE_PERSON_REMIND + "," +
                        PlatformMessageType.POSITIVEINFO_REMIND +
                        "," + PlatformMessageType.IDLEYOUTH_REMIND +
                        "," + PlatformMessageType.ELDERLY_PEOPLE_REMIND;
                adapter.setUrlPath(url);
                adapter.setMessageType(personTypeStr);
                adapter.refresh();
                break;
            case R.id.sendbyperson:
                // A single code; adding "" turns the constant into the String the adapter takes.
                String perTypeStr = PlatformMessageType.GENERAL_MESSAGE + "";
                adapter.setUrlPath(url);
                adapter.setMessageType(perTypeStr);
                adapter.refresh();
                break;
            case R.id.sendmsg_menu_add:
                // Opens an empty compose screen; back returns to this list.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.content_frame, new SendMessageEditFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
        }
        // The superclass result is returned for every item, handled or not.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The logo here closes the activity rather than popping the back stack.
            case R.id.moodlog_icon:
                getActivity().finish();
                break;
            case R.id.moodlog_searchId:
                // Only the outbox shows this icon as compose; in the inbox it is hidden, and the
                // check also ignores any click there.
                if (listType) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.content_frame, new SendMessageEditFragment());
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
                break;
        }
    }
}
