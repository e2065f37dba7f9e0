package com.aldelin.sgcp.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.aldelin.sgcp.R;

/**
 * A row with a title on the left and an on/off switch image on the right. The title comes from
 * android:text. Tapping the row flips the state; a change of state, by tap or setChecked, is reported
 * to the OnCheckEventListener, as a check box does. A disabled row ignores taps.
 */
public class SettingCheckView extends LinearLayout implements View.OnClickListener {

    private final String namespaceUri = "http://schemas.android.com/apk/res/android";
    private TextView titleView;
    private ImageView checkImage;
    private boolean checked;
    private OnCheckEventListener onCheckEventListener;

    public SettingCheckView(Context context) {
        this(context, null);
    }

    public SettingCheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        titleView = new TextView(context);
        titleView.setTextColor(Color.BLACK);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        if (attrs != null) {
            int textResId = attrs.getAttributeResourceValue(namespaceUri, "text", 0);
            titleView.setText(textResId != 0 ? context.getString(textResId)
                    : attrs.getAttributeValue(namespaceUri, "text"));
        }
        addView(titleView, new LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        checkImage = new ImageView(context);
        addView(checkImage, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        setChecked(false);
        setOnClickListener(this);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        boolean changed = this.checked != checked;
        this.checked = checked;
        checkImage.setImageResource(checked ? R.drawable.setting_check_on : R.drawable.setting_check_off);
        if (changed && onCheckEventListener != null) {
            onCheckEventListener.onCheckEvent(this, checked);
        }
    }

    public void setOnCheckEvent(OnCheckEventListener listener) {
        this.onCheckEventListener = listener;
    }

    @Override
    public void onClick(View v) {
        setChecked(!checked);
    }

    public interface OnCheckEventListener {
        void onCheckEvent(View v, Boolean checked);
    }
}
