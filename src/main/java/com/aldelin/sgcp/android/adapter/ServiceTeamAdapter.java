/*
 * Shows a paged list of service team members, with actions to edit a member or to delete one after
 * confirmation. loadPage posts the organisation, paging and sort fields, plus extraParams, to
 * actionUrl and keeps the parsed result in the page field. Row taps and the two action buttons are
 * routed through TeamActionListener and the caller's TeamMemberListener. Deletes reuse the shared
 * request object, which is configured for each call and sent through HttpClientManager.
 * setRequestParams or setActionUrl must be called before loadPage.
 */
package com.aldelin.sgcp.android.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import com.aldelin.sgcp.bean.ServiceTeamMember;
import com.aldelin.sgcp.util.CommonVariable;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.SelectorDrawableTextView;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServiceTeamAdapter extends PagedAdapter<ServiceTeamMember> {
	private String actionUrl;
	private Context context;
	private TeamMemberListener listener;
	/**
	 * Holds the last successfully parsed page; it is returned again when a later load gets an
	 * empty body or bad JSON.
	 */
	GridPage<ServiceTeamMember> page = null;
	private int pageSize = 51;
	private SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
	private AlertDialog.Builder deleteDialog;
	/**
	 * Built once in the constructor and reconfigured for each delete.
	 */
	public HttpSender request;
	/**
	 * Starts as an empty map; setRequestParams replaces it with the caller's map, which may be
	 * null.
	 */
	public Map<String, String> extraParams;

	public ServiceTeamAdapter(ListView lv) {
		super(lv);
		request = new HttpSender(context, HttpClientManager.getInstance().getHttpClient(), actionUrl,
				null, null, false, true, null, -1);
		extraParams = new HashMap<String,String>();
		this.context = lv.getContext();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	public void setActionUrl(String actionUrl) {
		this.actionUrl = actionUrl;
	}

	/**
	 * Blanks a recycled row so no text from the previous member remains when the new member has
	 * null fields.
	 */
	public void clearHolder(TeamHolder holder) {
		holder.nameView.setText(null);
		holder.areaView.setText(null);
		holder.mobileView.setText(null);
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		final ServiceTeamMember item = items.get(position);
		// Used only when the view is first inflated; for a recycled view the holder stored in its
		// tag replaces it.
		TeamHolder holder = new TeamHolder();
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.fragment_service_team_member_item, null);
			holder.nameView = (TextView) view.findViewById(R.id.serviceteam_member_name);
			holder.areaView = (TextView) view.findViewById(R.id.serviceteam_member_area);
			holder.mobileView = (TextView) view.findViewById(R.id.serviceteam_member_mobile);

			view.setTag(holder);
		} else {
			holder = (TeamHolder) view.getTag();
			clearHolder(holder);
		}

		// Tapping the row background reports the member's base id through onEdit, so a listener
		// must be set beforehand.
		view.findViewById(R.id.serviceteam_member_item_bg).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onEdit(item.getBaseId());
					}
				});
		holder.nameView.setText(item.getName());
		// Requires every member to carry an org.
		holder.areaView.setText(item.getOrg().getOrgName());
		holder.mobileView.setText(item.getMobile());

		SelectorDrawableTextView editView = (SelectorDrawableTextView) view
				.findViewById(R.id.serviceteam_member_edit);
		SelectorDrawableTextView deleteView = (SelectorDrawableTextView) view
				.findViewById(R.id.serviceteam_member_delete);
		// action codes: 7777 for the edit button, 8888 for the delete button
		editView.setOnClickListener(new TeamActionListener(position, 7777));
		deleteView.setOnClickListener(new TeamActionListener(position,
				8888));
		return view;
	}

	/**
	 * The builder is kept in deleteDialog; only the positive button deletes, and the negative
	 * button dismisses with no listener.
	 */
	private void confirmDelete(final int position) {
		deleteDialog = new AlertDialog.Builder(context)
				.setTitle(R.string.tip)
				.setMessage(R.string.if_delete)
				.setPositiveButton(R.string.canfirm, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Reads the id before items.remove; in the reverse order the server would
						// be asked to delete the next member.
						deleteMember(getMembers().get(position).getBaseId());
						// Local removal does not wait for the server; the outcome appears only as
						// a toast.
						items.remove(position);
						notifyDataSetChanged();
					}
				}).setNegativeButton(R.string.cancel, null);
		deleteDialog.show();
	}

	/**
	 * memberId is sent as the only selectedIds value, with request code 8888.
	 */
	private void deleteMember(String memberId) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("selectedIds", memberId + "");
		request.configure(context.getString(R.string.action_service_team_member_delete),
				ParamEncoder.encode(params), false, true,
				new EventRecorder() {
					@Override
					public void recordEvent(final String jsonData, final int... requestCode) {
						ToastUtil.show("删除成功！", false);
					}

					@Override
					public void recordError(final String error, final int... requestCode) {
						ToastUtil.show(error, false);
					}
				}, 8888);
		HttpClientManager.getInstance().sendRequest(request);
	}

	public void setListener(TeamMemberListener listener) {
		this.listener = listener;
	}

	private class TeamHolder {
		TextView nameView;
		TextView areaView;
		TextView mobileView;
	}

	@Override
	public GridPage<ServiceTeamMember> loadPage(int pageNumber) {
		HashMap<String, String> urlParams = new HashMap<String, String>();
		// Without a current organisation the org filter is left out.
		if (CommonVariable.CURRENTORGLIST.getCurrentOrg() != null) {
			urlParams.put("serviceTeamMemberVo.org.id", CommonVariable.CURRENTORGLIST.getCurrentOrg().getId());
		}
		urlParams.put("page", String.valueOf(pageNumber));
		urlParams.put("rows", "15");
		urlParams.put("sidx", "id");
		urlParams.put("sord", "desc");
		// Added after the defaults, so its keys replace page, rows or sort values with the same
		// name.
		if(extraParams != null){
			urlParams.putAll(extraParams);
		}
		String str = new HttpSender(context, HttpClientManager.getInstance().getHttpClient(), actionUrl, ParamEncoder.encode(urlParams), null, false, false,
		null, 0).doPost();

		// A null or empty body returns the previous page, which stays null until a load succeeds.
		if((str == null) || (str.equals(""))){
		    return page;
		}
		Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
		try {
			page = gson.fromJson(str, new TypeToken<GridPage<ServiceTeamMember>>() {
			}.getType());
		} catch (JsonSyntaxException e) {
			// On malformed JSON a toast is shown and the previous page is returned unchanged.
			ToastUtil.show(R.string.error_msg_invalid, false);
		}
		return page;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	@Override
	public int getCount() {
		return this.items.size();
	}

	public interface TeamMemberListener {
		public void onEdit(String id);

		public void onDelete(String id);
	}

	private class TeamActionListener implements View.OnClickListener {

		int position = -1;
		int action = -1;

		public TeamActionListener(int position, int action) {
			this.position = position;
			this.action = action;
		}

		@Override
		public void onClick(final View v) {
			// Branches on the code given at construction: 7777 passes the member's base id to
			// onDelete, and 8888 opens the confirmation dialog that deletes inside the adapter.
			switch (action) {
			case 7777:
				listener.onDelete(((ServiceTeamMember) getItem(position)).getBaseId());
				break;

			case 8888:
				confirmDelete(position);
				break;
			}
		}
	}

	public void setRequestParams(String actionUrl, Map<String,String> extraParams){
		this.actionUrl = actionUrl;
		this.extraParams = extraParams;
	}

	/**
	 * Returns the adapter's own list, so callers read and change the same items the rows are drawn
	 * from.
	 */
	public List<ServiceTeamMember> getMembers() {
		return this.items;
	}

}
