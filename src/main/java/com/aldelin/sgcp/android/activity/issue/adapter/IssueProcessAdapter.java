/*
 * Binds one row per issue log entry. Each row shows the handler, the time and the description as
 * plain text, an optional content line, and a comma-joined list of attachment names. Tapping that
 * list opens a dialog with input disabled and its buttons hidden, listing the same files.
 */
package com.aldelin.sgcp.android.activity.issue.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.aldelin.lib.recycler.adapter.BaseMultiTypeAdapter;
import com.aldelin.lib.recycler.adapter.BaseViewHolder;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.issue.IssueLogNew;
import com.aldelin.sgcp.util.AppHelper;
import com.aldelin.sgcp.widget.attachments.DiscoverIssueAttachmentView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.util.List;

public class IssueProcessAdapter extends BaseMultiTypeAdapter<IssueLogNew,BaseViewHolder> {

    public IssueProcessAdapter(List<IssueLogNew> data) {
        super(R.layout.item_my_event_process,data);
    }

    @Override
    protected void bindItemView(BaseViewHolder viewHolder, IssueLogNew issueLogNew) {
        // All three values are formatted before htmlToPlainText runs. For example, name "A", time
        // "t" and description "d" give "由A于t处理：d".
        viewHolder.setText(R.id.tv_info,AppHelper.htmlToPlainText(String.format("由%s于%s处理：%s",issueLogNew.getDealUserName(),issueLogNew.getDealTime(),issueLogNew.getDealDescription())));
        // Both branches set visibility explicitly because rows are reused, so a hidden line from
        // an earlier entry must be shown again.
        if (TextUtils.isEmpty(issueLogNew.getContent())){
            viewHolder.setVisible(R.id.tv_message,false);
        }else {
            viewHolder.setVisible(R.id.tv_message,true);
            viewHolder.setText(R.id.tv_message,String.format("内容：%s",issueLogNew.getContent()));
        }
        // Declared final so the click listener below can capture this row's list.
        final List<AttachFile> attachFiles = issueLogNew.getThisIssueLogAttachFiles();
        if (attachFiles == null || attachFiles.size() <= 0)
            viewHolder.setVisible(R.id.ll_attach,false);
        else {
            viewHolder.setVisible(R.id.ll_attach,true);
            StringBuilder sb = new StringBuilder();
            // For example, files a.jpg and b.mp3 build "a.jpg,b.mp3,". The list is non-empty in
            // this branch, so substring safely removes the trailing comma.
            for (int i = 0; i < attachFiles.size(); i++) {
                sb.append(attachFiles.get(i).getFileName() + ",");
            }
            viewHolder.setText(R.id.tv_attach,sb.substring(0, sb.length() - 1));

            // The listener is set again on every bind, so a reused row opens the files of the
            // entry it now shows.
            viewHolder.findView(R.id.tv_attach).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAttachmentDialog(attachFiles);
                }
            });
        }
    }

    /**
     * Inflated with no parent and filled from the same list through both addAttachFiles and
     * addRecordings. Input is disabled and the button row is set to GONE, so the dialog only
     * displays the files.
     */
    private void showAttachmentDialog(List<AttachFile> attachFiles) {
        View view = LayoutInflater.from(context).inflate(R.layout.issue_flow_dialog_layout, null);
        DiscoverIssueAttachmentView attachmentView = (DiscoverIssueAttachmentView) view
                .findViewById(R.id.discover_issue_flow_dialog_attachment_viewId);
        attachmentView.disableInput();
        attachmentView.setButtonLayoutVisible(View.GONE);
        attachmentView.addAttachFiles(attachFiles);
        attachmentView.addRecordings(attachFiles);
        DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(context);

        builder.setCustomView(view)
                .setContentPadding((int) context.getResources().getDimension(R.dimen.widget_medium))
                .showCloseIcon()
                .setTitle(context.getString(R.string.attachment))
                .setCancelable(false)
                .build();

        builder.show();
    }
}
