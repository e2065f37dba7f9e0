package com.aldelin.lib.recycler.adapter.loadmore;

import com.aldelin.lib.recycler.adapter.BaseViewHolder;

/**
 * Load more view
 */
public abstract class BaseLoadMoreView {

    //state
    public final static int FINISH = 0x0001;
    public final static int LOADING = 0x0002;
    public final static int FAILED = 0x0003;
    public final static int END = 0x0004;
    /**
     * current state
     */
    private int status = FINISH;

    /**
     * should your load more view disappear when to the end
     */
    private boolean loadEndGone = false;

    /**
     * prepared to switch state（设置LoadMore状态）
     */
    public void setStatus(int status) {
        // Not validated. Only FINISH, LOADING, FAILED and END change anything in
        // convertLoadMoreView.
        this.status = status;
    }

    public int getStatus() {
        return this.status;
    }

    /**
     * prepared to switch state（切换布局标记点，实现切换状态）
     */
    public void convertLoadMoreView(BaseViewHolder holder) {
        // Each state shows at most one of the loading, fail and end views, and FINISH hides all
        // three. The end view is only touched when its id is non-zero, since 0 means the layout
        // has none. A status outside the four constants leaves visibility as it was.
        switch (status) {
            case BaseLoadMoreView.LOADING:
                holder.setViewVisible(getLoadingViewId(), true);
                holder.setViewVisible(getLoadFailViewId(), false);
                if (getLoadEndViewId() != 0) {
                    holder.setViewVisible(getLoadEndViewId(), false);
                }
                break;
            case BaseLoadMoreView.FAILED:
                holder.setViewVisible(getLoadingViewId(), false);
                holder.setViewVisible(getLoadFailViewId(), true);
                if (getLoadEndViewId() != 0) {
                    holder.setViewVisible(getLoadEndViewId(), false);
                }
                break;
            case BaseLoadMoreView.END:
                holder.setViewVisible(getLoadingViewId(), false);
                holder.setViewVisible(getLoadFailViewId(), false);
                if (getLoadEndViewId() != 0) {
                    holder.setViewVisible(getLoadEndViewId(), true);
                }
                break;
            case BaseLoadMoreView.FINISH:
                holder.setViewVisible(getLoadingViewId(), false);
                holder.setViewVisible(getLoadFailViewId(), false);
                if (getLoadEndViewId() != 0) {
                    holder.setViewVisible(getLoadEndViewId(), false);
                }
                break;
        }
    }

    /**
     * @return the layout resource id
     */
    public abstract int getLayoutId();

    /**
     * the loading view resource id
     * loading的布局标识符（默认为“R.id.load_more_loading_view”）
     */
    protected abstract int getLoadingViewId();

    /**
     * the load fail view resource id
     * fail的布局标识符（默认为“R.id.load_more_load_fail_view”）
     */
    protected abstract int getLoadFailViewId();

    /**
     * the load end view resource id
     * end的布局标识符（默认为“R.id.load_more_load_end_view”）
     *
     * @return if there is no end view, please return 0
     */
    protected abstract int getLoadEndViewId();

    /**
     * 设置加载结束时是否隐藏加载更多布局。
     */
    public final void setLoadEndGone(boolean loadEndGone) {
        this.loadEndGone = loadEndGone;
    }

    /**
     * 加载结束时是否隐藏加载更多布局（没有end布局时始终为true）。
     */
    public final boolean isLoadEndGone() {
        // With no end view there is nothing to show at the end, so this reports gone whatever
        // setLoadEndGone was given.
        if (getLoadEndViewId() == 0) {
            return true;
        } else {
            return loadEndGone;
        }
    }
}
