/*
 * Renders the module cells of one subset grid: an icon, a name and an unread badge whose size
 * depends on the count. The list is the one passed in by ModuleListAdapter. Counts changed on
 * those Moudle objects therefore appear the next time the grid is drawn.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.aldelin.lib.util.ScreenUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.Moudle;

import java.util.ArrayList;
import java.util.List;

public class MoudleGridAdapter2 extends BaseAdapter {
	private List<Moudle> mUnreadView = new ArrayList<Moudle>();
	private Context context = null;
	/**
	 * Holds the view most recently returned by getView.
	 */
	private View cachedView = null;
	private Fragment fragment;

	public MoudleGridAdapter2(List<Moudle> mUnreadView, Context context, Fragment fragment) {
		this.mUnreadView = mUnreadView;
		this.context = context;
		this.fragment = fragment;
	}

	public int getCount() {
		return mUnreadView.size();
	}

	public Object getItem(int position) {
		return mUnreadView.get(position);
	}

	public long getItemId(int position) {
		return (long) position;
	}

	public View getView(final int index, View convertView, ViewGroup parent) {
		GridItemHolder holder = null;
		if (null != convertView) {
			cachedView = convertView;
			holder = (GridItemHolder) cachedView.getTag();
		} else {
			cachedView = LayoutInflater.from(context).inflate(
					R.layout.newmoudle_main_gridview_item_layout, null);
			holder = new GridItemHolder();
			holder.iconView = (ImageView) cachedView.findViewById(R.id.gridItemImgId);
			holder.nameView = (TextView) cachedView.findViewById(R.id.gridItemTxtId);
			holder.unreadView = (TextView) cachedView.findViewById(R.id.tv_unread_num);
			cachedView.setTag(holder);
		}

		Moudle moudle = mUnreadView.get(index);
		holder.nameView.setText(moudle.getName());
		holder.iconView.setImageResource(moudle.getIconRes());

        /*************************显示信息未读数****************************/
		int unreadNum = moudle.getMsgCount();
		// The count is set as text even while hidden; a count of zero or below hides the badge
		// completely.
		holder.unreadView.setVisibility(unreadNum > 0 ? View.VISIBLE:View.GONE);
		holder.unreadView.setText(String.valueOf(unreadNum));

        /**************动态更改未读信息框样式**************/
		if (unreadNum > 0) {
			// The badge is a square sized in dp: 15dp for counts 1 to 99, and 20dp with the text
			// "99+" above 99, so 120 shows 99+. Because the size is set on every bind, a recycled
			// cell that showed 99+ shrinks back when it is bound to a count such as 5.
			int tvWidth = ScreenUtils.dpToPx(context,15.0F);
			if(unreadNum > 99){
				tvWidth = ScreenUtils.dpToPx(context,20.0F);
				holder.unreadView.setText("99+");
			}
			ViewGroup.LayoutParams tvLayoutParams = holder.unreadView.getLayoutParams();
			tvLayoutParams.width = tvWidth;
			tvLayoutParams.height = tvWidth;
			holder.unreadView.setLayoutParams(tvLayoutParams);
		}

		return cachedView;
	}

	private class GridItemHolder {
		private ImageView iconView;
		private TextView nameView;
		TextView unreadView;
	}

}
