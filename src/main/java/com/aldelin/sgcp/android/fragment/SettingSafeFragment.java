/*
 * Security settings screen with a gesture-lock switch, a gesture-password entry and a
 * text-password entry. The switch state is kept as "haveLock" in a private preferences file named
 * after LoginActivity. It is read when the views are built and written on every change, and the
 * gesture entry's color follows it. Each onResume installs the custom action bar, whose back icon
 * and title pop the back stack.
 */
package com.aldelin.sgcp.android.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.aldelin.sgcp.R;
import com.aldelin.sgcp.android.activity.LockSetupActivity;
import com.aldelin.sgcp.android.activity.LoginActivity;
import com.aldelin.sgcp.widget.SettingCheckView;

/**
 * Silences lint's wrong-cast warning for the findViewById casts below.
 */
@SuppressLint("WrongViewCast")
public class SettingSafeFragment extends Fragment implements View.OnClickListener, SettingCheckView.OnCheckEventListener {

    private View rootView;
    private AppCompatActivity activity;

    private TextView titleText;
    private ImageView addIcon, searchIcon, backIcon;
    private Spinner spinner;
    private SettingCheckView gestureCheckView;
    private TextView gesturePasswordText, textPasswordText;
    private SharedPreferences prefs;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires an AppCompatActivity host, because inflateActionBar uses
        // getSupportActionBar.
        this.activity = (AppCompatActivity) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_setting_safe, null);
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebuilt on every resume because SettingCommonFragment replaces the same action bar's
        // custom view with its own.
        initActionBar();

    }

    private void initActionBar() {
        View actionbarView = inflateActionBar(R.layout.activity_moodlog_actionbar);
        titleText = ((TextView) actionbarView.findViewById(R.id.moodlog_title));
        titleText.setVisibility(View.VISIBLE);
        titleText.setText(R.string.setting_common_saft);
        titleText.setOnClickListener(this);
        addIcon = ((ImageView) actionbarView.findViewById(R.id.moodlog_addId));
        addIcon.setImageResource(R.drawable.cancel);
        addIcon.setVisibility(View.GONE);
        searchIcon = ((ImageView) actionbarView.findViewById(R.id.moodlog_searchId));
        searchIcon.setVisibility(View.GONE);
        spinner = ((Spinner) actionbarView.findViewById(R.id.moodlog_spinner));
        spinner.setVisibility(View.GONE);
        backIcon = ((ImageView) actionbarView.findViewById(R.id.moodlog_icon));
        backIcon.setImageResource(R.drawable.icon_back);
        backIcon.setOnClickListener(this);
    }

    private void initViews() {
        gestureCheckView = (SettingCheckView) rootView.findViewById(R.id.setting_safe_gesture_check);
        gesturePasswordText = (TextView) rootView.findViewById(R.id.setting_safe_gesture_password);
        textPasswordText = (TextView) rootView.findViewById(R.id.setting_safe_text_password);

        gestureCheckView.setOnCheckEvent(this);

        gesturePasswordText.setOnClickListener(this);
        textPasswordText.setOnClickListener(this);

        // Uses the preferences file named after LoginActivity's simple name, so the "haveLock"
        // flag lives in the same file as anything else stored under that name.
        prefs = getActivity().getSharedPreferences(
                LoginActivity.class.getSimpleName(), Context.MODE_PRIVATE);

        // A missing key reads as false, so on first use the switch is off and the gesture entry is
        // gray.
        gestureCheckView.setChecked(prefs.getBoolean("haveLock", false));
        updatePasswordColor(prefs.getBoolean("haveLock", false));
    }

    @Override
    public void onCheckEvent(View v, Boolean checked) {
        gesturePasswordText.setEnabled(checked);
        updatePasswordColor(checked);
        // commit writes synchronously, so the flag is on disk before this callback returns.
        prefs.edit().putBoolean("haveLock", checked).commit();
    }

    /**
     * Takes a boxed Boolean; a null value throws NullPointerException when it is unboxed in the
     * test.
     */
    private void updatePasswordColor(Boolean isEnable) {
        if (isEnable) {
            gesturePasswordText.setTextColor(getResources().getColor(R.color.Black));
        } else {
            gesturePasswordText.setTextColor(getResources().getColor(R.color.Gray));
        }
    }

    /**
     * Clears the title, hides the home icon and sets the given layout as a full-size custom view;
     * returns null when the host has no support action bar.
     */
    private View inflateActionBar(int resId) {
        //得到ActionBar
        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            //得到布局填充器
            LayoutInflater inflater = (LayoutInflater) getActivity()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(resId, null);
            // 把自定的布局添加到上面
            actionBar.setCustomView(view, new ActionBar.LayoutParams(
                    ActionBar.LayoutParams.MATCH_PARENT,
                    ActionBar.LayoutParams.MATCH_PARENT));
            return view;
        }
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_safe_text_password:
                FragmentTransaction transaction = getActivity()
                        .getSupportFragmentManager().beginTransaction();
                // Pushes the password-update screen into content_frame, and addToBackStack lets
                // Back return here.
                transaction.replace(R.id.content_frame, new PwdUpdateFragment());
                transaction.addToBackStack(null);
                transaction.commit();
                break;
            case R.id.setting_safe_gesture_password:
                Intent intentGesture = new Intent(getActivity(), LockSetupActivity.class);
                getActivity().startActivity(intentGesture);
                break;
            case R.id.moodlog_icon:
            case R.id.moodlog_title:
                // Pops back to the previous fragment rather than finishing the activity.
                activity.getSupportFragmentManager().popBackStack();
                break;
        }

    }
}
