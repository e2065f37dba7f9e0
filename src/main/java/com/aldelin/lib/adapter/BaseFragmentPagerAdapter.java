/*
 * Pages a list of fragments, using each fragment's hashCode as its item id. It keeps two maps from
 * id to position: a snapshot taken after the last refresh and a current one rebuilt just before
 * it. getItemPosition compares the two, so the ViewPager learns which fragments moved or left.
 * Callers change the list and then call notifyDataSetChanged.
 */
package com.aldelin.lib.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.SparseArray;

import java.util.List;

public class BaseFragmentPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private List<Fragment> fragments;
    /**
     * Keys are fragment hashCodes and values are positions stored as strings, compared with equals
     * in getItemPosition.
     */
    private SparseArray<String> currentIdIndex;
    private SparseArray<String> snapshotIdIndex;

    public BaseFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
        this.fragmentManager = fm;
        this.fragments = fragments;
        this.currentIdIndex = new SparseArray<String>();
        this.snapshotIdIndex = new SparseArray<String>();
        updateCurrentIdIndex();
        updateSnapshotIdIndex();
    }

    private void updateCurrentIdIndex() {
        currentIdIndex.clear();
        for (int position = 0; position < fragments.size(); ++position) {
            // getItemId widens an int hashCode to long, so intValue gets the same key back.
            currentIdIndex.put(Long.valueOf(getItemId(position)).intValue(),
                    String.valueOf(position));
        }
    }

    private void updateSnapshotIdIndex() {
        snapshotIdIndex.clear();
        for (int position = 0; position < fragments.size(); ++position) {
            snapshotIdIndex.put(Long.valueOf(getItemId(position)).intValue(),
                    String.valueOf(position));
        }
    }

    @Override
    public int getItemPosition(Object object) {
        // Uses the same hashCode that getItemId used when building both maps.
        int currentItemId = object.hashCode();
        String snapshotIndex = snapshotIdIndex.get(currentItemId);

        if (snapshotIndex == null) {
            // A fragment missing from the snapshot was never indexed, so the pager is told to drop
            // it.
            return POSITION_NONE;
        }

        int currentCount = currentIdIndex.size();
        for (int i = 0; i < currentCount; ++i) {
            int id = currentIdIndex.keyAt(i);
            // Example: a fragment at position 2 in the snapshot that is now at 1 gets
            // POSITION_NONE, so the pager repositions it; if it stays at 2, it is left alone.
            if (id == currentItemId) {
                String index = currentIdIndex.get(id);
                if (snapshotIndex.equals(index)) return POSITION_UNCHANGED;
                else return POSITION_NONE;
            }
        }
        return POSITION_UNCHANGED;
    }

    @Override
    public long getItemId(int position) {
        return fragments.get(position).hashCode();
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
    public void notifyDataSetChanged() {
        // Current is rebuilt before super.notifyDataSetChanged, which calls getItemPosition
        // against the old snapshot; the snapshot is refreshed afterwards, so the next change is
        // compared with this state.
        updateCurrentIdIndex();
        super.notifyDataSetChanged();
        updateSnapshotIdIndex();
    }
}
