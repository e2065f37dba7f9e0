/*
 * Extends the shared option dialog with a check box for each item and a two-button bar. mChecked
 * holds one flag per item and is the only selection state: rows toggle it and redraw,
 * setSelectedPosition rebuilds it, and the confirm button reads it. setUiBeforShow styles and
 * wires mTvCancel and mTvConfirm, which only onCreateView creates, so it relies on onCreateView
 * having run first.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A titled list of options with a check box each; 确定 closes the dialog and reports the checked
 * options in list order, 取消 closes it without reporting.
 */
public class MultiOptionDialog extends OptionDialog<MultiOptionDialog> {

    /**
     * Indexed like mItems and sized from the item list, both at construction and in
     * setSelectedPosition.
     */
    private boolean[] mChecked;
    private MultiOptionDialogListener mListener;
    private TextView mTvCancel;
    private TextView mTvConfirm;
    private int mCheckBoxGravity = Gravity.RIGHT;

    public MultiOptionDialog(Context context, List<String> items) {
        super(context, items);
        // All items start unchecked.
        mChecked = new boolean[items.size()];
    }

    public MultiOptionDialog setOnMultiOptionListener(MultiOptionDialogListener listener) {
        mListener = listener;
        return this;
    }

    /** Checks the options at these positions; null checks none. */
    public MultiOptionDialog setSelectedPosition(List<Integer> positions) {
        // A new array drops earlier selections, so this call replaces the selection rather than
        // adding to it. A position outside 0..size-1 throws ArrayIndexOutOfBoundsException, and a
        // null element throws on unboxing.
        mChecked = new boolean[mItems.size()];
        if (positions != null) {
            for (Integer position : positions) {
                mChecked[position] = true;
            }
        }
        return this;
    }

    public MultiOptionDialog titleTextSizeSp(float titleTextSizeSp) {
        mTitleTextSizeSp = titleTextSizeSp;
        return this;
    }

    /** Gravity.LEFT puts the check box before the option's text, anything else after it. */
    public MultiOptionDialog checkBoxGravity(int checkBoxGravity) {
        mCheckBoxGravity = checkBoxGravity;
        return this;
    }

    @Override
    public LinearLayout onCreateView() {
        LinearLayout layout = super.onCreateView();
        LinearLayout buttons = new LinearLayout(mContext);
        mTvCancel = button("取消");
        mTvConfirm = button("确定");
        // Zero width with weight 1 splits the bar evenly between the two 45dp buttons.
        buttons.addView(mTvCancel, new LinearLayout.LayoutParams(0, dp2px(45), 1));
        buttons.addView(mTvConfirm, new LinearLayout.LayoutParams(0, dp2px(45), 1));
        layout.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        return layout;
    }

    private TextView button(String text) {
        TextView button = new TextView(mContext);
        button.setText(text);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.5f);
        button.setTextColor(Color.parseColor("#61AEDC"));
        return button;
    }

    @Override
    public void setUiBeforShow() {
        // The radius returned by the shared styling is passed on to the button backgrounds.
        float radius = styleTitleAndList();
        mListView.setAdapter(new OptionAdapter());
        mTvCancel.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(radius, Color.WHITE, Color.parseColor("#E3E3E3"), 0));
        mTvConfirm.setBackgroundDrawable(com.flyco.dialog.c.a_2.a(radius, Color.WHITE, Color.parseColor("#E3E3E3"), 1));
        mTvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        mTvConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both lists are built before dismissing, in ascending index order: with items A,
                // B and C and only B and C checked, the listener gets [1, 2] and [B, C].
                List<Integer> checkedList = new ArrayList<Integer>();
                List<String> checkedText = new ArrayList<String>();
                for (int i = 0; i < mChecked.length; i++) {
                    if (mChecked[i]) {
                        checkedList.add(i);
                        checkedText.add(mItems.get(i));
                    }
                }
                // Dismissing first means the listener runs with the dialog already closed.
                dismiss();
                if (mListener != null) {
                    mListener.onMultiOptionItemSelected(checkedList, checkedText);
                }
            }
        });
    }

    private class OptionAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // One listener serves both the row and its text, so a tap anywhere on the row toggles
            // the item.
            View.OnClickListener toggle = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is flipped in mChecked, and notifyDataSetChanged rebuilds the rows,
                    // which copies the flag into each check box.
                    mChecked[position] = !mChecked[position];
                    notifyDataSetChanged();
                }
            };
            // A new row is built on every call; convertView is never reused.
            LinearLayout row = new LinearLayout(mContext);
            row.setOnClickListener(toggle);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp2px(18), dp2px(10), dp2px(18), dp2px(10));
            TextView text = new TextView(mContext);
            text.setText(mItems.get(position));
            text.setTextColor(Color.parseColor("#303030"));
            // The parent's item gravity sets the horizontal alignment, combined with vertical
            // centering.
            text.setGravity(mItemGravity | Gravity.CENTER_VERTICAL);
            text.setOnClickListener(toggle);
            CheckBox checkBox = new CheckBox(mContext);
            checkBox.setChecked(mChecked[position]);
            // The check box takes no clicks or focus, so taps fall through to the row and mChecked
            // stays the only place the selection lives.
            checkBox.setClickable(false);
            checkBox.setFocusable(false);
            LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1);
            // The box goes first only when the value equals Gravity.LEFT; Gravity.START is a
            // different value and puts the box after the text.
            if (mCheckBoxGravity == Gravity.LEFT) {
                row.addView(checkBox);
                row.addView(text, textParams);
            } else {
                row.addView(text, textParams);
                row.addView(checkBox);
            }
            return row;
        }
    }

    public interface MultiOptionDialogListener extends OptionListener {
        void onMultiOptionItemSelected(List<Integer> checkedList, List<String> checkedText);
    }
}
