/*
 * Carries the state of parsing one show's feed, keyed by destId and a refresh type, so it can be
 * passed between Android components as a Parcelable. Flags record which kinds of content were
 * seen, along with an episode count, a cutoff date, an update start time, a deleted-processing
 * flag and a page number. Fields are written and read in one fixed order, with Dates sent as epoch
 * milliseconds (-1 for null) and booleans as 1 or 0.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class ShowParseProgress implements Parcelable {
    private long mDestId;
    private int mRefreshType;
    private Date mCutoffDate;
    private boolean mShowHasAudio;
    private boolean mShowHasBonus;
    private boolean mShowHasPremium;
    private boolean mShowHasVideo;
    private boolean mShowHasPdf;
    private boolean mShowHasText;
    private int mEpisodeCount;
    private Date mUpdateStartTime;
    private boolean mProcessDeleted;
    private int mPageNumber;

    /**
     * Content flags start false and the cutoff null; episode count, page number, the
     * deleted-processing flag and update start time keep Java's defaults of zero, false and null.
     */
    public ShowParseProgress(long destId, int refreshType) {
        mCutoffDate = null;
        mShowHasAudio = false;
        mShowHasBonus = false;
        mShowHasPremium = false;
        mShowHasVideo = false;
        mShowHasPdf = false;
        mShowHasText = false;
        mDestId = destId;
        mRefreshType = refreshType;
    }

    public ShowParseProgress(Parcel source) {
        readFromParcel(source);
    }

    public long getDestId() {
        return mDestId;
    }
    public int getRefreshType() { return mRefreshType; }

    /**
     * A null cutoff survives parceling through the -1 marker written in writeToParcel.
     */
    public Date getCutoffDate() { return mCutoffDate; }
    public void setCutoffDate(Date cutoffDate) { mCutoffDate = cutoffDate; }
    public boolean showHasAudio() {return mShowHasAudio; }
    public void setShowHasAudio(boolean showHasAudio) { mShowHasAudio = showHasAudio; }
    public boolean showHasBonus() {return mShowHasBonus; }
    public void setShowHasBonus(boolean showHasBonus) { mShowHasBonus = showHasBonus; }
    public boolean showHasPremium() {return mShowHasPremium; }
    public void setShowHasPremium(boolean showHasPremium) { mShowHasPremium = showHasPremium; }
    public boolean showHasVideo() {return mShowHasVideo; }
    public void setShowHasVideo(boolean showHasVideo) { mShowHasVideo = showHasVideo; }
    public boolean showHasPdf() {return mShowHasPdf; }
    public void setShowHasPdf(boolean showHasPdf) { mShowHasPdf = showHasPdf; }
    public boolean showHasText() {return mShowHasText; }
    public void setShowHasText(boolean showHasText) { mShowHasText = showHasText; }

    public int getEpisodeCount() { return mEpisodeCount; }
    public void setEpisodeCount(int episodeCount) { mEpisodeCount = episodeCount; }

    public Date getUpdateStartTime() { return mUpdateStartTime; }
    public void setUpdateStartTime(Date updateStartTime) { mUpdateStartTime = updateStartTime; }
    public boolean processingDeleted() { return mProcessDeleted; }
    public void setProcessingDeleted(boolean processDeleted) { mProcessDeleted = processDeleted; }
    public int getPageNumber() { return mPageNumber; }

    public void setPageNumber(int pageNumber) { mPageNumber = pageNumber; }

    public int describeContents() {
        return 0;
    }

    /**
     * Order must match readFromParcel exactly; a field added in one method needs the same position
     * in the other, or every later value is read from the wrong slot.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mDestId);
        dest.writeInt(mRefreshType);
        // Example: a cutoff of 1000 ms is written as 1000 and a null cutoff as -1.
        dest.writeLong(mCutoffDate != null ? mCutoffDate.getTime() : -1);
        dest.writeInt(mShowHasAudio ? 1 : 0);
        dest.writeInt(mShowHasBonus ? 1 : 0);
        dest.writeInt(mShowHasPremium ? 1 : 0);
        dest.writeInt(mShowHasVideo ? 1 : 0);
        dest.writeInt(mShowHasPdf ? 1 : 0);
        dest.writeInt(mShowHasText ? 1 : 0);
        dest.writeInt(mEpisodeCount);
        dest.writeLong(mUpdateStartTime != null ? mUpdateStartTime.getTime() : -1);
        dest.writeInt(mProcessDeleted ? 1 : 0);
        dest.writeInt(mPageNumber);
    }

    private void readFromParcel(Parcel source) {
        mDestId = source.readLong();
        mRefreshType = source.readInt();
        // One long is reused for both Date fields, and -1 turns back into null.
        long time = source.readLong();
        mCutoffDate = time == -1 ? null : new Date(time);
        // Any nonzero int reads as true, matching the 1 or 0 written by writeToParcel.
        mShowHasAudio = source.readInt() != 0;
        mShowHasBonus = source.readInt() != 0;
        mShowHasPremium = source.readInt() != 0;
        mShowHasVideo = source.readInt() != 0;
        mShowHasPdf = source.readInt() != 0;
        mShowHasText = source.readInt() != 0;
        mEpisodeCount = source.readInt();
        time = source.readLong();
        mUpdateStartTime = time == -1 ? null : new Date(time);
        mProcessDeleted = source.readInt() != 0;
        mPageNumber = source.readInt();
    }

    /**
     * Android calls this to rebuild instances or allocate arrays of them; createFromParcel defers
     * to the Parcel constructor.
     */
    public static final Creator CREATOR = new Creator() {
        public ShowParseProgress createFromParcel(Parcel source) {
            return new ShowParseProgress(source);
        }
        public ShowParseProgress[] newArray(int size) {
            return new ShowParseProgress[size];
        }
    };
}
