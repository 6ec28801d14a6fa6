/*
 * Holds a title and body pair for sharing and lets it move between Android components as a
 * Parcelable; both strings are written and read in the same order, title then body.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

public class ShareDescriptor implements Parcelable {
    private String mTitle;
    private String mBody;

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    public ShareDescriptor(String title, String body) {
        mTitle = title;
        mBody = body;
    }

    public ShareDescriptor(Parcel source) {
        readFromParcel(source);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mTitle);
        dest.writeString(mBody);
    }

    private void readFromParcel(Parcel source) {
        mTitle = source.readString();
        mBody = source.readString();
    }

    /**
     * Android uses this to rebuild descriptors through the Parcel constructor; newArray only
     * allocates an empty array of the given size.
     */
    public static final Creator CREATOR = new Creator() {
        public ShareDescriptor createFromParcel(Parcel source) {
            return new ShareDescriptor(source);
        }
        public ShareDescriptor[] newArray(int size) {
            return new ShareDescriptor[size];
        }
    };
}
