/*
 * Hosts a two-tab form that adds, edits or views one Veteran. One of the static starters passes
 * the Action, and optionally the record, as Intent extras. onCreate reads these and gives both to
 * the basic and business fragments inside a ViewPager bound to a TabLayout with custom tab views.
 * The submit menu item is hidden in View mode. Submitting validates both fragments, merges their
 * parameters and an optional photo, and posts them. The screen closes only when the response
 * parses into a Veteran.
 */
package com.aldelin.sgcp.android.activity.veteran;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.aldelin.lib.util.JsonUtils;
import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.veteran.bean.Veteran;
import com.aldelin.sgcp.android.activity.veteran.fragment.VeteranBasicFragment;
import com.aldelin.sgcp.android.activity.veteran.fragment.VeteranBusinessFragment;
import com.aldelin.sgcp.bean.Action;
import com.aldelin.sgcp.util.ToastUtil;
import com.aldelin.sgcp.util.http.EventRecorder;
import com.aldelin.sgcp.util.http.HttpClientManager;
import com.aldelin.sgcp.util.http.HttpSender;
import com.aldelin.sgcp.util.http.ParamEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class VeteranActivity extends AppCompatActivity {

    /**
     * Titles follow the order of the fragments list. initTabs loops over this array and
     * getPageTitle indexes it, so its length must match the number of pages (two).
     */
    String[] tabTitles = {"基础信息", "业务信息"};

    /**
     * Wraps the text view inside a tab's custom view. A new holder is built for each tab event
     * rather than cached.
     */
    class TabHolder {
        TextView tabNameView;

        public TabHolder(View tabView) {
            tabNameView = (TextView) tabView.findViewById(R.id.tv_tab_name);
        }
    }

    private Veteran veteran;
    private Action action;

    ViewPager viewPager;
    TabLayout tabLayout;
    MyAdapter pagerAdapter;
    List<Fragment> fragments;
    /**
     * Scratch reference that ends up holding whichever tab view was touched last. Selection state
     * itself lives on each tab's text view.
     */
    private TabHolder selectedTab;
    /**
     * Kept in step with the visible page by the page-change listener set up in initPages.
     */
    private Fragment currentFragment;

    VeteranBasicFragment basicFragment;
    VeteranBusinessFragment businessFragment;

    /**
     * Used for View and Edit. The record travels as a Serializable extra under "data", next to the
     * Action under "action".
     */
    public static void startWithVeteran(Context context, Action action, Veteran Veteran) {
        Intent intent = new Intent(context, VeteranActivity.class);
        intent.putExtra("action", action);
        intent.putExtra("data", Veteran);
        context.startActivity(intent);
    }

    /**
     * Used for Add. No "data" extra is set, so veteran is null in onCreate and both fragments
     * receive a null record.
     */
    public static void startWithAction(Context context, Action action) {
        Intent intent = new Intent(context, VeteranActivity.class);
        intent.putExtra("action", action);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_veteran);

        // Null when the screen was started through startWithAction.
        veteran = (Veteran) getIntent().getSerializableExtra("data");
        action = (Action) getIntent().getSerializableExtra("action");

        initPages();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_issue_add, menu);
        if (action == Action.View) {//action为View隐藏提交
            menu.findItem(R.id.issue_menu_submit).setVisible(false);
        } else {//action为其他显示提交
            menu.findItem(R.id.issue_menu_submit).setVisible(true);
        }


        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.issue_menu_cancel:
                finish();
                break;
            case R.id.issue_menu_submit:
                submit();
                break;
        }

        // Cancel closes the screen without saving. Submit only starts a request, and the screen
        // closes later from the response callback.
        return super.onOptionsItemSelected(item);
    }

    /**
     * The same bundle instance is handed to both fragments, so they share one Action and one
     * record reference.
     */
    private void initPages() {
        Bundle bundle = new Bundle();
        bundle.putSerializable("action", action);
        bundle.putSerializable("data", veteran);
        basicFragment = VeteranBasicFragment.newInstance(bundle);
        businessFragment = VeteranBusinessFragment.newInstance(bundle);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 3 is above the page count of 2, so both fragments are created and kept alive.
        // This lets submit read the business fragment's views even if its tab was never opened.
        viewPager.setOffscreenPageLimit(3);
        fragments = new ArrayList<>();
        fragments.add(basicFragment);
        fragments.add(businessFragment);
        pagerAdapter = new MyAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates the tabs from the adapter's titles, so it must run before
        // initTabs calls getTabAt. Otherwise those tabs would be null.
        tabLayout.setupWithViewPager(viewPager);

        currentFragment = fragments.get(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                currentFragment = fragments.get(i);
            }

            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });


        initTabs();
    }

    /**
     * Replaces each tab's view with the custom layout and sets its title. It marks the first tab's
     * text as selected by hand, because no selection event fires for the tab that starts out
     * selected.
     */
    private void initTabs() {
        selectedTab = null;
        for (int i = 0; i < tabTitles.length; i++) {

            TabLayout.Tab tab = tabLayout.getTabAt(i);
            tab.setCustomView(R.layout.tab_layout);
            selectedTab = new TabHolder(tab.getCustomView());
            selectedTab.tabNameView.setText(tabTitles[i]);

            if (i == 0) {
                selectedTab.tabNameView.setSelected(true);
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Highlights the new tab's text and moves the pager to that position so the tabs
                // and pages stay in sync.
                selectedTab = new TabHolder(tab.getCustomView());
                selectedTab.tabNameView.setSelected(true);

                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                // Clears the highlight on the tab that was left.
                selectedTab = new TabHolder(tab.getCustomView());
                selectedTab.tabNameView.setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Serves the fixed fragment list by index. Page titles come from tabTitles at the same index.
     */
    public class MyAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragments;

        public MyAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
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

        @Override
        public CharSequence getPageTitle(int position) {
            return tabTitles[position];
        }

    }

    private void submit() {

        // The check short-circuits: isValid on the business fragment is not called when basic
        // validation fails.
        if (!basicFragment.validateInput() || !businessFragment.isValid()) {
            return;
        }

        // Without a photo the list stays empty and the request carries only form fields.
        List<File> fileList = new ArrayList<>();
        if (basicFragment.getPhotoFile() != null) {
            fileList.add(basicFragment.getPhotoFile());
        }

        HashMap<String, String> params = basicFragment.buildParams();
        // Business parameters are added after the basic ones, so the business value wins on any
        // shared key.
        params.putAll(businessFragment.collectParams());


        // Add and Edit both post to the URL under action_veteran_add. init must run before
        // getInstance supplies the client.
        HttpClientManager clientManager = HttpClientManager.init(this);
        HttpSender request = new HttpSender(this,
                HttpClientManager.getInstance().getHttpClient(),
                getString(R.string.action_veteran_add),
                ParamEncoder.encode(params),
                fileList,
                false, true, new EventRecorder() {
            @Override
            public void recordEvent(String event, int... what) {
                // Success is judged by whether the reply parses into a Veteran. A null parse
                // counts as failure and keeps the form open for another try.
                Veteran result = JsonUtils.fromJsonWithNewGson(event,
                        Veteran.class);
                if (result != null) {
                    ToastUtil.show("操作成功", false);
                    finish();
                } else {
                    ToastUtil.show("操作失败", false);
                }
            }

            @Override
            public void recordError(String event, int... what) {
                // The error text from the request layer is shown to the user unchanged.
                ToastUtil.show(event, false);
            }
        }, new int[]{0});
        clientManager.sendRequestWithProgress(request);
    }
}
