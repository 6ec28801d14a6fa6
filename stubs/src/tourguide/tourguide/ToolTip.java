/*
 * Stand-in for the ToolTip of the TourGuide library (tourguide.tourguide), which no package registry serves.
 * It holds what the app's descriptors set on a tip: title, description, background colour and gravity (where the
 * tip sits beside the view it points at). TourGuide draws it.
 */
package tourguide.tourguide;

import android.view.Gravity;

public class ToolTip {
    String mTitle = "";
    String mDescription = "";
    int mBackgroundColor = 0xff3e2723;
    int mGravity = Gravity.CENTER;

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setBackgroundColor(int backgroundColor) {
        mBackgroundColor = backgroundColor;
        return this;
    }

    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }
}
