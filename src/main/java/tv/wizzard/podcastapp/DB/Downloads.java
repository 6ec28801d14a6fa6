/*
 * Holds one row of the downloads table in memory: a download id, the item it belongs to, the
 * source URL, the destination path and a type code. DownloadsDatabase fills it from a cursor and
 * writes it back. It has no Libsyn id and no display order, so the BaseDBElem hooks return a
 * constant or do nothing.
 */
package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

public class Downloads extends BaseDBElem {
    /**
     * Stays -1 until it is set from the _id column of a stored row.
     */
    private long mId = -1;
    /**
     * Key used for upserts and deletes in DownloadsDatabase. It is fixed at construction.
     */
    private long mDownloadsId;
    private long mItemId;
    private String mSourceUrl;
    private String mDestPath;
    private int mType;

    /* Constructor */
    public Downloads(long downloadId) {
        mDownloadsId = downloadId;
    }

    public long getId() {
        return mId;
    }
    public void setId(long id) {
        mId = id;
    }

    public long getDownloadsId() {
        return mDownloadsId;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        this.mItemId = itemId;
    }

    public String getSourceUrl() {
        return mSourceUrl;
    }

    public void setSourceUrl(String sourceUrl) {
        this.mSourceUrl = sourceUrl;
    }

    public String getDestPath() {
        return mDestPath;
    }

    public void setDestPath(String destPath) {
        this.mDestPath = destPath;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        this.mType = type;
    }

    /**
     * Always returns -1, because downloads carry no Libsyn id.
     */
    @Override
    public long getLibsynId() {
        return -1;
    }

    /**
     * Does nothing, because downloads have no list position to store.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor) { }
}
