/*
 * Shows the About screen: the action bar gets a custom view where only a back icon and an "about"
 * title are visible, and the body shows the app's version name. Tapping the icon or the title pops
 * the host's fragment back stack. onAttach must run first, because the action bar setup uses the
 * stored activity.
 */
package com.aldelin.sgcp.android.fragment;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.GlobalApplication;
import com.aldelin.sgcp.R;

public class SettingAboutFragment extends Fragment implements View.OnClickListener {

    /**
     * Set in onAttach; the host must be an AppCompatActivity for the action bar and back-stack
     * calls.
     */
    private AppCompatActivity activity;
    private View rootView;
    private ImageView backButton;
    private TextView titleText;
    private ImageView addButton;
    private ImageView searchButton;
    private Spinner spinner;
    private TextView versionText;
    private String versionName;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting_about, null);
        // Runs before the version lookup, so the action bar is set up even when that lookup fails.
        setupViews();
        // 设置版本号
        try {
            versionText = (TextView) rootView.findViewById(R.id.versionId);
            // Reads the app's own package info; if the lookup throws, the trace is printed and the
            // text keeps the layout's default.
            versionName = GlobalApplication.getInstance().getPackageManager().getPackageInfo(GlobalApplication.getInstance().getPackageName(), 0).versionName;
            // Joins the version_number label and the version name with no separator.
            versionText.setText(String.format("%s%s", getString(R.string.version_number), versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return rootView;
    }

    private void setupViews() {
        View view = createActionBarView(R.layout.activity_moodlog_actionbar);
        titleText = (TextView) view.findViewById(R.id.moodlog_title);
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.about);
        titleText.setOnClickListener(this);

        addButton = (ImageView) view.findViewById(R.id.moodlog_addId);
        // The icon is set, but the button is hidden at once.
        addButton.setImageResource(R.drawable.cancel);
        addButton.setVisibility(View.GONE);

        searchButton = (ImageView) view.findViewById(R.id.moodlog_searchId);
        searchButton.setVisibility(View.GONE);

        spinner = (Spinner) view.findViewById(R.id.moodlog_spinner);
        spinner.setVisibility(View.GONE);

        backButton = (ImageView) view.findViewById(R.id.moodlog_icon);
        backButton.setImageResource(R.drawable.icon_back);
        backButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Both cases fall through to the same pop, so the icon and the title both act as back.
            case R.id.moodlog_icon:
            case R.id.moodlog_title:
                activity.getSupportFragmentManager().popBackStack();
                break;
        }
    }

    /**
     * Returns null when the host has no support action bar; otherwise installs the inflated layout
     * as a full-size custom view and returns it so setupViews can find its children.
     */
    private View createActionBarView(int resId) {
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar == null) {
            return null;
        }
        actionBar.setTitle("");
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);

        LayoutInflater inflater = (LayoutInflater) getActivity()
                .getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(resId, null);
        actionBar.setCustomView(view, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        return view;
    }
}
