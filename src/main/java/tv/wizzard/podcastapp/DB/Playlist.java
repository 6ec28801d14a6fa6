/*
 * Holds one playlist row in memory and turns it into a ListDescriptor that says which episodes the
 * list shows. A row with a nonzero destination id becomes a downloads or favorites descriptor
 * keyed by that id. A row with destination id 0 becomes a computed playlist whose descriptor
 * carries the filter flags, search text and date cutoff. PlaylistDatabase fills these objects from
 * cursor rows and writes them back, and setDisplayOrder saves a changed order at once through
 * PlaylistManager.
 */
package tv.wizzard.podcastapp.DB;

import java.util.Date;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;

public class Playlist extends BaseDBElem {
    /**
     * Database row id; for a computed playlist it also sets the descriptor type in
     * determineListDescriptor.
     */
    private long mId;
    /**
     * Stored as whole seconds, so milliseconds are lost on a save and reload: 90,500 ms comes back
     * as 90,000 ms.
     */
    private Date mTimeStamp;
    private boolean mIncludeDownloadedOnly;
    private boolean mIncludeStarredOnly;
    /**
     * Nonzero means the row is bound to a destination and is read as a downloads or favorites
     * list; 0 means a computed playlist built from the filter fields below.
     */
    private long mDestId;
    private String mName;
    private boolean mIncludePlayed;
    private boolean mIncludeAudio;
    private boolean mIncludeVideo;
    /**
     * May be null, which leaves the descriptor's cutoff unset. PlaylistDatabase stores null as 0
     * and reads it back as a non-null Date, so a loaded playlist saved without a cutoff holds
     * epoch 0 here.
     */
    private Date mIncludeNewerThan;

    private String mFilterTerm;
    private boolean mIncludePremium;
    /**
     * Sort key for queryPlaylists, which returns rows in ascending list_order.
     */
    private long mListOrder;

    private long mPlaylistDuration;
    private long mPlaylistCount;

    private String mNextShowTitle;
    private String mNextShowUrl;
    private String mNextEpisodeTitle;

    public long getId() { return mId; }
    public void setId(long id) { mId = id; }

    public Date getTimeStamp() { return mTimeStamp; }
    public void setTimeStamp(Date timestamp) { mTimeStamp = timestamp; }

    public boolean getIncludeDownloadedOnly() { return mIncludeDownloadedOnly; }
    public void setIncludeDownloadedOnly(boolean include) { mIncludeDownloadedOnly = include; }

    public boolean getIncludeStarredOnly() { return mIncludeStarredOnly; }
    public void setIncludeStarredOnly(boolean include) { mIncludeStarredOnly = include; }

    public long getDestId() { return mDestId; }
    public void setDestId(long destid) { mDestId = destid; }

    //COMPUTING THE LIST DESCRIPTOR ENTIRELY DEPENDS ON THE SELECTION WE HAVE SELECTED FOR THE GIVEN PLAYLIST
    public ListDescriptor determineListDescriptor() {
        // A nonzero destination id picks a built-in list. Otherwise the type is
        // TYPE_PLAYLIST_DETAIL_OFFSET plus the row id cast to int, so id 5 gives offset + 5 and
        // each computed playlist gets its own type.
        if (mDestId != 0) {
            //THIS CAN BE EITHER STARRED ONLY OR DOWNLOADED ONLY
            if (mIncludeDownloadedOnly) {
                // Checked before the starred flag, so destination 42 with both flags set gives a
                // TYPE_DOWNLOADS descriptor for 42.
                return new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS, mDestId);
            }
            else if (mIncludeStarredOnly) {
                return new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES, mDestId);
            }
            //ERROR CASE
            else {
                // A destination row with neither flag gives null, so callers must handle a missing
                // descriptor.
                return null;
            }
        }
        else
        {
            //CALCULATED PLAYLISTS ARE IDENTIFIED BY AN OFFSET PLUS THE DATABASE ID
            ListDescriptor ld = new ListDescriptor(LibsynListDescriptor.TYPE_PLAYLIST_DETAIL_OFFSET + (int) mId, 0);

            // Every filter is copied over, and each flag is set whether it is true or false.
            ld.setIsStar(mIncludeStarredOnly);

            ld.setIsDownload(mIncludeDownloadedOnly);

            // The filter term may be null and is passed through unchanged.
            ld.setSearchText(mFilterTerm);

            if (mIncludeNewerThan != null){
                // The descriptor gets milliseconds since the epoch here, while the database keeps
                // seconds.
                ld.setIncludeNewerThan(mIncludeNewerThan.getTime());
            }

            ld.setIsPlayed(mIncludePlayed);

            ld.setIncludeVideo(mIncludeVideo);
            ld.setIncludeAudio(mIncludeAudio);
            ld.setIncludePremium(mIncludePremium);

            return ld;
        }
    }

    //FOR PLAYLISTS, THIS IS JUST 100% THE DATABASE ID
    @Override
    public long getLibsynId() {
        return mId;
    }

    @Override
    public void setDisplayOrder(final int order, LibsynListDescriptor ld) {

        // The order is set on this object before saving because updatePlaylist writes every field.
        // The save therefore also rewrites all other columns from whatever this object currently
        // holds.
        setListOrder(order);
        PlaylistManager.get().updatePlaylist(this);
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public boolean isIncludePlayed() {
        return mIncludePlayed;
    }

    public void setIncludePlayed(boolean includePlayed) {
        mIncludePlayed = includePlayed;
    }

    public boolean isIncludeAudio() {
        return mIncludeAudio;
    }

    public void setIncludeAudio(boolean includeAudio) {
        mIncludeAudio = includeAudio;
    }

    public boolean isIncludeVideo() {
        return mIncludeVideo;
    }

    public void setIncludeVideo(boolean includeVideo) {
        mIncludeVideo = includeVideo;
    }

    public Date getIncludeNewerThan() {
        return mIncludeNewerThan;
    }

    public void setIncludeNewerThan(Date includeNewerThan) {
        mIncludeNewerThan = includeNewerThan;
    }

    public String getFilterTerm() {
        return mFilterTerm;
    }

    public void setFilterTerm(String filterTerm) {
        mFilterTerm = filterTerm;
    }

    public boolean isIncludePremium() {
        return mIncludePremium;
    }

    public void setIncludePremium(boolean includePremium) {
        mIncludePremium = includePremium;
    }

    public long getListOrder() {
        return mListOrder;
    }

    public void setListOrder(long listOrder) {
        mListOrder = listOrder;
    }


    public long getPlaylistDuration() {
        return mPlaylistDuration;
    }

    public void setPlaylistDuration(long playlistduration) {
        this.mPlaylistDuration = playlistduration;
    }

    public long getPlaylistCount() {
        return mPlaylistCount;
    }

    public void setPlaylistCount(long playlistcount) {
        this.mPlaylistCount = playlistcount;
    }

    public String getNextShowTitle() {
        return mNextShowTitle;
    }

    public void setNextShowTitle(String nextShowTitle) {
        mNextShowTitle = nextShowTitle;
    }

    public String getNextShowUrl() {
        return mNextShowUrl;
    }

    public void setNextShowUrl(String nextShowUrl) {
        mNextShowUrl = nextShowUrl;
    }

    public String getNextEpisodeTitle() {
        return mNextEpisodeTitle;
    }

    public void setNextEpisodeTitle(String nextEpisodeTitle) {
        mNextEpisodeTitle = nextEpisodeTitle;
    }

}
