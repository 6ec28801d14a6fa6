/*
 * Builds a single-line settings row whose text view can get centered text, a parsed colour, a
 * typeface style and a dip text size. The setters only store these options, and they are applied
 * when the row is inflated, so they must be set before the view is built.
 */
package tv.wizzard.podcastapp.Views;

import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import tv.wizzard.podcastapp.R;

public class SettingItemText extends SettingItem {
    private Boolean mCenterText = false;
    private String mTextColor = null;
    private int mTypeFace = -1;
    private int mDpPixels = -1;

    public SettingItemText(String title, String settingName) {
        super(title, 1, settingName);
    }

    @Override
    protected View inflateAndConfigureView(LayoutInflater inflater) {
        // Every call inflates a fresh row, so an option changed later reaches only rows built
        // after the change.
        View retVal = inflater.inflate(R.layout.setting_text,null);
        TextView textView = (TextView)retVal.findViewById(R.id.settingTextView);
        if(textView != null) {
            textView.setText(getTitle());
            if(mCenterText)
                textView.setGravity(Gravity.CENTER);
            // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
            if(mTextColor != null)
                textView.setTextColor(Color.parseColor(mTextColor));
            // The value -1 marks a style or size that was never set, so the layout's own default
            // stays until a setter runs.
            if(mTypeFace != -1)
                textView.setTypeface(null, mTypeFace);
            if(mDpPixels != -1)
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mDpPixels);
        }
        return retVal;
    }

    public void centerText() {
        mCenterText = true;
    }
    public void setTextColor(String color) {
        mTextColor = color;
    }
    public void setTypeface(int typeface) {
        mTypeFace = typeface;
    }
    /**
     * Despite the method's name, the value becomes the text size in density-independent pixels,
     * not a row height.
     */
    public void setHeight(int dpPixels) {
        mDpPixels = dpPixels;
    }
}
