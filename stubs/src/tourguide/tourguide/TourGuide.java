/*
 * Stand-in for the TourGuide library (tourguide.tourguide), which no package registry serves, with just the calls
 * the app's descriptors make. playOn lays an Overlay over the activity's window, once the given view has been laid
 * out, and shows the ToolTip beside that view. A tap on the overlay calls the overlay's listener; with
 * MotionType.ClickOnly a tap on the view itself clears the tip and clicks the view. cleanUp removes both.
 */
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class TourGuide {
    public enum Technique { Click }

    public enum MotionType { ClickOnly }

    private final Activity mActivity;
    private MotionType mMotionType;
    private ToolTip mToolTip;
    private Overlay mOverlay;
    private View mTarget;
    private FrameLayout mFrame;
    private ViewTreeObserver.OnGlobalLayoutListener mLayoutListener;

    private TourGuide(Activity activity) {
        mActivity = activity;
    }

    public static TourGuide init(Activity activity) {
        return new TourGuide(activity);
    }

    /** Click is the only technique: the tip points at the view to tap. */
    public TourGuide with(Technique technique) {
        return this;
    }

    public TourGuide motionType(MotionType motionType) {
        mMotionType = motionType;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    /**
     * A menu's action view is often not laid out yet when the menu is built, so the tip waits for its first layout.
     */
    public TourGuide playOn(final View target) {
        mTarget = target;
        if (target.getWidth() > 0 && target.getWindowToken() != null) {
            show();
        } else {
            mLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (mTarget.getWidth() > 0 && mTarget.getWindowToken() != null) {
                        removeLayoutListener();
                        show();
                    }
                }
            };
            target.getViewTreeObserver().addOnGlobalLayoutListener(mLayoutListener);
        }
        return this;
    }

    public void cleanUp() {
        removeLayoutListener();
        if (mFrame != null && mFrame.getParent() != null) {
            ((ViewGroup) mFrame.getParent()).removeView(mFrame);
        }
        mFrame = null;
    }

    private void removeLayoutListener() {
        if (mLayoutListener != null && mTarget != null) {
            mTarget.getViewTreeObserver().removeOnGlobalLayoutListener(mLayoutListener);
        }
        mLayoutListener = null;
    }

    private void show() {
        if (mFrame != null || mActivity.isFinishing()) {
            return;
        }
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();

        int[] origin = new int[2];
        decor.getLocationInWindow(origin);
        int[] location = new int[2];
        mTarget.getLocationInWindow(location);
        final Rect targetRect = new Rect(location[0] - origin[0], location[1] - origin[1],
                location[0] - origin[0] + mTarget.getWidth(), location[1] - origin[1] + mTarget.getHeight());

        mFrame = new FrameLayout(mActivity);
        if (mOverlay != null) {
            mFrame.setBackgroundColor(mOverlay.mBackgroundColor);
        }
        mFrame.setClickable(true);
        mFrame.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() != MotionEvent.ACTION_UP) {
                    return true;
                }
                if (mMotionType == MotionType.ClickOnly && targetRect.contains((int) event.getX(), (int) event.getY())) {
                    View target = mTarget;
                    cleanUp();
                    target.performClick();
                } else if (mOverlay != null && mOverlay.mOnClickListener != null) {
                    mOverlay.mOnClickListener.onClick(v);
                }
                return true;
            }
        });

        if (mToolTip != null) {
            mFrame.addView(buildToolTipView(targetRect, decor.getWidth(), decor.getHeight()));
        }
        decor.addView(mFrame, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /**
     * The tip goes on the side of the view that its gravity names (LEFT: to its left, BOTTOM: below it, and so on),
     * kept inside the window.
     */
    private View buildToolTipView(Rect target, int width, int height) {
        LinearLayout tip = new LinearLayout(mActivity);
        tip.setOrientation(LinearLayout.VERTICAL);
        tip.setBackgroundColor(mToolTip.mBackgroundColor);
        int pad = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
        tip.setPadding(pad, pad, pad, pad);

        TextView title = new TextView(mActivity);
        title.setText(mToolTip.mTitle);
        title.setTextColor(0xffffffff);
        title.setTypeface(Typeface.DEFAULT_BOLD);
        tip.addView(title);
        TextView description = new TextView(mActivity);
        description.setText(mToolTip.mDescription);
        description.setTextColor(0xffffffff);
        tip.addView(description);

        tip.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        int tipWidth = tip.getMeasuredWidth();
        int tipHeight = tip.getMeasuredHeight();

        int gravity = mToolTip.mGravity;
        int x = target.centerX() - tipWidth / 2;
        int y = target.centerY() - tipHeight / 2;
        if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.LEFT) {
            x = target.left - tipWidth;
        } else if ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT) {
            x = target.right;
        }
        if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP) {
            y = target.top - tipHeight;
        } else if ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.BOTTOM) {
            y = target.bottom;
        }
        x = Math.max(0, Math.min(x, width - tipWidth));
        y = Math.max(0, Math.min(y, height - tipHeight));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = x;
        params.topMargin = y;
        tip.setLayoutParams(params);
        return tip;
    }
}
