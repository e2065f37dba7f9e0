/*
 * Maps a data list onto RecyclerView positions. An optional header row comes first, an empty-view
 * row replaces the data rows while the data is empty, and a load-more row comes last.
 * getItemCount, getItemViewType and onBindViewHolder all use the same counts: header (0 or 1),
 * data size and load-more (0 or 1), so a data index is the adapter position minus the header
 * count. Binding the load-more row moves its status from FINISH to LOADING. The caller then
 * answers with loadMoreComplete, loadMoreFail or loadMoreEnd. Every change calls
 * notifyDataSetChanged.
 */
package com.aldelin.lib.recycler.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.aldelin.lib.recycler.adapter.animation.ItemViewTypeMap;
import com.aldelin.lib.recycler.adapter.loadmore.BaseLoadMoreView;
import com.aldelin.lib.recycler.adapter.loadmore.DefaultLoadMoreView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * RecyclerView adapter with a header, an empty view, child-view clicks and load-more at the end of
 * the list. Rows take their layout from the constructor's layout id, or, with an ItemViewTypeMap,
 * from the layout mapped to each row's type.
 */
public abstract class BaseMultiTypeAdapter<T, K extends BaseViewHolder> extends RecyclerView.Adapter<K> {

    /**
     * Type ids of the three special rows. A row type returned by an ItemViewTypeMap must not equal
     * any of them, or that row would be created as a header, empty or loading row.
     */
    public static final int HEADER_VIEW = 0x00000111;
    public static final int LOADING_VIEW = 0x00000222;
    public static final int EMPTY_VIEW = 0x00000555;

    public interface OnChildClickListener {
        void onChildClick(BaseMultiTypeAdapter adapter, View view, int position);
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    protected Context context;
    /**
     * Zero when the one-argument constructor is used; rows then need an ItemViewTypeMap set before
     * they are created, because inflating layout id 0 throws.
     */
    private final int layoutResId;
    private List<T> data;
    private ItemViewTypeMap<T> itemViewTypeMap;

    /**
     * Every header view goes into this one vertical LinearLayout, so headers take at most one
     * adapter position, however many are added.
     */
    private LinearLayout headerLayout;
    private FrameLayout emptyLayout;
    /**
     * False by default, which hides the header while the empty view is shown.
     */
    private boolean headerAndEmpty;

    /**
     * Its status drives load-more: FINISH means ready to ask for a page, then LOADING, FAILED or
     * END.
     */
    private final BaseLoadMoreView loadMoreView = new DefaultLoadMoreView();
    private OnLoadMoreListener onLoadMoreListener;
    private boolean loadMoreEnable;
    /**
     * Set to false by loadMoreEnd so no further page is asked for, and set back to true by
     * loadMoreComplete and by the reset methods.
     */
    private boolean nextLoadEnable;
    /**
     * Set while a request is outstanding, so repeated binds do not ask for the same page twice.
     */
    private boolean loading;

    private OnChildClickListener onChildClickListener;

    public BaseMultiTypeAdapter(List<T> data) {
        this(0, data);
    }

    public BaseMultiTypeAdapter(int layoutResId, List<T> data) {
        this.layoutResId = layoutResId;
        // A null list becomes an empty one so later calls need no null checks. A list that is
        // passed in is kept, not copied, so outside changes to it need a notify call.
        this.data = data == null ? new ArrayList<T>() : data;
    }

    protected abstract void bindItemView(K viewHolder, T item);

    public void setItemViewTypeMap(ItemViewTypeMap<T> itemViewTypeMap) {
        this.itemViewTypeMap = itemViewTypeMap;
    }

    public ItemViewTypeMap<T> getItemViewTypeMap() {
        return itemViewTypeMap;
    }

    public List<T> getData() {
        return data;
    }

    public T getItem(int position) {
        // Positions out of range, including negative ones, return null instead of throwing.
        return position >= 0 && position < data.size() ? data.get(position) : null;
    }

