package tv.wizzard.podcastapp.DB;

/**
 * One episode's place in one playlist. A new order has id -1, which matches no row, so saving it
 * inserts.
 */
public class PlaylistOrder {
    private long mId = -1;
    private long mItemId;
    private long mPlaylistId;
    private int mDisplayOrder;
    private boolean mPlayed;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getItemId() {
        return mItemId;
    }

    public void setItemId(long itemId) {
        mItemId = itemId;
    }

    public long getPlaylistId() {
        return mPlaylistId;
    }

    public void setPlaylistId(long playlistId) {
        mPlaylistId = playlistId;
    }

    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }

    public boolean isPlayed() {
        return mPlayed;
    }

    public void setPlayed(boolean played) {
        mPlayed = played;
    }
}
