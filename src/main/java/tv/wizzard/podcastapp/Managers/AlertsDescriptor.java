/*
 * Describes the alerts list page: its display type, the last selected item, and its parcel form.
 * isPageForDescriptor matches another AlertsDescriptor of the same type. On a match, it also
 * copies that descriptor's last selected id into this one. The list has no options menu and no
 * filter, but it can be refreshed. Parcelling writes four fields, and readFromParcel must read
 * them back in exactly the same order.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;

public class AlertsDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
    public AlertsDescriptor(){
        // display type for the alerts list
        mType = TYPE_ALERTS;
    }

    @Override
    public boolean isPageForDescriptor(Object pageDescriptor) {
        boolean ret = false;
        if (pageDescriptor instanceof AlertsDescriptor) {
            AlertsDescriptor alertsDescriptor = (AlertsDescriptor) pageDescriptor;
            // A same-class descriptor with a different type does not match.
            if (alertsDescriptor.getType() == mType) {
                ret = true;
                // A side effect of matching: the selection from the incoming descriptor carries
                // over to this page, so the list can return to the same item.
                mLastSelectedLibsynId = alertsDescriptor.getLastSelectedLibsynId();
            }
        }
        return ret;
    }

    @Override
    public boolean hasOptionsMenu() {
        return false;
    }

    @Override
    public void defineMenu(Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onActionToggledListener) {

    }

    @Override
    public void onOptionsItemSelected(Activity act, MenuItem menuItem) {
    }

    public static final Creator CREATOR = new Creator() {
        public AlertsDescriptor createFromParcel(Parcel parcelIn) {
            return new AlertsDescriptor(parcelIn);
        }

        public AlertsDescriptor[] newArray(int size) {
            return new AlertsDescriptor[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * The order is int type, long last-selected id, int restoring flag, long dest id, mirroring
     * writeToParcel. Reordering either method would misread the fields.
     */
    private void readFromParcel(Parcel parcelIn) {
        this.mType = parcelIn.readInt();
        this.mLastSelectedLibsynId = parcelIn.readLong();
        // The boolean travels as an int, 1 for true and 0 for false. Any nonzero value reads back
        // as true.
        this.mIsRestoring = parcelIn.readInt() != 0;
        mDestId = parcelIn.readLong();
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.mType);
        dest.writeLong(this.mLastSelectedLibsynId);
        dest.writeInt((this.mIsRestoring ? 1 : 0));
        dest.writeLong(mDestId);
    }

    public AlertsDescriptor(Parcel parcelIn) {
        readFromParcel(parcelIn);
    }


    @Override
    public boolean isFiltered() {
        return false;
    }

    @Override
    public boolean isRefreshable() {
        return true;
    }

}
