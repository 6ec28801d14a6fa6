/*
 * Wraps a show's destId so it can be passed between Android components as a Parcelable, writing
 * and reading that single long.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

public class ShowDescriptor implements Parcelable {
    private long mDestId;

    public long getDestId() {
        return mDestId;
    }

    public ShowDescriptor(long destId) {
        mDestId = destId;
    }

    public ShowDescriptor(Parcel source) {
        readFromParcel(source);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDestId);
    }

    private void readFromParcel(Parcel source) {
        mDestId = source.readLong();
    }

    /**
     * createFromParcel reads back the one long written by writeToParcel; newArray allocates an
     * empty array of the requested size.
     */
    public static final Creator CREATOR = new Creator() {
        public ShowDescriptor createFromParcel(Parcel source) {
            return new ShowDescriptor(source);
        }
        public ShowDescriptor[] newArray(int size) {
            return new ShowDescriptor[size];
        }
    };
}
