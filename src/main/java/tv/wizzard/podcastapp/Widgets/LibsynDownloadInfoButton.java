package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;

/**
 * Uses an InfoButton to display "Downloading" and listens for
 * download progress to update the background (as a fill border)
 * and the "Downloading" text (with percentage).
 */
public class LibsynDownloadInfoButton extends LibsynInfoButton implements DownloadsManager.ProgressListener{

    private static final String TAG = "LibsynDownloadInfoButton";

    // Used to draw background of line, which fills
    // in a splitter to show a percentage
    private static class LineDrawable extends Drawable {

        private Paint mPaint = new Paint();

        public LineDrawable() {
            // Border line size
            mPaint.setStrokeWidth(4);
        }

        @Override
        public void draw(Canvas canvas) {

            // Level is in 0-10,000
            int level = getLevel();

            Rect bounds = getBounds();
            float colorWidth = (float)bounds.width() * (float)level / 10000.0f;

            // Draw colored rectangle
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
            // colorWidth is measured from 0, not from bounds.left, so it assumes bounds start at x
            // = 0.
            canvas.drawRect(bounds.left, bounds.top, colorWidth, bounds.bottom, mPaint);

            // Draw gray rectangle
            mPaint.setColor(LibsynApp.getContext().getResources().getColor(R.color.semitrans_gray));
            canvas.drawRect(colorWidth, bounds.top, bounds.right, bounds.bottom, mPaint);

            // Draw border
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(LibsynApp.getContext().getResources().getColor(R.color.button_border));

            canvas.drawRect(bounds.left, bounds.top, bounds.right, bounds.bottom, mPaint);

        }

        @Override
        protected boolean onLevelChange(int level) {
            // Without this invalidate, a setLevel call would not redraw the fill.
            invalidateSelf();
            return true;
        }

        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(ColorFilter cf) {}

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }


    public LibsynDownloadInfoButton(Context context) {
        super(context);
        initBackground();
    }

    public LibsynDownloadInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    @Override
    public void onProgressReceived(long itemId, long totalBytesDnLd, long totalBytesToDnLd) {

        // Bail if not our item
        if (mItem == null || itemId != mItem.getItemId()) return;

        // Display progress if downloading
        // or downloading state if not
        if (totalBytesDnLd < totalBytesToDnLd && totalBytesToDnLd > 0) {
            // Multiplying before dividing keeps the integer percent exact. Example: 512 of 2048
            // bytes gives 25.
            int percentComplete = (int) ((totalBytesDnLd * 100) / totalBytesToDnLd);
            setText(getResources().getString(R.string.episode_downloading) + " " + percentComplete + "%");

            // Colored line background reflects download percentage
            setDownloadPercentage(percentComplete);

        } else {
            setText(getResources().getString(R.string.episode_download_queued));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Register for download progress callbacks when
        // attached to a window
        DownloadsManager.get().registerProgressListener(this);

        // Initialize progress
        LineDrawable lineDrawable = (LineDrawable)getBackground();
        lineDrawable.setLevel(0);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        DownloadsManager.get().unregisterProgressListener(this);
    }

    private void initBackground() {

        // Draw as line
        LineDrawable buttonBacker = new LineDrawable();
        buttonBacker.setLevel(0);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            setBackgroundDrawable(buttonBacker);
        } else {
            setBackground(buttonBacker);
        }
    }

    public void setDownloadPercentage(int percent) {
        LineDrawable lineDrawable = (LineDrawable)getBackground();
        // Converts 0 to 100 into the 0 to 10000 level scale. Example: 25% gives 2500.
        lineDrawable.setLevel(percent * 100);
    }
}
