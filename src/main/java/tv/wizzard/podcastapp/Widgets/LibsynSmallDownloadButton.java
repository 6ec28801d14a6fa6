/*
 * Download toggle for one episode that, while a download runs, replaces its icon with the percent
 * as text and an accent-colored ring arc. It listens to DownloadsManager progress only while
 * attached to a window and ignores updates for other items. Clicks hand the toggle to
 * DownloadsManager, and both its callback and progress updates feed drawButton, which picks the
 * icon from the item's downloaded value. setItem must be called before progress or clicks arrive,
 * since mItem is read without a null check.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class LibsynSmallDownloadButton extends ImageButton
		implements	DownloadsManager.ProgressListener,
					View.OnClickListener
{

	private Context mContext;
	private Item mItem;
	private RectF mRect;
    private Paint mTextPaint;
    private Paint mPiePaint;
    /**
     * Ring thickness in pixels; onSizeChanged also uses it to inset the arc's bounds.
     */
    private static int strokeWidth = 6;
	private int mPercentage;
    private boolean mIsDownloading;
	
	public LibsynSmallDownloadButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	public LibsynSmallDownloadButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public LibsynSmallDownloadButton(Context context) {
		super(context);
		init(context);		
	}
	
	private void init(Context context)
	{
		this.setImageResource(R.drawable.ic_download);
		this.setOnClickListener(this);
		mContext = context;
		mPercentage = 0;
        mIsDownloading = false;

        mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(getResources().getColor(R.color.accent));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        mPiePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPiePaint.setStyle(Paint.Style.STROKE);
        mPiePaint.setStrokeWidth(strokeWidth);
        mPiePaint.setColor(getResources().getColor(R.color.accent));
	}

	public LibsynSmallDownloadButton(Context context, AttributeSet attrs,
			int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);
		init(context);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		DownloadsManager.get().registerProgressListener(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		DownloadsManager.get().unregisterProgressListener(this);
	}

    /**
     * For 250 of 1000 bytes the percentage is 25. When received reaches expected, or expected is 0
     * or less, the percentage drops to 0 while the downloading state stays on. drawButton clears
     * that state once the item has a downloaded value.
     */
    @Override
    public void onProgressReceived(long itemID, long bytesReceived, long bytesExpected) {
        if(itemID == mItem.getItemId()) {
            if(bytesReceived < bytesExpected && bytesExpected > 0) {
                mPercentage = (int)(bytesReceived*100/bytesExpected); //in percentage
                mIsDownloading = true;
            } else {
                mPercentage = 0;
                mIsDownloading = true;
            }
            drawButton();
        }
    }

	@Override
	public void onClick(View v) {
		boolean isDownloading = !Utils.empty(mItem.getDownloaded());
		DownloadsManager.get().toggleDownloads(mContext, isDownloading, mItem, new DownloadsManager.DownloadToggleCallback() {
            @Override
            public void downloadToggled(boolean isSuccess) {
                mPercentage = 0;
                mIsDownloading = isSuccess;
                drawButton();
            }
        });
	}

	public void setItem(Item item)
	{
		mItem = item;
		drawButton();
	}

	/**
	 * A downloaded item always shows the filled icon and ends any progress display. Otherwise,
	 * while downloading, a transparent image clears the icon so onDraw's text and arc show alone.
	 */
	private void drawButton()
	{
		boolean isDownloaded = !Utils.empty(mItem.getDownloaded());

		if (isDownloaded)
			mIsDownloading = false;

		if (!mIsDownloading) {
			if (isDownloaded) {
				this.setImageResource(R.drawable.ic_download_filled);
			} else {
				this.setImageResource(R.drawable.ic_download);
			}
		} else
			this.setImageResource(android.R.color.transparent);
		}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        final float horizontalPadding = getPaddingLeft()+getPaddingRight();
        final float verticalPadding = getPaddingTop()+getPaddingBottom();
        final float width = w - horizontalPadding;
        final float height = h - verticalPadding;

        mTextPaint.setTextSize(Math.min(width,height)*2/5f);
        mPiePaint.setTextSize(Math.min(width, height));

        float size = Math.min(width,height)-strokeWidth;
        float heightpadding = 0f;
        float widthpadding = 0f;
        if (width - (strokeWidth+size) > 0f)
            widthpadding = (width - (strokeWidth + size)) / 2f;
        if (height - (strokeWidth + size) > 0f)
            heightpadding = (height - (strokeWidth + size)) / 2f;
        mRect = new RectF(getPaddingLeft()+strokeWidth / 2+widthpadding, getPaddingTop()+strokeWidth / 2+heightpadding,
                          getPaddingLeft()+size+widthpadding, getPaddingTop()+size+heightpadding);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
        if(mIsDownloading) {
            final int xPos = (canvas.getWidth() / 2);
            // Shifts the baseline so the middle of the text sits at the canvas center; ascent is
            // negative, so the sum is subtracted.
            final int yPos = (int) ((canvas.getHeight() / 2) - ((mTextPaint.descent() + mTextPaint.ascent()) / 2));
            canvas.drawText(Integer.toString(mPercentage)+"%", xPos, yPos, mTextPaint);
            // The arc grows in 10% steps. At 47% there are 4 steps, a 144-degree sweep clockwise
            // from the 3 o'clock position.
            int angle = mPercentage/10;
            canvas.drawArc(mRect, 0, (float) 36 * angle, false, mPiePaint);
        }
	}

}
