/*
 * Shows an area picker in a dialog, with a title row above it and one confirm button below.
 * onCreateView inflates the picker layout, replaces the title row's contents with a new title
 * TextView, and appends a divider and the button row. setUiBeforShow then applies the stored
 * colors, sizes and texts to those views, so it depends on onCreateView having run first. The
 * fluent setters only change fields, which take effect when those two methods read them. Tapping
 * the button reports the picker's names and indexes to the listener and then dismisses the dialog.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flyco.dialog.d.b.a_2;
import com.aldelin.lib.R;
import com.aldelin.lib.widget.picker.AreaPickerView;

public class AreaPickerDialog extends a_2<AreaPickerDialog> implements View.OnClickListener{

    private TextView mTvBtnMiddle;

    private LinearLayout mTitleLay;
    private View mVLineHorizontal;

    private String mTitle = "请选择";
    private int mMiddleBtnTextColor;
    private int mDividerColor = 0xffcccccc;
    private String mBtnMiddleText = "确定";
    private float mMiddleBtnTextSize = 15;
    private float mCornerRadius = 5;

    private int mBgColor = Color.parseColor("#ffffff");
    private int mTitleBgColor = Color.parseColor("#fffafafa");

    private int mTitleTextColor = Color.parseColor("#8a000000");
    private float mTitleTextSize = 16.5f;

    /**
     * Assigned only in onCreateView, so the initData overloads and onClick need the view to have
     * been created first.
     */
    private AreaPickerView mAreaPickerView;
    private AreaPickerListener mAreaPickerListener;

    public AreaPickerDialog(Context context) {
        super(context);
        init();
    }

    private void init() {
        widthScale(0.85f);
        mMiddleBtnTextColor = Color.parseColor("#8a000000");
    }

    /**
     * Each initData overload hands its input straight to the picker without checking it here.
     */
    public void initData(int[] indexs) {
        mAreaPickerView.setIndexes(indexs);
    }

    public void initData(String[] names) {
        mAreaPickerView.setNames(names);
    }

    public void initData() {
        mAreaPickerView.refresh();
    }

    @Override
    public View onCreateView() {
        LinearLayout ll_main = new LinearLayout(mContext);
        // Inflated with a null parent, so the layout params of the layout's root are not applied;
        // ll_main wraps it instead and carries the rounded background.
        View mRootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_picker_area, null);
        LinearLayout ll_host = mRootView.findViewById(R.id.ll_area_picker);
        mTitleLay = (LinearLayout) mRootView.findViewById(R.id.ll_title);
        mAreaPickerView = mRootView.findViewById(R.id.area_view);

        // Clears whatever the layout put in the title row so that mTvTitle is its only child; its
        // text and style are applied later in setUiBeforShow.
        mTitleLay.removeAllViews();
        mTvTitle = new TextView(mContext);
        mTvTitle.setSingleLine(true);
        mTvTitle.setPadding(0, dp2px(10), 0, dp2px(10));
        mTvTitle.setGravity(Gravity.CENTER_HORIZONTAL);
        mTitleLay.addView(mTvTitle);

        LinearLayout llButtons = new LinearLayout(mContext);
        llButtons.setOrientation(LinearLayout.HORIZONTAL);

        mTvBtnMiddle = new TextView(mContext);
        // Zero width with weight 1 makes the button take the row's whole width, at a height of 45
        // dp.
        LinearLayout.LayoutParams tvMidLp = new LinearLayout.LayoutParams(0, dp2px(45), 1);
        mTvBtnMiddle.setLayoutParams(tvMidLp);
        mTvBtnMiddle.setGravity(Gravity.CENTER);
        llButtons.addView(mTvBtnMiddle);

        mVLineHorizontal = new View(mContext);
        // Full width and one pixel tall; its color comes from mDividerColor in setUiBeforShow.
        LinearLayout.LayoutParams lpLineHor = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 1);
        mVLineHorizontal.setLayoutParams(lpLineHor);

        //add to main
        ll_host.addView(mVLineHorizontal);
        ll_host.addView(llButtons);

        //background
        float mRadius = dp2px(mCornerRadius);
        // The radius is converted from dp here, so cornerRadius must be called before the view is
        // created to affect these backgrounds; setUiBeforShow converts it again for the title and
        // the button.
        llButtons.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mBgColor, mRadius));
        // setUiBeforShow sets this background again with the same arguments.
        mTvBtnMiddle.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mRadius, mBgColor, mBtnPressColor, -1));

        ll_main.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mBgColor, mRadius));
        ll_main.addView(mRootView);

        mLlControlHeight.setGravity(Gravity.CENTER);
        ll_main.setGravity(Gravity.CENTER);
        return ll_main;
    }

    @Override
    public void setUiBeforShow() {
        // With the default radius of 5, the title background array holds dp2px(5) in its first
        // four of eight values and 0 in the last four.
        float radius = dp2px(mCornerRadius);
        mTitleLay.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mTitleBgColor,
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0}));

        mVLineHorizontal.setBackgroundColor(mDividerColor);

        mTvBtnMiddle.setText(mBtnMiddleText);
        mTvBtnMiddle.setTextColor(mMiddleBtnTextColor);
        mTvBtnMiddle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mMiddleBtnTextSize);
        mTvBtnMiddle.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(radius, mBgColor, mBtnPressColor, -1));
        // The click handler is registered here and not at creation, so onClick runs only after
        // this method has run.
        mTvBtnMiddle.setOnClickListener(this);

        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSize);
        mTvTitle.setText(mTitle);

    }

    public AreaPickerDialog dividerColor(int dividerColor) {
        this.mDividerColor = dividerColor;
        return this;
    }

    @Override
    public AreaPickerDialog cornerRadius(float mCornerRadius) {
        this.mCornerRadius = mCornerRadius;
        return this;
    }

    /**
     * The value is in sp and is applied with COMPLEX_UNIT_SP in setUiBeforShow.
     */
    public AreaPickerDialog titletextsizeSp(float sp) {
        mTitleTextSize = sp;
        return this;
    }

    @Override
    public AreaPickerDialog titleTextColor(int titleTextColor) {
        this.mTitleTextColor = titleTextColor;
        return this;
    }

    /**
     * Passes the duration to the animation's a method and then hands the animation to the
     * one-argument showAnim; a null animation skips the duration step and is still passed on as
     * null.
     */
    public AreaPickerDialog showAnim(com.flyco.a.a_2 showAnim, long duration) {
        if (showAnim != null) {
            showAnim.a(duration);
        }
        return showAnim(showAnim);
    }

    /**
     * Works like showAnim: the duration reaches a only when dismissAnim is non-null.
     */
    public AreaPickerDialog dismissAnim(com.flyco.a.a_2 dismissAnim, long duration) {
        if (dismissAnim != null) {
            dismissAnim.a(duration);
        }
        return dismissAnim(dismissAnim);
    }

    @Override
    public void onClick(View v) {
        // A tap while the picker is still scrolling is ignored completely, with no callback and no
        // dismiss.
        if(mAreaPickerView.isScrolling()) return;
        if(mAreaPickerListener != null) {
            // The three results are read from the picker at tap time and passed together; their
            // format is decided by AreaPickerView.
            String fullResult = mAreaPickerView.getFullNameResult();
            String[] results = mAreaPickerView.getResults();
            int[] indexs = mAreaPickerView.getIndexs();
            mAreaPickerListener.onAreaPickResult(fullResult, results, indexs);
        }
        // Dismisses whether or not a listener is set, and only after the listener has returned.
        dismiss();
    }

    /**
     * 设置区域选择结果回调
     * @param areaPickerListener areaPickerListener
     */
    public void setOnAreaPickerListener(AreaPickerListener areaPickerListener) {
        // A null listener is allowed; onClick then only dismisses the dialog.
        mAreaPickerListener = areaPickerListener;
    }

    public interface AreaPickerListener extends OptionListener {
        void onAreaPickResult(String fullResult, String[] results, int[] indexs);
    }

}
