/*
 * Drives the podcast app's episode pager and MediaPlayerService through Robolectric, acting as
 * Android would. Activities are built and moved through their lifecycle by hand, and the intents
 * the app starts are read back and opened. Two shadows route media-session traffic: each new
 * MediaSession is recorded by its token in a shared static map, and the transport controls of any
 * MediaController are delivered to the session with the same token. This lets notification,
 * lock-screen and headset commands reach the real player. setUp clears that map, binds the player,
 * makes media last mMediaLength milliseconds and waits for the list screen to fill; helpers then
 * open rows, swipe, go back and advance the main looper's clock.
 */
package tv.wizzard.podcastapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.mobeta.android.dslv.DragSortListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaSession;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.NowPlayingPanel;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.CarModeActivity;
import tv.wizzard.podcastapp.Views.CarModeFragment;
import tv.wizzard.podcastapp.Views.CommentActivity;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.TextItemDetailFragment;
import tv.wizzard.podcastapp.Views.VideoFullscreenActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Episode pages and playback, from the app's start after a sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppStart.ShadowPlayerWithSpeed.class, PlayerTest.ShadowRoutedMediaSession.class, PlayerTest.ShadowRoutedTransportControls.class})
public class PlayerTest {
    /**
     * Robolectric's media session, which keeps what it was given, and is found by its token as Android's media
     * session service finds it.
     */
    @Implements(MediaSession.class)
    public static class ShadowRoutedMediaSession extends ShadowMediaSession {
        /**
         * Static, so it outlives each test, and setUp clears it. The keys are the tokens the real
         * sessions hand out, and sessionToken expects exactly one entry.
         */
        static final Map<MediaSession.Token, MediaSession> sSessions = new HashMap<>();
        @RealObject private MediaSession mSession;
        /**
         * Holds the metadata the player last set. This shadow replaces the real setMetadata, so
         * tests read the shown episode from here.
         */
        private MediaMetadata mMetadata;

        @Implementation
        protected void __constructor__(Context context, String tag) {
            super.__constructor__(context, tag);
            // Registered after the superclass constructor has run, since that builds the session
            // whose token keys the map.
            sSessions.put(mSession.getSessionToken(), mSession);
        }

        @Implementation
        protected void setMetadata(MediaMetadata metadata) {
            mMetadata = metadata;
        }
    }

    /** A controller's transport controls reach the session of its token, as Android's media session service routes them. */
    @Implements(MediaController.TransportControls.class)
    public static class ShadowRoutedTransportControls {
        @RealObject private MediaController.TransportControls mControls;

        private void dispatch(String method, ReflectionHelpers.ClassParameter<?>... more) {
            // this$0 is the field through which the inner TransportControls object refers to its
            // enclosing MediaController, and that controller's token picks the session.
            MediaController controller = ReflectionHelpers.getField(mControls, "this$0");
            List<ReflectionHelpers.ClassParameter<?>> args = new ArrayList<>();
            // The session's dispatch methods take the caller as their first argument; the app's
            // own package with pid and uid 0 is given as that caller.
            args.add(ReflectionHelpers.ClassParameter.from(MediaSessionManager.RemoteUserInfo.class,
                    new MediaSessionManager.RemoteUserInfo(RuntimeEnvironment.getApplication().getPackageName(), 0, 0)));
            args.addAll(Arrays.asList(more));
            // Calls the hidden dispatch method by reflection on the session registered for the
            // token. The session must have been built under ShadowRoutedMediaSession to have an
            // entry.
            ReflectionHelpers.callInstanceMethod(ShadowRoutedMediaSession.sSessions.get(controller.getSessionToken()), method,
                    args.toArray(new ReflectionHelpers.ClassParameter<?>[0]));
        }

        /**
         * Each control maps to the session's dispatch method for the same action, so the session
         * handles it as though the system had routed it.
         */
        @Implementation protected void play() { dispatch("dispatchPlay"); }
        @Implementation protected void pause() { dispatch("dispatchPause"); }
        @Implementation protected void skipToNext() { dispatch("dispatchNext"); }
        @Implementation protected void skipToPrevious() { dispatch("dispatchPrevious"); }
        /**
         * The position is passed as a primitive long to match the dispatch method's parameter
         * type.
         */
        @Implementation protected void seekTo(long pos) { dispatch("dispatchSeekTo", ReflectionHelpers.ClassParameter.from(long.class, pos)); }
    }

