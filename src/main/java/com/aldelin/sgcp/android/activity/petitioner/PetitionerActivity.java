/*
 * Hosts a two-tab form for a petitioner in add, view or edit mode. The start methods put an Action
 * and, optionally, a Petitioner into the intent. onCreate reads them back, and both fragments are
 * built from one shared bundle. The tabs use a custom view whose text is marked selected as pages
 * change. The submit menu item, hidden in View mode, validates both fragments and merges their
 * parameters into one upload along with an optional photo. The activity closes once the response
 * parses as a Petitioner.
 */
package com.aldelin.sgcp.android.activity.petitioner;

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
import com.aldelin.sgcp.android.activity.petitioner.bean.Petitioner;
import com.aldelin.sgcp.android.activity.petitioner.fragment.PetitionerBasicFragment;
import com.aldelin.sgcp.android.activity.petitioner.fragment.PetitionerBusinessFragment;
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

public class PetitionerActivity extends AppCompatActivity {
    /**
     * Tab captions, in the same order as the fragments list. initTabs and getPageTitle both index
     * into this array, so its length must equal the number of fragments.
     */
    String titles[] = {"基础信息", "业务信息"};

    ViewPager viewPager;
    TabLayout tabLayout;
    List<Fragment> fragments;
    MyAdapter pagerAdapter;
    PetitionerBasicFragment basicFragment;
    PetitionerBusinessFragment businessFragment;
    private Fragment currentFragment;

    private Petitioner petitioner;
    private Action action;
    /**
     * Holder for the tab view last touched. It is rebuilt on every tab event rather than reused.
     */
    private TabViewHolder selectedTab;

    /**
     * Used for viewing or editing. The record travels as a Serializable under "data", which
     * onCreate reads back.
     */
    public static void start(Context context, Action action, Petitioner petitioner) {
        Intent starter = new Intent(context, PetitionerActivity.class);
        starter.putExtra("action", action);
        starter.putExtra("data", petitioner);
        context.startActivity(starter);
    }

    /**
     * Used for adding. No "data" extra is set, so petitioner stays null and the fragments receive
     * a null "data" entry.
     */
    public static void start(Context context, Action action) {
        Intent starter = new Intent(context, PetitionerActivity.class);
        starter.putExtra("action", action);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_petitioner);
        // Both extras must be read before initViewPager, because the fragment arguments are copied
        // from these fields.
        petitioner = (Petitioner) getIntent().getSerializableExtra("data");
        action = (Action) getIntent().getSerializableExtra("action");
        initViewPager();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_issue_add, menu);

        // Only Action.View hides submit. Add, Edit and a missing action all show it.
        if(action== Action.View){
            menu.findItem(R.id.issue_menu_submit).setVisible(false);
        }else {
            menu.findItem(R.id.issue_menu_submit).setVisible(true);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.issue_menu_cancel:
                finish();
                break;
            case R.id.issue_menu_submit:
                submit();
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initViewPager() {
        Bundle arg = new Bundle();
        arg.putSerializable("action",action);
        arg.putSerializable("data",petitioner);
        basicFragment = PetitionerBasicFragment.newInstance(arg);
        businessFragment = PetitionerBusinessFragment.newInstance(arg);

        tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        // A limit of 3 is larger than the two pages, so neither fragment is dropped off screen.
        // This keeps both of them available to submit whichever tab is showing.
        viewPager.setOffscreenPageLimit(3);
        fragments = new ArrayList<>();
        fragments.add(basicFragment);
        fragments.add(businessFragment);

        pagerAdapter = new MyAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        // setupWithViewPager creates the tabs from getPageTitle. initTabs runs after it, so
        // getTabAt finds the tabs there.
        tabLayout.setupWithViewPager(viewPager);
        currentFragment = fragments.get(0);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                currentFragment = fragments.get(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        initTabs();
    }


    private void initTabs() {
        selectedTab = null;
        // Each tab gets the custom layout and its caption. Only index 0 is marked selected,
        // matching the pager's first page. The loop leaves selectedTab pointing at the last tab.
        for (int m = 0; m < titles.length; m++) {
            TabLayout.Tab tab = tabLayout.getTabAt(m);
            tab.setCustomView(R.layout.tab_layout);
            selectedTab = new TabViewHolder(tab.getCustomView());
            selectedTab.tabName.setText(titles[m]);
            if (m == 0) {
                selectedTab.tabName.setSelected(true);//默认选中第一个TAB
            }
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Selecting a tab highlights its text and moves the pager to that position.
                // onTabUnselected clears the highlight on the tab being left.
                selectedTab = new TabViewHolder(tab.getCustomView());
                selectedTab.tabName.setSelected(true);
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                selectedTab = new TabViewHolder(tab.getCustomView());
                selectedTab.tabName.setSelected(false);
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    /**
     * Looks up the caption TextView inside a tab's custom layout.
     */
    class TabViewHolder {
        TextView tabName;

        public TabViewHolder(View rootView) {
            this.tabName = (TextView) rootView.findViewById(R.id.tv_tab_name);
        }
    }

    /**
     * Serves the fixed fragment list by position and takes page titles from titles.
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
            return titles[position];
        }
    }

    private void submit() {
        // Validation stops at the first failure. If the basic tab is invalid, the business tab is
        // not checked.
        if(!basicFragment.validate()){
            return;
        }

        if(!businessFragment.isValid()){
            return;
        }

        // The photo is optional. Without one, the request goes out with an empty file list.
        List<File> files = new ArrayList<>();
        if(basicFragment.getPhotoFile() != null) {
            files.add(basicFragment.getPhotoFile());
        }

        final HashMap<String, String> basicInfoParams = basicFragment.buildParams();
        final HashMap<String, String> businessInfoParams = businessFragment.buildParams();
        // Both maps are merged into the basic map. A key present in both takes the business value.
        basicInfoParams.putAll(businessInfoParams);
        HttpClientManager manager = HttpClientManager.init(this);
        HttpSender httpSender = new HttpSender(this
                , HttpClientManager.getInstance().getHttpClient()
                , getString(R.string.action_petitioner_add)
                , ParamEncoder.encode(basicInfoParams)
                , files
                , false, true, new EventRecorder() {
            @Override
            public void recordEvent(String result, int... parserIndex) {
                // Success is judged only by whether the response parses as a Petitioner. On
                // failure, a toast is shown and the form stays open.
                Petitioner petitioner = JsonUtils.fromJsonWithNewGson(result, Petitioner.class);
                if (petitioner != null) {
                    ToastUtil.show("操作成功", false);
                    finish();
                } else {
                    ToastUtil.show("操作失败", false);
                }

            }

            @Override
            public void recordError(String error, int... parserIndex) {
                ToastUtil.show(error, false);
            }
        });
        manager.sendRequestWithProgress(httpSender);

    }
}
