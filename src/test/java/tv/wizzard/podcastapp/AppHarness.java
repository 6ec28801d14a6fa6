package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.Player.MediaPlayerService;

import static org.robolectric.Shadows.shadowOf;

/** What Android does for the app that Robolectric leaves to the test: binding MediaPlayerService, and time to run. */
public class AppHarness {
    /** Creates the real MediaPlayerService and hands its binder to every bindService call, as Android would. */
    public static MediaPlayerService bindPlayer() {
        Application app = RuntimeEnvironment.getApplication();
        MediaPlayerService service = Robolectric.setupService(MediaPlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, MediaPlayerService.class), service.onBind(new Intent(app, MediaPlayerService.class)));
        return service;
    }

    /** Lets the main looper and the app's background work run for about the given time. */
    public static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }
}
