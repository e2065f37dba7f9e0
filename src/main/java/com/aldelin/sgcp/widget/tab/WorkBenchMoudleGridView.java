/*
 * Changes only how the grid measures its height when that height is wrap_content; any other height
 * passes its spec through unchanged.
 */
package com.aldelin.sgcp.widget.tab;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * 高度为 wrap_content 时展开测量，显示全部条目：
 * MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST)
 */
public class WorkBenchMoudleGridView extends GridView {
    public WorkBenchMoudleGridView(Context context) {
        super(context);
    }

    public WorkBenchMoudleGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WorkBenchMoudleGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int expandSpec = heightMeasureSpec;
            // Needs layout params, so the grid must already belong to a parent when measured.
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params.height == LayoutParams.WRAP_CONTENT) {
                // The top two bits of a MeasureSpec hold the mode, so shifting right by two gives
                // the largest size that fits in the remaining size bits.
                expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            }
            super.onMeasure(widthMeasureSpec, expandSpec);
    }


}
