/*
 * Shows a paged list of service records; each row can be opened, edited, given a log entry or
 * deleted. loadPage posts the current organisation, paging and sort fields, plus any extra
 * parameters, to actionUrl and parses the result as a GridPage of ServiceRecord. Row actions go
 * through RecordClickListener. Edit, add-log and row taps go to the ServiceRecordListener set by
 * the caller, while delete asks for confirmation, sends the delete request and removes the row
 * locally. setRequestParams must be called before a page loads, since loadPage reads actionUrl.
 */
package com.aldelin.sgcp.android.adapter;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.bean.ServiceRecord;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.util.HashMap;
import java.util.Map;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ServiceRecordAdapter extends PagedAdapter<ServiceRecord> {
	private Context context;
	private ServiceRecordListener listener;
	private String actionUrl;
	/**
	 * Merged into the request after the default fields, so any of its keys replace them.
	 */
	private HashMap<String, String> extraParams;

	public ServiceRecordAdapter(ListView lv) {
		super(lv);
		this.context = lv.getContext();
	}

	/**
	 * As a side effect of each count query, the ListView is disabled while the list is empty and
	 * enabled again once items exist.
	 */
	public int getCount() {
		if (items.size() <= 0) {
			listView.setEnabled(false);
		} else {
			listView.setEnabled(true);
		}
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		// Replaced in both branches below.
		RecordHolder holder = new RecordHolder();

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.fragment_service_record_item, null);
			holder = new RecordHolder();
			holder.titleView = (TextView) convertView.findViewById(R.id.service_record_title);
			holder.timeView = (TextView) convertView.findViewById(R.id.service_record_time);
			holder.contentView = (TextView) convertView.findViewById(R.id.service_record_content);
			holder.orgView = (TextView) convertView.findViewById(R.id.service_record_org);
			holder.deleteView = (TextView) convertView.findViewById(R.id.service_record_delete);
			holder.editView = (TextView) convertView.findViewById(R.id.service_record_edit);
			holder.addLogView = (TextView) convertView.findViewById(R.id.service_record_add_log);
		} else {
			holder = (RecordHolder) convertView.getTag();
		}

		// Set on every bind; for a recycled view it stores the same holder again.
		convertView.setTag(holder);
		holder.titleView.setText(items.get(position).getServiceObjects());
		holder.contentView.setText(items.get(position).getServiceContent());
		// The date is turned into text by string concatenation, so a null date shows as "null".
		holder.timeView.setText(items.get(position).getOccurDate() + "");
		// Requires every record to carry an organization.
		holder.orgView.setText(items.get(position).getOrganization().getOrgName());
		// New listeners on each bind capture this row's position; all three use one class that
		// branches on the clicked view's id.
		holder.deleteView.setOnClickListener(new RecordClickListener(position));
		holder.editView.setOnClickListener(new RecordClickListener(position));
		holder.addLogView.setOnClickListener(new RecordClickListener(position));
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onRecordClick(items.get(position));
				}

			}
		});
		return convertView;
	}

	/**
	 * Only the positive button deletes; the negative button just dismisses the dialog.
	 */
	private void showDeleteDialog(final int position) {
		DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Must run before items.remove: deleteRecord reads the id at this position, and
				// after removal the position would point at the next record.
				deleteRecord(position);
				// The row is removed at once, without waiting for the server's reply; success or
				// failure is reported only by a toast.
				items.remove(position);
				notifyDataSetChanged();
			}
		};
		DialogInterface.OnClickListener noClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		};
		new AlertDialog.Builder(context).setMessage(context.getString(R.string.if_delete))
				.setPositiveButton(context.getString(R.string.confirm), clickListener)
				.setNegativeButton(context.getString(R.string.cancel), noClickListener).create()
				.show();
	}

	private void deleteRecord(int position) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("recordIds", items.get(position).getId() + "");

		// Handed to HttpClientManager.sendRequest; the EventRecorder callbacks show either a
		// success toast or the server's error text.
		HttpClientManager.init(context).sendRequest(new HttpSender(context, HttpClientManager.getInstance().getHttpClient(),
				context.getString(R.string.action_service_record_delete),
				ParamEncoder.encode(params), null, false, true, new EventRecorder() {
			@Override
			public void recordEvent(final String jsonData,
									final int... requestCode) {
				ToastUtil.show("删除成功！", false);

			}

			@Override
			public void recordError(final String error,
									final int... requestCode) {
				ToastUtil.show(error, false);

			}
		}, 0));
	}

	public void setListener(ServiceRecordListener listener) {
		this.listener = listener;
	}

	private class RecordClickListener implements View.OnClickListener {
		/**
		 * Holds -1 until the constructor sets it; every instance is created with a row position.
		 */
		private int position = -1;

		public RecordClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.service_record_edit:
				if (listener != null) {
					listener.onEdit(items.get(position));
				}
				break;
			case R.id.service_record_add_log:
				if (listener != null) {
					listener.onAddLog(items.get(position));
				}
				break;
			case R.id.service_record_delete:
				// Delete does not go through the listener; the adapter handles it itself.
				showDeleteDialog(position);
				break;
			}

		}

	}

	private class RecordHolder {
		TextView titleView;
		TextView timeView;
		TextView contentView;
		TextView orgView;
		TextView deleteView;
		TextView editView;
		TextView addLogView;
	}

	/**
	 * Implemented by the screen that hosts the list; each method receives the record of the tapped
	 * row.
	 */
	public interface ServiceRecordListener {
		public void onRecordClick(ServiceRecord record);

		void onEdit(ServiceRecord serviceRecord);

		public void onAddLog(ServiceRecord record);
	}

	@Override
	public GridPage<ServiceRecord> loadPage(int page) {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		// Requires a current organisation to be set.
		urlParams.put("serviceRecordVo.organization.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId()
				+ "");
		urlParams.put("page", "" + page);
		urlParams.put("sidx", "id");
		urlParams.put("sord", "desc");
		// For page 3 this sends page=3, rows=15, sidx=id and sord=desc; a "rows" entry in
		// extraParams would replace the 15.
		urlParams.put("rows", "15");
		if (extraParams != null)
			urlParams.putAll(extraParams);
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

		// doPost returns the response body itself, which is parsed below.
		String str = new HttpSender(context, HttpClientManager.getInstance().getHttpClient(),
				actionUrl, ParamEncoder.encode(urlParams), null, false, false,
				null, 0).doPost();

		GridPage<ServiceRecord> loadedPage = null;
		try {
			loadedPage = gson.fromJson(str,
					new TypeToken<GridPage<ServiceRecord>>() {
					}.getType());
		} catch (Exception e) {
			// Any exception thrown while parsing results in a null page.
			e.printStackTrace();
			loadedPage = null;
		}
		return loadedPage;
	}

	/**
	 * Both values are stored as given; a null map simply adds no extra parameters.
	 */
	public void setRequestParams(String actionUrl, HashMap<String, String> extraParams) {
		this.actionUrl = actionUrl;
		this.extraParams = extraParams;
	}
}
