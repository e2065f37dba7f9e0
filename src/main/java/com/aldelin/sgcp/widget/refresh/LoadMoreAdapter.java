/*
 * Adds a footer row after the rows of a wrapped adapter and shows the load state in it. Positions
 * below the inner count go to the inner adapter, and the position equal to that count is the
 * footer. setLoadState rebinds the whole list, and LoadMoreListener reads the state back from the
 * adapter to decide whether to ask for more.
 */
package com.aldelin.sgcp.widget.refresh;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldelin.sgcp.R;

/**
 * Wraps a list adapter and adds a last row telling the load state: 1 loading, 2 more to load, 3
 * everything loaded.
 */
public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Negative, so it stays apart from inner view types as long as those are not -1.
     */
    private static final int TYPE_FOOTER = -1;
    private final RecyclerView.Adapter inner;
    /**
     * Starts at 2, so the footer first says there is more and the listener may fire.
     */
    private int loadState = 2;

    public LoadMoreAdapter(RecyclerView.Adapter inner) {
        this.inner = inner;
    }

    public void setLoadState(int loadState) {
        this.loadState = loadState;
        notifyDataSetChanged();
    }

    public int getLoadState() {
        return loadState;
    }

    @Override
    public int getItemViewType(int position) {
        // With 5 inner rows, positions 0 to 4 are inner rows and position 5 is the footer.
        return position == inner.getItemCount() ? TYPE_FOOTER : inner.getItemViewType(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER) {
            TextView footer = new TextView(parent.getContext());
            footer.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            footer.setGravity(Gravity.CENTER);
            footer.setPadding(0, 24, 0, 24);
            return new RecyclerView.ViewHolder(footer) {
            };
        }
        return inner.onCreateViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The footer text follows loadState; any value other than 1 or 3 shows the same text as 2.
        if (getItemViewType(position) == TYPE_FOOTER) {
            ((TextView) holder.itemView).setText(loadState == 1 ? R.string.loading
                    : loadState == 3 ? R.string.load_more_end : R.string.load_more_pull);
        } else {
            inner.onBindViewHolder(holder, position);
        }
    }

    @Override
    public int getItemCount() {
        // One more than the inner count, so an empty inner adapter still shows the footer.
        return inner.getItemCount() + 1;
    }

    /**
     * Calls onLoadMore when the list is scrolled up to its last row while more can be loaded.
     */
    public abstract static class LoadMoreListener extends RecyclerView.OnScrollListener {

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            // Both casts throw unless the recycler uses this adapter and a LinearLayoutManager.
            LoadMoreAdapter adapter = (LoadMoreAdapter) recyclerView.getAdapter();
            int last = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();
            // dy > 0 limits this to scrolling toward the end; with 5 inner rows, last must be 5,
            // the footer itself.
            if (dy > 0 && last == adapter.getItemCount() - 1 && adapter.getLoadState() == 2) {
                onLoadMore();
            }
        }

        protected abstract void onLoadMore();
    }
}
