package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;

/**
 * Lays out child 0 (image) and child 1 (details). Video stacks the details under a 16:9 image.
 * Non-video moves the details from beside the image to below it as the requested height grows.
 */
public class CustomDetailsLayout extends ViewGroup{

    // Attributes
    private boolean mIsVideo;

    // Smallest height in dp for image with details
    private static int MIN_IMAGE_DP = 100;

    // Computed heights in pixels
    private int mMinImageHeight;
    private int mDetailsHeight;

    // Current snapshot of container width and height
    // and last container width and height
    private int mRequestedHeight;
    /**
     * Width from the previous measure pass, used to detect that the requested height still matches
     * the old width.
     */
    private int mLastContainerWidth = 0;

    public CustomDetailsLayout(Context context) {
        this(context, null, 0);
    }

    public CustomDetailsLayout(Context context, AttributeSet attrs) {
        // init also runs inside the delegated constructor, so styled attributes are read twice
        // here.
        this(context, attrs, 0);

        init(context, attrs);
    }

    public CustomDetailsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context, attrs);

        final float density = getResources().getDisplayMetrics().density;

        // For non-video, just hardcode a height in dp
        if (!mIsVideo) {
            // For video the minimum image height depends on the width, so it is computed in
            // onMeasure instead. Example: 100dp at density 2.0 gives 200px.
            mMinImageHeight = (int)(MIN_IMAGE_DP * density);
        }

        // Set details height in dp
        mDetailsHeight = (int)(MIN_IMAGE_DP * density);

        // Initial request height is the max
        // until we know the available width
        // (which will be onMeasure)
        setRequestedHeight(Integer.MAX_VALUE);
    }

    private void init(Context context, AttributeSet attrs) {
        final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.CustomDetailsLayout);

        mIsVideo = attrArray.getBoolean(R.styleable.CustomDetailsLayout_isVideo, false);

        attrArray.recycle();
    }

    public boolean isVideo() {return mIsVideo;}
    public void setVideo(boolean aVideo) {mIsVideo = aVideo;}

    public int getMinLayoutHeight() {
        int minHeight = getMinImageHeight();
        if (isVideo()) {
            minHeight += getDetailsHeight();
        }

        return minHeight;
    }

    private int getMinImageHeight() {return mMinImageHeight;}

    private int getDetailsHeight() {
        return mDetailsHeight;
    }

    public void setRequestedHeight(int h) {
        mRequestedHeight = h;
    }

    private int getRequestedHeight() {
        return mRequestedHeight;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        final View imageView = getChildAt(0);
        final View detailsView = getChildAt(1);

        // Child view layouts are relative to the container layout
        // Find image bounds

        // Image is left aligned at 0,0
        imageView.layout(0,
                         0,
                         imageView.getMeasuredWidth(),
                         imageView.getMeasuredHeight());

        int containerWidth = (r - l);
        int containerHeight = (b - t);

        // Top aligned below image
        if (mIsVideo) {
            detailsView.layout(0,
                               imageView.getMeasuredHeight(),
                               containerWidth,
                               imageView.getMeasuredHeight() + getDetailsHeight());
        } else {

            // Under min height for image + details->
            // Position details next to image

            // Anything less than this and the details and image
            // will be "side by side"
            if (getRequestedHeight() < getMinImageHeight()) {
                detailsView.layout(imageView.getMeasuredWidth(),
                                   0,
                                   containerWidth,
                                   getDetailsHeight());
            }

            // In acceptable range - details start next to image
            // and taper off to the bottom
            else if (getRequestedHeight() >= getMinImageHeight() &&
                     getRequestedHeight() < (getMinImageHeight() + containerWidth)) {

                detailsView.layout(containerWidth - detailsView.getMeasuredWidth(),
                                   containerHeight - getDetailsHeight(),
                                   containerWidth,
                                   getRequestedHeight());

            }

            // Above the acceptable range - position details under image
            else {

                detailsView.layout(0,
                                   imageView.getMeasuredHeight(),
                                   containerWidth,
                                   getRequestedHeight());
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final View imageView = getChildAt(0);
        final View detailsView = getChildAt(1);

        // If the requested height is not changing, adjust it by the amount
        // that the width changed. This is effectively shrinking it, keeping
        // the details at the same "relative" height as before.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        // If the last pass had clamped the height to its full size (old width + details), follow
        // the new width. Example: width 1080 and details 200 gives 1280. After a rotation to 1920
        // it becomes 2120.
        if ((mLastContainerWidth) == (mRequestedHeight - mDetailsHeight)) {
            mRequestedHeight = parentWidth + mDetailsHeight;
        }

        // Video: set the size using 16:9 aspect ratio
        if (mIsVideo) {
            // Example: width 1080 gives a minimum image height of 607px.
            mMinImageHeight = (int) ((double) parentWidth * 9 / 16);
            if (getRequestedHeight() < getMinImageHeight() + getDetailsHeight()) {
                mRequestedHeight = mMinImageHeight + getDetailsHeight();
            } else {
                // A width of 0, e.g. UNSPECIFIED, skips the upper clamp so the height is not
                // forced down to just the details.
                if (parentWidth > 0 && getRequestedHeight() > parentWidth + getDetailsHeight() ) {
                    mRequestedHeight = parentWidth + getDetailsHeight();
                }
            }
        }
        // Non-video: keep at least the min image height
        else {
            if (getRequestedHeight() < getMinImageHeight()) {
                mRequestedHeight = getMinImageHeight();
            } else {
                // Limit to a max (which is proportional to "0" requested height,
                // so enforce that it will also stay proportional
                if (parentWidth > 0 && getRequestedHeight() > parentWidth + getDetailsHeight() ) {
                    mRequestedHeight = parentWidth + getDetailsHeight();
                }
            }
        }

        // Measure children based on requested height
        // that is truncated by the min size

        // Image is top, left
        int detailsWidth;
        int imageHeightScale;

        // Video: Place above details if any room or taper to full
        if (mIsVideo) {

            imageHeightScale = getRequestedHeight() - getDetailsHeight();
            // Limit to min image height
            if (imageHeightScale < getMinImageHeight()) {
                imageHeightScale = getMinImageHeight();
            }

            measureChild(imageView, MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY));

            // Details full width
            detailsWidth = parentWidth;
        }
        // Non-video: Place next to image if any room or taper to full
        else {

            // Below min, above threshold - place next to image
            if (getRequestedHeight() < (getMinImageHeight() * 2)) {
                // Image is to the left, at its min size
                imageHeightScale = getMinImageHeight();
                measureChild(imageView, MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY));

                // Details squeeze under
                detailsWidth = (parentWidth - getDetailsHeight());
            }

            // Within acceptable range
            // (Scales down size)
            else if (getRequestedHeight() >= (getMinImageHeight() * 2)
                     && getRequestedHeight() < (parentWidth + getMinImageHeight())) {

                // Image shrinks
                imageHeightScale = (getRequestedHeight() - getDetailsHeight());
                measureChild(imageView, MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY));

                // Details shrink next to image
                detailsWidth = (int)(((float)(parentWidth - imageHeightScale) / (parentWidth - getMinImageHeight())) * getDetailsHeight());
                detailsWidth = parentWidth - detailsWidth;

            }

            // Hits min or above threshold - leave defaults
            else {

                imageHeightScale = parentWidth;
                detailsWidth = parentWidth;

                measureChild(imageView, MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(imageHeightScale, MeasureSpec.EXACTLY));
            }
        }

        measureChild(detailsView, MeasureSpec.makeMeasureSpec(detailsWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(getDetailsHeight(), MeasureSpec.EXACTLY));

        // The layout asks for the width it is offered, which the children were sized for.
        int requestedWidth = MeasureSpec.getSize(widthMeasureSpec);

        setMeasuredDimension(resolveSize(requestedWidth, widthMeasureSpec),
                resolveSize(getRequestedHeight(), heightMeasureSpec));

        // Save the width that images were sized for
        mLastContainerWidth = parentWidth;
    }
}
