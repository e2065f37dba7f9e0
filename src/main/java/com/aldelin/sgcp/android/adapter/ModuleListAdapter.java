/*
 * Builds a two-level module menu in which each outer row is a named subset, and the row's GridView
 * lists that subset's modules. Module lists are loaded lazily per subset name through the hosting
 * NewMoudleBaseFragment and cached in moduleMap. Later binds and updateUnreadCount therefore work
 * on the same Moudle objects. Tapping a grid cell looks the module up in that cache and either
 * opens the statistics activity or shows a hint when the module is not in use.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.BasicDataMoudleStatisticsActivity;
import com.aldelin.sgcp.android.fragment.NewMoudleBaseFragment;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleListAdapter extends BaseAdapter {
	/**
	 * Keyed by subset name; each list is built once and reused, so changes made to its Moudle
	 * objects survive rebinds.
	 */
	private Map<String, List<Moudle>> moduleMap = new HashMap<String, List<Moudle>>();
	private Context context;
	private List<Moudle> subsets;
	private Fragment fragment;
	/**
	 * Holds whichever row view was returned last.
	 */
	private View itemView;

	public ModuleListAdapter(Context context, List<Moudle> subsets, Fragment fragment) {
		this.context = context;
		this.subsets = subsets;
		this.fragment = fragment;
	}

	public int getCount() {
		return subsets.size();
	}

	public Object getItem(int position) {
		return subsets.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int index, View convertView, ViewGroup parent) {
		RowHolder rowHolder = null;
		if (null == convertView) {
			itemView = LayoutInflater.from(context).inflate(
					R.layout.newmoudle_main_listview_item_layout, null);
			rowHolder = new RowHolder();
			rowHolder.gridView = (GridView) itemView
					.findViewById(R.id.newmoudle_item_gridViewId);
			rowHolder.iconView = (ImageView) itemView.findViewById(R.id.newmoudle_itemImgId);
			rowHolder.titleView = (TextView) itemView.findViewById(R.id.newmoudle_itemTextId);
			itemView.setTag(rowHolder);
		} else {
			itemView = convertView;
			rowHolder = (RowHolder) itemView.getTag();
		}

        SubsetClickListener subsetClickListener = new SubsetClickListener();
		rowHolder.gridView.setOnItemClickListener(subsetClickListener);

		// The fragment given to the constructor must be a NewMoudleBaseFragment, or this cast
		// throws.
		NewMoudleBaseFragment baseFragment = (NewMoudleBaseFragment)fragment;
		String subSetName = subsets.get(index).getSubsetname();
		// Only the first bind of a subset reads the raw module resource; later binds use the
		// cached list.
		if (!moduleMap.containsKey(subSetName)) {
			List<Moudle> subList = new ArrayList<Moudle>();
			subList.addAll(baseFragment.prepareData(
					R.raw.newmoudle_items, subsets.get(index).getSubsetname()));
			moduleMap.put(subSetName, subList);
		}

		// A new grid adapter is built on each bind over the cached list, so changed counts appear
		// after notifyDataSetChanged.
		MoudleGridAdapter2 gridAdapter = new MoudleGridAdapter2(moduleMap.get(subSetName), context, fragment);
		rowHolder.titleView.setText(subsets.get(index).getName());
		rowHolder.gridView.setAdapter(gridAdapter);
        // Set after the grid is wired but before any click can arrive, so the listener resolves
        // this row's subset.
        subsetClickListener.setSubsetName(subSetName);

		return itemView;
	}

	/**
	 * Has an effect only after the "xueliang_plugins" subset has been bound and cached; otherwise
	 * nothing changes. The first module named 即时通讯 gets the count, and the refresh rebuilds the
	 * grids so its badge updates.
	 */
	public void updateUnreadCount(int unreadCount){
		List<Moudle> moudleList = moduleMap.get("xueliang_plugins");
		if(moudleList != null){
			for(Moudle moudle : moudleList){
				if(moudle.getName().equals("即时通讯")){
					moudle.setMsgCount(unreadCount);
					notifyDataSetChanged();
					break;
				}
			}
		}
	}


	private class RowHolder {
		private GridView gridView;
		private ImageView iconView;
        private TextView titleView;
	}

	private class SubsetClickListener implements AdapterView.OnItemClickListener{
		String subsetName = null;

		public void setSubsetName(String subsetName){
			this.subsetName = subsetName;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int index, long id) {
			try{
				List<Moudle> moudleList = moduleMap.get(subsetName);
				// Any exception during the lookup, such as a missing cached list, is caught below
				// and only printed.
				if(moudleList.get(index)==null) return;
				String used = moudleList.get(index).getUsed();
				// Only the exact string "true" opens the statistics screen; null, empty or any
				// other value shows the hint toast.
				if(used==null || used.equals("") || !used.equals("true")){
					ToastUtil.show(R.string.hint, false);
				}else{
					openStatistics(moudleList.get(index));
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}

		private void openStatistics(Moudle module){
			Intent statisticsIntent = new Intent(context,BasicDataMoudleStatisticsActivity.class);
			// The Moudle travels as an Intent extra, so this putExtra call needs it to be
			// Serializable or Parcelable.
			statisticsIntent.putExtra("moudle", module);
			context.startActivity(statisticsIntent);
		}
	}

}
