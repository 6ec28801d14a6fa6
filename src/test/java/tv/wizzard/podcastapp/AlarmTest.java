package tv.wizzard.podcastapp;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.util.Calendar;

import tv.wizzard.podcastapp.Alarm.AlarmFragment;
import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The alarm clock: set on the Alarm page, shown while set, fired by the AlarmManager, snoozed, cancelled, re-armed. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.ShadowPlayerWithSpeed.class, AppStart.ShadowRoutedMediaSession.class, AppStart.ShadowRoutedTransportControls.class})
public class AlarmTest {
    // The rows of the Alarm page.
    private static final int TIME = 1, EPISODE = 3, SNOOZE = 4, VOLUME = 5, SUBMIT = 7;

    private Application mApp;
    private MainActivity mActivity;
    private AlarmManager mAlarms;
    private ListView mRows;

    private void openAlarmPage() throws Exception {
        MainActivity activity = mActivity = AppStart.startSynced();
        mApp = RuntimeEnvironment.getApplication();
        mAlarms = (AlarmManager) mApp.getSystemService(Context.ALARM_SERVICE);
        Fragment page = AppStart.openPage(activity, AppStart.position(p -> p instanceof AlarmFragment));
        mRows = page.getView().findViewById(R.id.mainListView);
    }

    private View row(int position) {
        return mRows.getAdapter().getView(position, null, mRows);
    }

    /** Picks the row of the page's episode picker: 0 is "Most Recent Episode", then the show's audio episodes. */
    private void pickEpisode(int row) throws Exception {
        row(EPISODE).performClick();
        AppHarness.run(100);
        DialogFragment selector = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        ListView episodes = selector.getDialog().findViewById(R.id.mainListView);
        for (int i = 0; i < 100 && episodes.getCount() < 2; i++) AppHarness.run(50);
        episodes.performItemClick(null, row, row);
        AppHarness.run(50);
    }

    /** Sets the time on the page to 07:30. */
    private void setHalfPastSeven() {
        TimePicker time = row(TIME).findViewById(R.id.alarmTimePicker);
        time.setHour(7);
        time.setMinute(30);
    }

    /** Sets the alarm on the page with the given snooze and volume, and the page's time and episode. */
    private void setAlarm(boolean snooze, int volume) {
        ((Switch) row(SNOOZE).findViewById(R.id.alarmSwitchSelection)).setChecked(snooze);
        ((SeekBar) row(VOLUME).findViewById(R.id.alarmVolumeSelection)).setProgress(volume);
        row(SUBMIT).performClick();
    }

    /** The next 07:30 from now, to the minute. */
    private static long nextHalfPastSeven() {
        Calendar at = Calendar.getInstance();
        at.set(Calendar.HOUR_OF_DAY, 7);
        at.set(Calendar.MINUTE, 30);
        at.set(Calendar.SECOND, 0);
        at.set(Calendar.MILLISECOND, 0);
        if (at.getTimeInMillis() < System.currentTimeMillis()) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }

