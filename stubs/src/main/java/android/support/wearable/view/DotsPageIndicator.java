/* Stand-in for the watch UI library's page indicator (not served by any registry). */
package android.support.wearable.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a dot per column of a {@link GridViewPager}'s current row, the current one brighter. It
 * follows the pager without taking its page listener.
 */
public class DotsPageIndicator extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private GridViewPager mPager;

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRadius = 4 * context.getResources().getDisplayMetrics().density;
    }

    public void setPager(GridViewPager pager) {
        if (mPager != null && mPager != pager) {
            mPager.mIndicator = null;
        }
        mPager = pager;
        pager.mIndicator = this;
        invalidate();
    }

    public void onAdapterChanged(FragmentGridPagerAdapter oldAdapter,
                                 FragmentGridPagerAdapter newAdapter) {
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
                resolveSize((int) (4 * mRadius), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = mPager == null ? 0 : mPager.getColumnCount();
        float gap = 3 * mRadius;
        float x = (getWidth() - (count - 1) * gap) / 2;
        for (int i = 0; i < count; i++) {
            mPaint.setColor(i == mPager.getCurrentItem().y ? Color.WHITE : Color.GRAY);
            canvas.drawCircle(x + i * gap, getHeight() / 2f, mRadius, mPaint);
        }
    }
}
