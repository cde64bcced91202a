/*
 * Serves a list of fragments as a single-row wearable grid, with one column per list entry in list
 * order. It relays ambient enter, exit and update events to the entries that implement the ambient
 * listener and are resumed at that moment.
 */
package com.velnenor.extras.liveware.extension.actioncamera.adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.support.wearable.view.FragmentGridPagerAdapter;

import com.velnenor.extras.liveware.extension.actioncamera.listener.AmbientModeListener;

import java.util.List;

/**
 * Adapter for layout
 */
public class GridAdapter extends FragmentGridPagerAdapter implements AmbientModeListener {

    /**
     * Kept as given, not copied, so the list's order sets the column order and any change to the
     * list changes getColumnCount.
     */
    private final List<Fragment> mFragmentList;

    /**
     * Constructor
     *
     * @param fragmentManager
     * @param fragmentList
     */
    public GridAdapter(FragmentManager fragmentManager, List<Fragment> fragmentList) {
        super(fragmentManager);
        mFragmentList = fragmentList;
    }

    @Override
    public Fragment getFragment(int row, int column) {
        // The row is ignored and the column indexes the list directly, so a column outside 0 to
        // size minus one throws IndexOutOfBoundsException.
        return mFragmentList.get(column);
    }

    @Override
    public int getRowCount() {
        // Since we only have a horizontal pager, return 1
        return 1;
    }

    @Override
    public int getColumnCount(int row) {
        return mFragmentList.size();
    }

    @Override
    public void onEnterAmbient() {
        // Enter Ambient
        for (Fragment iFragment : mFragmentList) {
            // Fragments that are not resumed are skipped; those built on FragmentBase read the
            // ambient state again in their onResume.
            if (iFragment instanceof AmbientModeListener && iFragment.isResumed()) {
                ((AmbientModeListener) iFragment).onEnterAmbient();
            }
        }
    }

    @Override
    public void onExitAmbient() {
        // Exit Ambient
        for (Fragment iFragment : mFragmentList) {
            if (iFragment instanceof AmbientModeListener && iFragment.isResumed()) {
                ((AmbientModeListener) iFragment).onExitAmbient();
            }
        }
    }

    @Override
    public void onAmbientUpdate() {
        // Update Ambient
        for (Fragment iFragment : mFragmentList) {
            if (iFragment instanceof AmbientModeListener && iFragment.isResumed()) {
                ((AmbientModeListener) iFragment).onAmbientUpdate();
            }
        }
    }
}
