// Stands in for FlycoDialog's BaseAlertDialog, under the decompiled name the callers use. A plain
// stand-in: it keeps the title, content and button settings and makes the title, content and the
// three buttons (left, right, middle) that subclasses lay out. Button listeners are given in the
// order of the buttons that show; a button without one closes the dialog.
package com.flyco.dialog.d.b;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public abstract class a_2<T extends a_2<T>> extends com.flyco.dialog.d.a.a_2<T> {

    protected LinearLayout mLlContainer;
    protected TextView mTvTitle;
    protected String mTitle = "温馨提示";
    protected int mTitleTextColor = Color.parseColor("#61AEDC");
    protected TextView mTvContent;
    protected String mContent;
    protected int mContentGravity = Gravity.CENTER_VERTICAL;
    protected TextView mTvBtnLeft;
    protected TextView mTvBtnRight;
    protected TextView mTvBtnMiddle;
    protected int mBtnNum = 2;
    protected String mBtnLeftText = "取消";
    protected String mBtnRightText = "确定";
    protected String mBtnMiddleText = "继续";
    protected float[] mBtnTextSizes = {15f, 15f, 15f};
    protected int mBtnPressColor = Color.parseColor("#E3E3E3");
    protected float mCornerRadius = 3;
    protected int mBgColor = Color.parseColor("#ffffff");
    private com.flyco.dialog.b.a_2[] mOnBtnClickLs = new com.flyco.dialog.b.a_2[0];

    public a_2(Context context) {
        super(context);
        widthScale(0.88f);
        mLlContainer = new LinearLayout(context);
        mLlContainer.setOrientation(LinearLayout.VERTICAL);
        mTvTitle = new TextView(context);
        mTvContent = new TextView(context);
        mTvBtnLeft = new TextView(context);
        mTvBtnRight = new TextView(context);
        mTvBtnMiddle = new TextView(context);
        mTvBtnLeft.setGravity(Gravity.CENTER);
        mTvBtnRight.setGravity(Gravity.CENTER);
        mTvBtnMiddle.setGravity(Gravity.CENTER);
    }

    @SuppressWarnings("unchecked")
    public T title(String title) {
        mTitle = title;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T titleTextColor(int titleTextColor) {
        mTitleTextColor = titleTextColor;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T content(String content) {
        mContent = content;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T contentGravity(int contentGravity) {
        mContentGravity = contentGravity;
        return (T) this;
    }

    /** How many buttons show: 1 (the middle one), 2 (left and right) or 3. */
    @SuppressWarnings("unchecked")
    public T btnNum(int btnNum) {
        mBtnNum = btnNum;
        return (T) this;
    }

    /** Texts of the buttons that show, in order. */
    @SuppressWarnings("unchecked")
    public T btnText(String... btnTexts) {
        if (btnTexts.length == 1) {
            mBtnMiddleText = btnTexts[0];
        } else {
            mBtnLeftText = btnTexts[0];
            mBtnRightText = btnTexts[1];
            if (btnTexts.length > 2) {
                mBtnMiddleText = btnTexts[2];
            }
        }
        return (T) this;
    }

    /** Text sizes in sp of the buttons that show, in order. */
    @SuppressWarnings("unchecked")
    public T btnTextSize(float... btnTextSizes) {
        mBtnTextSizes = btnTextSizes;
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    public T cornerRadius(float cornerRadius) {
        mCornerRadius = cornerRadius;
        return (T) this;
    }

    /** Listeners of the buttons that show, in order: left, right, middle. */
    public void setOnBtnClickL(com.flyco.dialog.b.a_2... onBtnClickLs) {
        mOnBtnClickLs = onBtnClickLs;
    }

    /** The shown buttons in order, for the subclass that lays them out. */
    protected TextView[] shownButtons() {
        if (mBtnNum == 1) {
            return new TextView[]{mTvBtnMiddle};
        }
        if (mBtnNum == 2) {
            return new TextView[]{mTvBtnLeft, mTvBtnRight};
        }
        return new TextView[]{mTvBtnLeft, mTvBtnRight, mTvBtnMiddle};
    }

    /** Wires the shown buttons to their listeners (by position), or to closing the dialog. */
    protected void wireButtons() {
        TextView[] buttons = shownButtons();
        for (int i = 0; i < buttons.length; i++) {
            final int index = i;
            buttons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (index < mOnBtnClickLs.length && mOnBtnClickLs[index] != null) {
                        mOnBtnClickLs[index].onBtnClick();
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }
}
