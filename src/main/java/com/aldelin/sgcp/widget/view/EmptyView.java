/*
 * Shows an empty-state panel: a vertical, centred LinearLayout that inflates its own layout
 * holding an icon, a hint text and an action text. Callers set the hint text and the icon image
 * after construction.
 */
package com.aldelin.sgcp.widget.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.sgcp.R;

public class EmptyView extends LinearLayout {

    private final ImageView iconView;
    private final TextView hintView;
    private final TextView actionView;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Inflating with this as the root attaches the children directly, so the lookups below
        // find them. The layout must contain all three ids.
        LayoutInflater.from(context).inflate(R.layout.layout_no_data_empty, this);
        iconView = (ImageView) findViewById(R.id.iv_empty_hint);
        hintView = (TextView) findViewById(R.id.tv_empty_hint);
        // Forces black hint text, whatever colour the layout sets.
        hintView.setTextColor(Color.BLACK);
        actionView = (TextView) findViewById(R.id.tv_empty_action);
    }

    public void setEmptyHint(String hint) {
        // Null or empty text hides the hint with GONE, so it takes up no space.
        if (TextUtils.isEmpty(hint)) {
            hintView.setVisibility(GONE);
        } else {
            hintView.setVisibility(VISIBLE);
            hintView.setText(hint);
        }
    }


    /**
     * Takes a drawable resource id.
     */
    public void setImageIcon(int resource) {
        iconView.setImageResource(resource);
    }

}
