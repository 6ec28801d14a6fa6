/*
 * Base model for one row of the share list. Subclasses fix the type constant and icon and, in
 * shareSelected, create the share manager that sends the intent. The base class inflates the row
 * view from the title and icon and releases the manager in activityStopping.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.Managers.LibsynShareManager;
import tv.wizzard.podcastapp.R;

@SuppressWarnings("ALL")
public abstract class ShareItem {
    /**
     * Type codes that each subclass passes to the constructor; getType returns them.
     */
    public static final int TYPE_EMAIL = 0;
    public static final int TYPE_MESSAGE = 1;
    public static final int TYPE_TWITTER = 2;
    public static final int TYPE_FACEBOOK = 3;

    abstract int getImageResourceId();

    /**
     * Stays null until shareSelected runs, and activityStopping sets it back to null.
     */
    protected LibsynShareManager mShareManager;
    protected BaseContactElem mContactElem;
    /**
     * The episode to share, if any; without one the contact element itself is shared.
     */
    protected Item mItem;

    private int mType;
    private final String mTitle;

    public ShareItem(String title, int type, BaseContactElem contactElem) {
        mTitle = title;
        mType = type;
        mContactElem = contactElem;
    }

    public String getTitle() {
        return mTitle;
    }

    public int getType(){
        return mType;
    }

    protected View inflateAndConfigureView(LayoutInflater inflater){
        View view = inflater.inflate(R.layout.extras_row_layout, null);
        TextView textTitle = (TextView)view.findViewById(android.R.id.text1);
        if (textTitle != null) {
            textTitle.setText(getTitle());
        }
        ImageView imageView = (ImageView)view.findViewById(R.id.extrasIcon);
        if(imageView != null) {
            imageView.setImageResource(getImageResourceId());
        }
        return view;
    }

    public void setItem(Item item){
        mItem = item;
    }

    public abstract void shareSelected(Activity act);

    public void activityStopping(){
        // A stop can arrive before any share was chosen, so a missing manager is skipped; clearing
        // it afterwards makes a second call do nothing.
        if(mShareManager != null){
            mShareManager.activityStopping();
            mShareManager = null;
        }
    }
}
