/*
 * Receives the alarm broadcast that LibsynAlarmManager arms (ACTION_ALARM, declared in the manifest). It clears the
 * pending alarm, sets the music volume to the alarm's share of the maximum, and starts MediaPlayerService playing the
 * chosen episode, or the show's newest audio episode when none was chosen; a locked episode is not played. The
 * broadcast sent after a snooze carries no episode extra and is ignored here.
 */
package tv.wizzard.podcastapp.Alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!intent.hasExtra("libsyn_alarm_episode"))
            return;

        long episodeId = intent.getLongExtra("libsyn_alarm_episode", 0);
        long destId = intent.getLongExtra("libsyn_alarm_destination", 0);
        int volume = intent.getIntExtra("libsyn_alarm_volume", 100);
        boolean snooze = intent.getBooleanExtra("libsyn_alarm_snooze", false);

        // The alarm has fired, so its PendingIntent and ongoing notification go.
        new LibsynAlarmManager().cancelAlarm(context);

        Item item = (episodeId > 0) ? ItemManager.get().getItem(episodeId) : ItemManager.get().getNewestAudioItem(destId);
        if (item == null || item.locked())
            return;
        Show show = ShowManager.get().getShow(item.getDestId());

        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, maxVolume * volume / 100, 0);

        Intent play = new Intent(context, MediaPlayerService.class);
        play.setAction(MediaPlayerService.ACTION_PLAY);
        play.putExtra("libsyn_playbackitem_uri", item.getPlaybackUri());
        play.putExtra("libsyn_playbackitem_itemid", item.getItemId());
        play.putExtra("libsyn_playbackitem_show_title", (show == null) ? "" : show.getTitle());
        play.putExtra("libsyn_playbackitem_item_title", item.getTitle());
        play.putExtra("libsyn_playbackitem_item_imageurl", item.getThumb());
        play.putExtra("libsyn_playbackitem_destid", item.getDestId());
        play.putExtra("libsyn_playback_snooze", snooze);
        // At the app's target (25) a receiver may start the service in the background.
        context.startService(play);
    }
}
