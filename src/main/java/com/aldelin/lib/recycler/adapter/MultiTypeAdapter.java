/*
 * Builds a multi-type adapter whose constructor installs the subclass's item view type map, then
 * adds the subclass's layout ID mappings to that map.
 */
package com.aldelin.lib.recycler.adapter;

import android.util.SparseIntArray;

import com.aldelin.lib.recycler.adapter.animation.ItemViewTypeMap;

import java.util.List;

public abstract class MultiTypeAdapter<T, K extends BaseViewHolder> extends BaseMultiTypeAdapter<T, K> {

    /**
     * create viewFactroy and LayoutIdsMap
     */
    protected abstract ItemViewTypeMap<T> createViewFactory();

    protected abstract SparseIntArray createLayoutIdMap();

    public MultiTypeAdapter(List<T> data) {
        super(data);
        setItemViewTypeMap(createViewFactory());
        // Must follow setItemViewTypeMap so the mappings land on the map just created.
        getItemViewTypeMap().addMappings(createLayoutIdMap());
    }
}
