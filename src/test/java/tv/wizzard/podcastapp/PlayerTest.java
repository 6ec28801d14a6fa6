package tv.wizzard.podcastapp;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import com.mobeta.android.dslv.DragSortListView;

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
import tv.wizzard.podcastapp.Views.TextItemDetailFragment;
import tv.wizzard.podcastapp.Views.VideoFullscreenActivity;
import tv.wizzard.podcastapp.Views.WebViewActivity;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Episode pages and playback, from the app's start after a sync against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerTest.ShadowSpeedMediaPlayer.class)
public class PlayerTest {
    /**
     * Robolectric's media player plus the playback speed of API 23, which it lacks: a non-zero speed on a prepared
     * or paused player starts it, as Android documents.
     */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedMediaPlayer extends ShadowMediaPlayer {
        private PlaybackParams mParams = new PlaybackParams().setSpeed(1f);

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return mParams;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            mParams = params;
            if (params.getSpeed() > 0 && (getState() == State.PREPARED || getState() == State.PAUSED))
                start();
        }
    }

    private static final String MEDIA = "http://localhost:8380/media/";
    private Application mApp;
    private MediaPlayerService mPlayer;
    private MainActivity mMain;
    private int mMediaLength = 8000;
    private ShadowSpeedMediaPlayer mShadowPlayer;

    @Before public void setUp() throws Exception {
        AppHarness.newProcess();
        TestServer.ensureStarted();
        mApp = RuntimeEnvironment.getApplication();
        mPlayer = AppHarness.bindPlayer();
        // The stand-in's media and the files the app opens play for the test's media length; anything else fails.
        ShadowMediaPlayer.setMediaInfoProvider(source -> source(source).startsWith(MEDIA) || source(source).startsWith("java.io.FileDescriptor@")
                ? new ShadowMediaPlayer.MediaInfo(mMediaLength, 100) : null);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mShadowPlayer = (ShadowSpeedMediaPlayer) shadow);
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.runBackend();
        waitFor(() -> list().getCount() > 30);
    }

    // ---- the jobs

    @Test public void rowTapOpensTheEpisodePagerAndSwipingPagesThroughTheSameList() throws Exception {
        ItemPagerActivity pager = openRow(100126);
        assertEquals(100126, page(pager).getItemId());
        assertEquals("Episode 26: Numbers that matter", text(page(pager).getView(), R.id.detailTitle));

        swipe(pager, 1);
        assertEquals(100125, page(pager).getItemId());
        assertEquals("Episode 25: Interview: the producer", text(page(pager).getView(), R.id.detailTitle));
        swipe(pager, -1);
        swipe(pager, -1);
        assertEquals(100127, page(pager).getItemId());
    }

    @Test public void audioEpisodePlaysPausesSeeksSkipsAndChangesSpeed() throws Exception {
        View page = page(openRow(100126)).getView();
        LibsynPlayButton play = page.findViewById(R.id.playImageButton);
        play.performClick();
        idle(200);
        assertTrue(mPlayer.isPlaying());
        assertEquals(MEDIA + "episode.mp3", source(mShadowPlayer.getDataSource()));
        idle(2000);
        assertEquals(2, mPlayer.getProgress());

        // Skips by SkipManager's increments (5 s unless set otherwise), and the ring seeks to where it is dragged.
        page.findViewById(R.id.seekAhead).performClick();
        idle(100);
        assertEquals(7, mPlayer.getProgress());
        page.findViewById(R.id.seekBack).performClick();
        idle(100);
        assertEquals(2, mPlayer.getProgress());
        dragRing(play, 180);
        idle(100);
        assertEquals(4, mPlayer.getProgress());

        page.findViewById(R.id.detailSpeed).performClick();
        assertEquals("Speed 1.25x", text(page, R.id.detailSpeed));
        assertEquals(1.25f, mShadowPlayer.getPlaybackParams().getSpeed(), 0.001);

        play.performClick();
        assertTrue(mPlayer.isPaused());
        idle(1000);
        assertEquals(4, mPlayer.getProgress());
        play.performClick();
        idle(1000);
        assertTrue(mPlayer.isPlaying());
        assertEquals(5, mPlayer.getProgress());
    }

    @Test public void positionIsSavedAndPlaybackResumesFromIt() throws Exception {
        // The stand-in's episodes last 8 s, and the app starts over within 10 s of the end: this one lasts 10 min.
        longEpisode(100126);
        ItemPagerActivity pager = openRow(100126);
        View page = page(pager).getView();
        page.findViewById(R.id.playImageButton).performClick();
        idle(30_200);
        page.findViewById(R.id.playImageButton).performClick();
        assertEquals(30, ItemManager.get().getItem(100126).getLastPlayed());

        mPlayer.stop();
        pager.finish();
        page = page(openRow(100126)).getView();
        assertEquals(30, ((LibsynPlayButton) page.findViewById(R.id.playImageButton)).getProgress());
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        assertTrue(mPlayer.isPlaying());
        assertEquals(30, mPlayer.getProgress());
    }

    @Test public void continuousPlaybackMovesToTheNextEpisodeAndThePagerFollows() throws Exception {
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        ItemPagerActivity pager = openRow(100126);
        page(pager).getView().findViewById(R.id.playImageButton).performClick();
        idle(8_500);
        assertTrue(mPlayer.isPlaying());
        assertEquals(100125, mPlayer.getPlaybackItem().getAssociatedItemId());
        AppHarness.run(100);
        assertEquals(100125, page(pager).getItemId());
    }

    @Test public void notificationAndMediaSessionShowAndControlPlayback() throws Exception {
        page(openRow(100126)).getView().findViewById(R.id.playImageButton).performClick();
        idle(2_000);
        Notification n = shadowOf(mPlayer).getLastForegroundNotification();
        assertEquals("The Stand-in Show", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Episode 26: Numbers that matter", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, n.actions.length);

        send(n.actions[2]);
        assertEquals(7, mPlayer.getProgress());
        send(n.actions[0]);
        assertEquals(2, mPlayer.getProgress());
        send(n.actions[1]);
        assertTrue(mPlayer.isPaused());

        MediaController controller = new MediaController(mApp, (MediaSession.Token) n.extras.getParcelable(Notification.EXTRA_MEDIA_SESSION));
        assertEquals("Episode 26: Numbers that matter", controller.getMetadata().getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
        controller.getTransportControls().play();
        idle(100);
        assertTrue(mPlayer.isPlaying());
    }

    @Test public void nowPlayingPanelShowsThePlayingEpisodeOnTheListScreenAndStopsIt() throws Exception {
        NowPlayingPanel panel = mMain.findViewById(R.id.sliding_layout);
        assertEquals(0, panel.getPanelHeight());
        ItemPagerActivity pager = openRow(100126);
        page(pager).getView().findViewById(R.id.playImageButton).performClick();
        idle(300);
        pager.finish();

        assertTrue(panel.getPanelHeight() > 0);
        assertEquals("The Stand-in Show", text(mMain, R.id.nowPlayingTitle));
        assertEquals("Episode 26: Numbers that matter", text(mMain, R.id.nowPlayingText));
        mMain.findViewById(R.id.nowPlayingClose).performClick();
        assertFalse(mPlayer.isPlaying());
        assertEquals(0, panel.getPanelHeight());
    }

    @Test public void textAndPdfEpisodesShowTheirBody() throws Exception {
        ItemPagerActivity pager = openRow(100117);
        Fragment text = page(pager);
        assertTrue(text instanceof TextItemDetailFragment);
        assertTrue(text(text.getView(), R.id.detailDescription).startsWith("Show notes that work. Episode 17 of the stand-in show."));
        assertEquals(View.GONE, text.getView().findViewById(R.id.playImageButton).getVisibility());
        assertTrue(ItemManager.get().getItem(100117).isPlayed());

        pager.finish();
        View pdf = page(openRow(100121)).getView();
        assertTrue(text(pdf, R.id.detailDescription).startsWith("Reading list. Episode 21 of the stand-in show."));
        pdf.findViewById(R.id.detailPdf).performClick();
        Intent web = shadowOf(mApp).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(MEDIA + "episode.pdf", web.getData().toString());
    }

    @Test public void videoEpisodePlaysFullscreen() throws Exception {
        page(openRow(100124)).getView().findViewById(R.id.playImageButton).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(VideoFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<VideoFullscreenActivity> video = Robolectric.buildActivity(VideoFullscreenActivity.class, intent).setup();
        SurfaceView surface = video.get().findViewById(R.id.videoSurface);
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks())
            callback.surfaceCreated(surface.getHolder());
        idle(300);
        assertTrue(mPlayer.isPlaying());
        assertEquals(100124, mPlayer.getPlaybackItem().getAssociatedItemId());
        assertFalse(mPlayer.getPlaybackItem().isAudio());
        assertEquals(MEDIA + "episode.mp4", source(mShadowPlayer.getDataSource()));

        video.pause().stop();
        video.get().finish();
        assertTrue(mPlayer.isPaused());
    }

    @Test public void sleepTimerStopsPlaybackAfterTheChosenTimeOrAtTheEndOfTheEpisode() throws Exception {
        longEpisode(100126);
        View page = page(openRow(100126)).getView();
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        chooseSleep(page, 1); // 5 minutes
        idle(4 * 60_000);
        assertTrue(mPlayer.isPlaying());
        idle(60_000);
        assertFalse(mPlayer.isPlaying());
        assertEquals(getSleepTitle(), text(page, R.id.detailSleep));

        // At the end of the episode: playback does not go on to the next one.
        Utils.saveBooleanPreference(true, "libsynContinuousPlayback");
        mMediaLength = 8000;
        page = page(openRow(100125)).getView();
        page.findViewById(R.id.playImageButton).performClick();
        idle(300);
        chooseSleep(page, 7);
        idle(9_000);
        assertFalse(mPlayer.isPlaying());
        assertEquals(100125, mPlayer.getPlaybackItem().getAssociatedItemId());
        assertEquals(0, mPlayer.getSleepSetting());
    }

    @Test public void carModeShowsTheLargeControlsAndFollowsThePlayingEpisode() throws Exception {
        ItemPagerActivity pagerActivity = openRow(100126);
        page(pagerActivity).getView().findViewById(R.id.playImageButton).performClick();
        idle(300);

        // Turning the phone to landscape while audio plays opens car mode.
        RuntimeEnvironment.setQualifiers("+land");
        ActivityController<ItemPagerActivity> pager = mPager.recreate();
        AppHarness.run(100);
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CarModeActivity.class.getName(), intent.getComponent().getClassName());
        CarModeActivity car = Robolectric.buildActivity(CarModeActivity.class, intent).setup().get();
        AppHarness.run(100);
        View view = car.findViewById(R.id.carmode_toggle).getRootView();
        assertEquals("Episode 26: Numbers that matter", text(view, R.id.detailTitle));
        assertTrue(CarModeFragment.CarModeActive);

        mPlayer.doPlaythrough(true, true);
        idle(300);
        assertEquals("Episode 25: Interview: the producer", text(view, R.id.detailTitle));
        car.findViewById(R.id.playImageButton).performClick();
        assertTrue(mPlayer.isPaused());
    }

    @Test public void commentsPageOfAnEpisodeOpens() throws Exception {
        View page = page(openRow(100120)).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.detailComments).getVisibility());
        page.findViewById(R.id.detailComments).performClick();
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), intent.getComponent().getClassName());
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        assertEquals("Episode 20: Mistakes we made", text(comments, R.id.commentTitle));
        WebView web = findWebView(comments.getWindow().getDecorView());
        assertEquals(ItemManager.get().getItem(100120).getCommentUrl(), shadowOf(web).getLastLoadedUrl());
    }

    // ---- helpers

    private ActivityController<ItemPagerActivity> mPager;

    private ListView list() {
        return mMain.findViewById(R.id.elemList);
    }

    /** Taps the list row of the episode and opens the pager it starts. */
    private ItemPagerActivity openRow(long itemId) throws Exception {
        ListView list = list();
        int position = list.getHeaderViewsCount() + ((LibsynCursorAdapter) ((DragSortListView) list).getInputAdapter()).getPositionWithLibsynId(itemId);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
        Intent intent = shadowOf(mApp).getNextStartedActivity();
        assertEquals(ItemPagerActivity.class.getName(), intent.getComponent().getClassName());
        mPager = Robolectric.buildActivity(ItemPagerActivity.class, intent).setup();
        waitFor(() -> page(mPager.get()) != null && page(mPager.get()).getView() != null);
        return mPager.get();
    }

    /** The page the pager shows. */
    private static ItemDetailFragment page(ItemPagerActivity pager) {
        for (Fragment f : pager.getSupportFragmentManager().getFragments())
            if (f instanceof ItemDetailFragment && f.getUserVisibleHint())
                return (ItemDetailFragment) f;
        return null;
    }

    private void swipe(ItemPagerActivity pager, int by) throws Exception {
        ViewPager viewPager = pager.findViewById(R.id.viewPager);
        viewPager.setCurrentItem(viewPager.getCurrentItem() + by, false);
        AppHarness.run(50);
    }

    /** Drags the play button's ring from its top round to the given angle, clockwise. */
    private void dragRing(LibsynPlayButton ring, int degrees) {
        float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f, r = Math.min(cx, cy);
        float x = cx + r * (float) Math.sin(Math.toRadians(degrees)), y = cy - r * (float) Math.cos(Math.toRadians(degrees));
        long down = SystemClock.uptimeMillis();
        ring.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, cx, cy - r, 0));
        idle(300);
        ring.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, y, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
    }

    private void chooseSleep(View page, int option) {
        page.findViewById(R.id.detailSleep).performClick();
        idle(0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, option, option);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
    }

    private String getSleepTitle() {
        return mApp.getString(R.string.sleep_title);
    }

    private void longEpisode(long itemId) {
        mMediaLength = 600_000;
        Item item = ItemManager.get().getItem(itemId);
        item.setDuration(600);
        ItemManager.get().updateItem(item);
    }

    private void send(Notification.Action action) throws Exception {
        Intent intent = shadowOf(action.actionIntent).getSavedIntent();
        mPlayer.onStartCommand(intent, 0, 1);
        idle(100);
    }

    /** The URL, or the file descriptor, that the app gave the player. */
    private static String source(DataSource source) {
        try {
            java.lang.reflect.Field f = DataSource.class.getDeclaredField("dataSource");
            f.setAccessible(true);
            return (String) f.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static WebView findWebView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                WebView w = findWebView(((android.view.ViewGroup) v).getChildAt(i));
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
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void waitFor(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) AppHarness.run(50);
        assertTrue(condition.getAsBoolean());
    }
}
