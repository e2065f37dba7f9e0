/*
 * Displays text on one line with an end ellipsis and lets a tap switch it between that truncated
 * form and full multi-line text. After the first layout, a posted check decides whether the text
 * is truncated and, if so, shows an expand icon at the end edge. The click listener then switches
 * line mode and ellipsis, hiding the icon while expanded and restoring it when collapsed. The
 * expanded flag decides whether collapsing is allowed.
 */
package com.aldelin.lib.widget.textview;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.Layout;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import com.aldelin.lib.widget.R;

/**
 * 收缩/展开文本
 */
public class ExpandTextView extends TextView {

    /**
     * Set true once truncation has been seen and never reset, so clicks on text that never
     * truncated do nothing.
     */
    private boolean expanded;

    public ExpandTextView(Context context) {
        super(context);
        init();
    }

    public ExpandTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setGravity(Gravity.CENTER_VERTICAL);
        setSingleLine(true);
        setEllipsize(TextUtils.TruncateAt.END);

        setOnClickListener(expandClickListener);
        // Deferred with post because getLayout() is null before the first layout, so checking
        // truncation here would always report false.
        post(new Runnable() {
            @Override
            public void run() {
                if (isEllipsized()) {
                    expanded = true;
                    showExpandDrawable();
                } else {
                    hideExpandDrawable();
                }
            }
        });
    }

    private OnClickListener expandClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            if (isEllipsized()) {
                // 从收缩到展开
                expanded = true;
                hideExpandDrawable();
                setSingleLine(false);
                setEllipsize(null);
            } else {
                // 展开<->收缩
                if (expanded) {
                    showExpandDrawable();
                    setSingleLine(true);
                    setEllipsize(TextUtils.TruncateAt.END);
                }
            }
        }
    };

    /**
     * 文本是否被截断
     *
     * @return true 被截断，false 未被截断
     */
    public boolean isEllipsized() {
        boolean ellipsized = false;
        Layout layout = getLayout();
        if (layout != null) {
            int lines = layout.getLineCount();
            if (lines > 0) {
                // Only the last visible line is checked; in single-line mode that is the only
                // line, and a count above zero means characters were cut.
                ellipsized = layout.getEllipsisCount(lines - 1) > 0;
            }
        }
        return ellipsized;
    }

    /**
     * 显示展开标示
     */
    public void showExpandDrawable() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, getExpandDrawable(), null);
    }

    /**
     * 隐藏展开标示
     */
    public void hideExpandDrawable() {
        setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    }

    private Drawable getExpandDrawable() {
        return ContextCompat.getDrawable(getContext(), R.drawable.ic_expand_textview);
    }
}
