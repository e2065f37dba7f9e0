/*
 * Holds the look of a titled option dialog and builds its view. Each fluent setter only stores a
 * value in a field and returns the subclass type T, so calls can be chained. onCreateView creates
 * the title TextView and the ListView, then a subclass calls styleTitleAndList to apply the stored
 * values and fills mListView from mItems. A setter called after that styling step is not applied
 * to the view already styled.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.animation.LayoutAnimationController;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.flyco.a.a_2;

import java.util.List;

/**
 * What SingleOptionDialog and MultiOptionDialog share: a titled list of options, its look and its
 * animations. A subclass fills the list and may add views below it.
 */
@SuppressWarnings("unchecked")
abstract class OptionDialog<T extends OptionDialog<T>> extends com.flyco.dialog.d.a.a_2<T> {

    /**
     * The constructor's list is stored as given, not copied; subclasses read it both to build rows
     * and to find the text reported for a chosen row.
     */
    protected List<String> mItems;
    private TextView mTvTitle;
    protected ListView mListView;
    private String mTitle = "请选择";
    /**
     * Protected so a subclass setter can change it; applied in SP units by styleTitleAndList.
     */
    protected float mTitleTextSizeSp = 18;
    private int mTitleBgColor = Color.WHITE;
    private int mTitleTextColor = Color.BLACK;
    /**
     * OR-ed with CENTER_VERTICAL when applied, so the title text is always centred vertically.
     */
    private int mTitleGravity = Gravity.CENTER;
    protected int mItemGravity = Gravity.CENTER;
    /**
     * Passed through dp2px before use, so it is not a pixel value.
     */
    private float mCornerRadius = 3;
    private LayoutAnimationController mLayoutAnimation;

    OptionDialog(Context context, List<String> items) {
        super(context);
        mItems = items;
    }

    public T title(String title) {
        mTitle = title;
        // The unchecked cast holds because each subclass names itself as T, as SingleOptionDialog
        // does, so chained calls keep the subclass type.
        return (T) this;
    }

    public T titleBgColor(int titleBgColor) {
        mTitleBgColor = titleBgColor;
        return (T) this;
    }

    public T titleTextColor(int titleTextColor) {
        mTitleTextColor = titleTextColor;
        return (T) this;
    }

    public T titleGravity(int titleGravity) {
        mTitleGravity = titleGravity;
        return (T) this;
    }

    public T itemGravity(int itemGravity) {
        mItemGravity = itemGravity;
        return (T) this;
    }

    public T cornerRadius(float cornerRadiusDp) {
        mCornerRadius = cornerRadiusDp;
        return (T) this;
    }

    public T layoutAnimation(LayoutAnimationController layoutAnimation) {
        mLayoutAnimation = layoutAnimation;
        return (T) this;
    }

    /**
     * Calls a(duration) on the animation before passing it to the one-argument showAnim; a null
     * animation skips that call and is passed on unchanged.
     */
    public T showAnim(a_2 showAnim, long duration) {
        if (showAnim != null) {
            showAnim.a(duration);
        }
        return showAnim(showAnim);
    }

    /**
     * Same pattern as showAnim: the duration is applied first, and null is passed on as is.
     */
    public T dismissAnim(a_2 dismissAnim, long duration) {
        if (dismissAnim != null) {
            dismissAnim.a(duration);
        }
        return dismissAnim(dismissAnim);
    }

    /** A vertical layout of the title and the list. */
    @Override
    public LinearLayout onCreateView() {
        LinearLayout layout = new LinearLayout(mContext);
        layout.setOrientation(LinearLayout.VERTICAL);
        // mTvTitle and mListView only exist after this runs, so styleTitleAndList and any subclass
        // code that touches them must come later.
        mTvTitle = new TextView(mContext);
        mTvTitle.setPadding(dp2px(18), dp2px(12), dp2px(18), dp2px(12));
        layout.addView(mTvTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        mListView = new ListView(mContext);
        mListView.setCacheColorHint(Color.TRANSPARENT);
        // Height 0 with weight 1 lets the list take all the height left below the wrap-content
        // title.
        layout.addView(mListView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        return layout;
    }

    /** Styles the title and the list; answers the corner radius in pixels. */
    protected float styleTitleAndList() {
        // Converted once here, used for the dialog and title backgrounds, and returned so a
        // subclass can round the views it adds in the same way.
        float radius = dp2px(mCornerRadius);
        mOnCreateView.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(Color.WHITE, radius));
        mTvTitle.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(mTitleBgColor,
                new float[]{radius, radius, radius, radius, 0, 0, 0, 0}));
        mTvTitle.setText(mTitle);
        // SP units make the title follow the user's font-size setting.
        mTvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, mTitleTextSizeSp);
        mTvTitle.setTextColor(mTitleTextColor);
        mTvTitle.setGravity(mTitleGravity | Gravity.CENTER_VERTICAL);
        // With the default null, the list shows its rows without a layout animation.
        mListView.setLayoutAnimation(mLayoutAnimation);
        return radius;
    }
}
