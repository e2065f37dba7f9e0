/*
 * Base for lists that load server pages one at a time. A subclass supplies loadPage, which runs
 * inside a background AsyncTask, and the returned rows are appended to items. loadNextPage starts
 * a task only when nothing is loading and more pages remain. refresh resets the page counter,
 * clears the rows, cancels any running load and starts again from page 1. While a page loads, a
 * footer view sits under the list. A separate no-data footer is added when the first page comes
 * back empty.
 */
package com.aldelin.sgcp.android.adapter;

import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.bean.GridPage;
import com.aldelin.sgcp.widget.pull_refresh.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public abstract class PagedAdapter<T> extends BaseAdapter {
    /**
     * Set from each page's total. Loading stops when it equals the number of the page just loaded.
     */
    private int totalCount = 0;
    /**
     * Number of the last page requested; 0 means nothing has been requested yet.
     */
    private int currentPage = 0;

    private boolean allLoaded = false;

    protected List<T> items = new ArrayList<T>();

    /**
     * Created up front so that isLoading and cancelLoad never see null before the first load.
     */
    private PageLoadTask loadTask = new PageLoadTask();
    protected ListView listView;
    private View footerView;
    private View noDataFooter;

    public PagedAdapter(ListView listView) {
        this.listView = listView;
        // Reuses the pull-to-refresh list's own footer, so refresh and onPostExecute remove that
        // view.
        if(listView instanceof PullToRefreshListView.InternalListView) {
            footerView = ((PullToRefreshListView.InternalListView)listView).getFooterView();
        }
    }

    public boolean loadNextPage() {
        // Allows one load at a time. Returns false when everything is loaded or a load is already
        // running.
        if(!allLoaded && loadTask != null && !loadTask.isLoading()) {
            loadTask = new PageLoadTask();
            loadTask.execute();
            return true;
        }

        return false;
    }

    /**
     * cancelRequest marks the task inactive and clears loading first. A cancelled AsyncTask skips
     * onPostExecute, which would otherwise reset that flag.
     */
    public boolean cancelLoad() {
        loadTask.cancelRequest();
        return loadTask.cancel(true);
    }

    public void refresh() {
        currentPage = 0;
        clearItems();

        // The footer is removed here because the cancelled task's onPostExecute will not run to
        // remove it.
        if(loadTask.isLoading()) {
            listView.removeFooterView(footerView);
            cancelLoad();
        }

        // The no-data footer is only added after allLoaded is set, so its removal is tied to that
        // flag.
        if(allLoaded) {
            listView.removeFooterView(noDataFooter);
        }

        allLoaded = false;
        loadNextPage();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public abstract GridPage<T> loadPage(final int index);

    private class PageLoadTask extends
            AsyncTask<Void, Void, GridPage<T>> {

        private boolean loading = false;
        private boolean active = true;
        private int index;

        public boolean isLoading() {
            return loading;
        }

        public void cancelRequest() {
            if(loading) {
                active = false;
                loading = false;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Adds a loading footer only if the list has none, then scrolls so the footer is
            // visible.
            if(listView.getFooterViewsCount() == 0) {
                footerView = LayoutInflater.from(listView.getContext()).inflate(R.layout.expandablelistview_footer, null);
                listView.addFooterView(footerView, null, false);
            }
            listView.setSelection(listView.getLastVisiblePosition() + listView.getFooterViewsCount());
            loading = true;
            // The page number goes up before the load, so the first load asks for page 1. It is
            // counted here, on the main thread, so a refresh that resets it is not undone by a
            // cancelled load still starting.
            index = ++currentPage;
        }

        @Override
        protected GridPage<T> doInBackground(Void... params) {
            GridPage<T> page = loadPage(index);
            // A load cancelled while its request ran returns null, so onPostExecute drops its
            // rows.
            return active ? page : null;
        }

        @Override
        protected void onPostExecute(GridPage<T> page) {
            loading = false;

            if(active) {
                listView.removeFooterView(footerView);
            }

            if(page == null) {
                return;
            }

            // An empty page ends loading. On page 1 it also adds the no-data footer and returns
            // without notifying.
            if(page.getRows().size() == 0) {
                allLoaded = true;

                if(currentPage == 1) {//没有数据
                    noDataFooter = LayoutInflater.from(listView.getContext()).inflate(R.layout.common_list_no_data_tip_layout, null);
                    listView.addFooterView(noDataFooter);

                    return;
                }
            }

            if(page.getRows() != null) {
                items.addAll(page.getRows());
            }
            // For example, a total of 3 stops loading right after page 3 arrives.
            totalCount = (int) page.getTotal();
            if(totalCount == currentPage) {
                allLoaded = true;
            }

            notifyDataSetChanged();
        }
    }
}