    /**
     * Keeps the given list itself (null means none) and starts load-more over.
     */
    public void setNewData(List<T> data) {
        this.data = data == null ? new ArrayList<T>() : data;
        // Resets only when a listener is set, which lets the load-more row work again after an
        // earlier loadMoreEnd.
        if (onLoadMoreListener != null) {
            loadMoreEnable = true;
            nextLoadEnable = true;
            loading = false;
            loadMoreView.setStatus(BaseLoadMoreView.FINISH);
        }
        notifyDataSetChanged();
    }

    public void addData(Collection<? extends T> newData) {
        // Appends to the list held by the adapter, which may be the caller's own list from the
        // constructor or setNewData.
        data.addAll(newData);
        notifyDataSetChanged();
    }

    public void addHeaderView(View header) {
        // The container is created once, with the first header's context; later headers stack
        // below the earlier ones.
        if (headerLayout == null) {
            headerLayout = new LinearLayout(header.getContext());
            headerLayout.setOrientation(LinearLayout.VERTICAL);
            headerLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        headerLayout.addView(header);
        notifyDataSetChanged();
    }

    public int getHeaderLayoutCount() {
        // The container counts as a row only while it holds at least one child, so an empty
        // container takes no position.
        return headerLayout == null || headerLayout.getChildCount() == 0 ? 0 : 1;
    }

    /**
     * The empty view shows in place of the rows while there are none.
     */
    public void setEmptyView(View emptyView) {
        if (emptyLayout == null) {
            emptyLayout = new FrameLayout(emptyView.getContext());
            emptyLayout.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Only one empty view is kept; a new one replaces the old one inside the same container.
        emptyLayout.removeAllViews();
        emptyLayout.addView(emptyView);
        notifyDataSetChanged();
    }

    /**
     * The container the empty view is shown in.
     */
    public View getEmptyView() {
        return emptyLayout;
    }

    /**
     * Whether the header stays above the empty view.
     */
    public void setHeaderAndEmpty(boolean headerAndEmpty) {
        this.headerAndEmpty = headerAndEmpty;
    }

    private int getEmptyViewCount() {
        // Shown only while a view is set and the data is empty, so adding data hides it without
        // any other call.
        return emptyLayout != null && emptyLayout.getChildCount() > 0 && data.isEmpty() ? 1 : 0;
    }

    public void setOnChildClickListener(OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }

    public OnChildClickListener getOnChildClickListener() {
        return onChildClickListener;
    }

    /**
     * Turns load-more on: when the last row comes into view the listener is asked for the next page.
     */
    public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        this.onLoadMoreListener = onLoadMoreListener;
        loadMoreEnable = true;
        nextLoadEnable = true;
        loading = false;
    }

    public void setEnableLoadMore(boolean enable) {
        loadMoreEnable = enable;
        notifyDataSetChanged();
    }

    /**
     * The page asked for has arrived; the next one may be asked for.
     */
    public void loadMoreComplete() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        loading = false;
        nextLoadEnable = true;
        loadMoreView.setStatus(BaseLoadMoreView.FINISH);
        notifyDataSetChanged();
    }

    /**
     * The page asked for failed: the fail view shows, and a tap on it asks again.
     */
    public void loadMoreFail() {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        loading = false;
        loadMoreView.setStatus(BaseLoadMoreView.FAILED);
        notifyDataSetChanged();
    }

    /**
     * There are no more pages: the end view shows, or with gone nothing does.
     */
    public void loadMoreEnd(boolean gone) {
        if (getLoadMoreViewCount() == 0) {
            return;
        }
        loading = false;
        nextLoadEnable = false;
        loadMoreView.setLoadEndGone(gone);
        loadMoreView.setStatus(BaseLoadMoreView.END);
        notifyDataSetChanged();
    }

