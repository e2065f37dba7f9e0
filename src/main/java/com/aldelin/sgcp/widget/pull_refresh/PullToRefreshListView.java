package com.aldelin.sgcp.widget.pull_refresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.adapter.PagedAdapter;

/**
 * Pull-to-refresh list. When its adapter is a PagedAdapter, the list loads the first page as the
 * adapter is set (unless turned off) and the next page whenever the last row comes into view.
 */
public class PullToRefreshListView extends PullToRefreshBase<PullToRefreshListView.InternalListView> {

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected InternalListView createRefreshableView(Context context) {
        return new InternalListView(context);
    }

    @Override
    protected boolean isReadyForPull() {
        ListView list = getRefreshableView();
        if (list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    /**
     * Takes effect on the next setAdapter call of the refreshable view.
     */
    public void setLoadPageWhileSetAdapter(boolean load) {
        getRefreshableView().loadPageWhileSetAdapter = load;
    }

    /**
     * Reloads a PagedAdapter from its first page; any other adapter is left as it is.
     */
    public void reset() {
        if (getRefreshableView().pagedAdapter != null) {
            getRefreshableView().pagedAdapter.refresh();
        }
    }

    public static class InternalListView extends ListView {
        private View footerView;
        private boolean loadPageWhileSetAdapter = true;
        private PagedAdapter<?> pagedAdapter;

        /**
         * Posted from onScroll, which the list calls in the middle of its layout pass, while loading
         * a page adds the footer. The check runs when the post does, against the rows then shown:
         * a post made while only the loading footer was on screen must not load a second page once
         * the first has arrived.
         */
        private final Runnable loadNextPage = new Runnable() {
            @Override
            public void run() {
                if (pagedAdapter != null && getCount() > getHeaderViewsCount() + getFooterViewsCount()
                        && getLastVisiblePosition() >= getCount() - 1) {
                    pagedAdapter.loadNextPage();
                }
            }
        };

        public InternalListView(Context context) {
            super(context);
            setOnScrollListener(new OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    if (pagedAdapter != null && firstVisibleItem + visibleItemCount >= totalItemCount) {
                        removeCallbacks(loadNextPage);
                        post(loadNextPage);
                    }
                }
            });
        }

        /**
         * A loading footer, inflated on first use. This list never attaches it; PagedAdapter adds
         * and removes footers itself.
         */
        public View getFooterView() {
            if (footerView == null) {
                footerView = LayoutInflater.from(getContext()).inflate(R.layout.expandablelistview_footer, this, false);
            }
            return footerView;
        }

        @Override
        public void setAdapter(ListAdapter adapter) {
            super.setAdapter(adapter);
            pagedAdapter = adapter instanceof PagedAdapter ? (PagedAdapter<?>) adapter : null;
            if (pagedAdapter != null && loadPageWhileSetAdapter) {
                pagedAdapter.loadNextPage();
            }
        }
    }
}
