/*
 * A page descriptor with no state, used to mark the alarm page. Any AlarmDescriptor matches any
 * other in isPageForDescriptor. Writing to and reading from a Parcel moves no data, so every
 * parcelled instance comes back equal.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

public class AlarmDescriptor implements Parcelable, MainMenuManager.pageDescriptorCallback {
    public AlarmDescriptor(){
       }

    @Override
    public boolean isPageForDescriptor(Object pageDescriptor) {
        boolean ret = false;
        // Only the class is compared, because there are no fields to tell two alarm descriptors
        // apart.
        if (pageDescriptor instanceof AlarmDescriptor) {
            ret = true;
        }
        return ret;
    }


    public static final Creator CREATOR = new Creator() {
        public AlarmDescriptor createFromParcel(Parcel parcelIn) {
            return new AlarmDescriptor(parcelIn);
        }

        public AlarmDescriptor[] newArray(int size) {
            return new AlarmDescriptor[size];
        }
    };

    public int describeContents() {
        return 0;
    }

    /**
     * Reads nothing, to match writeToParcel. Any field added later must be written and read in the
     * same order.
     */
    private void readFromParcel(Parcel parcelIn) {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public AlarmDescriptor(Parcel parcelIn) {
        readFromParcel(parcelIn);
    }


}
