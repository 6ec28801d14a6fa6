/*
 * Holds one alert's fields for storage and for lists. getLibsynId returns the alert id, and
 * setDisplayOrder is empty, so reordering a list leaves alerts unchanged.
 */
package tv.wizzard.podcastapp.DB;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * One push alert of a show, keyed by alert id, which lists also select it by. An item id of -1
 * means the alert opens no episode.
 */
public class Alert extends BaseDBElem {
    /**
     * Local row id, which stays -1 until setId gives it one.
     */
    private long mId = -1;
    private long mAlertId;
    private long mDestId;
    private long mItemId = -1;
    private String mReleased;
    private Date mTimeStamp;
    private Date mUpdateTimestamp;
    private String mTitle;
    private String mUrl;

    /**
     * The alert id is fixed here; it has no setter, so it cannot change after construction.
     */
    public Alert(long alertId) {
        mAlertId = alertId;
    }

    @Override
    public long getLibsynId() {
        return getAlertId();
    }

    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor) { }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getAlertId() {
        return mAlertId;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        mDestId = destId;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        mItemId = itemId;
    }

    public String getReleased() {
        return mReleased;
    }

    public void setReleased(String released) {
        mReleased = released;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }

    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }
}
