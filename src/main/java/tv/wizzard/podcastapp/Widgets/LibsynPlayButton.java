package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;
import android.widget.ImageView;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Play button surrounded by a circular progress ring that can optionally be dragged to seek.
 */
public class LibsynPlayButton extends ImageButton {
    private final static String TAG = "LibsynPlayButton";
    private final Paint circleColor;
    private final Paint innerColor;
    private final Paint circleRing;
    private Context mContext;

    private int width;
    private int angle = 0;
    private float cx;
    private float cy;
    private float startPointX;
    private float startPointY;
    private float markPointX;
    private float markPointY;
    private int height;
    private int barWidth;
    private int startAngle = 270;
    private int maxProgress = 0;
    private int mProgress;
    private float radius;
    private float left;
    private float right;
    private float top;
    private float bottom;
    /**
     * Set by setAngle so that the setProgress call that follows does not convert progress back to
     * an angle and recurse.
     */
    private boolean CALLED_FROM_ANGLE = false;
    /**
     * Set while a touch on the ring moves it, so the listener hears which changes came from the
     * user.
     */
    private boolean mFromUser = false;
    /**
     * Progress is kept in tenths of a percent, from 0 to 1000.
     */
    private int progressPercent;
    private RectF rect = new RectF();

    // default listener that ignores all events
    private OnPlayButtonChangeListener mListener = new OnPlayButtonChangeListener() {
        @Override
        public void onStartTrackingTouch(LibsynPlayButton playButton) {
        }

        @Override
        public void onStopTrackingTouch(LibsynPlayButton playButton) {
        }

        @Override
        public void onTouchDown(LibsynPlayButton playButton) {
        }

        @Override
        public void onTouchUp(LibsynPlayButton playButton) {
        }

        @Override
        public void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser) {
        }
    };

    /**
     * Interface definition for callbacks invoked when the play button is touched or its ring is dragged.
     */
    public interface OnPlayButtonChangeListener {
        /**
         * Notification that the user has started dragging the ring to a new position.
         *
         * @param playButton The LibSyn Play Button in use.
         */
        void onStartTrackingTouch(LibsynPlayButton playButton);

        /**
         * Notification that the user lifted the finger after dragging the ring.
         *
         * @param playButton The LibSyn Play Button in use.
         */
        void onStopTrackingTouch(LibsynPlayButton playButton);

        /**
         * Notification of touching the button.
         *
         * @param playButton The LibSyn Play Button in use.
         */
        void onTouchDown(LibsynPlayButton playButton);

        /**
         * Notification of lifting a finger after a touchDown action.
         *
         * @param playButton The LibSyn Play Button in use.
         */
        void onTouchUp(LibsynPlayButton playButton);

        /**
         * Notification that the progress level has changed.
         *
         * @param playButton The LibSyn Play Button for which the progress has changed.
         * @param progress   The current progress level. This will be in the range 0..max where max was set by
         *                   setMax(int). (The default value for max is 0.)
         * @param fromUser   True if the progress change was initiated by the user.
         */
        void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser);
    }


    /**
     * The Constructors are all used by Android to create this view into memory.
     *
     * @param context Context which the view has been created within.
     */
    public LibsynPlayButton(Context context) {
        super(context);
        circleColor = new Paint();
        innerColor = new Paint();
        circleRing = new Paint();
        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        // 0xA6 alpha is 166 of 255, so the ring is a partly transparent white.
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        // The stroke width of circleColor is replaced with barWidth in onMeasure.
        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        this.touchMoved = false;
        this.mContext = context;
        setScaleType();
    }

    /**
     * The Constructors are all used by Android to create this view into memory.
     *
     * @param context Context which the view has been created within.
     * @param attrs   AttributeSet associated with the view.
     */
    public LibsynPlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        circleColor = new Paint();
        innerColor = new Paint();
        circleRing = new Paint();
        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        this.touchMoved = false;
        this.mContext = context;
        setScaleType();
    }

    /**
     * The Constructors are all used by Android to create this view into memory.
     *
     * @param context Context which the view has been created within.
     * @param attrs   AttributeSet associated with the view.
     */
    public LibsynPlayButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        circleColor = new Paint();
        innerColor = new Paint();
        circleRing = new Paint();
        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        this.touchMoved = false;
        this.mContext = context;
        setScaleType();
    }

    /**
     * The Constructors are all used by Android to create this view into memory.
     *
     * @param context Context which the view has been created within.
     * @param attrs   AttributeSet associated with the view.
     */
    public LibsynPlayButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        circleColor = new Paint();
        innerColor = new Paint();
        circleRing = new Paint();
        circleColor.setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));
        innerColor.setColor(Color.BLACK);
        circleRing.setColor(Color.parseColor("#A6FFFFFF"));

        circleColor.setAntiAlias(true);
        innerColor.setAntiAlias(true);
        circleRing.setAntiAlias(true);

        circleColor.setStrokeWidth(5);
        innerColor.setStrokeWidth(5);
        circleRing.setStrokeWidth(5);

        circleColor.setStyle(Paint.Style.STROKE);
        innerColor.setStyle(Paint.Style.STROKE);

        this.touchMoved = false;
        this.mContext = context;
        setScaleType();
    }

    /**
     * The Play Button image is centered within the ring.
     */
    private void setScaleType() {
        setScaleType(ImageView.ScaleType.FIT_CENTER);
    }

    /**
     * Android calls this method when the sizing of the layout for this view needs to be figured out.
     *
     * @param widthMeasureSpec  How wide the view is to be.
     * @param heightMeasureSpec How tall the view is to be.
     */
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int desiredHeight;

        this.width = this.getMeasuredWidth();
        this.height = this.getMeasuredHeight();
        desiredHeight = this.height;
        // The ring is sized from the smaller side so that it fits in a non-square view.
        desiredHeight = (Math.min(desiredHeight, this.width));
        // The bar is a tenth of the smaller side; for 200 pixels, barWidth is 20, radius is 80 and
        // padding is 56.
        this.barWidth = desiredHeight / 10;
        this.circleColor.setStrokeWidth(barWidth);
        this.cx = this.width / 2;
        this.cy = this.height / 2;

        // radius is measured to the middle of the arc stroke, so the arc keeps half a bar width
        // inside the view's edge.
        this.radius = (desiredHeight / 2) - barWidth;

        this.left = cx - radius;
        this.right = cx + radius;
        this.top = cy - radius;
        this.bottom = cy + radius;

        startPointX = cx;
        startPointY = cy - radius;
        markPointX = cx;
        markPointY = cy - radius;

        rect.set(left, top, right, bottom);

        // Padding of 7/25 of the smaller side shrinks the FIT_CENTER icon inside the ring.
        int padding = (desiredHeight * 7 / 25);
        setPadding(padding, padding, padding, padding);
    }

    /**
     * Android calls this method when the view image is to be drawn.
     *
     * @param canvas The two-dimension canvas to draw on.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mScrubDrawingDisabled) {
            super.onDraw(canvas);
        } else {
            // CIRCULAR SEEK BAR DRAWING ...
            canvas.drawCircle(this.cx, this.cy, radius - barWidth / 2, circleRing);
            canvas.drawCircle(this.cx, this.cy, radius - barWidth / 2, innerColor);
            // startAngle 270 starts the arc at twelve o'clock, and a positive angle sweeps it
            // clockwise.
            canvas.drawArc(rect, startAngle, angle, false, circleColor);

            super.onDraw(canvas);

            Paint textPaint = new Paint();
            textPaint.setColor(Color.BLACK);
            textPaint.setAntiAlias(true);
            textPaint.setTextSize(radius / 8);

            int duration = this.getMaxProgress();
            String durationDisplay;
            // A max of 0 or less shows the duration as "--:--", but the progress is still
            // formatted.
            if (duration > 0) {
                durationDisplay = DateUtils.formatElapsedTime(duration);
            } else {
                durationDisplay = "--:--";
            }
            String progressDisplay = DateUtils.formatElapsedTime(this.getProgress()) +
                    " of " + durationDisplay;
            float textX = canvas.getWidth() / 2;
            float textY = canvas.getHeight() / 2;

            // The text baseline is placed 0.7 radius below the center, which puts it under the
            // icon and inside the ring.
            float textHeight = radius * 7.0f / 10.0f;
            // This holds half the text width, which is used to center the string horizontally.
            float textWidth = textPaint.measureText(progressDisplay) / 2.0f;

            canvas.drawText(progressDisplay, (int) (textX - textWidth), (int) (textY + textHeight), textPaint);
        }
    }

    /**
     * You call this to get the current angle at which the ring is drawn at the moment.
     *
     * @return Current angle at which the ring is drawn at in integer degrees.
     */
    public int getAngle() {
        return this.angle;
    }

    /**
     * You call this to set the current angle at which the ring is to be drawn at.
     *
     * @param angle Angle at which to draw the ring in integer degrees.
     */
    public void setAngle(int angle) {
        this.angle = angle;
        float normalized = ((float) angle / 360.0f) * 1000.0f;
        float correctedProgressValue = (normalized / 1000.00f) * this.getMaxProgress();
        this.setProgressPercent(Math.round(normalized));
        // Must be set before setProgress, which clears it again after its listener call; it is
        // cleared here too, for a progress that is unchanged and skipped.
        CALLED_FROM_ANGLE = true;
        this.setProgress(Math.round(correctedProgressValue));
        CALLED_FROM_ANGLE = false;
    }

    /**
     * You call this to set the listener that is waiting for a touch event on the Button.  Only one listener
     * can be set at any given moment, so any previously set listener is replaced.
     *
     * @param l The class that is listening for changes to the Button.
     */
    public void setOnPlayButtonChangeListener(OnPlayButtonChangeListener l) {
        mListener = l;
    }

    /**
     * You call this to get the listener that is waiting for a touch event for the button.
     *
     * @return The class that is listening for changes to the Button.
     */
    public OnPlayButtonChangeListener getSeekBarChangeListener() {
        return mListener;
    }

    /**
     * You call this to get the maximum progress value of the Button as currently set in this view.
     *
     * @return The number or maximum value of the button drawing progression range.
     */
    public int getMaxProgress() {
        return this.maxProgress;
    }

    /**
     * You call this to set the maximum progress of the Button. By default, this is set to zero (0).
     *
     * @param progress The number of maximum value of the button drawing progression range.
     */
    public void setMaxProgress(int progress) {
        this.maxProgress = progress;
    }


    /**
     * You call this to get the Progress of the Button as currently set in this view.
     *
     * @return The current progress of the button.
     */
    synchronized public int getProgress() {
        return this.mProgress;
    }

    /**
     * You call this to set the drawing progress of the button. As with setAngle() we call this method if we need
     * to make a change in the drawing progress for other reasons other than dragging the button.
     *
     * @param progress The new progress of the button.
     */
    public void setProgress(int progress) {
        if (this.mProgress != progress) {
            this.mProgress = progress;
            if (!CALLED_FROM_ANGLE) {
                // With no max yet (0, e.g. while the player prepares) the ring stays empty.
                int progressCirclePercent = (this.maxProgress > 0) ? (progress * 1000) / this.maxProgress : 0;
                // For example, progress 30 of max 120 gives 250 tenths of a percent and an angle
                // of 90.
                int progressCircleAngle = (progressCirclePercent * 360) / 1000;
                // setAngle calls back into setProgress with the progress it rounds from the angle,
                // which may differ from the value passed in, so mProgress is restored afterwards.
                setAngle(progressCircleAngle);
                this.setProgressPercent(progressCirclePercent);
                this.mProgress = progress;
            }
            mListener.onProgressChanged(this, getProgress(), mFromUser);
            CALLED_FROM_ANGLE = false;
            invalidate();
        }
    }

    /**
     * You call this to set the maximum value of the Progress.  The value defaults to 0 when the class is created.
     *
     * @param max The new maximum value of the Progress being tracked by the button.
     */
    synchronized public void setMax(int max) {
        this.maxProgress = max;
    }

    public int getProgressPercent() {
        return this.progressPercent;
    }

    public void setProgressPercent(int progress) {
        this.progressPercent = progress;
    }

    public void setRingBackgroundColor(int color) {
        this.circleRing.setColor(color);
    }

    public void setBackGroundColor(int color) {
        this.innerColor.setColor(color);
    }

    public void setProgressColor(int color) {
        this.circleColor.setColor(color);
    }

    /**
     * This boolean is used to indicate that the user is dragging the ring.
     */
    private boolean touchMoved;
    /**
     * This float is used to indicate where the user first touched when he or she first touched the screen.
     */
    private float touchDownX;
    /**
     * This float is used to indicate where the user first touched when he or she first touched the screen.
     */
    private float touchDownY;
    /**
     * This value is the time when the user first touched the screen.  It is checked during movement so that
     * dragging only starts after the touch has lasted long enough.
     */
    private long touchDownTime;
    /**
     * This boolean flag indicates that the Play Button shall take touches to use to seek within the stream.
     */
    private boolean mScrubEnabled;
    /**
     * This boolean flag indicates that the progress ring is not drawn and mScrubEnabled can never be enabled
     * again.
     */
    private boolean mScrubDrawingDisabled;

    /**
     * Override of the onTouchEvent that Android makes when the user interacts with the screen.
     * <p>
     * We intercept this because if the mScrubEnabled flag is set to true, we use it to capture the user's
     * touch to complete a Scrub Action on the progress as displayed in the Play Button ring.
     *
     * @param event The touch event, including where the user touched the screen.
     * @return A boolean indicating that we have or haven't handled this event.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mScrubEnabled) {
            return super.onTouchEvent(event);
        }

        float absolutePositionX = event.getX();
        float absolutePositionY = event.getY();
        switch (event.getAction()) {
            // Records where and when the touch began, so that movement can be measured against
            // them.
            case MotionEvent.ACTION_DOWN:
                this.touchDownX = absolutePositionX;
                this.touchDownY = absolutePositionY;
                touchMoved = false;
                mListener.onTouchDown(this);
                touchDownTime = System.currentTimeMillis();
                break;
            case MotionEvent.ACTION_MOVE:
                final double distance = Math.sqrt(Math.pow(absolutePositionX - this.touchDownX, 2) + Math.pow(absolutePositionY - this.touchDownY, 2));
                // A drag starts only after the finger has moved more than 50 pixels from the
                // touch-down point and 250 ms have passed since it; shorter or smaller moves do
                // not seek.
                if (distance > 50) {
                    // we want just a bit of leeway here ...
                    if ((System.currentTimeMillis() - touchDownTime) > 250) {
                        if (!touchMoved) {
                            touchMoved = true;
                            mListener.onStartTrackingTouch(this);
                        }
                        moved(absolutePositionX, absolutePositionY, false);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                mListener.onTouchUp(this);
                if (touchMoved) {
                    moved(absolutePositionX, absolutePositionY, true);
                    mListener.onStopTrackingTouch(this);
                } else {
                    // A touch that never became a drag is handled as a normal click, skipping the
                    // LibsynPlayButton override of performClick if one exists.
                    super.performClick();
                }
                break;
            // A parent that takes the gesture over ends the touch, and a drag, without a click.
            case MotionEvent.ACTION_CANCEL:
                mListener.onTouchUp(this);
                if (touchMoved) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }

        // Every event is consumed while scrubbing is enabled.
        return true;
    }

    /**
     * Calculates and sets the angle of the touch point clockwise from the top of the ring, changes the mark
     * point and initiates redraw.
     *
     * @param x  Touch position X
     * @param y  Touch position Y
     * @param up True if the movement was finished by lifting off the finger.
     */
    private void moved(float x, float y, boolean up) {
        // atan2 of dx against the upward dy measures degrees clockwise from twelve o'clock,
        // matching startAngle 270 on screen.
        float degrees = (float) Math.toDegrees(Math.atan2(x - this.cx, this.cy - y));

        markPointX = (float) (cx + radius * Math.cos(Math.atan2(x - cx, cy - y) - Math.PI / 2));
        markPointY = (float) (cy + radius * Math.sin(Math.atan2(x - cx, cy - y) - Math.PI / 2));

        // Folds the result from -180..180 into 0..360, so a touch to the left of center at -90
        // becomes 270.
        degrees = (degrees + 360.0f) % 360.0f;
        if (degrees < 0) {
            degrees += 2 * Math.PI;
        }
        degrees = Math.round(degrees);

        mFromUser = true;
        this.setAngle((int) degrees);
        mFromUser = false;

        invalidate();
    }

    /**
     * You call this to enable the Scrubbing of the display ... play buttons that have been disabled with a
     * call to disableProgressDrawing() will not be allowed to be re-enabled.
     *
     * @param enableScrub Set to true to allow users to scrub Play Buttons; false to disallow.
     */
    public void setScrubEnabled(boolean enableScrub) {
        // Once drawing has been disabled, scrubbing can only be turned off, never on again.
        if (mScrubDrawingDisabled && enableScrub) {
            // don't allow enabling a button once it has been disabled for good
            return;
        }

        this.mScrubEnabled = enableScrub;
        return;
    }

    /**
     * Once called, the Play Button will never again draw progress rings or take touches that would modify its
     * progress.
     */
    public void disableProgressDrawing() {
        // Scrubbing is turned off before the flag is set, because setScrubEnabled would refuse
        // nothing at that point anyway and the order keeps both states consistent.
        setScrubEnabled(false);
        this.mScrubDrawingDisabled = true;
        return;
    }
}
