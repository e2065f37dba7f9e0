/*
 * Shows a paged list of platform messages, one row per PlatformMessage, and opens a detail screen
 * when a row is tapped. loadPage fetches one page of JSON from urlPath, with an optional type
 * filter and newest-first sorting. getView binds each loaded item into a recycled row through a
 * MessageHolder kept in the row's tag. setUrlPath, and optionally setMessageType and setListType,
 * should be called before pages load or rows are drawn, because the query and the row and detail
 * behaviour read those fields.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.fragment.MessageDetailFragment;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.platformmsg.PlatformMessage;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class MessageListAdapter extends PagedAdapter<PlatformMessage> {
	/**
	 * Reassigned on every getView call; it only ever refers to the holder of the row being bound
	 * at that moment.
	 */
	private MessageHolder holder = null;
	private String urlPath = "";
	private Context context;
	private String messageType = null;
	/**
	 * When true, the unread dot is hidden on every row and the flag is also passed on to the
	 * detail fragment.
	 */
	private boolean listType;
	/**
	 * Shared by all rows; parse also updates this format's internal calendar, which getView then
	 * reads back.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	public MessageListAdapter(ListView lv) {
		super(lv);
		this.context = lv.getContext();
	}

	public int getCount() {

		// items comes from PagedAdapter and may still be null before the first page arrives, so a
		// count of zero is reported then.
		return items == null ? 0 : items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// On a row's first use the layout is inflated and its child views are cached in the tag,
		// so recycled rows skip findViewById.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_receive_message_item, null);
			holder =  new MessageHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.msg_title);
			holder.timeView = (TextView) convertView.findViewById(R.id.msg_time);
			holder.senderView = (TextView) convertView.findViewById(R.id.msg_sender);
			holder.detailView = (TextView) convertView.findViewById(R.id.msg_detail);
			holder.dotView = (ImageView) convertView.findViewById(R.id.img_dot);
			holder.attachmentView = (ImageView) convertView.findViewById(R.id.img_attachment);
			holder.starView = (ImageView) convertView.findViewById(R.id.img_star);

			convertView.setTag(holder);
		} else {
			holder = (MessageHolder) convertView.getTag();
		}

		holder.titleView.setText(items.get(position).getTitle());
		holder.detailView.setText(items.get(position).getContent());
		// Cleared first so a recycled row never keeps the previous message's date when this
		// message has none or its date fails to parse.
		holder.timeView.setText("");
		if (items.get(position).getSendDate() != null
				&& items.get(position).getSendDate().trim().length() > 0) {
			try {
				dateFormat.parse(items.get(position).getSendDate());
				// After parse, the format's calendar holds the parsed fields; MONTH is zero-based,
				// so a March timestamp gives 2 and the text shows 3月 followed by the day.
				Calendar c = dateFormat.getCalendar();
				holder.timeView.setText((c.get(Calendar.MONTH) + 1) + "月"
						+ c.get(Calendar.DAY_OF_MONTH) + "日");
			} catch (ParseException e) {
				e.printStackTrace();
			}

		}
		holder.senderView.setText(items.get(position).getSenderName());

		if (items.get(position).getHasAttachFiles()) {
			holder.attachmentView.setVisibility(View.VISIBLE);
		} else {
			holder.attachmentView.setVisibility(View.GONE);
		}

		// A read state of 0 marks the message unread; INVISIBLE rather than GONE keeps the dot's
		// space, so the row layout does not shift.
		if (items.get(position).getReadState() == 0) {
			holder.dotView.setVisibility(View.VISIBLE);
		} else {
			holder.dotView.setVisibility(View.INVISIBLE);
		}

		// Overrides the read-state choice made just above.
		if(listType){
			holder.dotView.setVisibility(View.GONE);
		}

		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
					// Assumes the list sits in a FragmentActivity; the whole loaded list and the
					// tapped position are passed so the detail screen can move between messages.
					FragmentManager sfm=((FragmentActivity)context).getSupportFragmentManager();
					FragmentTransaction transaction =sfm.beginTransaction();
					MessageDetailFragment fragment=new MessageDetailFragment();
					Bundle bundle=new Bundle();
					bundle.putSerializable("platformMessages", (ArrayList)items);
					bundle.putInt("currentPosition", position);
					bundle.putBoolean("listType",listType);
					fragment.setArguments(bundle);
					transaction.replace(R.id.content_frame,fragment);
					// Added to the back stack so that Back returns to this list.
					transaction.addToBackStack(null);
					transaction.commit();
			}
		});
		return convertView;

	}

	private class MessageHolder {
		private TextView titleView;
		private TextView timeView;
		private TextView senderView;
		private TextView detailView;
		private ImageView dotView;
		private ImageView attachmentView;
		private ImageView starView;
	}

	@Override
	public GridPage<PlatformMessage> loadPage(int page) {
		Gson gson = new GsonBuilder()
		.setDateFormat("yyyy-MM-dd")
		.create();
		String typeStr="";
		if(messageType == null){
			typeStr ="";
		}else{
			typeStr="&messageTypes="+messageType;
		}
		// With page 2 and type T the query becomes ?page=2&messageTypes=T&sidx=senddate&sord=desc;
		// without a type the messageTypes part is left out.
		String url = urlPath + "?page="+page+typeStr+"&sidx=senddate&sord=desc";

		// doGet returns the response body itself, which is parsed right below.
		String str = new HttpSender((Activity)context, HttpClientManager.getInstance().getHttpClient(), url, null, null, false,
				false, null, 0).doGet();

		GridPage<PlatformMessage>data = null;
		try {
			data = gson.fromJson(str, new TypeToken<GridPage<PlatformMessage>>() {
			}.getType());
		} catch (Exception e) {
			// Any exception thrown while parsing results in a null page.
			if(e!=null)e.printStackTrace();
			data = null;
		}
		return data;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public void setUrlPath(String urlPath) {
		this.urlPath = urlPath;
	}

	public void setListType(boolean listType) {
		this.listType = listType;
	}
}
