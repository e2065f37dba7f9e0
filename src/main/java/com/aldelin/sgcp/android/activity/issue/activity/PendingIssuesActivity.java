/*
 * Shows pending issues in two swipeable tabs that share one search button. setupPager creates two
 * IssueFragment pages, whose issueType arguments select the to-do list and the charge-back audit
 * list. setupIndicator builds a tab strip whose titles follow the same order. The pager reports
 * page changes to this activity, which keeps currentPage so the action bar's search button can be
 * forwarded to the fragment on screen.
 */
package com.aldelin.sgcp.android.activity.issue.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;

import com.aldelin.lib.adapter.BaseFragmentPagerAdapter;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.issue.base.MoodlogActionBar;
import com.aldelin.sgcp.android.fragment.IssueFragment;
import com.aldelin.sgcp.android.framework.GridActivity;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * 待办事件，分为待办事件和退单审核件两页
 */
public class PendingIssuesActivity extends GridActivity implements ViewPager.OnPageChangeListener, MoodlogActionBar.BackListener, MoodlogActionBar.SearchListener {

    private MagicIndicator magicIndicator;
    private ViewPager viewPager;

    private ArrayList<Fragment> fragments;
    /**
     * Starts at 0, the first page the pager shows, and is updated only in onPageSelected.
     */
    private int currentPage = 0;

    public static void start(Context context) {
        Intent intent = new Intent(context, PendingIssuesActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateContentLayout(R.layout.activity_pending_issues);
        new MoodlogActionBar.Builder(this)
                .withBackButton()
                .setBackListener((MoodlogActionBar.BackListener) this)
                .withSearchButton()
                .setTitle("待办事件")
                .setSearchListener((MoodlogActionBar.SearchListener)this)
                .build();
        initViews();
    }

    private void initViews() {
        magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        viewPager = (ViewPager) findViewById(R.id.vp_issue);
        // The pager must have its adapter before setupIndicator binds the indicator to it.
        setupPager();
        setupIndicator();
    }

    private void setupPager() {
        fragments = new ArrayList<>();
        fragments.add(createFragment("todo"));
        fragments.add(createFragment("issue_charge_back_audit"));

        BaseFragmentPagerAdapter adapter = new BaseFragmentPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        // Registering this activity keeps currentPage in step with swipes and with tab clicks,
        // since both move the pager.
        viewPager.addOnPageChangeListener(this);
    }

    private Fragment createFragment(String param) {
        // Fragment.instantiate creates the fragment from its class name and sets this bundle as
        // its arguments. Each page is also passed isShowActionBar as false.
        Bundle bundle = new Bundle();
        bundle.putString("issueType", param);
        bundle.putBoolean("isShowActionBar", false);
        return Fragment.instantiate(this, IssueFragment.class.getName(), bundle);
    }

    private void setupIndicator() {
        final List<String> titles = new ArrayList<>();
        titles.add("待办事件");
        titles.add("退单审核件");

        CommonNavigator commonNavigator = new CommonNavigator(this);
        commonNavigator.setAdjustMode(true);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return titles.size();
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int i) {
                SimplePagerTitleView titleView = new ColorTransitionPagerTitleView(context);
                titleView.setText(titles.get(i));
                titleView.setNormalColor(getResources().getColor(R.color.color_666666));
                titleView.setSelectedColor(getResources().getColor(R.color.action_bar_dark_blue));
                titleView.setGravity(Gravity.CENTER);
                // Each title captures its own index, so tapping it moves the pager to the page at
                // the same position in fragments.
                titleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(i);
                    }
                });
                return titleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator linePagerIndicator = new LinePagerIndicator(context);
                linePagerIndicator.setColors(getResources().getColor(R.color.action_bar_dark_blue));
                return linePagerIndicator;
            }
        });
        magicIndicator.setNavigator(commonNavigator);
        // The bind forwards pager scroll and selection events to the indicator, keeping the line
        // under the current tab.
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onPageSelected(int i) {
        currentPage = i;
    }

    @Override
    public void onSearch() {
        // Keeps the index within the two pages. The cast below holds because both pages were
        // created from IssueFragment's class name.
        if (currentPage > 1 || currentPage < 0)
            return;
        IssueFragment fragment = (IssueFragment)fragments.get(currentPage);
        fragment.showSearchDialog();
    }

    @Override
    public void onBack() {
        finish();
    }
}