    /** The alarm clock's scheduled alarm (the app schedules its hourly refresh too), or null. */
    private ShadowAlarmManager.ScheduledAlarm alarmClock() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(mAlarms).getScheduledAlarms())
            if (LibsynAlarmManager.ACTION_ALARM.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) return alarm;
        return null;
    }

    private Notification alarmNotification() {
        NotificationManager manager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.integer.libsyn_alarm_notification_id);
    }

    /** Fires the scheduled alarm and hands the service start it makes to the player, as Android would. */
    private MediaPlayerService fire() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = alarmClock();
        shadowOf(mAlarms).fireAlarm(alarm);
        AppHarness.run(50);
        MediaPlayerService player = AppStart.player;
        player.onStartCommand(lastStart(MediaPlayerService.class), 0, 1);
        for (int i = 0; i < 100 && !player.isPlaying(player.getPlaybackItem()); i++) AppStart.pass(100);
        assertTrue(player.isPlaying(player.getPlaybackItem()));
        return player;
    }

    /** The last start of the service that the app asked for (Robolectric only records them). */
    private Intent lastStart(Class<?> service) {
        Intent last = null;
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; )
            if (i.getComponent() != null && i.getComponent().getClassName().equals(service.getName())) last = i;
        assertNotNull("nothing started " + service.getSimpleName(), last);
        return last;
    }

    @Test
    public void setAlarmShowsItAndFiresWithoutPlayingTheLockedMostRecentEpisode() throws Exception {
        openAlarmPage();
        pickEpisode(0);
        assertEquals("Most Recent Episode", ((TextView) row(EPISODE).findViewById(R.id.alarmOptionSelection)).getText().toString());
        setHalfPastSeven();
        setAlarm(false, 40);

        assertEquals(nextHalfPastSeven(), alarmClock().getTriggerAtMs());
        Notification shown = alarmNotification();
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Alarm set for 07:30 AM", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Cancel Alarm", ((TextView) row(SUBMIT).findViewById(R.id.alarmSubmitText)).getText().toString());

        // The newest audio episode that the sync brought, Episode 29 (Episode 30 is a video), is locked: the fired
        // alarm starts no playback.
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        shadowOf(mAlarms).fireAlarm(alarmClock());
        AppHarness.run(50);
        for (Intent i; (i = shadowOf(mApp).getNextStartedService()) != null; )
            assertFalse(i.getComponent() != null && i.getComponent().getClassName().equals(MediaPlayerService.class.getName()));
        assertFalse(AppStart.player.isPlaying());
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A fired alarm is no longer set.
        assertNull(alarmClock());
        assertNull(alarmNotification());
    }

    @Test
    public void chosenEpisodeAlarmSnoozesAndCancels() throws Exception {
        openAlarmPage();
        // Episodes 27 to 29, after the page's "Most Recent Episode", are locked; Episode 26 is free.
        pickEpisode(4);
        assertEquals("Episode 26: Numbers that matter", ((TextView) row(EPISODE).findViewById(R.id.alarmOptionSelection)).getText().toString());
        // The time is left as the picker shows it.
        TimePicker time = row(TIME).findViewById(R.id.alarmTimePicker);
        setAlarm(true, 100);
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarmClock().getTriggerAtMs());
        assertEquals(time.getHour() * 60 + time.getMinute(), at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE));

        MediaPlayerService player = fire();
        assertEquals(100126, player.getPlaybackItem().getAssociatedItemId());

        // Snooze on the player's notification sets the alarm again, nine minutes from now.
        Notification playing = shadowOf(player).getLastForegroundNotification();
        Notification.Action snooze = null;
        for (Notification.Action a : playing.actions) if ("Snooze".contentEquals(a.title)) snooze = a;
        snooze.actionIntent.send();
        AppHarness.run(50);
        long now = System.currentTimeMillis();
        player.onStartCommand(lastStart(MediaPlayerService.class), 0, 2);
        AppHarness.run(50);
        assertEquals(now / 60000 + 9, alarmClock().getTriggerAtMs() / 60000);
        assertFalse(player.isPlaying(player.getPlaybackItem()));
        assertNotNull(alarmNotification());

        // Cancel on the page clears it.
        AppHarness.run(50);
        row(SUBMIT).performClick();
        assertNull(alarmClock());
        assertNull(alarmNotification());
        assertEquals("Set Alarm", ((TextView) row(SUBMIT).findViewById(R.id.alarmSubmitText)).getText().toString());
    }

    @Test
    public void episodePickerKeepsOneMostRecentRowWhenTheAppComesBackAndItsRowsWhenTheScreenTurns() throws Exception {
        openAlarmPage();
        row(EPISODE).performClick();
        AppHarness.run(100);
        DialogFragment picker = (DialogFragment) mActivity.getSupportFragmentManager().findFragmentByTag("Dialog Fragment");
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(mActivity);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(mActivity);
        AppHarness.run(100);
        assertEquals(1, ((ListView) picker.getDialog().findViewById(R.id.mainListView)).getHeaderViewsCount());
        mActivity.recreate();
        AppHarness.run(100);
        assertTrue(((ListView) picker.getDialog().findViewById(R.id.mainListView)).getCount() > 1);
    }

    @Test
    public void mainActivityReArmsASetAlarmAtStart() throws Exception {
        openAlarmPage();
        pickEpisode(4);
        setHalfPastSeven();
        setAlarm(false, 70);
        long at = alarmClock().getTriggerAtMs();

        // The device restarts: its alarms and pending intents are gone, and the app starts again.
        ShadowAlarmManager.reset();
        ShadowPendingIntent.reset();
        ((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        AppHarness.newProcess();
        Robolectric.buildActivity(MainActivity.class).setup();

        assertEquals(at, alarmClock().getTriggerAtMs());
        assertNotNull(alarmNotification());
        MediaPlayerService player = fire();
        AudioManager audio = (AudioManager) mApp.getSystemService(Context.AUDIO_SERVICE);
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC) * 70 / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
