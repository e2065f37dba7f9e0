/*
 * Shows a list of strings as plain black 14sp text rows, cutting long entries down to eleven
 * characters plus dots.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class StringListAdapter extends BaseAdapter {

    /**
     * Held by reference, not copied, so changes to the caller's list appear after
     * notifyDataSetChanged.
     */
    private List<String> items;
    private Context context;

    public StringListAdapter(Context context, List<String> items) {
        super();
        this.items = items;
        this.context = context;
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is built on every call and convertView is ignored, so no rows are recycled.
        RelativeLayout relativeLayout = new RelativeLayout(context);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.FILL_PARENT);
        // Margins are 5 pixels on each side of the text within its row.
        layoutParams.setMargins(5, 5, 5, 5);
        TextView textView = new TextView(context);
        String temp = items.get(position);
        // Strings over 11 characters are cut to their first 11 and get four dots appended. For
        // example, a 15-character string shows as its first 11 characters plus "....", while
        // strings of 11 or fewer show whole.
        if (temp.length() > 11) {
            textView.setText(temp.substring(0, 11) + "....");
        } else {
            textView.setText(items.get(position));
        }
        textView.setTextColor(Color.BLACK);
        textView.setTextSize(14f);
        relativeLayout.addView(textView, layoutParams);
        return relativeLayout;
    }

}
