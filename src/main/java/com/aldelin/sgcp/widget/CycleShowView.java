/*
 * Shows a paged image carousel with indicator dots. setData stores the URLs and rebuilds the
 * layout, making one Glide-loaded ImageView and one dot per URL. The pager adapter serves those
 * cached image views. The page listener highlights the matching dot and wraps at the ends.
 * startAutoScroll runs a background task that posts to the handler, which advances the page.
 * currentPosition is shared by the handler, the page listener and stopAutoScroll. setData must
 * come before startAutoScroll, which returns early while no image views exist.
 */
package com.aldelin.sgcp.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.util.DensityUtil;
import com.aldelin.sgcp.util.http.UrlUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

@SuppressLint("HandlerLeak")
public class CycleShowView extends FrameLayout {
	private Context context;
	private String[] imageUrls;
	private List<ImageView> imageViews;
	private List<View> dotViews;
	private ViewPager viewPager;
	private int currentPosition = 0;

	private ScheduledExecutorService scheduler;

	/**
	 * The no-argument Handler binds to the creating thread's Looper, so page changes run there
	 * even though the scheduler fires on its own thread. For example, with 3 images, position 2
	 * becomes (2+1)%3 = 0, wrapping to the first page. Messages with any other what value are
	 * ignored.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 1) {
				currentPosition = (currentPosition + 1) % imageViews.size();
				viewPager.setCurrentItem(currentPosition);
			}
		}
	};

	public CycleShowView(Context context) {
		this(context, null);
	}

	public CycleShowView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CycleShowView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initLists();
	}

	private void initLists() {
		imageViews = new ArrayList<ImageView>();
		dotViews = new ArrayList<View>();
	}

	private void buildViews() {
		// A null or empty URL array leaves the existing pages and dots untouched.
		if (imageUrls == null || imageUrls.length == 0) {
			return;
		}
		// The layout is re-inflated on every call, so dot_layout and cycle_viewPager below are the
		// new instances.
		removeAllViews();
		LayoutInflater.from(context).inflate(
				R.layout.pic_cycle_layout, this, true);
		LinearLayout dotLayout = (LinearLayout) this.findViewById(R.id.dot_layout);
		// Drops the previous pages and dots so the list sizes match the new URL count.
		if (!imageViews.isEmpty() && !dotViews.isEmpty()) {
			imageViews.clear();
			dotViews.clear();
			dotLayout.removeAllViews();
		}
		for (int i = 0; i < imageUrls.length; i++) {
			ImageView iv = new ImageView(context);
			iv.setScaleType(ImageView.ScaleType.FIT_XY);
			WeakReference<ImageView> weakImg = new WeakReference<ImageView>(iv);
			ImageView wimg = weakImg.get();
			if (wimg != null) {
				Glide.with(context).load(UrlUtil.buildUrl(imageUrls[i]))
						.thumbnail(0.1F).into(wimg);
				// The URL is kept under a keyed tag, leaving the view's plain tag slot untouched.
				wimg.setTag(R.id.glide_tag_id, imageUrls[i]);
				wimg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {

					}
				});
			}
			imageViews.add(iv);
			ImageView dotImageView = new ImageView(context);
			// Dots are 7dp square, while the 4 margins are raw pixels.
			android.widget.LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					DensityUtil.dip2px(context, 7.0F),
					DensityUtil.dip2px(context, 7.0F));
			params.leftMargin = 4;
			params.rightMargin = 4;
			dotImageView.setLayoutParams(params);
			dotImageView.setScaleType(ImageView.ScaleType.FIT_XY);
			dotImageView.setBackgroundResource(R.drawable.picture_noremal);
			dotViews.add(dotImageView);
			dotLayout.addView(dotImageView);
		}

		// The adapter is attached only after imageViews is filled, since getCount reads its size.
		viewPager = (ViewPager) this.findViewById(R.id.cycle_viewPager);
		viewPager.setFocusable(true);
		viewPager.setAdapter(new ImagePagerAdapter());
		viewPager.setOnPageChangeListener(new PageChangeListener());
	}

	public void setData(String[] imageUrls) {
		this.imageUrls = imageUrls;
		buildViews();
	}

	public void startAutoScroll() {
		if (imageViews.isEmpty()) {
			return;
		}
		// Each call creates a new executor. The first tick comes after 1 second, then 5 seconds
		// pass between the end of one run and the start of the next.
		scheduler = Executors.newSingleThreadScheduledExecutor();
		scheduler.scheduleWithFixedDelay(new AutoScrollTask(), 1, 5,
				TimeUnit.SECONDS);
	}

	public void stopAutoScroll() {
		if (scheduler != null) {
			// shutdown stops further ticks. Resetting currentPosition makes a restarted scroll
			// advance to page 1, whatever page is showing.
			scheduler.shutdown();
			currentPosition = 0;
		}
	}

	private class ImagePagerAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Views are cached in imageViews, so they are only detached here, not discarded.
			if (imageViews.size() > 0) {
				((ViewPager) container).removeView(imageViews.get(position));
			}
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The cached view is added to the pager field, which is the container this adapter
			// serves. Returning the same object lets isViewFromObject match by identity.
			ImageView iv =imageViews.get(position);
			viewPager.addView(iv);
			return imageViews.get(position);
		}
	}

	private class PageChangeListener implements ViewPager.OnPageChangeListener {
		/**
		 * Set when a scroll settles onto a page and cleared when a drag starts. Reaching IDLE
		 * while it is still false on the last page jumps to 0, and on the first page jumps to the
		 * last. With one image both ends are index 0.
		 */
		boolean settling = false;

		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				settling = false;
				break;
			case ViewPager.SCROLL_STATE_IDLE:
				if (viewPager.getCurrentItem() == viewPager.getAdapter()
						.getCount() - 1 && !settling) {
					viewPager.setCurrentItem(0);
				} else if (viewPager.getCurrentItem() == 0 && !settling) {
					viewPager.setCurrentItem(viewPager.getAdapter().getCount() - 1);
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				settling = true;
				break;
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Keeps the auto-scroll counter in step with manual swipes so the next tick continues
			// from the shown page.
			currentPosition = position;
			for (int i = 0; i < dotViews.size(); i++) {
				if (i == position) {
					dotViews.get(position)
							.setBackgroundResource(R.drawable.picture_selected);
				} else {
					dotViews.get(i)
							.setBackgroundResource(R.drawable.picture_noremal);
				}
			}
		}

	}

	private class AutoScrollTask implements Runnable {

		@Override
		public void run() {
			// Runs on the executor thread and hands work to the handler. The second message
			// carries what 0, which handleMessage ignores.
			Message msg = handler.obtainMessage();
			msg.what = 1;
			handler.sendMessage(msg);
			handler.obtainMessage().sendToTarget();
		}

	}
}
