/*
 * Base fragment that lets a subclass replace the support action bar's title area with a custom
 * layout filling the bar.
 */
package com.aldelin.sgcp.android.fragment;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

public class BaseFragment extends Fragment {
    /**
     * Must be assigned before inflateActionBarView is called, since that method reads the action
     * bar from it.
     */
    public AppCompatActivity appCompatActivity;

    /**
     * 设置ActionBar。
     * @param layoutId ActionBar的layout id。
     * @return ActionBar的View.
     */
    public View inflateActionBarView(int layoutId) {
        View actionBarView;
        // A host with no support action bar yields null, and no view is inflated.
        ActionBar actionBar = appCompatActivity.getSupportActionBar();
        if (null != actionBar) {
            // The title is cleared and the home icon hidden so that only the custom view shows.
            actionBar.setTitle("");
            actionBar.setDisplayShowHomeEnabled(false);
            actionBar.setDisplayShowCustomEnabled(true);
            LayoutInflater inflater;
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with no parent; the MATCH_PARENT layout params below make it fill the bar.
            actionBarView = inflater.inflate(layoutId, null);
            ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
            actionBar.setCustomView(actionBarView, layoutParams);
            return actionBarView;
        } else {
            return null;
        }
    }
}
