/* Stand-in for the watch UI library's fragment grid adapter (not served by any registry). */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;

/** Gives a {@link GridViewPager} one fragment per page of its row/column grid. */
public abstract class FragmentGridPagerAdapter {
    private final FragmentManager mFragmentManager;
    GridViewPager mPager;

    public FragmentGridPagerAdapter(FragmentManager fragmentManager) {
        mFragmentManager = fragmentManager;
    }

    public abstract Fragment getFragment(int row, int column);

    public abstract int getRowCount();

    public abstract int getColumnCount(int row);

    FragmentManager getFragmentManager() {
        return mFragmentManager;
    }

    /** Tells the pager showing this adapter that its pages may have changed. */
    public void notifyDataSetChanged() {
        if (mPager != null) {
            mPager.populate();
        }
    }
}
