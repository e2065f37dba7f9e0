/*
 * Pages work-diary entries into a ListView and lets the user edit or delete each one. PagedAdapter
 * calls loadPage with a page number. loadPage posts the current organization id, page size and
 * sort order, merged with extraParams, to the url set through setUrl, and parses the JSON reply
 * into a GridPage. getView reuses row views through a holder kept in the view tag and wires the
 * edit and delete buttons to ActionClickListener. Delete asks for confirmation, sends the id
 * through the shared requestTask, and drops the row from items.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.workdiary.WorkDiary;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.AbstractEventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.SelectorDrawableTextView;
import com.aldelin.sgcp.widget.dialog.DialogHelper;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkDiaryAdapter extends PagedAdapter<WorkDiary> {
	private Context context;
	private String url;
	/**
	 * Built once in the constructor and reconfigured by deleteRemote for each delete, so every
	 * delete goes through this one sender.
	 */
	public HttpSender requestTask;
	/**
	 * Merged into the query after the defaults, so a key here such as rows or sord replaces the
	 * built-in value.
	 */
	public Map<String, String> extraParams;
	GridPage<WorkDiary> page = null;
	private int requestCode = 51;
	private OnWorkDiaryActionListener listener;

	public interface OnWorkDiaryActionListener {
		void onDelete(String id);
		void onEdit(String id);
	}

	public WorkDiaryAdapter(ListView listView) {
		super(listView);
		this.context = listView.getContext();
		requestTask = new HttpSender(context, HttpClientManager.getInstance()
				.getHttpClient(), url, null, null, false, true, null, -1);
		extraParams = new HashMap<String, String>();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	public List<WorkDiary> getItems() {
		return items;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Blanks the three text fields of a recycled row before getView fills them again.
	 */
	public void clearViewHolder(WorkDiaryViewHolder holder) {
		holder.staffView.setText(null);
		holder.contentView.setText(null);
		holder.timeView.setText(null);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		WorkDiaryViewHolder holder = null;
		final WorkDiary item = items.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_workdiary_item, null);
			holder = new WorkDiaryViewHolder();
			holder.staffView = (TextView) convertView
					.findViewById(R.id.tv_workdiary_staff);
			holder.timeView = (TextView) convertView
					.findViewById(R.id.tv_workdiary_time);
			holder.contentView = (TextView) convertView
					.findViewById(R.id.tv_workdiary_content);
			convertView.setTag(holder);
		} else {
			holder = (WorkDiaryViewHolder) convertView.getTag();
			clearViewHolder(holder);
		}
		convertView.findViewById(R.id.ll_item_bg).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
			    if (listener != null) {
			        listener.onDelete(item.getId());
                }
			}
		});

		holder.staffView.setText(item.getWorkUserName());
		holder.contentView.setText(item.getWorkContent());
		holder.timeView.setText(item.getWorkTime());
		SelectorDrawableTextView stv_workdiary_edit = (SelectorDrawableTextView) convertView
				.findViewById(R.id.selecttv_workdiary_edit);
		SelectorDrawableTextView stv_workdiary_delete = (SelectorDrawableTextView) convertView
				.findViewById(R.id.selecttv_workdiary_delete);
		// The codes 7777 and 8888 only choose a branch in ActionClickListener.onClick. A new
		// listener object on each bind replaces the one left on a recycled row.
		stv_workdiary_edit.setOnClickListener(new ActionClickListener(position, 7777));
		stv_workdiary_delete.setOnClickListener(new ActionClickListener(position, 8888));

		return convertView;
	}

	private class ActionClickListener implements View.OnClickListener {
		int position = -1;
		int action = -1;

		public ActionClickListener(int position, int action) {
			this.position = position;
			this.action = action;
		}

		@Override
		public void onClick(View v) {
			// Edit hands the id straight to the listener. Delete always asks for confirmation
			// first, even when no listener is set, and any other code does nothing.
			switch (action) {
			case 7777: {
				if (listener != null) {
				    listener.onEdit(((WorkDiary) getItem(position)).getId());
                }
			}
				break;
			case 8888:
				confirmDelete(position);
				break;
			}
		}
	}

	private class WorkDiaryViewHolder {
		TextView staffView;
		TextView timeView;
		TextView contentView;
	}

	private void confirmDelete(final int position) {
		final DialogHelper.DialogBuilder builder = new DialogHelper.DialogBuilder(context);
		builder.setTitleResource(R.string.tip);
		builder.setMessageResource(R.string.if_delete);
		builder.setPositiveButton(new DialogHelper.DialogBuilder.ButtonClickListener() {
			@Override
			public boolean onButtonClick(View view) {
				// The item is read by position when the user confirms, not when the dialog opened,
				// so the entry deleted is whichever one sits at that index at that moment.
				String ids = getItems().get(position).getId();
				deleteRemote(ids);
				// The row is removed locally whatever the server answers; a failed delete only
				// shows the error toast from recordError.
				items.remove(position);
				notifyDataSetChanged();
				return false;
			}
		});

		builder.setNegativeButton(new DialogHelper.DialogBuilder.ButtonClickListener() {
			@Override
			public boolean onButtonClick(View view) {
				builder.hideKeyboardAndDismiss();
				return false;
			}
		});
		builder.show();
	}

	private void deleteRemote(String id) {
		Map<String, String> keyValues = new HashMap<String, String>();
		// Sent as selectedIds, one id per request.
		keyValues.put("selectedIds", "" + id);
		requestTask.configure(
				context.getString(R.string.action_workdiary_delete),
				ParamEncoder.encode(keyValues), false, true, new AbstractEventRecorder() {
					@Override
					public void recordError(String message, int... what) {
						ToastUtil.show(message, false);
					}

					@Override
					public void recordEvent(String message, int... what) {
						ToastUtil.show("删除成功！", false);
					}
				}, 8888);
		HttpClientManager.getInstance().sendRequest(requestTask);
	}

	public void setListener(OnWorkDiaryActionListener listener) {
		this.listener = listener;
	}

	@Override
	public GridPage<WorkDiary> loadPage(int pageNo) {
		GridPage<WorkDiary> result = null;
		Map<String, String> params = new HashMap<String, String>();
		// With no current organization, the request carries no organization filter.
		if (CommonVariable.CURRENTORGLIST.getCurrentOrg() != null) {
			params.put("organization.id",
					CommonVariable.CURRENTORGLIST.getCurrentOrg().getId() + "");
		}
		params.put("page", pageNo + "");
		// Fixed page size of 15, with the highest id first.
		params.put("rows", "15");
		params.put("sidx", "id");
		params.put("sord", "desc");
		if (extraParams != null) {
			params.putAll(extraParams);
		}
		HttpSender sender = new HttpSender(context, HttpClientManager
				.getInstance().getHttpClient(), this.url,
				ParamEncoder.encode(params), null, false, false, null, 0);
		// doPost returns the reply body directly, so this call blocks until the request finishes.
		String jsonString = sender.doPost();
		if (jsonString != null && !jsonString.equals("")) {
			Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
			try {
				Type type = new TypeToken<GridPage<WorkDiary>>() {
				}.getType();
				result = gson.fromJson(jsonString, type);
				page = result;
			} catch (JsonSyntaxException ex) {
				ToastUtil.show(R.string.error_msg_invalid, false);
			}
		}
		// The page field is returned instead of result, so an empty or unparseable reply gives
		// back the last page that parsed, or null if none has.
		return page;
	}

	public void setRequestCode(int requestCode) {
		this.requestCode = requestCode;
	}

	@Override
	public int getCount() {
		return items.size();
	}
}
