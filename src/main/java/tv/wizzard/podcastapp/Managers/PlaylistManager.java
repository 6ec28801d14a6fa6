/*
 * Manages the playlist table through PodcastAppDatabaseHelper and keeps each show's two automatic
 * playlists, starred-only and downloaded-only, present and recalculated. determineAllPlaylists is
 * the debounced entry point: it schedules determineAllPlaylistNow one second later on a Timer
 * thread. That method recalculates every playlist from queryPlaylists(true) and then broadcasts
 * DB_PLAYLIST_UPDATED. removeFromPlaylist asks the user first; on Yes it marks the item's playlist
 * order row played, requests a recalculation, resets the episode's order to 0 and broadcasts
 * DB_ITEM_UPDATED.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.DB.PlaylistOrder;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

public class PlaylistManager {

    private static final String TAG = "PlaylistManager";

    /**
     * Timer holding the pending recalculation. Each determineAllPlaylists call cancels the
     * previous timer and makes a new one.
     */
    private Timer mDelayTimer;

    /**
     * True while determineAllPlaylistNow runs. determineAllPlaylists drops new requests while it
     * is set.
     */
    private boolean mDeterminingPlaylist;

    private static PlaylistManager sPlaylistManager;

    public static PlaylistManager get() {
        if (sPlaylistManager == null) {
            sPlaylistManager = new PlaylistManager();
        }

        return sPlaylistManager;
    }

    private PlaylistManager() {}

    /**
     * Returns the value from the helper. createInitialRecords stores this value as a new
     * playlist's id.
     */
    public long updatePlaylist(Playlist playlist) {
        return PodcastAppDatabaseHelper.get().updatePlaylist(playlist);
    }

    /**
     * Returns null when no row matches the id. The cursor is closed in both cases.
     */
    public Playlist getPlaylist(long id) {
        Playlist pList = null;
        PlaylistDatabase.PlaylistCursor playlistCursor = PodcastAppDatabaseHelper.get().queryPlaylist(id);

        playlistCursor.moveToFirst();
        if (!playlistCursor.isAfterLast()) {
            pList = playlistCursor.getPlaylist();
        }
        playlistCursor.close();

        return pList;
    }

    /**
     * Synchronized, so two recalculations cannot interleave. An exception while iterating is
     * logged and ends the loop, but the broadcast is still sent and the flag is still cleared.
     */
    public synchronized void determineAllPlaylistNow() {
        mDeterminingPlaylist = true;

        PlaylistDatabase.PlaylistCursor cursor = null;
        try {
            cursor = PodcastAppDatabaseHelper.get().queryPlaylists(true);


            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Playlist playlist = cursor.getPlaylist();
                PodcastAppDatabaseHelper.get().determinePlaylist(playlist);
                cursor.moveToNext();
            }
            cursor.close();
        } catch (Exception e) {
            Log.i(TAG, "" + e.getLocalizedMessage());
            if (cursor != null) cursor.close();
        }

        Bundle bundle = new Bundle();
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED", bundle);
        mDeterminingPlaylist = false;
    }

    /**
     * For example, calls at 0, 400 and 900 ms cancel the earlier timers, so a single recalculation
     * runs at about 1900 ms.
     */
    public void determineAllPlaylists() {
        // Requests that arrive during a recalculation are dropped, not queued for after it.
        if (mDeterminingPlaylist) return;

        if (mDelayTimer != null) {
            mDelayTimer.cancel();
        }

        // Debounce: only the last request within the delay triggers a recalculation
        mDelayTimer = new Timer();
        mDelayTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                determineAllPlaylistNow();
            }
        }, 1000L);
    }

    /**
     * For one show, finds or creates the starred-only playlist (flags true, false) and then the
     * downloaded-only one (false, true). A new row is time-stamped now, stored and given the
     * returned id. Because existing rows are looked up first, repeat calls add no duplicates.
     */
    public void createInitialRecords(long destId) {
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, true, false);

        cursor.moveToFirst();
        Playlist pList = null;
        if (!cursor.isAfterLast()) {
            pList = cursor.getPlaylist();
        }
        if (pList == null) {
            pList = new Playlist();
            pList.setDestId(destId);
            pList.setTimeStamp(new Date(System.currentTimeMillis()));
            pList.setIncludeStarredOnly(true);

            pList.setId(updatePlaylist(pList));
        }
        cursor.close();

        // Runs whether the playlist was just created or already existed, so its contents are
        // refreshed on every call.
        PodcastAppDatabaseHelper.get().determinePlaylist(pList);

        cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, false, true);
        cursor.moveToFirst();
        pList = null;
        if (!cursor.isAfterLast()) {
            pList = cursor.getPlaylist();
        }
        if (pList == null) {
            pList = new Playlist();
            pList.setDestId(destId);
            pList.setTimeStamp(new Date(System.currentTimeMillis()));
            pList.setIncludeDownloadedOnly(true);

            pList.setId(updatePlaylist(pList));
        }
        cursor.close();

        PodcastAppDatabaseHelper.get().determinePlaylist(pList);
    }

    /**
     * Uses the same flags as the starred lookup in createInitialRecords and returns null when the
     * show has no such playlist.
     */
    public Playlist getStarredPlaylist(long destId) {
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, true, false);

        cursor.moveToFirst();
        Playlist pList = null;
        if (!cursor.isAfterLast()) {
            pList = cursor.getPlaylist();
        }
        cursor.close();

        return pList;
    }

    /**
     * Downloaded-only counterpart of getStarredPlaylist; returns null when the show has none.
     */
    public Playlist getDownloadedPlaylist(long destId) {
        PlaylistDatabase.PlaylistCursor cursor = PodcastAppDatabaseHelper.get().queryPlaylist(destId, false, true);

        cursor.moveToFirst();
        Playlist pList = null;
        if (!cursor.isAfterLast()) {
            pList = cursor.getPlaylist();
        }
        cursor.close();

        return pList;
    }

    /**
     * Does nothing when the show has no starred playlist.
     */
    public void removeShowStarredPlaylist(long destId) {
        Playlist pList = getStarredPlaylist(destId);
        if (pList == null) return;

        PodcastAppDatabaseHelper.get().removePlaylist(pList.getId());
    }

    /**
     * Does nothing when the show has no downloaded playlist.
     */
    public void removeShowDownloadedPlaylist(long destId) {
        Playlist pList = getDownloadedPlaylist(destId);
        if (pList == null) return;

        PodcastAppDatabaseHelper.get().removePlaylist(pList.getId());
    }

    /**
     * Passes false where determineAllPlaylistNow passes true. The caller owns the returned cursor
     * and must close it.
     */
    public Cursor queryPlayists() {
        return PodcastAppDatabaseHelper.get().queryPlaylists(false);
    }

    public int queryMaxPlaylistOrder() {
        return PodcastAppDatabaseHelper.get().queryMaxPlaylistOrder();
    }

    public void removePlaylist(long playlistId) {
        PodcastAppDatabaseHelper.get().removePlaylist(playlistId);
    }

    /**
     * Nothing changes until the user taps Yes. No only dismisses the dialog.
     */
    public void removeFromPlaylist(Context context, final Item item, final long playlistId) {
        new AlertDialog.Builder(context)
                .setTitle("Remove from playlist")
                .setMessage("Are you sure you want to remove \"" + item.getTitle() + "\" from playlist?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The item's order row is kept and marked played rather than deleted.
                        PlaylistOrder playlistOrder = PlaylistOrderManager.get().getPlaylistOrderByItemIdAndList(item.getItemId(), playlistId);
                        playlistOrder.setPlayed(true);
                        PlaylistOrderManager.get().updatePlaylistOrder(playlistOrder);
                        PlaylistManager.get().determineAllPlaylists();
                        // Runs at once, before the recalculation, because determineAllPlaylists
                        // only schedules that work one second later.
                        PlaylistOrderManager.get().setOrderForEpisode(playlistId, item.getItemId(), 0);

                        Bundle bundle = new Bundle();
                        bundle.putLong("itemId", item.getItemId());
                        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ;
                    }
                }).show();
    }
}
