/*
 * SlidingTabLayout passes the pager's page index and fractional scroll offset to
 * onViewPagerPageChanged. The strip keeps them and redraws. onDraw then reads the laid-out
 * positions of the child tabs to place the bar, so the bar follows the tabs' real sizes rather
 * than a fixed width.
 */
package tv.wizzard.podcastapp.SlidingTab;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import tv.wizzard.podcastapp.R;

/**
 * The row that holds SlidingTabLayout's tabs. It draws a thin line along its bottom and, over it,
 * a thicker bar under the selected tab, which slides between tabs as the pager scrolls.
 */
class SlidingTabStrip extends LinearLayout {
    private static final int BOTTOM_BORDER_THICKNESS_DIPS = 1;
    private static final int INDICATOR_THICKNESS_DIPS = 3;

    private final int mBottomBorderThickness;
    private final int mIndicatorThickness;
    private final Paint mBottomBorderPaint = new Paint();
    private final Paint mIndicatorPaint = new Paint();

    private int mSelectedPosition;
    private float mSelectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A LinearLayout skips onDraw by default, so without this neither the bar nor the border
        // would be drawn.
        setWillNotDraw(false);
        setOrientation(HORIZONTAL);

        float density = getResources().getDisplayMetrics().density;
        // Dips become pixels by truncation: at density 2.0 the border is 2 px and the bar 6 px,
        // but at density 0.75 the border becomes 0 px and vanishes.
        mBottomBorderThickness = (int) (BOTTOM_BORDER_THICKNESS_DIPS * density);
        mIndicatorThickness = (int) (INDICATOR_THICKNESS_DIPS * density);

        mBottomBorderPaint.setColor(getResources().getColor(R.color.sliding_tab_border));
        mIndicatorPaint.setColor(getResources().getColor(R.color.accent));
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        mSelectedPosition = position;
        mSelectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int height = getHeight();

        // If the stored position is past the last tab, for instance after the tabs were rebuilt,
        // no bar is drawn, but the border still is.
        if (getChildCount() > 0 && mSelectedPosition < getChildCount()) {
            View selectedTab = getChildAt(mSelectedPosition);
            int left = selectedTab.getLeft();
            int right = selectedTab.getRight();

            // Part way to the next tab, the bar lies between the two.
            if (mSelectionOffset > 0f && mSelectedPosition < getChildCount() - 1) {
                View nextTab = getChildAt(mSelectedPosition + 1);
                // The offset blends the two tabs' edges linearly: with offset 0.25, current left 0
                // and next left 200, the bar's left is 0.25*200 + 0.75*0 = 50.
                left = (int) (mSelectionOffset * nextTab.getLeft() + (1f - mSelectionOffset) * left);
                right = (int) (mSelectionOffset * nextTab.getRight() + (1f - mSelectionOffset) * right);
            }

            canvas.drawRect(left, height - mIndicatorThickness, right, height, mIndicatorPaint);
        }

        // The border is drawn last, so it paints over the bottom rows of the bar.
        canvas.drawRect(0, height - mBottomBorderThickness, getWidth(), height, mBottomBorderPaint);
    }
}
