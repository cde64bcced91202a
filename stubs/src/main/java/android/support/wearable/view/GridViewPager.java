/* Stand-in for the watch UI library's grid pager (not served by any registry). */
package android.support.wearable.view;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one page of a row/column grid at a time. The fragments of the current row are added to
 * this view (it needs an id) and laid out side by side; the current column fills the view. A
 * horizontal swipe changes the column, a vertical one the row.
 */
public class GridViewPager extends ViewGroup {

    /**
     * Only onPageSelected is ever called by this stub; unlike the library's pager, it never
     * reports onPageScrolled or onPageScrollStateChanged, since pages never scroll.
     */
    public interface OnPageChangeListener {
        void onPageScrolled(int row, int column, float rowOffset, float columnOffset,
                            int rowOffsetPixels, int columnOffsetPixels);

        void onPageSelected(int row, int column);

        void onPageScrollStateChanged(int state);
    }

    private FragmentGridPagerAdapter mAdapter;
    private FragmentManager mFragmentManager;
    private OnPageChangeListener mListener;
    DotsPageIndicator mIndicator;
    private final List<Fragment> mPages = new ArrayList<>();
    private int mRow;
    private int mColumn;
    private final int mTouchSlop;
    private float mDownX;
    private float mDownY;

    public GridViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /** Shows a new adapter's pages from its first one, taking out the old adapter's pages. */
    public void setAdapter(FragmentGridPagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.mPager = null;
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mPager = this;
            mFragmentManager = adapter.getFragmentManager();
        }
        mRow = 0;
        mColumn = 0;
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    /** The current page: x is the row, y the column. */
    public Point getCurrentItem() {
        return new Point(mRow, mColumn);
    }

    public void setCurrentItem(int row, int column) {
        setCurrentItem(row, column, true);
    }

    /** Moves to a page, clamped to the grid; the page shows at once, smooth or not. */
    public void setCurrentItem(int row, int column, boolean smoothScroll) {
        int rows = mAdapter == null ? 0 : mAdapter.getRowCount();
        int newRow = Math.max(0, Math.min(row, rows - 1));
        int columns = rows == 0 ? 0 : mAdapter.getColumnCount(newRow);
        int newColumn = Math.max(0, Math.min(column, columns - 1));
        // Moving to another page jumps there without any animation, even when smoothScroll is
        // true, where the library's pager would scroll to it.
        if (newRow == mRow && newColumn == mColumn) {
            return;
        }
        boolean rowChanged = newRow != mRow;
        mRow = newRow;
        mColumn = newColumn;
        if (rowChanged) {
            populate();
        } else {
            requestLayout();
            invalidate();
            if (mIndicator != null) {
                mIndicator.invalidate();
            }
        }
        if (mListener != null) {
            mListener.onPageSelected(mRow, mColumn);
        }
    }

    /** Adds the current row's fragments to this view and removes those it no longer has. */
    void populate() {
        List<Fragment> pages = new ArrayList<>();
        if (mAdapter != null && mRow < mAdapter.getRowCount()) {
            for (int column = 0; column < mAdapter.getColumnCount(mRow); column++) {
                pages.add(mAdapter.getFragment(mRow, column));
            }
        }
        if (mFragmentManager != null) {
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            for (Fragment page : mPages) {
                if (!pages.contains(page)) {
                    transaction.remove(page);
                }
            }
            for (Fragment page : pages) {
                if (!page.isAdded()) {
                    transaction.add(getId(), page);
                }
            }
            transaction.commitAllowingStateLoss();
            mFragmentManager.executePendingTransactions();
        }
        mPages.clear();
        mPages.addAll(pages);
        requestLayout();
        invalidate();
        if (mIndicator != null) {
            mIndicator.invalidate();
        }
    }

    int getColumnCount() {
        return mPages.size();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int column = mPages.size();
            for (int c = 0; c < mPages.size(); c++) {
                if (mPages.get(c).getView() == child) {
                    column = c;
                }
            }
            int x = (column - mColumn) * width;
            child.layout(x, 0, x + width, height);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
            return false;
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.hypot(ev.getX() - mDownX, ev.getY() - mDownY) > mTouchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The page changes only when the finger lifts after a swipe longer than a quarter of the
        // view, unlike the library's pager, which moves its pages with the finger and settles them
        // with a fling.
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            float dx = ev.getX() - mDownX;
            float dy = ev.getY() - mDownY;
            if (Math.abs(dx) >= Math.abs(dy) && Math.abs(dx) > getWidth() / 4f) {
                setCurrentItem(mRow, mColumn + (dx < 0 ? 1 : -1));
            } else if (Math.abs(dy) > getHeight() / 4f) {
                setCurrentItem(mRow + (dy < 0 ? 1 : -1), 0);
            }
        } else if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        return true;
    }
}
