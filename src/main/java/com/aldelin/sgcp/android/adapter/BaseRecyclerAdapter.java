/*
 * Base for RecyclerView adapters that keeps its own list of items and notifies the view after each
 * change. Subclasses supply the view holders and the binding, and use getInflater to build rows.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class BaseRecyclerAdapter<D, VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    /**
     * The adapter owns this list. The constructor and setItems copy element references into it, so
     * later changes to the caller's list do not reach the adapter without another setItems call.
     */
    private List<D> items = new ArrayList<D>();

    private LayoutInflater inflater;

    public BaseRecyclerAdapter(Context context, List<D> items) {
        inflater = LayoutInflater.from(context);
        if (items != null) {
            this.items.addAll(items);
        }
    }

    public abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    public LayoutInflater getInflater() {
        return inflater;
    }

    /**
     * A null list is ignored rather than clearing the adapter, while an empty list does clear it.
     */
    public void setItems(List<D> items) {
        if (items == null) {
            return;
        }
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public void addItems(List<D> items) {
        if (items == null) {
            return;
        }
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    public int getSize() {
        return this.items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0..size-1. notifyItemRemoved lets
     * only that row animate out instead of refreshing the whole list.
     */
    public void removeItem(int position) {
        this.items.remove(position);
        this.notifyItemRemoved(position);
    }

    public D getItem(int position) {
        return this.items.get(position);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
