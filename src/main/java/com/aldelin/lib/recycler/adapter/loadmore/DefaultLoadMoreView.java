/*
 * Supplies the bundled load-more layout and the ids of its loading, failed and end child views,
 * which the base class shows or hides according to its current state.
 */
package com.aldelin.lib.recycler.adapter.loadmore;

import com.aldelin.lib.recycler.adapter.R;

/**
 * Default
 */
public final class DefaultLoadMoreView extends BaseLoadMoreView {

    /**
     * @return the layout resouce id
     */
    @Override
    public int getLayoutId() {
        return R.layout.brvah_quick_view_load_more;
    }

    /**
     * 返回loading的布局标识符
     */
    @Override
    protected int getLoadingViewId() {
        return R.id.load_more_loading_view;
    }

    /**
     * 返回fail的布局标识符
     */
    @Override
    protected int getLoadFailViewId() {
        return R.id.load_more_load_fail_view;
    }

    /**
     * 返回end的布局标识符
     */
    @Override
    protected int getLoadEndViewId() {
        // Android resource ids are non-zero, so isLoadEndGone follows the loadEndGone flag instead
        // of always returning true.
        return R.id.load_more_load_end_view;
    }
}
