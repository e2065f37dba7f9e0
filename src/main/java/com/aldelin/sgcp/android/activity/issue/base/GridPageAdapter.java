/*
 * An abstract list adapter that fetches each page of rows by an HTTP POST and renders every row
 * through a recycled ViewHolder. loadPage resets the shared queryParams map, lets the subclass
 * fill it for the page index, posts it to the subclass URL and hands the response text to
 * parseResponse; any failure is logged, shown as a toast and turned into an empty GridPage.
 * getView reuses or inflates a row view for layoutId and lets bindItem fill it from the inherited
 * items list.
 */
package com.aldelin.sgcp.android.activity.issue.base;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.aldelin.sgcp.android.adapter.PagedAdapter;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.util.ErrorLogger;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.HashMap;
import java.util.Map;

/**
 * 表格翻页适配器
 *
 * @param <T> 数据项的类型
 */

public abstract class GridPageAdapter<T> extends PagedAdapter<T> {
    private final int layoutId;
    protected Context context;
    protected LayoutInflater inflater;
    protected Map<String, String> queryParams;

    /**
     * This class only stores the listener; calling it is left to subclass code such as bindItem.
     */
    protected ItemListener itemListener;

    /**
     * Handed unchanged to HttpSender for every page request.
     */
    private boolean pagingEnabled;

    /**
     * 构造器
     *
     * @param listView      绑定的列表控件
     * @param layoutId      数据项容器布局id
     * @param pagingEnabled 是否启用分页
     */
    public GridPageAdapter(PullToRefreshListView listView, int layoutId, boolean pagingEnabled) {
        // The pull-to-refresh wrapper is unwrapped so the superclass works with the inner
        // ListView.
        super((ListView) listView.getRefreshableView());
        context = listView.getContext();
        inflater = LayoutInflater.from(context);
        this.layoutId = layoutId;
        this.pagingEnabled = pagingEnabled;
    }

    /**
     * 加载当前页数据
     *
     * @param pageIndex 当前页索引
     */
    @Override
    public GridPage<T> loadPage(int pageIndex) {
        // The map is reused across loads; clearing it keeps parameters of the previous page out of
        // the next request.
        if (queryParams == null) {
            queryParams = new HashMap<>();
        } else {
            queryParams.clear();
        }

        fillQueryParams(queryParams, pageIndex);
        String requestUrl = getRequestUrl();
        String responseText = null;
        try {
            HttpSender httpSender = new HttpSender(
                    context,
                    HttpClientManager.getInstance().getHttpClient(),
                    requestUrl,
                    ParamEncoder.encode(queryParams),
                    null,
                    false,
                    pagingEnabled,
                    null,
                    new int[]{0});
            // Stored before parsing so that, if parseResponse throws, the raw response is what the
            // catch block shows.
            responseText = httpSender.doPost();
            return parseResponse(responseText);
        } catch (Exception ex) {
            ErrorLogger.log(ex);
            // Toast text is picked in order: the response body if one arrived, else the exception
            // message, else a fixed fallback message; e.g. a body that fails to parse is shown as
            // is, while a network error with message "timeout" shows "timeout".
            if(TextUtils.isEmpty(responseText)){
                if(TextUtils.isEmpty(ex.getMessage())){
                    responseText = "获取数据出错";
                }else {
                    responseText = ex.getMessage();
                }
            }
            ToastUtil.show(responseText, false);
            // An empty page is returned instead of null, so callers get no rows rather than a null
            // result.
            return new GridPage<T>();
        }
    }

    /**
     * 返回当前页报文请求地址
     */
    protected abstract String getRequestUrl();

    /**
     * 根据页索引填充请求参数
     */
    protected abstract void fillQueryParams(
            Map<String, String> queryParams, int pageIndex);

    /**
     * 根据响应报文体解析表格页
     *
     * @param text 报文体
     */
    protected abstract GridPage<T> parseResponse(String text);

    @Override
    public int getCount() {
        // Zero before any page is loaded, while the inherited items list is still null.
        return items == null ? 0 : items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids do not follow an item when the list changes.
        return position;
    }

    @Override
    public T getItem(int position) {
        // Unlike getCount this has no null guard and relies on positions below getCount.
        return items.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row view and its cached lookups when one is given, otherwise
        // inflates layoutId.
        ViewHolder viewHolder = ViewHolder.obtain(context, convertView,
                                                  parent, layoutId, position);

        bindItem(viewHolder, getItem(position));
        return viewHolder.getRootView();
    }

    protected abstract void bindItem(ViewHolder viewHolder, T item);

    public void setItemListener(ItemListener l) {
        itemListener = l;
    }

    public static class ViewHolder {
        /**
         * Per-row cache from view id to view, so findViewById runs once per found id for each row
         * view.
         */
        private final SparseArray<View> views = new SparseArray<>();
        private View convertView;
        private int position;

        private ViewHolder(Context context, final ViewGroup parent, int layoutId, int position) {
            this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false);
            // The tag lets obtain get this holder back when the list hands the same view in again.
            this.convertView.setTag(this);
            this.position = position;
        }

        public static ViewHolder obtain(Context context, View convertView,
                                        ViewGroup parent, int layoutId, int position) {
            ViewHolder viewHolder = null;
            if (convertView == null) {
                viewHolder = new ViewHolder(context, parent, layoutId, position);
            } else {
                // Assumes the recycled view came from this constructor; the position is refreshed
                // because the view now shows another row.
                viewHolder = (ViewHolder) convertView.getTag();
                viewHolder.position = position;
            }
            return viewHolder;
        }


        public <T extends View> T findView(int viewId) {
            View view = views.get(viewId);
            if (view == null) {
                view = convertView.findViewById(viewId);
                views.put(viewId, view);
            }
            // Unchecked cast: the type the caller assigns to must match the actual view, or a
            // ClassCastException occurs at the call site.
            return (T) view;
        }

        public ViewHolder setText(int viewId, String text) {
            // The id must refer to a TextView.
            TextView view = findView(viewId);
            view.setText(text);
            return this;
        }

        public ViewHolder setVisibility(int viewId, int visibility) {
            View view = findView(viewId);
            view.setVisibility(visibility);
            return this;
        }

        public View getRootView() {
            return convertView;
        }
    }


    public interface ItemListener<T> {
        void onItemClick(T item);

        void onEditClick(T item);

        void onDeleteClick(T item);
    }
}
