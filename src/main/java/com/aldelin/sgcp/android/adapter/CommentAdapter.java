/*
 * Shows a list of CommentLog entries as rows with the commenter's name and the comment text. Row
 * views are recycled through a holder kept in each view's tag. The list is held by reference, so
 * the caller must call notifyDataSetChanged after changing it.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.moodlog.CommentLog;

import java.util.List;

public class CommentAdapter extends BaseAdapter{

	private Context context;
	private List<CommentLog> comments;

	public CommentAdapter(Context context, List<CommentLog> comments) {
		this.context = context;
		this.comments = comments;
	}

	@Override
	public int getCount() {
		return comments.size();
	}

	@Override
	public Object getItem(int position) {
		return comments.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CommentLog item = comments.get(position);
		CommentViewHolder holder = null;
		// A row is inflated only when the list offers no recycled view. Its holder goes into the
		// tag so later binds skip the findViewById lookups.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_moodlog_detail_item, null);
			holder = new CommentViewHolder();
			holder.user = (TextView) convertView.findViewById(R.id.moodlog_detail_user);
			holder.content = (TextView) convertView.findViewById(R.id.moodlog_detail_content);
			convertView.setTag(holder);
		}else {
			holder = (CommentViewHolder) convertView.getTag();
			holder.clear();
		}
		holder.user.setText(item.getCommentUser());
		holder.content.setText(item.getComments());

		return convertView;
	}

	/**
	 * Holds one row's two text views; clear blanks both before a recycled row is filled again.
	 */
	private class CommentViewHolder{
		TextView user;
		TextView content;

		public void clear() {
			this.user.setText(null);
			this.content.setText(null);
		}
	}
}
