/*
 * Base list adapter that loads pages of items over HTTP and binds them into rows through a
 * reusable view holder. loadPage rebuilds the query through fillParams, posts it to getUrl, and
 * turns the response into a GridPage with parsePage. Subclasses supply those three methods plus
 * bindItem, and the items list itself is inherited from PagedAdapter. ViewHolder caches each row's
 * child views by id, so bindItem can set texts and images without repeated lookups.
 */
package com.aldelin.sgcp.android.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

public abstract class PagedListAdapter<T> extends PagedAdapter<T> {

    protected Context context;
    protected LayoutInflater inflater;

    private final int layoutRes;
    /**
     * Passed straight into HttpSender's constructor as its caching flag on every page request.
     */
    private boolean isCacheable;

    protected ItemCallback listener;
    /**
     * Kept between calls and cleared before each page, so parameters from an earlier page never
     * leak into the next request.
     */
    protected Map<String, String> queryParams;

    public interface ItemCallback<T> {
        void onSelect(T item);

        void onEdit(T item);

        void onRemove(T item);
    }

    /**
     * The pull-to-refresh wrapper's inner ListView goes to PagedAdapter, while context and
     * inflater come from the wrapper itself.
     */
    public PagedListAdapter(PullToRefreshListView listView, int layoutRes, boolean isCacheable) {
        super((ListView) listView.getRefreshableView());
        context = listView.getContext();
        inflater = LayoutInflater.from(context);
        this.layoutRes = layoutRes;
        this.isCacheable = isCacheable;
    }

    @Override
    public GridPage<T> loadPage(int page) {
        if (queryParams == null) {
            queryParams = new HashMap<String, String>();
        } else {
            queryParams.clear();
        }
        fillParams(queryParams, page);

        final String url = getUrl();
        String json = null;

        try {
            final HttpSender sender = new HttpSender(context,
                    HttpClientManager.getInstance().getHttpClient(), url, ParamEncoder
                    .encode(queryParams), null, false, isCacheable, null, new int[]{
                    0
            });
            json = sender.doPost();
            return parsePage(json);
        } catch (Exception e) {
            ErrorLogger.log(e);
            if (TextUtils.isEmpty(json)) {
                json = TextUtils.isEmpty(e.getMessage()) ? "获取数据出错" : e.getMessage();
            }
            ToastUtil.showToast(json, false);
        }
        return new GridPage<T>();
    }

    protected abstract String getUrl();

    protected abstract void fillParams(Map<String, String> queryParams, int page);

    protected abstract GridPage<T> parsePage(String json);

    @Override
    public int getCount() {
        // A null items list counts as empty.
        return (null == items ? 0 : items.size());
    }

    @Override
    public T getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row inflates layoutRes and tags its root view with its holder. A recycled row
        // reads that tag back, so every convertView passed in must have been built by this
        // adapter.
        final ViewHolder holder = ViewHolder.obtain(context, convertView, parent, layoutRes,
                position);
        bindItem(holder, getItem(position));
        return holder.getRootView();
    }

    protected abstract void bindItem(ViewHolder holder, T item);

    public static class ViewHolder {
        private View rootView;
        private int position;
        private final SparseArray<View> views = new SparseArray<View>();

        private ViewHolder(Context context, ViewGroup parent, int layoutRes, int position) {
            rootView = LayoutInflater.from(context).inflate(layoutRes, parent, false);
            rootView.setTag(this);
            this.position = position;
        }

        public static ViewHolder obtain(Context context, View rootView, ViewGroup parent,
                                        int layoutRes, int position) {
            if (null == rootView) {
                return new ViewHolder(context, parent, layoutRes, position);
            } else {
                ViewHolder holder = (ViewHolder) rootView.getTag();
                holder.position = position;
                return holder;
            }
        }

        /**
         * Each lookup is cached by id in the SparseArray. The cast is unchecked, so asking for the
         * wrong view type fails with a ClassCastException where the caller assigns the result.
         */
        @SuppressWarnings("unchecked")
        public <T extends View> T findView(int viewRes) {
            View view = views.get(viewRes);
            if (view == null) {
                view = rootView.findViewById(viewRes);
                views.put(viewRes, view);
            }
            return (T) view;
        }

        /**
         * Returns this so that several setText and setImageRes calls can be chained on one row.
         */
        public ViewHolder setText(int viewRes, String text) {
            TextView textView = findView(viewRes);
            textView.setText(text);
            return this;
        }

        public ViewHolder setImageRes(int viewRes, int resId) {
            ImageView imageView = findView(viewRes);
            imageView.setImageResource(resId);
            return this;
        }

        public View getRootView() {
            return rootView;
        }


    }

    /**
     * The callback is stored raw, and subclasses decide when to invoke its methods.
     */
    public void setListener(ItemCallback listener) {
        this.listener = listener;
    }
}
