package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.CheckBox;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * A CheckBox that carries an Item and lets a CheckChangedCallback allow or refuse a check change on click.
 * <p>
 * The setItem() method can be used to assign an Item to the button, and getItem() returns it again.
 */
public class LibsynInfoButton extends CheckBox {
    /**
     * The item that was assigned to this particular button.
     */
    protected Item mItem;
    /**
     * A class that implements this interface should be set to receive allowCheckChange requests when the checkbox is
     * clicked.  Depending on its return value, the check change is allowed or not.
     */
    private CheckChangedCallback mCheckChangedCallback;

    public LibsynInfoButton(Context context) {
        super(context);
    }

    /**
     * Sets the Item associated with this CheckBox.
     *
     * @param item The Item that will be associated with this CheckBox.
     */
    public void setItem(Item item) {
        mItem = item;
        return;
    }

    /**
     * You call this method to get the Item associated with this CheckBox or null if it doesn't exist.
     *
     * @return The Item associated with this CheckBox or null if that association is missing.
     */
    public Item getItem() {
        return mItem;
    }

    /**
     * You call this method to set the CheckChangedCallback associated with this CheckBox.  Only one such callback can
     * be associated with the button.
     *
     * @param checkChangedCallback The interface of a class that implements a callback method that validates the checking
     *                             of a button.
     */
    public void setCheckChangedCallback(CheckChangedCallback checkChangedCallback) {
        mCheckChangedCallback = checkChangedCallback;
        return;
    }

    /**
     * Constructor method used by Android to create an instance of this view class.
     *
     * @param context The context this view is being created within.
     * @param attrs   Set of attributes for this view.
     */
    public LibsynInfoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        colorizeCheckBoxDrawable(attrs);
    }

    /**
     * Constructor method used by Android to create an instance of this view class.
     *
     * @param context      The context this view is being created within.
     * @param attrs        Set of attributes for this view.
     * @param defStyleAttr An attribute in the current theme that references the default style of this view.
     */
    public LibsynInfoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        colorizeCheckBoxDrawable(attrs);
    }

    /**
     * Constructor method used by Android to create an instance of this view class.
     *
     * @param context The context this view is being created within.
     * @param attrs   Set of attributes for this view.
     */
    public LibsynInfoButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        colorizeCheckBoxDrawable(attrs);
    }

    /**
     * Performs the click of the parent class directly, bypassing the CheckChangedCallback check done in
     * performClick().
     */
    public boolean overrideClick() {
        return super.performClick();
    }

    /**
     * We override this method in order to run the allowCheckChange() method which can allow or disallow a CheckBox
     * Check when a Click Event occurs.
     */
    @Override
    public boolean performClick() {
        if (mCheckChangedCallback != null) {
            if (mCheckChangedCallback.allowCheckChange(isChecked())) {
                return super.performClick();
            } else {
                return false;
            }
        } else {
            return super.performClick();
        }
    }

    public interface CheckChangedCallback {
        /**
         * A method that is called to allow or disallow a CheckBox check change.
         *
         * @param newCheckValue The current checked value of the CheckBox.
         * @return Return true if the CheckBox can be changed; false if it cannot.
         */
        boolean allowCheckChange(boolean newCheckValue);
    }

    /**
     * Reads the button drawable from the view attributes and recolors its checked state with the accent color.
     *
     * @param attrs The Attributes for this class.
     */
    private void colorizeCheckBoxDrawable(AttributeSet attrs) {
        // Reads android:button straight from the XML attributes; -1 means the attribute is absent,
        // and a theme-supplied button drawable is not seen here.
        int buttonDrawableResId = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "button", -1);
        if (buttonDrawableResId == -1) {
            return; // no button defined
        }
        Drawable buttonDrawable = getResources().getDrawable(buttonDrawableResId);
        if (!(buttonDrawable instanceof StateListDrawable)) {
            return; // we support only StateList drawables
        }
        StateListDrawable buttonStateList = (StateListDrawable) buttonDrawable;
        // The return value is discarded.
        getDrawableState();
        Drawable checkedDrawable, uncheckedDrawable;
        try {
            // getStateDrawableIndex and getStateDrawable are reached by reflection, and any
            // failure to find or invoke them leaves the original button drawable in place.
            Method getStateDrawableIndex = StateListDrawable.class.getMethod("getStateDrawableIndex", int[].class);
            Method getStateDrawable = StateListDrawable.class.getMethod("getStateDrawable", int.class);

            checkedDrawable = (Drawable) getStateDrawable.invoke(
                    buttonStateList, getStateDrawableIndex.invoke(buttonStateList, new int[]{android.R.attr.state_checked}));
            uncheckedDrawable = (Drawable) getStateDrawable.invoke(
                    buttonStateList, getStateDrawableIndex.invoke(buttonStateList, new int[]{}));
        } catch (Exception ignored) {
            return;
        }

        // adjust casts to BitmapDrawable, so a checked drawable of another type, such as a vector,
        // throws ClassCastException here.
        checkedDrawable = this.adjust(checkedDrawable);

        // The new list adds the checked entry first, because a StateListDrawable picks the first
        // matching entry and the empty state set matches every state.
        StateListDrawable stateListDrawable = new StateListDrawable();
        stateListDrawable.addState(new int[]{android.R.attr.state_checked}, checkedDrawable);
        stateListDrawable.addState(new int[]{}, uncheckedDrawable);
        setButtonDrawable(stateListDrawable);
    }

    /**
     * A pixel is recolored when each of its red, green and blue channels is within 99 of
     * FROM_COLOR.
     */
    private static final int THRESHOLD = 100;
    private static final int[] FROM_COLOR = new int[]{252, 212, 4};

    /**
     * Returns a mutable ARGB_8888 copy of the bitmap with every pixel close to FROM_COLOR replaced
     * by the accent color, leaving the source bitmap unchanged.
     */
    private Drawable adjust(Drawable checkedDrawable) {
        int colorAccent = LibsynApp.getContext().getResources().getColor(R.color.accent);
        Bitmap bitmap = ((BitmapDrawable) checkedDrawable).getBitmap();
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        for (int x = 0; x < copy.getWidth(); x++) {
            for (int y = 0; y < copy.getHeight(); y++) {
                int px = copy.getPixel(x, y);
                if (match(px)) {
                    // The whole pixel is replaced with the accent color, so its original alpha is
                    // not kept.
                    copy.setPixel(x, y, colorAccent);
                }
            }
        }

        return new BitmapDrawable(LibsynApp.getContext().getResources(), copy);
    }

    /**
     * The test uses strict less-than on each channel and ignores alpha, so a red of 252 matches
     * any value from 153 to 255.
     */
    private boolean match(int px) {
        return Math.abs(Color.red(px) - FROM_COLOR[0]) < THRESHOLD
                && Math.abs(Color.green(px) - FROM_COLOR[1]) < THRESHOLD
                && Math.abs(Color.blue(px) - FROM_COLOR[2]) < THRESHOLD;
    }
}
