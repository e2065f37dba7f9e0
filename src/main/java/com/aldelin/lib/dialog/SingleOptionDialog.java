package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.a.a_2;

import java.util.List;

/**
 * A titled list of options; tapping one closes the dialog and reports that option.
 */
public class SingleOptionDialog extends com.flyco.dialog.d.a.a_2<SingleOptionDialog> {

    private List<String> mItems;
    private SingleOptionDialogListener mListener;
    private TextView mTvTitle;
    private ListView mListView;
    private String mTitle = "请选择";
    private float mTitleTextSizeSp = 18;
    private int mTitleBgColor = Color.WHITE;
    private int mTitleTextColor = Color.BLACK;
    private int mTitleGravity = Gravity.CENTER;
    private int mItemGravity = Gravity.CENTER;
    private float mCornerRadius = 3;
    private LayoutAnimationController mLayoutAnimation;

    public SingleOptionDialog(Context context, List<String> items) {
        super(context);
        mItems = items;
    }

    public SingleOptionDialog setOnSingleOptionListener(SingleOptionDialogListener listener) {
        mListener = listener;
        return this;
    }

    public SingleOptionDialog title(String title) {
        mTitle = title;
        return this;
    }

    public SingleOptionDialog titleTextSizeSP(float titleTextSizeSp) {
        mTitleTextSizeSp = titleTextSizeSp;
        return this;
    }

    public SingleOptionDialog titleBgColor(int titleBgColor) {
        mTitleBgColor = titleBgColor;
        return this;
    }

    public SingleOptionDialog titleTextColor(int titleTextColor) {
        mTitleTextColor = titleTextColor;
        return this;
    }

    public SingleOptionDialog titleGravity(int titleGravity) {
        mTitleGravity = titleGravity;
        return this;
    }

    public SingleOptionDialog itemGravity(int itemGravity) {
        mItemGravity = itemGravity;
        return this;
    }

    public SingleOptionDialog cornerRadius(float cornerRadiusDp) {
        mCornerRadius = cornerRadiusDp;
        return this;
    }

    public SingleOptionDialog layoutAnimation(LayoutAnimationController layoutAnimation) {
        mLayoutAnimation = layoutAnimation;
        return this;
    }

    public SingleOptionDialog showAnim(a_2 showAnim, long duration) {
        if (showAnim != null) {
            showAnim.a(duration);
        }
        return showAnim(showAnim);
    }

    public SingleOptionDialog dismissAnim(a_2 dismissAnim, long duration) {
        if (dismissAnim != null) {
            dismissAnim.a(duration);
        }
        return dismissAnim(dismissAnim);
    }

    @Override
    public View onCreateView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        mTvTitle = new TextView(mContext);
        mTvTitle.setPadding(dp2px(18), dp2px(12), dp2px(18), dp2px(12));
        layout.addView(mTvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView = new ListView(mContext);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        layout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    @Override
    public void setUiBeforShow() {
        float radius = dp2px(mCornerRadius);
        mOnCreateView.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(Color.WHITE, radius));
        mTvTitle.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mTitleBgColor,
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0}));
        mTvTitle.setText(mTitle);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSizeSp);
        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setGravity(mTitleGravity | Gravity.CENTER_VERTICAL);
        mListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setGravity(mItemGravity | Gravity.CENTER_VERTICAL);
                row.setTextColor(Color.parseColor("#303030"));
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismiss();
                        if (mListener != null) {
                            mListener.onSingleOptionItemSelected(mItems.get(position), position);
                        }
                    }
                });
                return row;
            }
        });
        mListView.setLayoutAnimation(mLayoutAnimation);
    }

    public interface SingleOptionDialogListener extends OptionListener {
        void onSingleOptionItemSelected(String content, int position);
    }
}
