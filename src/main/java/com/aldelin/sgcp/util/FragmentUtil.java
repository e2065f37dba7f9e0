/*
 * Wraps fragment transactions so that each add or replace first rejects a null manager or
 * fragment, then commits.
 */
package com.aldelin.sgcp.util;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

public class FragmentUtil {

    /**
     * FragmentTransaction add
     */
    public static void addFragment(FragmentManager manager, Fragment fragment, int containerViewId) {
        checkFragmentArgs(manager, fragment);

        // commit() schedules the transaction to run asynchronously and throws
        // IllegalStateException if the activity state has already been saved.
        manager.beginTransaction()
                .add(containerViewId, fragment)
                .commit();
    }

    /**
     * FragmentTransaction replace
     */
    public static void replaceFragment(FragmentManager manager, Fragment fragment, int containerViewId) {
        checkFragmentArgs(manager, fragment);

        // Unlike addFragment, the replace is recorded on the back stack under "BackStack", so Back
        // restores the previous fragment.
        manager.beginTransaction()
                .replace(containerViewId, fragment)
                .addToBackStack("BackStack")
                .commit();
    }

    /**
     * 检查 Fragment 非空
     */
    public static void checkFragmentArgs(FragmentManager manager, Fragment fragment) {
        if (manager == null || fragment == null) throw new NullPointerException("FragmentManager或fragment可能为空");
    }
}
