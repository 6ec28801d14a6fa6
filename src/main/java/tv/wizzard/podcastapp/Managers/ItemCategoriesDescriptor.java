/*
 * List descriptor for the item-category list page. It is created with TYPE_CATEGORY_LIST, reports
 * no options menu, no refresh and no filtering, and parcels only its type. As a page descriptor
 * callback it claims any ItemCategoriesDescriptor instance as its page.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;

public class ItemCategoriesDescriptor extends LibsynListDescriptor implements
        MainMenuManager.pageDescriptorCallback {

    /**
     * Android locates this field by name to rebuild instances from a Parcel; each one goes through
     * the Parcel constructor.
     */
    public static final Parcelable.Creator CREATOR =
            new Parcelable.Creator() {

                public ItemCategoriesDescriptor createFromParcel(Parcel in) {
                    return new ItemCategoriesDescriptor(in);
                }

                public ItemCategoriesDescriptor[] newArray(int size) {
                    return new ItemCategoriesDescriptor[size];
                }
            };

    public ItemCategoriesDescriptor () {
        mType = TYPE_CATEGORY_LIST;
    }

    public ItemCategoriesDescriptor (Parcel in) {
        readFromParcel(in);
    }

    /**
     * Only mType is written, so after unparcelling mDestId, the restoring flag and the last
     * selected id hold their defaults.
     */
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mType);
    }

    private void readFromParcel(Parcel in) {
        mType = in.readInt(); // must match TYPE_*
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasOptionsMenu() {
        return false;
    }

    public boolean isRefreshable() {
        return false;
    }

    public void onOptionsItemSelected(Activity act, MenuItem item) {
    }

    public boolean isFiltered() {
        return false;
    }

    public void defineMenu(Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onActionToggledListener) {
    }

    /**
     * Matches by class alone, so every category-list descriptor maps to this page whatever its
     * state.
     */
    public boolean isPageForDescriptor(Object obj) {
        if (obj instanceof ItemCategoriesDescriptor) {
            return true;
        }
        return false;
    }
}
