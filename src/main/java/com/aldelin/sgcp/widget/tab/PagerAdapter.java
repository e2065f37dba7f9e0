/*
 * Supplies fragments to a ViewPager and keeps a row of tab views in step with it. Pages come from
 * the fragments list, and the children of tabContainer are matched to pages by index. Each child
 * must be a RelativeLayout whose first child is a TextView. A page change or a tab click marks one
 * tab as selected with its background and title colour and marks every other tab as unselected; a
 * click also moves the pager to that tab's page.
 */
package com.aldelin.sgcp.widget.tab;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.aldelin.sgcp.R;

import java.util.ArrayList;

public class PagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener, View.OnClickListener {

    private ArrayList<Fragment> fragments;
    private Context context;
    private LinearLayout tabContainer;
    private ViewPager viewPager;

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public void onPageScrolled(int i, float v, int i2) {

    }

    @Override
    public void onPageSelected(int i) {

        // Tab j is treated as page j, so the container's child order must match the fragment
        // order.
        for (int j = 0; j < tabContainer.getChildCount(); j++) {
            if(i == j){
                tabContainer.getChildAt(j).setBackgroundResource(R.drawable.bg_view_pager_scroll_selected);
                updateTabState(tabContainer.getChildAt(j), true);
            }else{
                tabContainer.getChildAt(j).setBackgroundResource(R.drawable.bg_view_pager_scroll_unselect);
                updateTabState(tabContainer.getChildAt(j), false);
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabContainer.getChildCount(); i++) {
            // The clicked view's index in the container is used as the page index.
            if (v.equals(tabContainer.getChildAt(i))) {
                tabContainer.getChildAt(i).setBackgroundResource(R.drawable.bg_view_pager_scroll_selected);
                updateTabState(tabContainer.getChildAt(i), true);
                viewPager.setCurrentItem(i);
            } else {
                tabContainer.getChildAt(i).setBackgroundResource(R.drawable.bg_view_pager_scroll_unselect);
                updateTabState(tabContainer.getChildAt(i), false);
            }
        }
    }


    /**
     * Casts without checking, so a tab of any other shape throws ClassCastException.
     */
    private void updateTabState(View stateView, boolean isSelect) {
        RelativeLayout layout = (RelativeLayout) stateView;
        TextView header_tv = (TextView) layout.getChildAt(0);
        if (isSelect) {
            header_tv.setTextColor(context.getResources().getColor(R.color.work_bench_tab_title_selected));
        } else {
            header_tv.setTextColor(context.getResources().getColor(R.color.Black));
        }
    }

    protected PagerAdapter() {
        super(null);
    }

}