    private int getLoadMoreViewCount() {
        // No load-more row while the data is empty, so load-more never starts before a first page
        // has arrived.
        if (onLoadMoreListener == null || !loadMoreEnable || data.isEmpty()) {
            return 0;
        }
        // After loadMoreEnd(true) the row disappears; after loadMoreEnd(false) it stays to show
        // the end state.
        return !nextLoadEnable && loadMoreView.isLoadEndGone() ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        if (getEmptyViewCount() == 1) {
            // Empty case: with a header and headerAndEmpty true the count is 2 (header, empty),
            // otherwise 1; the load-more row is not counted here.
            return (headerAndEmpty ? getHeaderLayoutCount() : 0) + 1;
        }
        return getHeaderLayoutCount() + data.size() + getLoadMoreViewCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (getEmptyViewCount() == 1) {
            // Position 0 is the header only when the header is kept above the empty view; every
            // other position is the empty row.
            return headerAndEmpty && getHeaderLayoutCount() == 1 && position == 0 ? HEADER_VIEW : EMPTY_VIEW;
        }
        if (position < getHeaderLayoutCount()) {
            return HEADER_VIEW;
        }
        // E.g. with a header and 3 items, positions 1 to 3 map to indexes 0 to 2, and position 4
        // is the load-more row.
        int index = position - getHeaderLayoutCount();
        if (index < data.size()) {
            // Without a map every data row has type 0 and uses layoutResId.
            return itemViewTypeMap == null ? 0 : itemViewTypeMap.getItemViewType(data, index);
        }
        return LOADING_VIEW;
    }

    @Override
    @SuppressWarnings("unchecked")
    public K onCreateViewHolder(ViewGroup parent, int viewType) {
        // Refreshed from the parent each time a holder is created, so it stays null until the
        // first holder is made.
        context = parent.getContext();
        View view;
        if (viewType == HEADER_VIEW || viewType == EMPTY_VIEW) {
            view = viewType == HEADER_VIEW ? headerLayout : emptyLayout;
            // A new holder of this type can be created while the container is still attached to an
            // old row. Adding a view that already has a parent throws, so it is detached first.
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
        } else {
            // The loading row uses the load-more view's layout; data rows use layoutResId, or the
            // layout the map gives for their type.
            int layoutId = viewType == LOADING_VIEW ? loadMoreView.getLayoutId()
                    : itemViewTypeMap == null ? layoutResId : itemViewTypeMap.getMappedViewType(viewType);
            view = LayoutInflater.from(context).inflate(layoutId, parent, false);
        }
        K holder = (K) new BaseViewHolder(view);
        // Linking the holder back to the adapter lets addOnClickListener reach the child-click
        // listener and the header count.
        holder.setAdapter(this);
        return holder;
    }

    @Override
    public void onBindViewHolder(K holder, int position) {
        switch (holder.getItemViewType()) {
            case HEADER_VIEW:
            case EMPTY_VIEW:
                break;
            case LOADING_VIEW:
                loadMoreView.convertLoadMoreView(holder);
                // A tap only acts in the FAILED state: it resets the status to FINISH and rebinds,
                // and that rebind's autoLoadMore asks for the page again.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (loadMoreView.getStatus() == BaseLoadMoreView.FAILED) {
                            loadMoreView.setStatus(BaseLoadMoreView.FINISH);
                            notifyDataSetChanged();
                        }
                    }
                });
                autoLoadMore(holder);
                break;
            default:
                // The header count is subtracted to get the data index; in the empty case only
                // header and empty rows are created, so this branch is not reached.
                bindItemView(holder, data.get(position - getHeaderLayoutCount()));
                break;
        }
    }

    /**
     * The end of the list is in view: asks for the next page once, after this layout pass.
     */
    private void autoLoadMore(K holder) {
        // Acts only from FINISH while more pages are allowed; a bind in LOADING, FAILED or END
        // asks for nothing.
        if (loadMoreView.getStatus() != BaseLoadMoreView.FINISH || !nextLoadEnable) {
            return;
        }
        loadMoreView.setStatus(BaseLoadMoreView.LOADING);
        // Rebinds straight away so the row shows the loading state in this pass.
        loadMoreView.convertLoadMoreView(holder);
        if (!loading) {
            loading = true;
            // post delays the listener until the current bind has finished. The listener may
            // change the data and notify the adapter, which RecyclerView does not allow while it
            // is computing a layout.
            holder.itemView.post(new Runnable() {
                @Override
                public void run() {
                    onLoadMoreListener.onLoadMore();
                }
            });
        }
    }
}
