/*
 * Singleton that forwards playlist-order reads and writes to the shared database helper. The two
 * lookup methods turn a cursor into at most one PlaylistOrder, return null when the cursor has no
 * rows, and close the cursor before returning.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.PlaylistOrder;
import tv.wizzard.podcastapp.DB.PlaylistOrderDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

public class PlaylistOrderManager {

    private static PlaylistOrderManager sPlaylistOrderManager;

    /**
     * Creates the single instance on the first call and returns that same instance on every later
     * call.
     */
    public static PlaylistOrderManager get() {
        if (sPlaylistOrderManager == null) {
            sPlaylistOrderManager = new PlaylistOrderManager();
        }
        return sPlaylistOrderManager;
    }

    private PlaylistOrderManager() {
    }

    public long updatePlaylistOrder(PlaylistOrder playlistOrder) {
        return PodcastAppDatabaseHelper.get().updatePlaylistOrder(playlistOrder);
    }

    public PlaylistOrder getPlaylistOrder(long id) {
        PlaylistOrder playlistOrder = null;
        PlaylistOrderDatabase.PlaylistOrderCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylistOrder(id);
        // On an empty cursor, moveToFirst fails and isAfterLast is true, so the check is what
        // gives null for an unknown id. Only the first row is ever read.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            playlistOrder = cursor.getPlaylistOrder();
        cursor.close();

        return playlistOrder;
    }

    public int getMaxOrderForPlaylistId(long playlistId) {
        return PodcastAppDatabaseHelper.get().getMaxOrderForPlaylistId(playlistId);
    }

    public boolean setOrderForEpisode(long playlistId, long episodeId, int orderId) {
        return PodcastAppDatabaseHelper.get().setOrderForEpisode(playlistId, episodeId, orderId);
    }

    public PlaylistOrder getPlaylistOrderByItemIdAndList(long episodeId, long listId) {
        PlaylistOrder playlistOrder = null;
        PlaylistOrderDatabase.PlaylistOrderCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylistOrderByItemIdAndList(episodeId, listId);
        // This uses the same first-row-or-null pattern as the id lookup. Note that the arguments
        // go episode first, then list, here and in the query.
        cursor.moveToFirst();
        if (!cursor.isAfterLast())
            playlistOrder = cursor.getPlaylistOrder();
        cursor.close();

        return playlistOrder;
    }
}
