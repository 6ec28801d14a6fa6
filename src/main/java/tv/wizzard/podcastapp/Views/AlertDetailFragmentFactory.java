/*
 * Builds the detail page of one alert: the episode it points at, else its web page. The alert list names this class
 * as its secondary fragment, and the two-pane main screen calls newInstance(long) on it by reflection.
 */
package tv.wizzard.podcastapp.Views;

import android.net.Uri;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertDetailFragmentFactory {
    /**
     * Returns null for an unknown alert or one with neither an episode nor a url.
     */
    public static Fragment newInstance(long alertId) {
        Alert alert = AlertsManager.get().getAlert(alertId);
        if (alert == null)
            return null;
        if (alert.getItemId() > 0)
            return ItemDetailFragment.newInstance(alert.getItemId());
        if (!Utils.empty(alert.getUrl()))
            return WebViewFragment.newInstance(Uri.parse(alert.getUrl()));
        return null;
    }
}
