/*
 * A ListView that calls a listener for the next page once the user scrolls to the bottom, showing
 * a loading footer while that happens. init adds the hidden footer, records the list height after
 * the first real layout, and installs an internal scroll listener through super. That listener
 * forwards every event to the client listener and then decides whether to trigger a load. After
 * onLoadMore the caller must clear the loading flag with setIsLoading(false), and use
 * setHasMoreItems to drop or restore the footer.
 */
package com.aldelin.lib.widget.listview;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.aldelin.lib.widget.R;

public class PagingListView extends ListView {

	private static final String TAG = "PagingListView";

	private OnPagingListener pagingListener;
	private LoadingFooter footerView;

	/**
	 * Client listener; setOnScrollListener is overridden to store it here, so the internal
	 * listener stays installed.
	 */
	private AbsListView.OnScrollListener scrollListener;
	
	/**
	 * Height captured on the first layout with a non-zero height; onScroll can only lower it
	 * afterwards.
	 */
	private int viewHeight;
	private boolean hasMoreItems;
	/**
	 * Set to true just before onLoadMore; only setIsLoading clears it, and while true no further
	 * load is triggered.
	 */
	private boolean isLoading;
	
	public interface OnPagingListener {

		public void onLoadMore();
	}
	
	public PagingListView(Context context) {
	    super(context);
	    init();
	}
	
	public PagingListView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    init();
	}
	
	public PagingListView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    init();
	}
	
	public void setIsLoading(boolean isLoading) {
		this.isLoading = isLoading;
	}
	
	public void setPagingListener(OnPagingListener pagingListener) {
		this.pagingListener = pagingListener;
	}
	
	/**
	 * When false, the footer is removed. When true, the footer is re-added only if no loading_view
	 * is found, and the adapter is set again so the list picks up the footer.
	 */
	public void setHasMoreItems(boolean hasMoreItems) {
		this.hasMoreItems = hasMoreItems;
		if(!this.hasMoreItems){
			removeFooterView(footerView);
		}else if (findViewById(R.id.loading_view) == null){
			footerView.setVisibility(View.GONE);
			addFooterView(footerView);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
				// On KITKAT and later, getAdapter is cast to HeaderViewListAdapter and its inner
				// adapter is passed back, so the same wrapper is not nested again.
				setAdapter(((HeaderViewListAdapter)getAdapter()).getWrappedAdapter());
			} else {
				setAdapter(getAdapter());
			}
		}
	}
	
	private void init() {
	    isLoading = false;

	    footerView = new LoadingFooter(getContext());
		footerView.setVisibility(View.GONE);
	    addFooterView(footerView);
	 
	    // 获取 listview 高度
		getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
                // The listener keeps running on every layout pass until it sees a positive height,
                // then removes itself.
                viewHeight = getHeight();
                if (viewHeight > 0) {
                	if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                		getViewTreeObserver().removeOnGlobalLayoutListener(this);
                	} else {
						@SuppressWarnings("deprecation")
						ViewTreeObserver observer = getViewTreeObserver();
						observer.removeGlobalOnLayoutListener(this);
                	}
                }
			}
        });
	    // super is called here because the overridden setter would only store this listener.
	    super.setOnScrollListener(new AbsListView.OnScrollListener() {
	    	@Override
	    	public void onScrollStateChanged(AbsListView view, int scrollState) {
	    		if(scrollListener != null) {
	    			scrollListener.onScrollStateChanged(view, scrollState);
	    		}
	    	}
	    	 
	    	@Override
	    	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				if (isLoading) {
					return;
				}
				// True when the last adapter position, the footer included, is on screen.
				if (firstVisibleItem + visibleItemCount == totalItemCount) {
					if (getHeight() > 0 && getHeight() < viewHeight) {
						viewHeight = getHeight();
					}
					// 获取最后一个子视图
			        View lastChild = getChildAt(getChildCount() - 1);
			        if(lastChild == null){
			            return;
			        }
			        int lastChildBottom = lastChild.getBottom();
			        int listBottom = viewHeight;
			        // 判断是否触发 onLoadMore 事件
					if (viewHeight > 0 && lastChildBottom >= listBottom && hasMoreItems) {
						// The footer is shown even when no paging listener is set, but isLoading
						// is set only when one is.
						footerView.setVisibility(View.VISIBLE);
						if(pagingListener != null) {
							isLoading = true;
							pagingListener.onLoadMore();
						}
					}
				}
	    	}
	    });
	}
	    
	@Override
	public void setOnScrollListener(AbsListView.OnScrollListener listner) {
	    this.scrollListener = listner;
	}
	
	// 底部视图，加载中显示的视图
	private class LoadingFooter extends LinearLayout {
		
		public LoadingFooter(Context context) {
			super(context);
			
			inflateLayout();
		}
		
		private void inflateLayout() {
			inflate(getContext(), R.layout.loading_view, this);
		}
	}
}
