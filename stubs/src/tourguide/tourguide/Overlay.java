/*
 * Stand-in for the Overlay of the TourGuide library (tourguide.tourguide), which no package registry serves.
 * It holds the colour of the layer TourGuide lays over the window while a tip shows, and the listener a tap on
 * that layer calls (the app's descriptors use it to clear the tip).
 */
package tourguide.tourguide;

import android.view.View;

public class Overlay {
    int mBackgroundColor = 0x78000000;
    View.OnClickListener mOnClickListener;

    public Overlay setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener onClickListener) {
        mOnClickListener = onClickListener;
        return this;
    }
}
