// Stands in for FlycoDialog's BaseDialog, under the decompiled name the callers use. A plain
// stand-in: a Dialog that hosts the subclass's view at a share of the screen width (and, when
// asked, height), prepares it in setUiBeforShow on every show, and plays the show and dismiss
// animations it is given.
package com.flyco.dialog.d.a;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;

public abstract class a_2<T extends a_2<T>> extends Dialog {

    protected Context mContext;
    protected DisplayMetrics mDisplayMetrics;
    protected float mWidthScale = 1;
    protected float mHeightScale;
    protected LinearLayout mLlTop;
    protected LinearLayout mLlControlHeight;
    protected View mOnCreateView;
    private com.flyco.a.a_2 mShowAnim;
    private com.flyco.a.a_2 mDismissAnim;
    private boolean mIsDismissing;

    public a_2(Context context) {
        this(context, false);
    }

    /** isPopupStyle: the dialog does not dim what lies behind it. */
    public a_2(Context context, boolean isPopupStyle) {
        super(context);
        mContext = context;
        mDisplayMetrics = context.getResources().getDisplayMetrics();
        if (isPopupStyle) {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    /** Builds the dialog's view; runs once, when the dialog is first shown. */
    public abstract View onCreateView();

    /** Applies the settings to the views; runs on every show, after onCreateView. */
    public abstract void setUiBeforShow();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        mLlTop = new LinearLayout(mContext);
        mLlTop.setGravity(Gravity.CENTER);
        mLlControlHeight = new LinearLayout(mContext);
        mLlControlHeight.setOrientation(LinearLayout.VERTICAL);
        mOnCreateView = onCreateView();
        mLlControlHeight.addView(mOnCreateView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        int width = (int) (mDisplayMetrics.widthPixels * mWidthScale);
        int height = mHeightScale == 0 ? ViewGroup.LayoutParams.WRAP_CONTENT
                : (int) (mDisplayMetrics.heightPixels * mHeightScale);
        mLlTop.addView(mLlControlHeight, new LinearLayout.LayoutParams(width, height));
        setContentView(mLlTop, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mIsDismissing = false;
        setUiBeforShow();
        if (mShowAnim != null) {
            mShowAnim.playOn(mLlControlHeight, null);
        }
    }

    @Override
    public void dismiss() {
        if (mDismissAnim == null || mLlControlHeight == null || !isShowing()) {
            super.dismiss();
            return;
        }
        if (mIsDismissing) {
            return;
        }
        mIsDismissing = true;
        mDismissAnim.playOn(mLlControlHeight, new Runnable() {
            @Override
            public void run() {
                superDismiss();
                mLlControlHeight.setAlpha(1f);
                mLlControlHeight.setScaleX(1f);
                mLlControlHeight.setScaleY(1f);
            }
        });
    }

    /** Closes at once, without the dismiss animation. */
    public void superDismiss() {
        super.dismiss();
    }

    /** Width as a share of the screen width, 0 to 1. */
    @SuppressWarnings("unchecked")
    public T widthScale(float widthScale) {
        mWidthScale = widthScale;
        return (T) this;
    }

    /** Height as a share of the screen height, 0 to 1; 0 wraps the content. */
    @SuppressWarnings("unchecked")
    public T heightScale(float heightScale) {
        mHeightScale = heightScale;
        return (T) this;
    }

    /** The animation played when the dialog shows; null shows it at once. */
    @SuppressWarnings("unchecked")
    public T showAnim(com.flyco.a.a_2 showAnim) {
        mShowAnim = showAnim;
        return (T) this;
    }

    /** The animation played before the dialog closes; null closes it at once. */
    @SuppressWarnings("unchecked")
    public T dismissAnim(com.flyco.a.a_2 dismissAnim) {
        mDismissAnim = dismissAnim;
        return (T) this;
    }

    protected int dp2px(float dp) {
        return (int) (dp * mDisplayMetrics.density + 0.5f);
    }
}
