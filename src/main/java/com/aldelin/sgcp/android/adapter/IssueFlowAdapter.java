/*
 * Renders the handling history of an issue. Each IssueLogNew row shows who handled it, when and
 * what was done, the message left, and the names of any attachments. Tapping the attachment names
 * opens a read-only dialog that lists those files. Rows are recycled through a holder in the
 * view's tag, and every shown field is set again on each bind, so nothing carries over from a
 * recycled row.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.AttachFile;
import com.aldelin.sgcp.bean.issue.IssueLogNew;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.widget.attachments.DiscoverIssueAttachmentView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.util.List;

public class IssueFlowAdapter extends BaseAdapter{

	private Context context;
	private List<IssueLogNew> issueLogs;
	
	public IssueFlowAdapter(Context context, List<IssueLogNew> issueLogs) {
		this.context = context;
		this.issueLogs = issueLogs;
	}

	@Override
	public int getCount() {
		return issueLogs.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, boxed, not the IssueLogNew entry.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		IssueFlowViewHolder viewHolder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.issue_flow_layout_item, null);
			viewHolder = new IssueFlowViewHolder();
			viewHolder.title = (TextView) convertView.findViewById(R.id.title);
			viewHolder.message = (TextView) convertView.findViewById(R.id.message);
			viewHolder.annex = (TextView) convertView.findViewById(R.id.annex);
			convertView.setTag(viewHolder);
		}else{
			viewHolder = (IssueFlowViewHolder) convertView.getTag();
		}
		
		// Joins the handler name, the localized "in" string, the time and the description, then
		// passes the result through Html.fromHtml. Any markup in these strings is rendered rather
		// than shown literally.
		String html = issueLogs.get(position).getDealUserName() +ToastUtil.getString(R.string.in)
				+ issueLogs.get(position).getDealTime()+issueLogs.get(position).getDealDescription();
		viewHolder.title.setText(Html.fromHtml(html));
		
		String message = issueLogs.get(position).getContent();
		// A null or empty message shows the no-message text instead of the message prefix with
		// nothing after it.
		if (message != null && !message.equals("")) {
			viewHolder.message.setText(ToastUtil.getString(R.string.leave_message)+message);
		}else {
			viewHolder.message.setText(ToastUtil.getString(R.string.leave_no_message));
		}
		// Lets a long message scroll inside its own TextView.
		viewHolder.message.setMovementMethod(ScrollingMovementMethod.getInstance());
		
		final List<AttachFile> attachFiles = issueLogs.get(position).getThisIssueLogAttachFiles();
		if (attachFiles != null && attachFiles.size()>0) {
			viewHolder.annex.setVisibility(View.VISIBLE);
			// Each name is appended with a comma after it, then the last comma is cut off. For
			// files a.jpg and b.mp3 the text becomes "a.jpg,b.mp3". The size check above ensures
			// the builder is never empty when substring runs.
			StringBuilder stringBuilder = new  StringBuilder();
			for (int i = 0; i < attachFiles.size(); i++) {
				stringBuilder.append(attachFiles.get(i).getFileName()+",");
			}
			String name = stringBuilder.substring(0, stringBuilder.length() - 1);
			viewHolder.annex.setText(name);
		}else {
			viewHolder.annex.setVisibility(View.GONE);
		}

		// Set on every bind. The final list captured here belongs to the row now shown, so a
		// recycled view opens the right files.
		viewHolder.annex.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showAttachmentDialog(attachFiles);
			}
		}); 
		
		return convertView;
	}
	
	/**
	 * 显示附件
	 */
	private void showAttachmentDialog(List<AttachFile> attachFiles) {
		// Builds the dialog content. The attachment view is made read-only with its button row
		// hidden, and the same list is passed to both addAttachFiles and addRecordings.
		View view = LayoutInflater.from(this.context).inflate(
				R.layout.issue_flow_dialog_layout, null);
		DiscoverIssueAttachmentView attachmentView = (DiscoverIssueAttachmentView) view
				.findViewById(R.id.discover_issue_flow_dialog_attachment_viewId);
		attachmentView.disableInput();
		attachmentView.setButtonLayoutVisible(View.GONE);
		attachmentView.addAttachFiles(attachFiles);
		// 文件列表
		attachmentView.addRecordings(attachFiles);

		DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(
				this.context);
		// Content padding is the widget_medium dimension cut to whole pixels; build() runs before
		// show() on the same builder.
		builder.setCustomView(view)
				.setContentPadding(
						(int) context.getResources().getDimension(
								R.dimen.widget_medium))
				.showCloseIcon()
				.setTitle(context.getString(R.string.attachment))
				.setCancelable(false).build();
		builder.show();
	}

	/**
	 * Holds the title, message and attachment-name views of one row.
	 */
	class IssueFlowViewHolder{
		public TextView title;
		public TextView message;
		public TextView annex;
	}
}
