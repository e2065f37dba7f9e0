// Stands in for FlycoDialog's NormalDialog, under the decompiled name the callers use. A plain
// stand-in: title, content and one to three buttons on a rounded white background.
package com.flyco.dialog.d;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * No vertical dividers are placed between the buttons here, while the library dialog adds them.
 */
public class b_2 extends com.flyco.dialog.d.b.a_2<b_2> {

    /** 0: title at the left over a divider; 1: title centred, no divider. */
    private int mStyle;
    private View mVLineTitle;
    private LinearLayout mLlBtns;

    public b_2(Context context) {
        super(context);
    }

    public b_2 style(int style) {
        mStyle = style;
        return this;
    }

    @Override
    public View onCreateView() {
        mTvTitle.setPadding(dp2px(15), dp2px(15), dp2px(15), dp2px(10));
        mLlContainer.addView(mTvTitle);
        mVLineTitle = new View(mContext);
        mLlContainer.addView(mVLineTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mTvContent.setPadding(dp2px(15), dp2px(10), dp2px(15), dp2px(15));
        mLlContainer.addView(mTvContent, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        View line = new View(mContext);
        line.setBackgroundColor(Color.parseColor("#DCDCDC"));
        mLlContainer.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        mLlBtns = new LinearLayout(mContext);
        mLlBtns.setOrientation(LinearLayout.HORIZONTAL);
        mLlBtns.addView(mTvBtnLeft, new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mLlBtns.addView(mTvBtnRight, new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mLlBtns.addView(mTvBtnMiddle, new LinearLayout.LayoutParams(0, dp2px(45), 1));
        mLlContainer.addView(mLlBtns);
        return mLlContainer;
    }

    @Override
    public void setUiBeforShow() {
        float radius = dp2px(mCornerRadius);
        mLlContainer.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mBgColor, radius));
        mTvTitle.setText(mTitle);
        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTvTitle.setGravity(mStyle == 1 ? Gravity.CENTER : Gravity.CENTER_VERTICAL);
        if (mVLineTitle != null) {
            mVLineTitle.setBackgroundColor(mTitleTextColor);
            mVLineTitle.setVisibility(mStyle == 1 ? View.GONE : View.VISIBLE);
        }
        mTvContent.setText(mContent);
        mTvContent.setGravity(mContentGravity);
        // The content colour and text size are fixed here, while the library dialog reads them
        // from settable fields.
        mTvContent.setTextColor(Color.parseColor("#383838"));
        mTvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);

        mTvBtnLeft.setText(mBtnLeftText);
        mTvBtnRight.setText(mBtnRightText);
        mTvBtnMiddle.setText(mBtnMiddleText);
        mTvBtnLeft.setVisibility(mBtnNum == 1 ? View.GONE : View.VISIBLE);
        mTvBtnRight.setVisibility(mBtnNum == 1 ? View.GONE : View.VISIBLE);
        mTvBtnMiddle.setVisibility(mBtnNum == 2 ? View.GONE : View.VISIBLE);
        TextView[] buttons = shownButtons();
        for (int i = 0; i < buttons.length; i++) {
            buttons[i].setTextSize(TypedValue.COMPLEX_UNIT_SP, mBtnTextSizes[Math.min(i, mBtnTextSizes.length - 1)]);
            // The button text colour is fixed here, while the library dialog takes it from a
            // settable field.
            buttons[i].setTextColor(Color.parseColor("#8a000000"));
            int position = buttons.length == 1 ? -1 : i == 0 ? 0 : i == buttons.length - 1 ? 1 : -2;
            buttons[i].setBackgroundDrawable(com.flyco.dialog.c.a_2.a(radius, mBgColor, mBtnPressColor, position));
        }
        wireButtons();
    }
}
