// Stands in for MagicIndicator's CommonNavigator. A plain stand-in: the adapter's title views in a
// row over its indicator; selecting a page selects (and fully enters) its title and deselects (and
// fully leaves) the others.
package net.lucode.hackware.magicindicator.buildins.commonnavigator;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.a_2;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.c;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.a.d;

import java.util.ArrayList;
import java.util.List;

public class CommonNavigator extends FrameLayout {

    private final LinearLayout mTitleContainer;
    private final List<d> mTitles = new ArrayList<>();
    private c mIndicator;
    private float mScrollPivotX = 0.5f;
    private int mSelected = -1;
    private boolean mAdjustMode;

    public CommonNavigator(Context context) {
        super(context);
        mTitleContainer = new LinearLayout(context);
        mTitleContainer.setGravity(Gravity.CENTER);
    }

    /** Where, across the navigator, the selected title is kept when the titles scroll (0 to 1). */
    public void setScrollPivotX(float scrollPivotX) {
        mScrollPivotX = scrollPivotX;
    }

    /** Adjust mode spreads the titles evenly over the navigator's width. */
    public void setAdjustMode(boolean adjustMode) {
        mAdjustMode = adjustMode;
    }

    public void setAdapter(a_2 adapter) {
        removeAllViews();
        mTitleContainer.removeAllViews();
        mTitles.clear();
        mSelected = -1;
        mIndicator = adapter.getIndicator(getContext());
        if (mIndicator instanceof View) {
            addView((View) mIndicator, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            d title = adapter.getTitleView(getContext(), i);
            mTitles.add(title);
            mTitleContainer.addView((View) title, new LinearLayout.LayoutParams(
                    mAdjustMode ? 0 : ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, mAdjustMode ? 1 : 0));
        }
        addView(mTitleContainer, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public void onPageSelected(int index) {
        if (index < 0 || index >= mTitles.size()) {
            return;
        }
        int count = mTitles.size();
        for (int i = 0; i < count; i++) {
            d title = mTitles.get(i);
            if (i == index) {
                title.onSelected(i, count);
                title.onEnter(i, count, 1f, index > mSelected);
            } else {
                title.onDeselected(i, count);
                title.onLeave(i, count, 1f, index > mSelected);
            }
        }
        mSelected = index;
        if (mIndicator != null) {
            mIndicator.onPageSelected((View) mTitles.get(index));
        }
    }
}
