/*
 * Gives lazily created, shared access to alert rows through the database helper. Single reads
 * return an Alert or null and close their own cursor. The query methods return open cursors, which
 * the caller must close.
 */
package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

public class AlertsManager {
    private static AlertsManager sAlertsManager;

    public static AlertsManager get() {
        // The instance is created on the first call and reused afterwards.
        if (sAlertsManager == null) {
            sAlertsManager = new AlertsManager();
        }
        return sAlertsManager;
    }

    /**
     * Returns null when no row matches the id. The cursor is closed before returning in both
     * cases.
     */
    public Alert getAlert(long alertId) {
        AlertDatabase.AlertsCursor cursor = PodcastAppDatabaseHelper.get().queryAlert(alertId);
        cursor.moveToFirst();
        // If you got a row, get an alert
        Alert al = null;
        // An empty result leaves the cursor after the last row after moveToFirst, so this check is
        // how no match is detected.
        if (!cursor.isAfterLast()){
            al = cursor.getAlert();
        }
        cursor.close();
        return al;
    }

    public long updateAlert(Alert al){
        return PodcastAppDatabaseHelper.get().updateAlert(al);
    }

    // Returns a Cursor over the alerts of a destination
    public AlertDatabase.AlertsCursor queryAlerts(long destId) {
        return PodcastAppDatabaseHelper.get().queryAlerts(destId);
    }

    /**
     * Returns alerts whose update time is before the cutoff. The caller owns and closes the
     * cursor.
     */
    public AlertDatabase.AlertsCursor queryUnupdatedAlerts(Date cutoff) {
        return PodcastAppDatabaseHelper.get().queryUnupdatedAlerts(cutoff);
    }

    public boolean removeAlert(long alertId){
        return PodcastAppDatabaseHelper.get().removeAlert(alertId);
    }

}
