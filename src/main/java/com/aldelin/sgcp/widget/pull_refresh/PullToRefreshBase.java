package com.aldelin.sgcp.widget.pull_refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.aldelin.sgcp.R;

/**
 * Stacks a PullWidget header above a refreshable view. The header rests one minimum height above
 * the top edge, hidden by a negative top margin. Dragging down while the view is scrolled to its top
 * pulls the header in, and releasing after pulling twice the minimum height starts a refresh.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private final PullWidget header;
    private final T refreshableView;
    private final int headerHeight;
    private final int touchSlop;

    private OnRefreshListener onRefreshListener;
    private boolean refreshing;
    private boolean dragging;
    private float startY;
    private int pullDistance;

    public interface OnRefreshListener {
        /**
         * isPull is true for a refresh started by a pull gesture and false for one started by
         * refreshList.
         */
        void onRefresh(boolean isPull);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        headerHeight = context.getResources().getDimensionPixelOffset(R.dimen.minimum_height);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        header = new PullWidget(context);
        LayoutParams headerParams = new LayoutParams(LayoutParams.MATCH_PARENT, headerHeight);
        headerParams.topMargin = -headerHeight;
        addView(header, headerParams);
        header.setOnStateChangeListener(new PullWidget.PullStateListener() {
            @Override
            public void onRefreshComplete() {
                if (!refreshing && !dragging) {
                    moveHeader(0);
                }
            }

            @Override
            public void onPullReset() {
            }
        });

        refreshableView = createRefreshableView(context);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    protected abstract T createRefreshableView(Context context);

    /**
     * True when the refreshable view shows its very top, so a downward drag should pull the header.
     */
    protected abstract boolean isReadyForPull();

    public T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /**
     * Shows the spinning header and calls the listener with isPull false, even when a refresh is
     * already running.
     */
    public void refreshList() {
        setRefreshing();
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(false);
        }
    }

    /**
     * Shows the spinning header without calling the listener.
     */
    public void setRefreshing() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        ((LayoutParams) header.getLayoutParams()).topMargin = 0;
        header.startRefreshing();
    }

    /**
     * The header eases its icon to rest and then hides. Does nothing when no refresh is running.
     */
    public void onRefreshComplete() {
        if (!refreshing) {
            return;
        }
        refreshing = false;
        header.stopRefreshing();
    }

    public void refreshComplete() {
        onRefreshComplete();
    }

    public void stopRefreshing() {
        onRefreshComplete();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            startY = event.getY();
            dragging = false;
        } else if (action == MotionEvent.ACTION_MOVE && !dragging) {
            startDragIfPulled(event);
        }
        return dragging;
    }

    /**
     * Also receives the whole gesture when no child took the down event, such as over an empty or
     * disabled list.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!dragging) {
                    startDragIfPulled(event);
                } else {
                    // Half the finger travel, so the header follows more slowly than the finger.
                    pullDistance = Math.max(0, (int) ((event.getY() - startY) / 2));
                    moveHeader(pullDistance);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    dragging = false;
                    if (pullDistance >= headerHeight * 2) {
                        setRefreshing();
                        if (onRefreshListener != null) {
                            onRefreshListener.onRefresh(true);
                        }
                    } else {
                        moveHeader(0);
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    private void startDragIfPulled(MotionEvent event) {
        if (!refreshing && event.getY() - startY > touchSlop && isReadyForPull()) {
            startY = event.getY();
            pullDistance = 0;
            dragging = true;
        }
    }

    /**
     * Below one header height the margin slides the header in; past it the drop shape stretches,
     * up to the three header heights PullWidget allows.
     */
    private void moveHeader(int distance) {
        ((LayoutParams) header.getLayoutParams()).topMargin = Math.min(distance, headerHeight) - headerHeight;
        header.setHeight(distance - headerHeight);
    }
}
