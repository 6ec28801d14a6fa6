/*
 * Posts a system notification for an alert and decides which screen a tap opens.
 * createNotification(Alert) looks up the alert's show and picks one of three targets: a specific
 * item when the alert carries one, a URL when it has a non-empty one, otherwise the app's alerts
 * page. Each variant builds a PendingIntent and hands it, with the show title and alert title, to
 * sendNotification. The launchTo methods open the same item or URL back stacks immediately,
 * without a notification.
 */
package tv.wizzard.podcastapp.Network;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class AlertNotificationHelper {
    public void createNotification(Alert alert)
    {
        Show show = ShowManager.get().getShow(alert.getDestId());

        // -1 marks an alert with no item, and an item target wins over a URL when both are set.
        if (alert.getItemId() != -1) {
            createNotification(alert.getItemId(), show.getTitle(), alert.getTitle());
        } else if (!Utils.empty(alert.getUrl())) {
            createNotification(alert.getUrl(), show.getTitle(), alert.getTitle());
        } else {
            createNotification(show.getTitle(), alert.getTitle());
        }
    }

    public void createNotification(long itemId, String showTitle, String alertTitle)
    {
        PendingIntent pendAlertIntent = RestoreViewManager.get().buildBackStackForAlerts(itemId)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        // Resets the stored last-played descriptor and item id to an empty string and 0 before the
        // item notification is posted; the URL and alerts-page paths leave them untouched.
        Utils.saveStringPreference("", "LibsynLastPlayedDescriptor");
        Utils.saveLongPreference(0, "LibsynLastPlayedItemId");

        sendNotification(pendAlertIntent, showTitle, alertTitle);
    }

    public void createNotification(String url, String showTitle, String alertTitle)
    {
        PendingIntent pendAlertIntent = RestoreViewManager.get().buildBackStackForAlerts(url)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        sendNotification(pendAlertIntent, showTitle, alertTitle);
    }

    public void launchToItemId(long itemId)
    {
        RestoreViewManager.get().buildBackStackForAlerts(itemId).startActivities();
    }

    public void launchToUrl(String url)
    {
        RestoreViewManager.get().buildBackStackForAlerts(url).startActivities();
    }

    public void createNotification(String showTitle, String alertTitle)
    {
        Intent openIntent = new Intent(LibsynApp.getContext(), MainActivity.class);
        Bundle bundle = new Bundle();
        // MainActivity receives an AlertsDescriptor under the "pageDescriptor" extra, which
        // selects the alerts page when the notification is tapped.
        bundle.putParcelable("pageDescriptor", new AlertsDescriptor());
        openIntent.putExtras(bundle);
        // Request code 0 with FLAG_UPDATE_CURRENT means a matching pending intent the system
        // already holds is reused, with these extras replacing its old ones.
        PendingIntent pendAlertIntent = PendingIntent.getActivity(LibsynApp.getContext(), 0, openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        sendNotification(pendAlertIntent, showTitle, alertTitle);
    }

    private void sendNotification(PendingIntent pendAlertIntent, String showTitle, String alertTitle)
    {
        // notification builder
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(LibsynApp.getContext())
                        .setSmallIcon(R.drawable.ic_icon_inbox_filled)
                        .setContentTitle(showTitle)
                        .setContentText(alertTitle)
                        .setContentIntent(pendAlertIntent);

        NotificationManager notificationManager = (NotificationManager) LibsynApp.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        // The id is a fixed resource value, so each new alert replaces the previous notification
        // instead of adding another.
        notificationManager.notify(R.integer.libsyn_message_notification_id, notification);
    }
}
