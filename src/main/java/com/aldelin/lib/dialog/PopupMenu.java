/*
 * Shows a drop-down PopupWindow under an anchor view, listing MenuItems as rows of icon and text.
 * The setters only record options and items. showAsDropDown builds a new ListView and PopupWindow
 * from them on every call, so settings changed while a menu is open take effect the next time it
 * is shown. While the menu is open the activity window can be dimmed, and the dismiss listener
 * sets it back to full alpha. A row tap closes the menu first and then reports the row's position.
 */
package com.aldelin.lib.dialog;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 下拉菜单：锚点下方弹出菜单项列表（图标 + 文字），点击某项后关闭并回调其位置。
 */
public class PopupMenu {

    private final Activity activity;
    /**
     * Read directly by MenuAdapter; items added with addMenuList are appended, duplicates
     * included, and a null list makes addAll throw.
     */
    private final List<MenuItem> menuItems = new ArrayList<>();
    /**
     * Given to the PopupWindow as its size: WRAP_CONTENT by default, otherwise a pixel value or a
     * LayoutParams constant.
     */
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private boolean showIcon = true;
    private boolean dimBackground = true;
    private boolean needAnimationStyle = true;
    /**
     * Zero means unset: it is applied only when it is non-zero and needAnimationStyle is true,
     * otherwise the PopupWindow keeps its default animation.
     */
    private int animationStyle;
    private OnMenuItemClickListener onMenuItemClickListener;
    /**
     * Replaced on each showAsDropDown; the row click handler dismisses whichever window this field
     * holds at the moment of the click.
     */
    private PopupWindow popupWindow;

    public PopupMenu(Activity activity) {
        this.activity = activity;
    }

    public PopupMenu setWidth(int width) {
        this.width = width;
        return this;
    }

    public PopupMenu setHeight(int height) {
        this.height = height;
        return this;
    }

    public PopupMenu showIcon(boolean showIcon) {
        this.showIcon = showIcon;
        return this;
    }

    /** 弹出时是否调暗背后的页面 */
    public PopupMenu dimBackground(boolean dimBackground) {
        this.dimBackground = dimBackground;
        return this;
    }

    public PopupMenu needAnimationStyle(boolean needAnimationStyle) {
        this.needAnimationStyle = needAnimationStyle;
        return this;
    }

    public PopupMenu setAnimationStyle(int animationStyle) {
        this.animationStyle = animationStyle;
        return this;
    }

    public PopupMenu addMenuList(List<MenuItem> items) {
        menuItems.addAll(items);
        return this;
    }

    public PopupMenu setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        this.onMenuItemClickListener = listener;
        return this;
    }

    public PopupMenu showAsDropDown(View anchor, int xOffset, int yOffset) {
        ListView listView = new ListView(activity);
        listView.setBackgroundColor(Color.WHITE);
        listView.setAdapter(new MenuAdapter());
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismissing first runs the dismiss listener, which undoes the dim before the
                // callback. The position is the index into menuItems, because the ListView has no
                // header rows.
                popupWindow.dismiss();
                if (onMenuItemClickListener != null) {
                    onMenuItemClickListener.onMenuItemClick(position);
                }
            }
        });
        // Focusable lets the window receive the back key. A background drawable, even a
        // transparent one, combined with outside touches, lets a tap outside the menu close it.
        popupWindow = new PopupWindow(listView, width, height, true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWindow.setOutsideTouchable(true);
        if (needAnimationStyle && animationStyle != 0) {
            popupWindow.setAnimationStyle(animationStyle);
        }
        // Every dismissal passes through here (row tap, outside tap or back key), so the dim is
        // undone on each of them.
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                setBackgroundAlpha(1f);
            }
        });
        if (dimBackground) {
            // Sets the whole activity window to 70% opacity while the menu is open.
            setBackgroundAlpha(0.7f);
        }
        popupWindow.showAsDropDown(anchor, xOffset, yOffset);
        return this;
    }

    private void setBackgroundAlpha(float alpha) {
        // The alpha only takes effect once the changed attributes are handed back to the window
        // with setAttributes.
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        lp.alpha = alpha;
        activity.getWindow().setAttributes(lp);
    }

    private class MenuAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return menuItems.size();
        }

        @Override
        public Object getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // convertView is not reused, so each call builds a fresh row.
            MenuItem item = menuItems.get(position);
            LinearLayout row = new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // 12 dp in pixels, e.g. 36 px at density 3; the same value also sets the gap between
            // icon and text.
            int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
            row.setPadding(padding, padding, padding, padding);
            TextView text = new TextView(activity);
            text.setText(item.getText());
            text.setTextColor(Color.BLACK);
            // An icon id of 0 means no icon, and showIcon false hides icons even for items that
            // have one.
            if (showIcon && item.getIcon() != 0) {
                text.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), 0, 0, 0);
                text.setCompoundDrawablePadding(padding);
            }
            row.addView(text);
            return row;
        }
    }

    /**
     * 菜单项：图标资源（0 为无图标）与文字
     */
    public static class MenuItem {
        private final int icon;
        private final String text;

        public MenuItem(int icon, String text) {
            this.icon = icon;
            this.text = text;
        }

        public int getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }
    }

    /**
     * The position is the tapped row's index in the order in which items were added with
     * addMenuList.
     */
    public interface OnMenuItemClickListener {
        void onMenuItemClick(int position);
    }
}
