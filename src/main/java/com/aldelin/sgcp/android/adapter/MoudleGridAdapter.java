/*
 * Fills one page of a paged grid of modules. The constructor slices up to twelve entries for the
 * requested page out of the full list and caches their names and icon ids in parallel arrays.
 * getView sizes each cell from screen measurements read through ToastUtil, then binds it from
 * those arrays by position.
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

public class MoudleGridAdapter extends BaseAdapter {

    private List<Moudle> moudles;
    private Context context;
    /**
     * Overwritten with 12 in the constructor, so every page holds at most twelve modules.
     */
    private int pageSize = 0;// 一个页面放置的最多gridItem个数

    public MoudleGridAdapter(Context context, List<Moudle> moudles, int page) {
        this.pageSize = 12;
        this.context = context;
        this.moudles = new ArrayList<Moudle>();
        // Pages are zero-based: page 1 takes indices 12 to 23. The size check stops early on the
        // last page, so with 30 modules, page 2 gets only indices 24 to 29.
        for (int i = page * pageSize; i < pageSize + page * pageSize && i < moudles.size(); i++) {
            this.moudles.add(moudles.get(i));
        }
        iconResIds = new Integer[this.moudles.size()];
        names = new String[this.moudles.size()];
        for (int i = 0; i < this.moudles.size(); i++) {
            // A module whose icon resource is -1 stays in the list but leaves null in both arrays,
            // so its cell shows no image and no text.
            if (this.moudles.get(i).getIconRes() != -1) {
                names[i] = this.moudles.get(i).getName();
                iconResIds[i] = this.moudles.get(i).getIconRes();
            }
        }
    }

    @Override
    public int getCount() {
        return moudles.size();
    }

    @Override
    public Object getItem(int position) {
        return moudles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    Integer[] iconResIds = null;
    String[] names = null;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(this.context);
            convertView = layoutInflater.inflate(R.layout.basic_dialog_moudle_item, null);
            // Cell width is a third of the screen width. Cell height is a quarter of the screen
            // height left after the status bar and two title bar heights, so twelve cells fill a
            // three-by-four area.
            convertView.setLayoutParams(new AbsListView.LayoutParams(
                    ToastUtil.getScreenSize()[0] / 3,
                    (ToastUtil.getScreenSize()[1] - ToastUtil.getStatusBarHeight() - ToastUtil.getTitleBarHeight() * 2)
                            / 4));
            holder = new ViewHolder();
            holder.icon = (ImageView) convertView
                    .findViewById(R.id.dialog_moudle_icon);
            holder.nameView = (TextView) convertView
                    .findViewById(R.id.dialog_moudle_name);
            // The icon is square, with each side one ninth of the screen height.
            holder.icon.setLayoutParams(new RelativeLayout.LayoutParams(ToastUtil.getScreenSize()[1] / 9,
                    ToastUtil.getScreenSize()[1] / 9));
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A null icon id becomes 0, which clears the image instead of unboxing null.
        holder.icon.setImageResource(iconResIds[position] != null ? iconResIds[position] : 0);
        holder.nameView.setText(names[position]);
        return convertView;
    }

    class ViewHolder {
        ImageView icon;
        TextView nameView;
    }
}
