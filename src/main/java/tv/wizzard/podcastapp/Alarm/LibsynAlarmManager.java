/*
 * Schedules, cancels and re-arms the single alarm clock. It uses the system AlarmManager and a
 * broadcast PendingIntent tied to ACTION_ALARM with request code 0. The existence of that
 * PendingIntent is the only test for whether an alarm is pending. setAlarm persists the details,
 * posts an ongoing notification and arms an exact wakeup. cancelAlarm clears the active flag in
 * preferences, the notification and the PendingIntent. scheduleAlarm re-arms from preferences when
 * the saved flag is still active.
 */
package tv.wizzard.podcastapp.Alarm;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateFormat;

import androidx.core.app.NotificationCompat;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.AlarmDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

public class LibsynAlarmManager {
    /**
     * Same action, request code 0 and no extras means setAlarm, cancelAlarm and isAlarmActive all
     * refer to the same PendingIntent.
     */
    public static final String ACTION_ALARM = "tv.wizzard.android.podcastapp.ALARM";

    public void setAlarm(Context context, AlarmDetails alarm_details) {
        // Saved before the early return, so even an inactive setting is persisted.
        alarm_details.saveToPrefs();

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        int day_minutes = AlarmDetails.convertToDayMinutes(alarm_details.getTimeOfDay());
        if (day_minutes < 0) // alarm not active
            return;

        Calendar time = Calendar.getInstance();

        // day_minutes can reach 1440 or more for tomorrow. For example, 1860 gives hours 31 and
        // minutes 0, and the lenient Calendar rolls that forward to 07:00 the next day.
        int hours = day_minutes / 60;
        int minutes = 0;

        minutes = day_minutes - (hours * 60);

        time.set(Calendar.HOUR_OF_DAY, hours);
        time.set(Calendar.MINUTE, minutes);
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);

        Intent i = new Intent(LibsynAlarmManager.ACTION_ALARM);
        // The receiver in AlarmFragment checks for this episode key to recognize a fired alarm.
        i.putExtra("libsyn_alarm_episode", alarm_details.getEpisodeId());
        i.putExtra("libsyn_alarm_destination", alarm_details.getDestId());
        i.putExtra("libsyn_alarm_volume", alarm_details.getVolume());
        i.putExtra("libsyn_alarm_snooze", alarm_details.isSnooze());

        // register alarm notification
        createAlarmNotification(context, day_minutes, alarm_details.getDestId());

        // FLAG_UPDATE_CURRENT replaces the extras of any existing alarm intent, so only one alarm
        // is ever pending.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        // setExact is used on KitKat and later because set may be batched and deliver late there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            am.setExact(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
        else
            am.set(AlarmManager.RTC_WAKEUP, time.getTimeInMillis(), pi);
    }

    /**
     * Formats the wake time by treating day_minutes as milliseconds from the epoch read in UTC.
     * For example, 450 gives 07:30 AM, and 1860 also shows 07:00 AM because the day part is
     * dropped.
     */
    private void createAlarmNotification(Context context, int day_minutes, long dest_id) {
        Show show = ShowManager.get().getShow(dest_id);

        Calendar alarm_time = Calendar.getInstance(Locale.ENGLISH);
        alarm_time.setTimeInMillis(day_minutes * (long)(60 * 1000));
        alarm_time.setTimeZone(TimeZone.getTimeZone("UTC"));

        // build ongoing notification and cancel with the pending alarm
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_alarm_clock)
                .setContentTitle(show.getTitle())
                .setContentText("Alarm set for " + DateFormat.format("hh:mm a", alarm_time).toString());

        // Tapping the notification opens MainActivity at the alarm page.
        Intent notificationIntent = new Intent(context, MainActivity.class);
        notificationIntent.putExtra("pageDescriptor", new AlarmDescriptor());
        PendingIntent intent = PendingIntent.getActivity(context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(intent);

        // Get Notification Manager
        NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Build the notification and issues it with notification manager.
        notificationmanager.notify(R.integer.libsyn_alarm_notification_id, builder.build());
    }

    /**
     * Cancelling the PendingIntent itself is what makes isAlarmActive return false afterwards.
     * Stored preferences other than the active flag are kept for prefilling the rows.
     */
    public void cancelAlarm(Context context) {
        AlarmDetails alarm_details = new AlarmDetails();
        alarm_details.readFromPrefs();
        alarm_details.setAlarmActive(false);
        alarm_details.saveToPrefs();

        // cancel alarm notification
        NotificationManager notificationmanager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationmanager.cancel(R.integer.libsyn_alarm_notification_id);

        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(LibsynAlarmManager.ACTION_ALARM);
        // FLAG_NO_CREATE returns null if nothing is pending, so cancelling twice is harmless.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);

        if (pi != null) {
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Reflects only whether the system still holds the alarm intent, independent of the saved
     * active flag.
     */
    public boolean isAlarmActive(Context context) {
        Intent i = new Intent(LibsynAlarmManager.ACTION_ALARM);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_NO_CREATE);

        return (pi != null);
    }

    /**
     * setAlarm returns without scheduling when the saved stamp is from before today.
     */
    public void scheduleAlarm(Context context) {
        AlarmDetails alarm_details = new AlarmDetails();
        alarm_details.readFromPrefs();

        if (alarm_details.isAlarmActive())
            setAlarm(context, alarm_details);
    }
}
