/*
 * Lists locally stored draft issues, showing each draft's subject, occurrence date and content.
 * Tapping the delete text asks for confirmation, deletes the draft through OrganizationDao by its
 * id, then removes it from the list and redraws. Tapping the rest of the row replaces
 * content_frame in the host FragmentActivity with an IssueEditFragment given the draft, and adds
 * that change to the back stack. The list passed in is the one edited, so removals show up in the
 * caller's list too.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.IssueEditFragment;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.bean.issue.IssueCheck;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.storage.OrganizationDao;

import java.util.ArrayList;

public class DraftIssueAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<IssueCheck> issues;

    /**
     * context must be a FragmentActivity, because the row click casts it to reach the support
     * fragment manager.
     */
    public DraftIssueAdapter(Context context, ArrayList<IssueCheck> issues) {
        super();
        this.context = context;
        this.issues = issues;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows.
        return issues == null ? 0 : issues.size();
    }

    @Override
    public Object getItem(int position) {
        return issues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        DraftViewHolder holder = null;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(
                    R.layout.fragment_draftissue_item, null);
            holder = new DraftViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.issue_title);
            holder.timeView = (TextView) view.findViewById(R.id.issue_time);
            holder.deleteView = (TextView) view.findViewById(R.id.issue_delete);
            holder.contentView = (TextView) view.findViewById(R.id.issue_content);
            view.setTag(holder);
        } else {
            holder = (DraftViewHolder) view.getTag();
        }
        // All three texts come from the draft's IssueNew object.
        holder.titleView.setText(issues.get(position).getIssueNew().getSubject());
        holder.timeView.setText(issues.get(position).getIssueNew().getOccurDate());
        holder.contentView.setText(issues.get(position).getIssueNew().getIssueContent());
        holder.deleteView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(context).setMessage(
                        ToastUtil.getString(R.string.delete_issue_draft))
                        .setPositiveButton(ToastUtil.getString(R.string.issue_ok),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // deleteIssueDraft returns a row count; the success toast
                                        // shows only when it is above zero, but the draft is
                                        // removed from the list either way.
                                        OrganizationDao organizationDao = new OrganizationDao(context);
                                        int count = organizationDao.deleteIssueDraft(issues.get(position).getId());
                                        if (count > 0) {
                                            ToastUtil.showToast(ToastUtil.getString(R.string.delete_success), false);
                                        }
                                        // Removes by the position captured at bind time;
                                        // notifyDataSetChanged then rebinds the rows, so rows
                                        // below shift up and capture their new positions.
                                        issues.remove(position);
                                        notifyDataSetChanged();
                                    }
                                }).setNegativeButton(ToastUtil.getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create().show();
            }
        });
        // The whole row opens the editor; the delete text has its own listener for its own taps.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentTransaction transaction = ((FragmentActivity) context)
                        .getSupportFragmentManager().beginTransaction();
                IssueEditFragment fragment = new IssueEditFragment();
                Bundle bundle = new Bundle();
                // The stored draft object itself is passed as issueDetailBean, with Action.Add and
                // a title for the edit screen.
                bundle.putSerializable("issueDetailBean", issues.get(position));
                bundle.putSerializable("action", Action.Add);
                bundle.putString("draftTitle", ToastUtil.getString(R.string.modify_issue_draft));
                fragment.setArguments(bundle);
                transaction.replace(R.id.content_frame, fragment);
                // Putting the transaction on the back stack lets Back remove the editor and show
                // this list again.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
        return view;
    }

    private class DraftViewHolder {
        private TextView titleView;
        private TextView timeView;
        private TextView deleteView;
        private TextView contentView;
    }

}
