/*
 * Button preset with the "Save to Gallery" label, a ripple background and the primary text color,
 * applied the same way by every constructor.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

import tv.wizzard.podcastapp.R;

public class SaveGalleryButton extends Button
{

    public SaveGalleryButton(Context context)
    {
        super(context);
        init();
    }

    public SaveGalleryButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        init();
    }

    public SaveGalleryButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }

    public SaveGalleryButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
    {
        super(context, attrs, defStyle, defStyleRes);
        init();
    }

    private void init() {
        this.setText("Save to Gallery");
        // setBackground exists only from API 16 (JELLY_BEAN), so older devices get the same
        // drawable through setBackgroundDrawable instead.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            this.setBackgroundDrawable(getResources().getDrawable(R.drawable.color_button_ripple));
        } else this.setBackground(getResources().getDrawable(R.drawable.color_button_ripple));
        this.setTextColor(getResources().getColor(R.color.text_primary));
    }
}
