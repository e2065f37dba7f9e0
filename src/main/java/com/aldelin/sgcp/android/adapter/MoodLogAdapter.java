/*
 * Lists mood logs page by page on top of PagedAdapter. loadPage posts paging parameters to the
 * configured url and parses the JSON reply. getView binds each log's title, date, place and up to
 * two comment previews. The mode decides both the parse and the row. Modes 83 and 1234 parse logs.
 * Mode 2345 parses comments and turns each one into a log-shaped row. In getView, mode 83 shows
 * edit and delete, 2345 hides the action and comment areas, and any other mode shows a comment
 * button.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.MoodCommentActivity;
import com.aldelin.sgcp.android.activity.MoodLogCommDetailActivity;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.moodlog.CommentLog;
import com.aldelin.sgcp.bean.moodlog.PeopleLog;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.SelectorDrawableTextView;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

public class MoodLogAdapter extends PagedAdapter<PeopleLog>{
	
	/**
	 * One sender serves every page; loadPage reconfigures it with the current url and parameters
	 * before each post.
	 */
	public HttpSender loader;
	/**
	 * Shared across loads. loadPage overwrites page, sidx and sord each time, so any other keys
	 * the caller puts here go out with every request.
	 */
	public HashMap<String, String> params;
	private String url;
	private GridPage<PeopleLog> pageResult;
	private Context context;
	/**
	 * The default mode. For a mode other than 83, 1234 or 2345, loadPage returns whatever
	 * pageResult last held, which is null before any successful parse.
	 */
	private int mode = 83;
	private AlertDialog.Builder deleteDialog;

	private MoodLogListener listener;

	public void setListener(MoodLogListener listener) {
		this.listener = listener;
	}

	public MoodLogAdapter(ListView listView) {
		super(listView);
		context = listView.getContext();
		// url is still null here. setUrl must be called before the first load, because loadPage
		// passes this.url to configure.
		loader = new HttpSender(context, HttpClientManager.getInstance()
				.getHttpClient(), url, null, null, false, true, null,
				new int[] { -1 });
		params = new HashMap<String, String>();
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Called from PagedAdapter's background task, so the blocking doPost runs off the main thread.
	 * It asks for the given page, sorted by id descending.
	 */
	@Override
	public GridPage<PeopleLog> loadPage(int index) {
		params.put("page", "" + index);
		params.put("sidx", "id");
		params.put("sord", "desc");
		loader.configure(this.url, ParamEncoder.encode(params), false, true, null,
				-1);
		String data = loader.doPost();
		switch (this.mode) {
		case 83:
		case 1234:
			try {
				// Dates in the JSON are parsed as yyyy-MM-dd. On a syntax error a toast is shown
				// and pageResult keeps its previous value.
				pageResult = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd")
						.create()
						.fromJson(data,new TypeToken<GridPage<PeopleLog>>() {
								}.getType());
			} catch (JsonSyntaxException e) {
				ToastUtil.showToast(R.string.error_msg_invalid, false);
			}

			break;
		case 2345:
			// comment list: each comment is shown through its log
			try {
				GridPage<CommentLog> commentPage = new GsonBuilder()
						.setDateFormat("yyyy-MM-dd")
						.create()
						.fromJson(
								data,
								new TypeToken<GridPage<CommentLog>>() {
								}.getType());
				// Each comment becomes a row by overwriting fields of its embedded PeopleLog.
				// Contents become the comment text, address becomes the log's belonger, the
				// publish date becomes the comment time, and the id becomes the comment's logId.
				// Page, records and total are copied from the comment page, so PagedAdapter's
				// end-of-list check sees the real counts.
				pageResult = new GridPage<PeopleLog>();
				for (int i = 0; i < commentPage.getRows().size(); i++) {
					CommentLog comment = commentPage.getRows().get(i);
						comment.getPeopleLog().setContents(comment.getComments());
						comment.getPeopleLog()
							.setAddress(comment.getPeopleLog().getBelonger());
						comment.getPeopleLog().setPublishDate(comment.getCommentTime());
						comment.getPeopleLog().setId(comment.getLogId());
					pageResult.getRows().add(comment.getPeopleLog());
				}
				pageResult.setPage(index);
				pageResult.setRecords(commentPage.getRecords());
				pageResult.setTotal(commentPage.getTotal());
			} catch (JsonSyntaxException e) {
				ToastUtil.showToast(R.string.error_msg_invalid, false);
			}
			break;
		default:
			break;
		}
		return pageResult;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// getItem returns the PeopleLog from the inherited items list.
		final PeopleLog item = (PeopleLog) getItem(position);
		MoodLogViewHolder hoder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_moodlog_item, null);
			hoder = new MoodLogViewHolder();
			hoder.title = (TextView) convertView.findViewById(R.id.moodlog_title);
			hoder.time = (TextView) convertView.findViewById(R.id.moodlog_time);
			hoder.place = (TextView) convertView.findViewById(R.id.moodlog_place);
			hoder.commentNum = (TextView) convertView.findViewById(R.id.moodlog_comment_num);
			hoder.content = (TextView) convertView.findViewById(R.id.moodlog_content);
			hoder.commentAuthorOne = (TextView) convertView.findViewById(R.id.moodlog_comment_author_one);
			hoder.commentOne = (TextView) convertView.findViewById(R.id.moodlog_comment_one);
			hoder.commentAuthorTwo = (TextView) convertView.findViewById(R.id.moodlog_comment_author_two);
			hoder.commentTwo = (TextView) convertView.findViewById(R.id.moodlog_comment_two);
			convertView.setTag(hoder);
		}else {
			hoder = (MoodLogViewHolder) convertView.getTag();
			// Recycled rows are blanked first. Fields this item does not set, such as the second
			// comment preview, then cannot show the previous row's text.
			hoder.clear();
		}

		final View content = convertView.findViewById(R.id.moodlog_item_bg);
		// setListener must be called before rows are tapped. The tap passes the log id.
		content.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onItemClick(item.getId());
			}
		});
		hoder.title.setText(item.getTitle());
		hoder.content.setText(item.getContents());
		// Shows the publish date as yyyy-MM-dd; a new formatter is created on each bind.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		hoder.time.setText(format.format(item.getPublishDate()));
		hoder.place.setText(item.getAddress());

		View hiddenDividerLine = convertView
				.findViewById(R.id.hidden_divider_line);
		View moodlogLayout = convertView.findViewById(R.id.moodlog_layout);
		View titleDivider = convertView.findViewById(R.id.moodlog_line);
		View commentLayout = convertView
				.findViewById(R.id.moodlog_comment_view_layout);
		// Mode 2345 rows keep only title, content, time and place. Everything below is hidden and
		// the method returns early, so the buttons and previews are never bound.
		if (mode == 2345) {
			titleDivider.setVisibility(View.GONE);
			commentLayout.setVisibility(View.GONE);
			moodlogLayout.setVisibility(View.GONE);
			hiddenDividerLine.setVisibility(View.GONE);
			return convertView;
		}

		// Restores the views a recycled mode-2345 row may have hidden.
		titleDivider.setVisibility(View.VISIBLE);
		commentLayout.setVisibility(View.VISIBLE);
		moodlogLayout.setVisibility(View.VISIBLE);
		hiddenDividerLine.setVisibility(View.VISIBLE);

		SelectorDrawableTextView edit = (SelectorDrawableTextView) convertView
				.findViewById(R.id.moodlog_edit);
		SelectorDrawableTextView comment = (SelectorDrawableTextView) convertView
				.findViewById(R.id.moodlog_comment);
		SelectorDrawableTextView delete = (SelectorDrawableTextView) convertView
				.findViewById(R.id.moodlog_delete);
		// Mode 83 offers edit and delete. Every other mode offers only comment.
		if (mode == 83) {
			edit.setVisibility(View.VISIBLE);
			edit.setOnClickListener(new ActionClickListener(position,
					7777));
			delete.setVisibility(View.VISIBLE);
			delete.setOnClickListener(new ActionClickListener(position, 8888));
			comment.setVisibility(View.GONE);
		} else {
			edit.setVisibility(View.GONE);
			delete.setVisibility(View.GONE);
			// Commenting is disabled on the current user's own logs, and the button text says so.
			if (((PeopleLog) this.getItem(position)).getCreateUser().equals(
					ToastUtil.getCurrentUser())) {
				comment.setEnabled(false);
				comment.setText(R.string.moodlog_cannot_comment);
			} else {
				comment.setEnabled(true);
				comment.setText(R.string.comment);
			}
			comment.setVisibility(View.VISIBLE);
			comment.setOnClickListener(new ActionClickListener(position,
					9999));
		}

		// With no comments, all four preview views are hidden. Otherwise all four are shown, and
		// with a single comment the second pair stays empty from the clear above. The count text
		// is built from the "all" string, the number and the unit string.
		if (item.getCommentNums() < 1) {
			hoder.commentNum.setText(ToastUtil.getString(R.string.no_comment));
			hideComments(hoder);
		} else {
			hoder.commentNum.setText(ToastUtil.getString(R.string.all) + item.getCommentNums() + ToastUtil.getString(R.string.commnet_number));
			showComments(hoder);
			final List<CommentLog> comments = ((PeopleLog) getItem(position)).getComments();
			if (comments != null) {
				if (comments.size() == 1) {
					hoder.commentAuthorOne.setText(comments.get(0).getCommentUser()+" :");
					hoder.commentOne.setText(comments.get(0).getComments());
				}
				if (comments.size() >= 2) {
					hoder.commentAuthorOne.setText(comments.get(0).getCommentUser()+" :");
					hoder.commentOne.setText(comments.get(0).getComments());
					hoder.commentAuthorTwo.setText(comments.get(1).getCommentUser()+" :");
					hoder.commentTwo.setText(comments.get(1).getComments());
				}
			}
			// Opens the comment detail screen with the preview list as an extra. The cast needs
			// the list's runtime class to be Serializable.
			commentLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent commentDetail = new Intent();
					commentDetail.putExtra("commentInfo",
							(Serializable) comments);
					commentDetail.setClass(context, MoodLogCommDetailActivity.class);
					context.startActivity(commentDetail);
				}
			});
		}
		
		return convertView;
	}

	/**
	 * Click handler for the row buttons. It keeps the row position from bind time and an action
	 * code: 7777 edit, 8888 delete, 9999 comment.
	 */
	private class ActionClickListener implements View.OnClickListener {

		int position = -1;
		int action = -1;

		public ActionClickListener(int position, int action) {
			this.position = position;
			this.action = action;
		}
		@Override
		public void onClick(View v) {
			switch (this.action) {
			case 7777:
				listener.onEdit(((PeopleLog) getItem(position)).getId());
				break;
			case 8888:
				// Delete asks for confirmation first. On confirm, the request is queued and the
				// row is removed from items at once, without waiting for the server's reply. A
				// failed request only shows a toast.
				deleteDialog = new AlertDialog.Builder(context)
						.setTitle(R.string.tip)
						.setMessage(R.string.if_delete)
						.setPositiveButton(R.string.canfirm,
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0,
											int arg1) {
										deleteLog(((PeopleLog) getItem(position)).getId());
										items.remove(position);
										notifyDataSetChanged();
									}
								}).setNegativeButton(R.string.cancel, null);

				deleteDialog.show();
				break;
				
			case 9999:
				PeopleLog log = (PeopleLog) MoodLogAdapter.this.getItem(position);
				Intent intent = new Intent(context,MoodCommentActivity.class);
				// NO_HISTORY keeps the comment screen off the back stack once the user leaves it.
				intent.setFlags (Intent.FLAG_ACTIVITY_NO_HISTORY);
				intent.putExtra("logId", log.getId());
				intent.putExtra("title", log.getTitle());
				context.startActivity(intent);
				break;
			default:
				break;
			}
		}
	
	}
	
	private void deleteLog(String logId) {
		// Uses its own params and sender, so the ones loadPage works with stay untouched.
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("logIds", "" + logId);
		HttpSender loader = new HttpSender(context, HttpClientManager.getInstance()
				.getHttpClient(), null, null, null, false, true, null,
				new int[] { -1 });
		// The endpoint comes from a string resource. Only recordError reports anything, as a toast
		// of the server message.
		loader.configure(context.getString(R.string.action_moodlog_delete),
				ParamEncoder.encode(params), false, true, new EventRecorder() {
					@Override
					public void recordEvent(String message,
							int... successOrFailureEventLabelId) {
					}

					@Override
					public void recordError(String message,
							int... errorEventLabelId) {
						ToastUtil.showToast(message, false);
					}
				}, 8888);
		// Hands the request to the shared client and returns without waiting.
		HttpClientManager.getInstance().sendRequest(loader);
	}
	
	/**
	 * hideComments and showComments switch all four preview views together.
	 */
	private void hideComments(MoodLogViewHolder hoder) {
		hoder.commentAuthorOne.setVisibility(View.GONE);
		hoder.commentAuthorTwo.setVisibility(View.GONE);
		hoder.commentOne.setVisibility(View.GONE);
		hoder.commentTwo.setVisibility(View.GONE);
	}

	private void showComments(MoodLogViewHolder hoder) {
		hoder.commentAuthorOne.setVisibility(View.VISIBLE);
		hoder.commentAuthorTwo.setVisibility(View.VISIBLE);
		hoder.commentOne.setVisibility(View.VISIBLE);
		hoder.commentTwo.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Callbacks for row taps and the edit button; both receive the log id.
	 */
	public interface MoodLogListener{
		void onItemClick(String moodlogId);
		void onEdit(String moodlogId);
	}
	
	private class MoodLogViewHolder{
		TextView title;
		TextView content;
		TextView time;
		TextView place;
		TextView commentNum;

		TextView commentAuthorOne;
		TextView commentOne;
		TextView commentAuthorTwo;
		TextView commentTwo;

		/**
		 * Blanks every text view of a reused row before the new item is bound.
		 */
		public void clear() {
			title.setText(null);
			content.setText(null);
			time.setText(null);
			place.setText(null);
			commentNum.setText(null);

			commentAuthorOne.setText(null);
			commentOne.setText(null);
			commentAuthorTwo.setText(null);
			commentTwo.setText(null);
		}
	}

}
