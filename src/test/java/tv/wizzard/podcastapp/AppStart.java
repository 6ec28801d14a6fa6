package tv.wizzard.podcastapp;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.PlaybackParams;
import android.os.Looper;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app's start as a user meets it: a first start that syncs with the stand-in server, and the drawer's pages. */
public class AppStart {
    /** The player service that the started app binds. */
    public static MediaPlayerService player;

    /** Starts the app in a new process, syncs it and waits until the drawer holds the synced show's pages. */
    public static MainActivity startSynced() throws Exception {
        AppHarness.newProcess();
        TestServer.ensureStarted();
        player = AppHarness.bindPlayer();
        // Robolectric's MediaPlayer plays what it is told it can: every source lasts 8 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(8000, 100));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.runBackend();
        // The main screen loads the show again every 5 s until the sync has stored it, then rebuilds the drawer.
        for (int i = 0; i < 100 && MainMenuManager.get().getNumberMenus() < 3; i++) pass(500);
        assertTrue("the synced show's pages are in the drawer", MainMenuManager.get().getNumberMenus() >= 3);
        return activity;
    }

    /**
     * Robolectric's MediaPlayer lacks the playback parameters of API 23, which the player sets before it starts; with
     * them, a non-zero speed on a prepared or paused player starts it, as Android documents.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowPlayerWithSpeed extends ShadowMediaPlayer {
        private PlaybackParams mParams = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
            if (params.getSpeed() > 0 && (getState() == State.PREPARED || getState() == State.PAUSED)) start();
        }
    }

    /** Robolectric's media session, found by its token as Android's media session service finds it. */
    @Implements(MediaSession.class)
    public static class ShadowRoutedMediaSession extends ShadowMediaSession {
        static final Map<MediaSession.Token, MediaSession> sSessions = new HashMap<>();
        @RealObject private MediaSession mSession;

        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            sSessions.put(mSession.getSessionToken(), mSession);
        }

        @Resetter
        public static void reset() {
            sSessions.clear();
        }
    }

    /** A controller's play and pause reach the session of its token, as Android's media session service routes them. */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowRoutedTransportControls {
        @RealObject private MediaController.TransportControls mControls;

        private void dispatch(String method) {
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            ReflectionHelpers.callInstanceMethod(ShadowRoutedMediaSession.sSessions.get(controller.getSessionToken()), method,
                    ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                            new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), 0, 0)));
        }

        @Implementation protected void play() { dispatch("dispatchPlay"); }
        @Implementation protected void pause() { dispatch("dispatchPause"); }
    }

    /** Lets the given time pass on the main looper's clock, in steps, while background work runs. */
    public static void pass(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(5);
        }
    }

    /** The drawer position whose page fragment, or user object when it has no page, the test accepts. */
    public static int position(Predicate<Object> page) {
        StringBuilder pages = new StringBuilder();
        for (int i = 0; i < MainMenuManager.get().getNumberMenus(); i++) {
            Fragment fragment = MainMenuManager.get().getFragmentForPosition(i);
            Object shown = fragment != null ? fragment : MainMenuManager.get().getUserObjectForPosition(i);
            if (page.test(shown)) return i;
            pages.append(' ').append(shown == null ? null : shown.getClass().getSimpleName());
        }
        throw new AssertionError("no such page in the drawer:" + pages);
    }

    /** Taps the drawer entry at the position and returns the page it shows (null for an entry without one). */
    public static Fragment openPage(MainActivity activity, int position) throws Exception {
        ListView drawer = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        assertTrue(position < drawer.getCount());
        drawer.performItemClick(drawer.getAdapter().getView(position, null, drawer), position, position);
        AppHarness.run(100);
        return activity.getSupportFragmentManager().findFragmentByTag(Integer.toString(position));
    }
}