    // Prefix of every remote media URL the tests expect. The media info provider plays only these
    // sources and file descriptors.
    private static final String MEDIA = "http://localhost:8380/media/";
    private Application mApp;
    private MediaPlayerService mPlayer;
    private ActivityController<MainActivity> mMain;
    private ActivityController<ItemPagerActivity> mPager;
    // Duration in milliseconds given to each media source at the moment it is set, so longEpisode
    // must run before play is tapped. The default 8000 makes an 8 s episode.
    private int mMediaLength = 8000;
    // Shadow of the most recently created MediaPlayer. Each creation replaces it, so a test that
    // needs an earlier player must keep its own reference.
    private AppStart.ShadowPlayerWithSpeed mShadowPlayer;

    @Before public void setUp() throws Exception {
        AppHarness.newProcess();
        TestServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
        // The map is static and would otherwise carry earlier tests' sessions into this one.
        ShadowRoutedMediaSession.sSessions.clear();
        mPlayer = AppHarness.bindPlayer();
        // The stand-in's media and the files the app opens play for the test's media length; anything else fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source(source).startsWith(MEDIA) || source(source).startsWith("java.io.FileDescriptor@")
                ? new ShadowMediaPlayer.MediaInfo(mMediaLength, 100) : null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mShadowPlayer = (AppStart.ShadowPlayerWithSpeed) shadow);
        // setup runs create, start and resume, so the list screen is live before the wait for
        // rows.
        mMain = Robolectric.buildActivity(MainActivity.class).setup();
        AppHarness.runBackend();
        // The tests open episode rows by id, so they wait until the list holds more than 30 rows.
        waitFor(() -> list().getCount() > 30);
    }

    // ---- the jobs

    @Test public void rowTapOpensTheEpisodePagerAndSwipingPagesThroughTheSameList() throws Exception {
        // The list is ordered by descending id, so swipe(1) reaches the lower id and swipe(-1) the
        // higher one.
        ItemPagerActivity pager = openRow(100126);
        assertEquals(100126, page().getItemId());
        assertEquals("Episode 26: Numbers that matter", text(page().getView(), R.id.detailTitle));

        swipe(1);
        assertEquals(100125, page().getItemId());
        assertEquals("Episode 25: Interview: the producer", text(page().getView(), R.id.detailTitle));
        swipe(-1);
        swipe(-1);
        assertEquals(100127, page().getItemId());
        // The pager pages through the same 30 episodes as the list it was opened from.
        assertEquals(30, ((ViewPager) pager.findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    @Test public void audioEpisodePlaysPausesSeeksSkipsAndChangesSpeed() throws Exception {
        openRow(100126);
        View page = page().getView();
        LibsynPlayButton play = page.findViewById(R.id.playImageButton);
        play.performClick();
        // 200 ms covers the 100 ms preparation delay that the media info provider sets.
        idle(200);
        assertTrue(mPlayer.isPlaying());
        assertEquals(MEDIA + "episode.mp3", source(mShadowPlayer.getDataSource()));
        idle(2000);
        // Progress is in whole seconds, so 2000 ms of looper time played reads as 2.
        assertEquals(2, mPlayer.getProgress());

        // Skips by SkipManager's increments (5 s unless set otherwise), and the ring seeks to where it is dragged.
        page.findViewById(R.id.seekAhead).performClick();
        idle(100);
        // 2 + 5 = 7, then 7 - 5 = 2.
        assertEquals(7, mPlayer.getProgress());
        page.findViewById(R.id.seekBack).performClick();
        idle(100);
        assertEquals(2, mPlayer.getProgress());
        // Half a turn of an 8 s episode: 180 / 360 × 8 = 4 s.
        dragRing(play, 180);
        idle(100);
        assertEquals(4, mPlayer.getProgress());

        // One tap steps the speed from 1x to 1.25x, and the player's playback params follow.
        page.findViewById(R.id.detailSpeed).performClick();
        assertEquals("Speed 1.25x", text(page, R.id.detailSpeed));
        assertEquals(1.25f, mShadowPlayer.getPlaybackParams().getSpeed(), 0.001);

        play.performClick();
        assertTrue(mPlayer.isPaused());
        // While paused, a second of looper time leaves progress at 4; after resuming, one more
        // second gives 5.
        idle(1000);
        assertEquals(4, mPlayer.getProgress());
        play.performClick();
        idle(1000);
        assertTrue(mPlayer.isPlaying());
        assertEquals(5, mPlayer.getProgress());

        // Paused, then another episode played: the paused player is released.
        play.performClick();
        // Kept now, because creating the next episode's player replaces mShadowPlayer.
        ShadowMediaPlayer paused = mShadowPlayer;
        swipe(1);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(200);
        assertEquals(ShadowMediaPlayer.State.END, paused.getState());
    }

    @Test public void downloadedEpisodePlaysFromItsFile() throws Exception {
        openRow(100126);
        View page = page().getView();
        page.findViewById(R.id.detailDownload).performClick();
        // Completes the one queued download so the file exists before play is tapped.
        AppHarness.completeDownloads(1);
        page.findViewById(R.id.playImageButton).performClick();
        idle(200);
        assertTrue(mPlayer.isPlaying());
        assertTrue(mPlayer.getPlaybackItem().isLocalFile());
        // A local file reaches the player as a FileDescriptor, and source returns that
        // descriptor's string form.
        assertTrue(source(mShadowPlayer.getDataSource()).startsWith("java.io.FileDescriptor@"));
        assertEquals(48501, new File(mApp.getExternalFilesDir("playable"), "MASTER.mp3").length());
    }

    @Test public void positionIsSavedAndPlaybackResumesFromIt() throws Exception {
        // The stand-in's episodes last 8 s, and the app starts over within 10 s of the end: this one lasts 10 min.
        longEpisode(100126);
        openRow(100126);
        View page = page().getView();
        page.findViewById(R.id.playImageButton).performClick();
        // 30 s of play plus the 100 ms preparation delay and a margin. Pausing stores the whole
        // seconds as lastPlayed.
        idle(30_200);
        page.findViewById(R.id.playImageButton).performClick();
        assertEquals(30, ItemManager.get().getItem(100126).getLastPlayed());

        // The now-playing close button stops the player rather than pausing it, so reopening the
        // row must start from the saved 30 s.
        mPager.get().findViewById(R.id.nowPlayingClose).performClick();
        assertEquals(MediaPlayerService.STOPPED, mPlayer.getState());
        back();
        openRow(100126);
        page = page().getView();
        assertEquals(30, ((LibsynPlayButton) page.findViewById(R.id.playImageButton)).getProgress());
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        assertTrue(mPlayer.isPlaying());
        assertEquals(30, mPlayer.getProgress());
    }

    @Test public void continuousPlaybackMovesToTheNextEpisodeAndThePagerFollows() throws Exception {
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        openRow(100126);
        page().getView().findViewById(R.id.playImageButton).performClick();
        // 8 s of media plus preparation: the episode's end has passed, and the player has moved to
        // the next item in list order.
        idle(8_500);
        assertTrue(mPlayer.isPlaying());
        assertEquals(100125, mPlayer.getPlaybackItem().getAssociatedItemId());
        // The pager needs some time of its own to move to the new episode's page.
        AppHarness.run(100);
        assertEquals(100125, page().getItemId());
    }

    @Test public void notificationAndMediaSessionShowAndControlPlayback() throws Exception {
        openRow(100126);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(2_100);
        Notification n = shadowOf(mPlayer).getLastForegroundNotification();
        assertEquals("The Stand-in Show", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 26: Numbers that matter", n.extras.getString(Notification.EXTRA_TEXT));
        // Three actions, in the order back, play/pause and ahead, as the steps below show.
        assertEquals(3, n.actions.length);

        // Ahead 5 s from 2 gives 7, back gives 2 again, and then the middle action pauses.
        send(n.actions[2]);
        assertEquals(7, mPlayer.getProgress());
        send(n.actions[0]);
        assertEquals(2, mPlayer.getProgress());
        send(n.actions[1]);
        assertTrue(mPlayer.isPaused());

        // The lock screen and the headset reach the player through the media session, which shows the episode.
        MediaSession.Token token = n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION);
        // Reads the metadata that the shadow stored for the session registered under the
        // notification's token.
        MediaMetadata shown = ((ShadowRoutedMediaSession) Shadow.extract(ShadowRoutedMediaSession.sSessions.get(token))).mMetadata;
        assertEquals("Episode 26: Numbers that matter", shown.getString(MediaMetadata.METADATA_KEY_TITLE));
        assertEquals("The Stand-in Show", shown.getString(MediaMetadata.METADATA_KEY_ALBUM));
        // A controller built from the token reaches the session through
        // ShadowRoutedTransportControls.
        new MediaController(mApp, token).getTransportControls().play();
        idle(100);
        assertTrue(mPlayer.isPlaying());

        // Tapping the notification opens the playing episode in the list it was played from.
        Intent[] stack = shadowOf(n.contentIntent).getSavedIntents();
        back();
        // back closes the current pager first, so the intent opens a new pager over the list in
        // the order Android would.
        openPager(stack[stack.length - 1]);
        assertEquals(100126, page().getItemId());
    }

    @Test public void nowPlayingPanelShowsThePlayingEpisodeOnTheListScreenAndStopsIt() throws Exception {
        NowPlayingPanel panel = mMain.get().findViewById(R.id.sliding_layout);
        // No panel shows before anything plays.
        assertEquals(0, panel.getPanelHeight());
        openRow(100126);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(300);
        back();

        // The panel is laid out again once the list screen resumes.
        assertTrue(panel.getPanelHeight() > 0);
        assertEquals("The Stand-in Show", text(mMain.get(), R.id.nowPlayingTitle));
        assertEquals("Episode 26: Numbers that matter", text(mMain.get(), R.id.nowPlayingText));
        mMain.get().findViewById(R.id.nowPlayingClose).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals(0, panel.getPanelHeight());
    }

    @Test public void nowPlayingPanelOfARecreatedListScreenStopsIt() throws Exception {
        // recreate builds a new MainActivity instance, so the panel tested here belongs to the
        // recreated screen, not the one from setUp.
        mMain.recreate();
        waitFor(() -> list().getCount() > 30);
        openRow(100126);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(300);
        back();
        mMain.get().findViewById(R.id.nowPlayingClose).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals(0, ((NowPlayingPanel) mMain.get().findViewById(R.id.sliding_layout)).getPanelHeight());
    }

    @Test public void textAndPdfEpisodesShowTheirBody() throws Exception {
        openRow(100117);
        Fragment text = page();
        assertTrue(text instanceof TextItemDetailFragment);
        String notes = text(text.getView(), R.id.detailDescription);
        assertTrue(notes.startsWith("Show notes that work. Episode 17 of the stand-in show."));
        // The notes' HTML list shows as list lines.
        assertTrue(notes, Arrays.asList(notes.split("\n")).containsAll(Arrays.asList("Start with a summary", "Link every source")));
        // A text episode has nothing to play, so its play button is gone.
        assertEquals(View.GONE, text.getView().findViewById(R.id.playImageButton).getVisibility());
        // Showing the page is enough to mark the text episode played.
        assertTrue(ItemManager.get().getItem(100117).isPlayed());

        back();
        openRow(100121);
        View pdf = page().getView();
        assertTrue(text(pdf, R.id.detailDescription).startsWith("Reading list. Episode 21 of the stand-in show."));
        // The PDF opens in the app's WebViewActivity, with the document's URL as the intent data.
        pdf.findViewById(R.id.detailPdf).performClick();
        Intent web = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(MEDIA + "episode.pdf", web.getData().toString());
    }

    @Test public void videoEpisodePlaysFullscreen() throws Exception {
        openRow(100124);
        page().getView().findViewById(R.id.playImageButton).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoFullscreenActivity> video = Robolectric.buildActivity(VideoFullscreenActivity.class, intent).setup();
        SurfaceView surface = video.get().findViewById(R.id.videoSurface);
        // Each callback the app registered on the surface's holder is told the surface was
        // created, as a real surface would report once ready.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        idle(300);
        assertTrue(mPlayer.isPlaying());
        assertEquals(100124, mPlayer.getPlaybackItem().getAssociatedItemId());
        // The playback item is video, not audio.
        assertFalse(mPlayer.getPlaybackItem().isAudio());
        assertEquals(MEDIA + "episode.mp4", source(mShadowPlayer.getDataSource()));

        // Finishing the fullscreen activity and then pausing and stopping it pauses playback
        // rather than stopping it.
        video.get().finish();
        video.pause().stop();
        assertTrue(mPlayer.isPaused());
    }

    @Test public void sleepTimerStopsPlaybackAfterTheChosenTimeOrAtTheEndOfTheEpisode() throws Exception {
        longEpisode(100126);
        openRow(100126);
        View page = page().getView();
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        // Option 1 of the sleep list is five minutes, which the button shows as 05:00.
        chooseSleep(page, 1);
        // Taken right after the choice, so the elapsed time below is measured on the same clock
        // that idle advances.
        long chosen = SystemClock.uptimeMillis();
        assertEquals("Sleep 05:00", text(page, R.id.detailSleep));

        // The phone is put away; playback goes on while the timer counts down and stops when it ends, five minutes
        // after the choice.
        back();
        // The list screen is stopped too, so no activity is in front while the timer runs.
        mMain.pause().stop();
        // At most 400 one-second steps, each checking that playback still runs until the timer
        // reaches zero.
        for (int s = 0; s < 400 && mPlayer.getSleepSecondsRemaining() > 0; s++) {
            assertTrue(mPlayer.isPlaying());
            idle(1_000);
        }
        assertFalse(mPlayer.isPlaying());
        // Integer division of the elapsed milliseconds by 1000: the timer must end exactly 300 s
        // after the choice.
        assertEquals(300, (SystemClock.uptimeMillis() - chosen) / 1000);
        // -1 means no timer is running.
        assertEquals(-1, mPlayer.getSleepSecondsRemaining());

        // At the end of the episode: playback stops there and does not go on to the next one.
        mMain.restart().resume();
        // longEpisode set 10 minutes; this returns to 8 s so the episode ends within the wait
        // below.
        mMediaLength = 8000;
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        openRow(100125);
        page = page().getView();
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        // The choice that ran out can be made again.
        chooseSleep(page, 1);
        // Still five minutes, 300 s, even though this choice already ran out once.
        assertEquals(300, mPlayer.getSleepSecondsRemaining());
        // Option 7 is the end-of-episode choice. 9 s passes the 8 s end with continuous playback
        // on, and the player must stop on the same item.
        chooseSleep(page, 7);
        idle(9_000);
        assertFalse(mPlayer.isPlaying());
        assertEquals(100125, mPlayer.getPlaybackItem().getAssociatedItemId());
        // Once it fires, the end-of-episode setting is cleared to 0.
        assertEquals(0, mPlayer.getSleepSetting());
    }

    @Test public void carModeShowsTheLargeControlsAndFollowsThePlayingEpisode() throws Exception {
        openRow(100126);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(300);

        // Turning the phone to landscape while audio plays opens car mode.
        RuntimeEnvironment.setQualifiers("+land");
        // Recreating applies the landscape qualifier, and the pager, with audio playing, then
        // starts car mode.
        mPager.recreate();
        AppHarness.run(100);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CarModeActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<CarModeActivity> carMode = Robolectric.buildActivity(CarModeActivity.class, intent).setup();
        CarModeActivity car = carMode.get();
        AppHarness.run(100);
        assertEquals("Episode 26: Numbers that matter", text(car, R.id.detailTitle));
        // CarModeActive is a static flag: true while car mode is shown and false once it is
        // destroyed.
        assertTrue(CarModeFragment.CarModeActive);

        // Moves playback to the next episode, and the car screen must follow it to episode 25.
        mPlayer.doPlaythrough(true, true);
        idle(300);
        assertEquals("Episode 25: Interview: the producer", text(car, R.id.detailTitle));
        car.findViewById(R.id.playImageButton).performClick();
        assertTrue(mPlayer.isPaused());

        // Locked, car mode stays when the phone turns back; unlocked in portrait, it closes.
        car.findViewById(R.id.carmode_toggle).performClick();
        RuntimeEnvironment.setQualifiers("+port");
        // A configuration change to portrait while locked leaves the activity running.
        carMode.configurationChange();
        assertFalse(car.isFinishing());
        // The second toggle unlocks, and in portrait that finishes car mode at once.
        car.findViewById(R.id.carmode_toggle).performClick();
        assertTrue(car.isFinishing());
        carMode.pause().stop().destroy();
        assertFalse(CarModeFragment.CarModeActive);
    }

    @Test public void commentsPageOfAnEpisodeOpens() throws Exception {
        openRow(100120);
        View page = page().getView();
        // This episode has comments, so its comments button is visible.
        assertEquals(View.VISIBLE, page.findViewById(R.id.detailComments).getVisibility());
        page.findViewById(R.id.detailComments).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        assertEquals("Episode 20: Mistakes we made", text(comments, R.id.commentTitle));
        WebView web = findWebView(comments.getWindow().getDecorView());
        // The comments page loads the episode's comment URL in its WebView.
        assertEquals("http://localhost:8380/episodes/100120/comments/", shadowOf(web).getLastLoadedUrl());
        // A secure comment page loads no insecure scripts or frames.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
    }

    // ---- the rules the jobs rest on

    @Test public void playbackStartsOverNearTheEndAndRepeatPlaysTheEpisodeAgain() throws Exception {
        // A position saved within 10 s of the end (this episode lasts 8 s) starts the episode over.
        openRow(100126);
        View page = page().getView();
        page.findViewById(R.id.seekAhead).performClick();
        // Skipping ahead before playing only moves the saved position, from 0 to 5 s. That leaves
        // 8 - 5 = 3 s, which is within 10 s of the end.
        assertEquals(5, ItemManager.get().getItem(100126).getLastPlayed());
        page.findViewById(R.id.playImageButton).performClick();
        idle(200);
        assertTrue(mPlayer.isPlaying());
        // So playback starts at 0 rather than at 5.
        assertEquals(0, mPlayer.getProgress());

        page.findViewById(R.id.detailRepeat).performClick();
        // Repeat is held by the service and read through a static call.
        assertTrue(MediaPlayerService.getRepeatOn());
        // 8.5 s runs past the end, and with repeat on the same item plays again from 0.
        idle(8_500);
        assertTrue(mPlayer.isPlaying());
        assertEquals(100126, mPlayer.getPlaybackItem().getAssociatedItemId());
        assertEquals(0, mPlayer.getProgress());
    }

    @Test public void continuousPlaybackTakesVideoWhileSkippingToNextTakesAudioOnly() throws Exception {
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        openRow(100125);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(8_500);
        // From 100125, continuous playback takes the next item, 100124, which is a video, and
        // plays it as video.
        assertEquals(100124, mPlayer.getPlaybackItem().getAssociatedItemId());
        assertFalse(mPlayer.getPlaybackItem().isAudio());

        // A headset's next button.
        new MediaController(mApp, sessionToken()).getTransportControls().skipToNext();
        idle(200);
        // Skipping to next moves on to 100123 and keeps playing.
        assertEquals(100123, mPlayer.getPlaybackItem().getAssociatedItemId());
        assertTrue(mPlayer.isPlaying());
    }

    @Test public void lockedEpisodeOpensSignInInsteadOfPlaying() throws Exception {
        openRow(100127);
        page().getView().findViewById(R.id.playImageButton).performClick();
        Intent login = shadowOf(mApp).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The sign-in screen is given the show's id, 1001, as DEST_ID, and the player stays
        // stopped.
        assertEquals("1001", login.getStringExtra(LoginActivity.DEST_ID));
        assertEquals(MediaPlayerService.STOPPED, mPlayer.getState());
    }

    @Test public void playbackFailuresAreReported() throws Exception {
        openRow(100126);
        View page = page().getView();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network, the player must refuse to start and show the offline dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        page.findViewById(R.id.playImageButton).performClick();
        idle(200);
        assertEquals(MediaPlayerService.STOPPED, mPlayer.getState());
        assertEquals("Unable to play.  Device is Offline", message());

        shadowOf(connectivity).setActiveNetworkInfo(network);
        // With the network restored, the data source now throws when it is set, so the failure
        // comes from the player and is reported with the episode's title.
        ShadowMediaPlayer.addException(DataSource.toDataSource(MEDIA + "episode.mp3"), new IOException("404"));
        page.findViewById(R.id.playImageButton).performClick();
        idle(200);
        assertEquals(MediaPlayerService.STOPPED, mPlayer.getState());
        assertEquals("Error playing \"Episode 26: Numbers that matter\" [ERR0 0]", message());
    }

    @Test public void textEpisodeCountsAsReadOnlyOnceItsPageIsShown() throws Exception {
        openRow(100118);
        // The pager may already have built the neighbouring page, 100117, but that episode must
        // not count as read until its page is the visible one.
        assertFalse(ItemManager.get().getItem(100117).isPlayed());
        swipe(1);
        assertEquals(100117, page().getItemId());
        assertTrue(ItemManager.get().getItem(100117).isPlayed());
    }

    @Test public void sleepChoiceRunsAgainWhenThePlayerStartsAgain() throws Exception {
        openRow(100126);
        View page = page().getView();
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        chooseSleep(page, 3);
        // Destroying the service and starting a new one checks that the sleep choice is stored,
        // not only held in memory.
        mPlayer.onDestroy();
        MediaPlayerService restarted = Robolectric.setupService(MediaPlayerService.class);
        // Option 3 is 15 minutes, and the new service restarts the full countdown: 15 × 60 = 900
        // s.
        assertEquals(3, restarted.getSleepSetting());
        assertEquals(15 * 60, restarted.getSleepSecondsRemaining());
    }

    @Test public void nowPlayingPanelKeepsWorkingAfterRotation() throws Exception {
        openRow(100120);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(300);
        page().getView().findViewById(R.id.detailComments).performClick();
        // The comments screen opens over the pager and is recreated in landscape, and its own
        // panel must still stop the player.
        ActivityController<CommentActivity> comments = Robolectric.buildActivity(CommentActivity.class, shadowOf(mApp).getNextStartedActivity()).setup();
        RuntimeEnvironment.setQualifiers("+land");
        comments.recreate();
        idle(100);
        NowPlayingPanel panel = comments.get().findViewById(R.id.sliding_layout);
        assertTrue(panel.getPanelHeight() > 0);
        comments.get().findViewById(R.id.nowPlayingClose).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals(0, panel.getPanelHeight());
    }

    @Test public void nowPlayingPanelOfTheEpisodePagerKeepsWorkingAfterRotation() throws Exception {
        openRow(100120);
        page().getView().findViewById(R.id.playImageButton).performClick();
        idle(300);
        RuntimeEnvironment.setQualifiers("+land");
        // The pager is recreated in landscape, and the recreated instance's panel must still stop
        // playback and collapse.
        mPager.recreate();
        idle(100);
        mPager.get().findViewById(R.id.nowPlayingClose).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals(0, ((NowPlayingPanel) mPager.get().findViewById(R.id.sliding_layout)).getPanelHeight());
    }

    /** The player's media session, as the system's media controls find it. */
    private static MediaSession.Token sessionToken() {
        // Exactly one session must exist, so the token returned belongs to the player.
        assertEquals(1, ShadowRoutedMediaSession.sSessions.size());
        return ShadowRoutedMediaSession.sSessions.keySet().iterator().next();
    }

    /** The message of the dialog the screen shows. */
    private static String message() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails rather than reading the message of a dismissed dialog.
        assertTrue(dialog.isShowing());
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    // ---- helpers

    private ListView list() {
        return mMain.get().findViewById(R.id.elemList);
    }

    /** Taps the list row of the episode and opens the pager it starts over the list, as Android does. */
    private ItemPagerActivity openRow(long itemId) throws Exception {
        ListView list = list();
        // The list's adapter wraps the DragSortListView's input adapter and counts header views,
        // so the id's cursor position is offset by the header count.
        int position = list.getHeaderViewsCount() + ((LibsynCursorAdapter) ((DragSortListView) list).getInputAdapter()).getPositionWithLibsynId(itemId);
        // The real row view is passed, so the click handler sees the view Android would hand it.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        // The tap only records the started intent, and the pager is then built from it.
        return openPager(shadowOf(mApp).getNextStartedActivity());
    }

    private ItemPagerActivity openPager(Intent intent) throws Exception {
        assertEquals(ItemPagerActivity.class.getName(), intent.getComponent().getClassName());
        // Android's order: the list pauses, the new activity is created and resumed, and only then
        // does the list stop.
        mMain.pause();
        mPager = Robolectric.buildActivity(ItemPagerActivity.class, intent).setup();
        mMain.stop();
        // The page fragment and its view may not exist right after setup, so the test polls for
        // them.
        waitFor(() -> page() != null && page().getView() != null);
        return mPager.get();
    }

    /** Back from the pager to the list. */
    private void back() {
        // Mirrors Android's back: the pager finishes and pauses, the list restarts and resumes,
        // and then the pager stops and is destroyed.
        mPager.get().finish();
        mPager.pause();
        mMain.restart().resume();
        mPager.stop().destroy();
        // idle(0) runs the tasks already due on the main looper without moving the clock.
        idle(0);
    }

    /** The page the pager shows. */
    private ItemDetailFragment page() {
        // The pager keeps neighbouring pages alive too, so only the fragment with the user-visible
        // hint counts. Returns null while there is none.
        for (Fragment f : mPager.get().getSupportFragmentManager().getFragments())
            if (f instanceof ItemDetailFragment && f.getUserVisibleHint())
                return (ItemDetailFragment) f;
        return null;
    }

    private void swipe(int by) throws Exception {
        ViewPager viewPager = mPager.get().findViewById(R.id.viewPager);
        // false skips the scroll animation so the page changes at once. by is relative to the
        // current page.
        viewPager.setCurrentItem(viewPager.getCurrentItem() + by, false);
        AppHarness.run(50);
    }

    /** Drags the play button's ring from its top round to the given angle, clockwise. */
    private static void dragRing(LibsynPlayButton ring, int degrees) throws InterruptedException {
        // The radius is the smaller half-side, so the touch points lie on the circle inscribed in
        // the view.
        float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f, r = Math.min(cx, cy);
        // 0 degrees is straight up and angles run clockwise. At 180 the point is (cx, cy + r), the
        // bottom; at 90 it would be (cx + r, cy).
        float x = cx + r * (float) Math.sin(Math.toRadians(degrees)), y = cy - r * (float) Math.cos(Math.toRadians(degrees));
        long down = SystemClock.uptimeMillis();
        // The press starts at the top of the ring, angle 0.
        ring.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy - r, 0));
        // The ring counts the hold on the wall clock.
        idle(300);
        // idle above moves the SystemClock used for the event times, and this sleep lets 300 ms of
        // real time pass as well.
        Thread.sleep(300);
        // The move and the release carry the same down time and land on the target angle.
        ring.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private static void chooseSleep(View page, int option) {
        page.findViewById(R.id.detailSleep).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // option is both the row position and its id in the choice list, and the choice takes
        // effect only on the positive button.
        dialog.getListView().performItemClick(null, option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private void longEpisode(long itemId) {
        // 600 000 ms is 10 minutes for the player; the item's own duration, in seconds, is set to
        // match and stored.
        mMediaLength = 600_000;
        Item item = ItemManager.get().getItem(itemId);
        item.setDuration(600);
        ItemManager.get().updateItem(item);
    }

    /** Android hands a notification button's intent to the service. */
    private void send(Notification.Action action) {
        // Start flags 0 and start id 1. The saved intent is the one the action's PendingIntent
        // wraps.
        mPlayer.onStartCommand(shadowOf(action.actionIntent).getSavedIntent(), 0, 1);
        idle(100);
    }

    /** The URL, or the file descriptor, that the app gave the player. */
    private static String source(DataSource source) {
        // Reads Robolectric's private field by name; for a file it holds the descriptor's string
        // form.
        return ReflectionHelpers.getField(source, "dataSource");
    }

    private static WebView findWebView(View v) {
        // Depth-first search: returns the first WebView found under v, or null if there is none.
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        return null;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void idle(long millis) {
        // Moves the main looper's clock forward by millis and runs every task due in that span,
        // and SystemClock moves with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        // Up to 400 rounds of AppHarness.run(50); the final assert fails the test if the condition
        // never held.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) AppHarness.run(50);
        assertTrue(condition.getAsBoolean());
    }
}
