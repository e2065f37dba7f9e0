// Stands in for FlycoDialog's ActionSheetDialog, under the decompiled names the callers use. A plain
// stand-in: an optional title, the items as a list and a cancel row, at the bottom of the screen.
// Tapping an item goes to the item listener (or closes the sheet); the cancel row closes it.
package com.flyco.dialog.d;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

public class a_2 extends com.flyco.dialog.d.a.a_2<a_2> {

    private final String[] mItems;
    private boolean mTitleShow = true;
    private String mTitle = "提示";
    private int mTitleTextColor = Color.parseColor("#8F8F8F");
    private float mTitleTextSize = 17.5f;
    private int mItemTextColor = Color.parseColor("#44A2FF");
    private float mItemTextSize = 17.5f;
    private String mCancelText = "取消";
    private int mCancelTextColor = Color.parseColor("#44A2FF");
    private float mCancelTextSize = 17.5f;
    private int mListBgColor = Color.parseColor("#ddffffff");
    private int mCancelBgColor = Color.parseColor("#ffffff");
    private com.flyco.dialog.b.b mOnOperItemClickL;
    private TextView mTvTitle;
    private ListView mLv;
    private TextView mTvCancel;

    /** animateView is the view the sheet belongs to; the stand-in does not animate it. */
    public a_2(Context context, String[] items, View animateView) {
        super(context);
        mItems = items;
        widthScale(0.95f);
    }

    /** Whether the title shows. */
    public a_2 a(boolean titleShow) {
        mTitleShow = titleShow;
        return this;
    }

    /** Text of the cancel row. */
    public a_2 a(String cancelText) {
        mCancelText = cancelText;
        return this;
    }

    /** Text size in sp of the cancel row. */
    public a_2 a(float cancelTextSize) {
        mCancelTextSize = cancelTextSize;
        return this;
    }

    /** Background colour of the item list. */
    public a_2 a(int listBgColor) {
        mListBgColor = listBgColor;
        return this;
    }

    /** Text colour of the cancel row. */
    public a_2 b(int cancelTextColor) {
        mCancelTextColor = cancelTextColor;
        return this;
    }

    /** Text size in sp of the items. */
    public a_2 b(float itemTextSize) {
        mItemTextSize = itemTextSize;
        return this;
    }

    /** Background colour of the cancel row. */
    public a_2 c(int cancelBgColor) {
        mCancelBgColor = cancelBgColor;
        return this;
    }

    /** Text size in sp of the title. */
    public a_2 c(float titleTextSize) {
        mTitleTextSize = titleTextSize;
        return this;
    }

    /** Text colour of the items. */
    public a_2 d(int itemTextColor) {
        mItemTextColor = itemTextColor;
        return this;
    }

    /** Text colour of the title. */
    public a_2 e(int titleTextColor) {
        mTitleTextColor = titleTextColor;
        return this;
    }

    public void a(com.flyco.dialog.b.b onOperItemClickL) {
        mOnOperItemClickL = onOperItemClickL;
    }

    @Override
    public View onCreateView() {
        LinearLayout root = new LinearLayout(mContext);
        root.setOrientation(LinearLayout.VERTICAL);
        mTvTitle = new TextView(mContext);
        mTvTitle.setGravity(Gravity.CENTER);
        mTvTitle.setPadding(0, dp2px(10), 0, dp2px(10));
        root.addView(mTvTitle);
        mLv = new ListView(mContext);
        root.addView(mLv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mTvCancel = new TextView(mContext);
        mTvCancel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp2px(48));
        cancelParams.topMargin = dp2px(7);
        root.addView(mTvCancel, cancelParams);
        return root;
    }

    @Override
    public void setUiBeforShow() {
        getWindow().setGravity(Gravity.BOTTOM);
        mTvTitle.setVisibility(mTitleShow ? View.VISIBLE : View.GONE);
        mTvTitle.setText(mTitle);
        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSize);
        mLv.setBackgroundColor(mListBgColor);
        mLv.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                view.setGravity(Gravity.CENTER);
                view.setTextColor(mItemTextColor);
                view.setTextSize(TypedValue.COMPLEX_UNIT_SP, mItemTextSize);
                return view;
            }
        });
        mLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mOnOperItemClickL != null) {
                    mOnOperItemClickL.onOperItemClick(parent, view, position, id);
                } else {
                    dismiss();
                }
            }
        });
        mTvCancel.setText(mCancelText);
        mTvCancel.setTextColor(mCancelTextColor);
        mTvCancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, mCancelTextSize);
        mTvCancel.setBackgroundColor(mCancelBgColor);
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
