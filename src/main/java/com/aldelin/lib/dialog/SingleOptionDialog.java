/*
 * Shows the options as a plain list. A row tap closes the dialog and then reports that row's text
 * and index to the listener. setUiBeforShow first styles the title and list through OptionDialog,
 * then installs an ArrayAdapter over mItems that recolors each row and gives it a click handler.
 */
package com.aldelin.lib.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * A titled list of options; tapping one closes the dialog and reports that option.
 */
public class SingleOptionDialog extends OptionDialog<SingleOptionDialog> {

    private SingleOptionDialogListener mListener;

    public SingleOptionDialog(Context context, List<String> items) {
        super(context, items);
    }

    public SingleOptionDialog setOnSingleOptionListener(SingleOptionDialogListener listener) {
        mListener = listener;
        return this;
    }

    /**
     * The value is in SP units and is applied when styleTitleAndList runs.
     */
    public SingleOptionDialog titleTextSizeSP(float titleTextSizeSp) {
        mTitleTextSizeSp = titleTextSizeSp;
        return this;
    }

    @Override
    public void setUiBeforShow() {
        styleTitleAndList();
        // simple_list_item_1 is a single TextView, which is why the row returned by super.getView
        // can be cast to TextView.
        mListView.setAdapter(new ArrayAdapter<String>(mContext, android.R.layout.simple_list_item_1, mItems) {
            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setGravity(mItemGravity | Gravity.CENTER_VERTICAL);
                row.setTextColor(Color.parseColor("#303030"));
                // The handler is set on each row, not on the ListView. It is set again on every
                // getView because recycled rows move to other positions, so each click reports the
                // row's current position.
                row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Dismiss runs before the callback, and the reported text is read from
                        // mItems at the moment of the click.
                        dismiss();
                        if (mListener != null) {
                            mListener.onSingleOptionItemSelected(mItems.get(position), position);
                        }
                    }
                });
                return row;
            }
        });
    }

    public interface SingleOptionDialogListener extends OptionListener {
        void onSingleOptionItemSelected(String content, int position);
    }
}
