/*
 * Singleton, created on first use, that gives show lookups and updates one entry point, forwarding
 * each call to the PodcastAppDatabaseHelper singleton. The overloads that take an SQLiteDatabase
 * let callers reuse a database handle they already hold. Cursors returned by the query methods
 * belong to the caller, who closes them, as getShow and premiumInstalled do.
 */
package tv.wizzard.podcastapp.Managers;

import android.database.sqlite.SQLiteDatabase;

import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ShowManager {

    private static ShowManager sShowManager;

    public static ShowManager get() {
        if (sShowManager == null) {
            sShowManager = new ShowManager();
        }
        return sShowManager;
    }

    private ShowManager() {}

    public long updateShow(SQLiteDatabase db, Show show) {
        return PodcastAppDatabaseHelper.get().updateShow(db, show);
    }
    public long updateShow(Show show) {
        return PodcastAppDatabaseHelper.get().updateShow(show);
    }

    /**
     * Returns null when no row matches destId; the cursor is closed before returning in both
     * cases.
     */
    public Show getShow(long destId) {
        ShowDatabase.ShowCursor cur = PodcastAppDatabaseHelper.get().queryShow(destId);
        cur.moveToFirst();
        Show show = null;
        if (!cur.isAfterLast()) {
            show = cur.getShow();
        }
        cur.close();
        return show;
    }

    public ShowDatabase.ShowCursor getShows(SQLiteDatabase db) {
        return PodcastAppDatabaseHelper.get().queryShows(db);
    }
    public ShowDatabase.ShowCursor getShows() {
        return PodcastAppDatabaseHelper.get().queryShows();
    }

    public ShowDatabase.ShowCursor queryMyShowsWithAudio() {
        return PodcastAppDatabaseHelper.get().queryMyShowsWithAudio();
    }
    public ShowDatabase.ShowCursor queryMyShows(String filter) {
        return PodcastAppDatabaseHelper.get().queryMyShows(filter);
    }
    public ShowDatabase.ShowCursor queryMyPushShows() {
        return PodcastAppDatabaseHelper.get().queryMyPushShows();
    }

    /**
     * When the app_dest_id resource is set, only that show counts: it must exist, have archives
     * state "premium" and report hasPremium. Example: a stored show in state "free" returns false
     * at once. With no fixed id, the result is true if any show from queryMyShows with an empty
     * filter has premium.
     */
    public boolean premiumInstalled() {
        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id))) {
            Show show = get().getShow(Long.valueOf(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)));
            if (null != show && (null == show.getArchivesState() || !show.getArchivesState().equals("premium")))
                return false;
            return (null != show) && show.hasPremium();
        }
        ShowDatabase.ShowCursor shows = ShowManager.get().queryMyShows("");
        shows.moveToPosition(-1);
        while (shows.moveToNext()) {
            if (shows.getShow().hasPremium()) {
                shows.close();
                return true;
            }
        }
        shows.close();
        return false;
    }

    public boolean updateInstallPosition(long destId, int installPosition) {
        return PodcastAppDatabaseHelper.get().updateInstallPositionForShow(destId, installPosition);
    }
}
