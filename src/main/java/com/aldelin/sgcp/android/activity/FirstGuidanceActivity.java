/*
 * Shows first-run guidance as a full-screen pager of four images. The adapter builds each page's
 * ImageView when the pager asks for it and removes it again when the pager discards it. Tapping
 * the last page opens the login screen and closes this one.
 */
package com.aldelin.sgcp.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import com.aldelin.sgcp.R;

public class FirstGuidanceActivity extends Activity {
	private int[] guidanceImages = new int[] { R.drawable.guidance1, R.drawable.guidance2,
	 R.drawable.guidance3, R.drawable.guidance4};

	private int[] oldGuidanceImages = new int[] { R.drawable.guidance1_old, R.drawable.guidance2_old,
			R.drawable.guidance3_old, R.drawable.guidance4_old};
	/**
	 * One MATCH_PARENT params object is shared by the pager and every page image, so every page
	 * fills the screen.
	 */
	private LayoutParams pageParams;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewPager viewPager = new ViewPager(this);
		pageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		viewPager.setLayoutParams(pageParams);
		setContentView(viewPager);
		GuidancePagerAdapter  adapter=new GuidancePagerAdapter(guidanceImages);
		viewPager.setAdapter(adapter);
	}

	class GuidancePagerAdapter extends PagerAdapter {
		private int[] images;

		public GuidancePagerAdapter(int[] images) {
			this.images = images;
		}

		@Override
		public int getCount() {
			return images.length;
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as its key, so a page matches its key
			// only when the two are the same object.
			return arg0.equals(arg1);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(FirstGuidanceActivity.this);
			imageView.setScaleType(ScaleType.CENTER_CROP);
			// CENTER_CROP together with the full-size params fills the screen without distorting
			// the image, cropping the edges if needed.
			imageView.setLayoutParams(pageParams);
			imageView.setImageDrawable(getResources().getDrawable(images[position]));

			((ViewPager) container).addView(imageView, 0);

			// the last guidance page opens the login screen on click
			if (position == getCount() - 1) {
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent(FirstGuidanceActivity.this, LoginActivity.class);
						startActivity(intent);
						// finish() takes the guidance screen off the back stack, so pressing back
						// in the login screen does not return here.
						finish();
					}
				});
			}
			return imageView;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}
	}
}
