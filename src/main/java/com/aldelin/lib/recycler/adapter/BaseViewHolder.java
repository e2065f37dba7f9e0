package com.aldelin.lib.recycler.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.View;
import android.widget.TextView;

/**
 * Holds one row of a BaseMultiTypeAdapter, with its child views looked up once by id.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    private final SparseArray<View> views = new SparseArray<>();
    private BaseMultiTypeAdapter adapter;

    public BaseViewHolder(View view) {
        super(view);
    }

    void setAdapter(BaseMultiTypeAdapter adapter) {
        this.adapter = adapter;
    }

    @SuppressWarnings("unchecked")
    public <V extends View> V findView(int viewId) {
        View view = views.get(viewId);
        if (view == null) {
            view = itemView.findViewById(viewId);
            views.put(viewId, view);
        }
        return (V) view;
    }

    public BaseViewHolder setText(int viewId, CharSequence text) {
        TextView view = findView(viewId);
        view.setText(text);
        return this;
    }

    /**
     * Shows the view, or removes it from the layout (GONE).
     */
    public BaseViewHolder setVisible(int viewId, boolean visible) {
        findView(viewId).setVisibility(visible ? View.VISIBLE : View.GONE);
        return this;
    }

    public BaseViewHolder setViewVisible(int viewId, boolean visible) {
        return setVisible(viewId, visible);
    }

    /**
     * A click on the child view goes to the adapter's OnChildClickListener with the row's position
     * in the data, headers not counted.
     */
    public BaseViewHolder addOnClickListener(int viewId) {
        findView(viewId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getOnChildClickListener() != null) {
                    adapter.getOnChildClickListener().onChildClick(adapter, v,
                            getLayoutPosition() - adapter.getHeaderLayoutCount());
                }
            }
        });
        return this;
    }
}
