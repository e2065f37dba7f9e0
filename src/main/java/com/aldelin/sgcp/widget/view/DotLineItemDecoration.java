/*
 * Adds a timeline gutter to a RecyclerView: each item is shifted right by leftOffset, and in that
 * gutter a filled dot is drawn beside the item's top with a dashed vertical line running down
 * towards the next item. The line is left off the final adapter item unless drawLastLine is set.
 * Sizes given in dp are turned into pixels once, in the constructor.
 */
package com.aldelin.sgcp.widget.view;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * 这是一款为RecycleView添加点线形式的条目修饰模板
 * 点连线形式，且每个item只有一个子布局
 */
public class DotLineItemDecoration extends RecyclerView.ItemDecoration {
    private int leftOffset;//条目左侧的偏移量
    private int dotRadius;//点的半径
    private Paint dotPaint;
    private Paint linePaint;
    private boolean drawLastLine = false;
    /**
     * Both arguments are in dp and are converted to pixels here.
     */
    public DotLineItemDecoration(int leftOffset, int dotRadius) {
        this.leftOffset = dp2px(leftOffset);
        this.dotRadius  = dp2px(dotRadius);
        initDotPaint();
        initLinePaint();
    }

    public DotLineItemDecoration() {
        // Defaults to a 20 dp gutter and an 8 dp dot radius.
        this(20, 8);
    }

    private void initLinePaint() {
        linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.BLACK);
        linePaint.setStrokeWidth(dp2px(1));
        // Dash 16 px and gap 2 px with phase 1; these are raw pixels, not dp.
        DashPathEffect effect = new DashPathEffect(new float[]{16, 2}, 1);
        linePaint.setPathEffect(effect);
    }

    private void  initDotPaint() {
        dotPaint = new Paint();
        dotPaint.setAntiAlias(true);
        dotPaint.setColor(Color.parseColor("#FD6D52"));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // Only top and left are set; the right and bottom insets keep whatever super left there.
        outRect.top = 0;
        outRect.left = leftOffset;
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);
         //父视图的子view的个数
        int count = parent.getChildCount();
        for (int i = 0; i < count; i++) {
            //获取布局
            View view = parent.getChildAt(i);
            //获取布局的边距
            RecyclerView.LayoutParams params =
                    (RecyclerView.LayoutParams) view.getLayoutParams();
            //计算布局内容的左上右下边缘
            int left = parent.getPaddingLeft();
            int top = view.getTop() + view.getPaddingTop();
            // The item's left edge; with left at the parent's padding, the dot sits in the middle
            // of the gutter. Example: padding 0 and item left 40 give cx 20.
            int right= view.getLeft();
            int bottom = view.getBottom() + params.bottomMargin + view.getPaddingTop();
            //计算圆点的圆心
            int cx = left + (right - left) / 2;
            // Puts the dot's top edge level with the item's content top.
            int cy = top + dotRadius;
            //绘制圆点
            dotPaint.setStyle(Paint.Style.FILL_AND_STROKE);
            c.drawCircle(cx, cy, dotRadius, dotPaint);
            //绘制竖线
            if(!isLastChild(parent, view)) {
                // Runs from the bottom of the dot to past the item's bottom margin, reaching into
                // the next item's area.
                c.drawLine(cx, cy + dotRadius, cx, bottom + params.topMargin, linePaint);
            }
            if(isLastChild(parent, view) && drawLastLine) {//绘制最后一条线
                c.drawLine(cx, cy + dotRadius, cx, bottom, linePaint);
            }
        }
    }

    private boolean
             isLastChild(RecyclerView parent, View view) {
        // Compares the view's adapter position with the item count, so it is true only for the
        // final data item, not merely the last visible child.
        return parent.getAdapter().getItemCount() ==
                parent.getChildAdapterPosition(view) + 1;
    }
    // 根据手机的分辨率从 dp 的单位 转成为 px(像素)
    public static int dp2px(float dpValue) {
        // Uses the system display density. Example: 8 dp at density 2.75 gives 22 + 0.5 = 22.5,
        // truncated to 22.
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
