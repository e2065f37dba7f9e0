/*
 * Feeds a ViewPager a fixed list of fragments by index. The list is held by reference, not copied,
 * so its order sets the page order and its size sets the page count.
 */
package com.aldelin.sgcp.android.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * 主界面Fragment适配器
 *
 *
 */
public class MainActivityPagerAdapter extends FragmentPagerAdapter {

    private List<Fragment> fragments;

    public MainActivityPagerAdapter(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
