/*
 * Keeps an editable list of MainParties, shown as name rows that each have a delete icon. addParty
 * appends an entry and refreshes the list. The delete icon removes its own row. getParties returns
 * the live list for the caller to read. The adapter starts with its own empty list.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.issue.MainParties;

import java.util.ArrayList;
import java.util.List;

public class MainPartiesAdapter extends BaseAdapter{
	
	private Context context;
	private List<MainParties> parties;
	private boolean editable = true;

	public MainPartiesAdapter(Context context) {
		this.context = context;
		this.parties = new ArrayList<MainParties>();
	}
	
	@Override
	public int getCount() {
		return parties == null ? 0 : parties.size();
	}

	@Override
	public Object getItem(int position) {
		return parties.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A fresh row is inflated on every call, with no recycling, so each delete listener is
		// bound to that row's current position.
		convertView = LayoutInflater.from(context).inflate(R.layout.issue_person_item, null);
		TextView name = (TextView) convertView.findViewById(R.id.person_name);
		ImageView delete = (ImageView) convertView.findViewById(R.id.img_del);
		// A null entry leaves the name blank but still gets a delete listener.
		if (parties.get(position) != null) {
			name.setText(parties.get(position).getPartyName());
		}
		if(editable){
			delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Removes the entry at the position captured at bind time.
					// notifyDataSetChanged then rebinds every row, so later rows pick up their
					// shifted positions.
					parties.remove(position);
					notifyDataSetChanged();
				}
			});
		}
		return convertView;
	}
	
	public void addParty(MainParties party){
		parties.add(party);
		notifyDataSetChanged();
	}

	/**
	 * Returns the adapter's own list, not a copy. Changes made through it are not shown until
	 * notifyDataSetChanged is called.
	 */
	public List<MainParties> getParties() {
		return parties;
	}

}
