/*
 * Shows one page of the home-screen module grid. The constructor copies the slice of modules for
 * the given page and caches each module's name and icon. getView sizes the cells so that three
 * columns by four rows fill the screen below the bars.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Moudle;
import com.aldelin.sgcp.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class ModuleAdapter extends BaseAdapter{
	
	private Context context;
	private List<Moudle> modules ;
	private int pageSize = 0;
	private Integer[] icons = null;
	private String[] names = null;

	public ModuleAdapter(Context context, List<Moudle> totalModules, int pageIndex) {
		// Twelve per page matches the 3-by-4 cell sizing in getView. For pageIndex 2 the loop
		// copies indices 24 to 35, or fewer if the list ends first. A page past the end gives an
		// empty adapter.
		pageSize = 12;
		this.context = context;
		this.modules = new ArrayList<Moudle>();
		for(int i = pageIndex * pageSize;i < totalModules.size() && i< pageIndex * pageSize + pageSize;i++){
			this.modules.add(totalModules.get(i));
		}
		icons = new Integer[modules.size()];
        names = new String[modules.size()];
		for(int j=0;j<modules.size();j++){
        	// A module whose icon is -1 leaves both slots null. Its cell then gets image resource
        	// 0 and a null name.
        	if(modules.get(j).getIconRes() != -1){
				names[j] = modules.get(j).getName();
				icons[j] = modules.get(j).getIconRes();
        	}
        }	
	}

	@Override
	public int getCount() {
		return this.modules.size();
	}

	@Override
	public Object getItem(int position) {
		return this.modules.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		ModuleViewHolder moduleHolder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.fragment_home_moudle_item, null);
			// Cell width is a third of the screen width. Height is the screen height minus the
			// status bar and two title bars, divided by four. With a 1280 px screen, a 50 px
			// status bar and 96 px title bars: (1280 - 242) / 4 = 259 px.
			AbsListView.LayoutParams param = new AbsListView.LayoutParams(ToastUtil.getScreenSize()[0]/3, (ToastUtil.getScreenSize()[1]-(ToastUtil.getStatusBarHeight()+ToastUtil.getTitleBarHeight()*2))/4);
			convertView.setLayoutParams(param);
			moduleHolder = new ModuleViewHolder();
			moduleHolder.icon = (ImageView) convertView.findViewById(R.id.moudle_icon);
			moduleHolder.name = (TextView) convertView.findViewById(R.id.moudle_name);
			// The icon is a square whose side is screen height / 7.5. For 1280 px this is 170 px
			// after the int cast.
			RelativeLayout.LayoutParams  lyParams  = new RelativeLayout.LayoutParams((int)(ToastUtil.getScreenSize()[1]/7.5),(int)(ToastUtil.getScreenSize()[1]/7.5));
			moduleHolder.icon.setLayoutParams(lyParams);
			convertView.setTag(moduleHolder);
		}else{
			moduleHolder = (ModuleViewHolder) convertView.getTag();
		}
		
		moduleHolder.icon.setImageResource(icons[position] != null ? icons[position] : 0);
		moduleHolder.name.setText(names[position]);
		return convertView;
	}

	/**
	 * Holds a cell's icon view and name view.
	 */
	class  ModuleViewHolder{
		ImageView icon;
		TextView name;
	}
}
