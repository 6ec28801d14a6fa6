/*
 * Image button that can swap its bitmap icon for a cut-out copy in the accent color, and put the
 * original back. invert builds the copy once from the bitmap on screen and caches it, and
 * restoreBitmap shows the saved original again.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class LibsynSmallButton extends ImageButton
{

    private Bitmap mOrigBitmap;
    private Bitmap mInvertBitmap;

    public LibsynSmallButton(Context context)
    {
        super(context);
    }

    public LibsynSmallButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public LibsynSmallButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    public LibsynSmallButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
    }

    /**
     * A pixel counts as part of the icon when it has any opacity at all.
     */
    private boolean match(int pix)
    {
        int alpha = Color.alpha( pix );
        if (alpha > 0)
            return true;

        return false;
    }

    /**
     * The current drawable must be a BitmapDrawable. Pixels with alpha 0 become the accent color
     * and all others become transparent, so the icon shows as a hole in an accent block. The copy
     * is made only once, and later calls reuse it even if the button has since been given another
     * icon.
     */
    public void invert()
    {
        int colorAccent = LibsynApp.getContext().getResources().getColor(R.color.accent);
        BitmapDrawable drawable = (BitmapDrawable) getDrawable();
        // Kept so restoreBitmap can put the original icon back; a second call finds the inverted
        // icon shown and keeps the original.
        if (drawable.getBitmap() != mInvertBitmap)
            mOrigBitmap = drawable.getBitmap();

        if(mInvertBitmap == null)
        {
            // A mutable copy is needed because setPixel throws on an immutable bitmap.
            mInvertBitmap = mOrigBitmap.copy(Bitmap.Config.ARGB_8888, true);
            for (int i = 0; i < mInvertBitmap.getWidth(); i++)
            {
                for (int j = 0; j < mInvertBitmap.getHeight(); j++)
                {
                    int pixel = mInvertBitmap.getPixel(i,j);
                    if (!match(pixel))
                    {
                        mInvertBitmap.setPixel(i, j, colorAccent);
                    }
                    else
                    {
                        mInvertBitmap.setPixel(i, j, LibsynApp.getContext().getResources().getColor(
                                android.R.color.transparent));
                    }
                }

            }
        }
        this.setImageBitmap(mInvertBitmap);
    }

    public void restoreBitmap()
    {
        if(mOrigBitmap != null) this.setImageBitmap(mOrigBitmap);
    }

}
