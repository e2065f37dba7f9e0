/*
 * Maps list items to view types in two stages. getItemViewType asks the subclass for a type for
 * each non-null item. A SparseIntArray, filled through addMappings, then translates source view
 * types to mapped ones. Whichever of the lookup or the put runs first creates the array.
 */
package com.aldelin.lib.recycler.adapter.animation;

import android.util.SparseIntArray;

import java.util.List;

/**
 * 用于自定义itemViewType
 */
public abstract class ItemViewTypeMap<T> {
    private SparseIntArray viewTypes;

    public final int getItemViewType(List<T> list, int position) {
        T item = list.get(position);
        if (item != null) {
            return getItemType(item, position);
        }

        // A null item gets -255 and the subclass is not called.
        return -255;
    }

    /**
     * 子类重写此方法，返回itemViewType
     */
    protected abstract int getItemType(T item, int position);

    public final int getMappedViewType(int sourceViewType) {
        if (viewTypes == null) {
            viewTypes = new SparseIntArray();
        }

        // A type with no mapping returns -404, so with the mapping 1→7, type 1 gives 7 and type 2
        // gives -404.
        return viewTypes.get(sourceViewType, -404);
    }

    /**
     * 添加映射
     */
    private void putMappedViewType(int sourceViewType, int mappedViewType) {
        if (viewTypes == null) {
            viewTypes = new SparseIntArray();
        }

        viewTypes.put(sourceViewType, mappedViewType);
    }

    /**
     * 添加多个映射
     */
    public ItemViewTypeMap addMappings(SparseIntArray viewTypeMappings) {
        if (viewTypeMappings != null) {
            for (int i = 0; i < viewTypeMappings.size(); i++) {
                int sourceViewType = viewTypeMappings.keyAt(i);
                // A later call overwrites any existing entry with the same source type, and
                // returning this lets calls be chained.
                putMappedViewType(sourceViewType, viewTypeMappings.get(sourceViewType));
            }
        }
        return this;
    }
}
