package tv.wizzard.podcastapp;

import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;
import tv.wizzard.podcastapp.Network.BackendService;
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

    /**
     * Android starts the app in a new process; Robolectric keeps one for every test. The app's singletons (static
     * fields that hold an instance of their own class, such as the database helper and the managers) are cleared,
     * so that the test starts as a new process would.
     */
    public static void newProcess() throws Exception {
        // Robolectric's class loader gives the app's classes no code source, so the folder is found from a class file.
        Path classes = Path.of(LibsynApp.class.getClassLoader().getResource("tv/wizzard/podcastapp/LibsynApp.class").toURI())
                .getParent().getParent().getParent().getParent();
        List<Path> files;
        try (Stream<Path> walk = Files.walk(classes.resolve("tv/wizzard/podcastapp"))) {
            files = walk.filter(f -> f.toString().endsWith(".class")).collect(java.util.stream.Collectors.toList());
        }
        List<Field> singletons = new ArrayList<>();
        for (Path file : files) {
            String name = classes.relativize(file).toString().replace(File.separatorChar, '.').replaceAll("\\.class$", "");
            Class<?> c = Class.forName(name, false, LibsynApp.class.getClassLoader());
            for (Field f : c.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && f.getType() == c) {
                    f.setAccessible(true);
                    singletons.add(f);
                }
            }
        }
        // Timers end before any singleton is cleared, so that a run still in progress uses the old ones.
        for (Field f : singletons) endTimers(f.getDeclaringClass(), f.get(null));
        for (Field f : singletons) f.set(null, null);
        // So do the flags that last as long as the process.
        LibsynApp.setNewBoot(true);
        LibsynApp.setScreenshotting(false);
    }

    /**
     * The old process's timers end with it: a singleton's pending Timer (such as PlaylistManager's debounced
     * recalculation) is cancelled, and a run in progress (synchronized on the singleton) is waited for, so that it
     * does not open the next test's database.
     */
    private static void endTimers(Class<?> c, Object instance) throws Exception {
        if (instance == null) return;
        for (Field t : c.getDeclaredFields()) {
            if (t.getType() == java.util.Timer.class) {
                t.setAccessible(true);
                java.util.Timer timer = (java.util.Timer) t.get(instance);
                if (timer != null) timer.cancel();
                synchronized (instance) { }
            }
        }
    }

    /**
     * Android hands each startService intent to the running service; Robolectric only records it. Every recorded
     * intent for BackendService goes to one real BackendService, and its worker thread is waited for, until the
     * app and the service start it no more.
     */
    public static void runBackend() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendService service = null;
        Looper worker = null;
        int startId = 0;
        for (Intent intent; (intent = nextStarted(app, BackendService.class)) != null; ) {
            if (service == null) {
                service = Robolectric.buildService(BackendService.class, intent).create().get();
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                worker = (Looper) looper.get(service);
            }
            service.onStartCommand(intent, 0, ++startId);
            shadowOf(worker).idle();
            ShadowLooper.idleMainLooper();
        }
        if (service != null) service.onDestroy();
    }

    private static Intent nextStarted(Application app, Class<?> service) {
        ShadowLooper.idleMainLooper();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(service.getName())) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The app has run before: its first start, which starts a refresh on a new install, is behind it (the version
     * the app keeps in its preferences is the one installed).
     */
    public static void installedBefore() {
        RuntimeEnvironment.getApplication().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", 0).edit()
                .putInt("versionCode", 1).commit();
    }

    /** Fires the hourly alarm that the app schedules at start (BackendService.scheduleBackend) and runs the sync. */
    public static void fireHourlySync() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BackendService.scheduleBackend(app);
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        if (alarm.getIntervalMs() != AlarmManager.INTERVAL_HOUR) throw new AssertionError("not hourly: " + alarm.getIntervalMs());
        shadowOf(alarms).fireAlarm(alarm);
        runBackend();
    }

    /** Waits until the app has enqueued the given number of downloads and recorded each; returns their ids. */
    public static List<Long> awaitDownloads(int expected) throws Exception {
        DownloadManager manager = RuntimeEnvironment.getApplication().getSystemService(DownloadManager.class);
        List<Long> pending = new ArrayList<>();
        for (int wait = 0; wait < 200 && pending.size() < expected; wait++) {
            run(50);
            pending.clear();
            try (Cursor c = manager.query(new DownloadManager.Query())) {
                while (c.moveToNext()) {
                    long id = c.getLong(c.getColumnIndexOrThrow(DownloadManager.COLUMN_ID));
                    try (Cursor recorded = PodcastAppDatabaseHelper.get().queryDownload(id)) {
                        if (c.getInt(c.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS)) != DownloadManager.STATUS_SUCCESSFUL
                                && recorded.getCount() > 0) {
                            pending.add(id);
                        }
                    }
                }
            }
        }
        if (pending.size() != expected) throw new AssertionError("downloads enqueued: " + pending.size() + ", expected " + expected);
        return pending;
    }

    /**
     * Robolectric's DownloadManager only records requests. Once the app has enqueued and recorded the given number,
     * each is done as Android's download service does it: the URL the app asked for is fetched into the destination
     * it asked for, the request is marked successful with its size, and ACTION_DOWNLOAD_COMPLETE goes to the app.
     */
    public static void completeDownloads(int expected) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DownloadManager manager = app.getSystemService(DownloadManager.class);
        for (long id : awaitDownloads(expected)) {
            ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(manager).getRequest(id));
            File destination = new File(request.getDestination().getPath());
            destination.getParentFile().mkdirs();
            try (InputStream in = new URL(request.getUri().toString()).openStream()) {
                Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            request.setTotalSize(destination.length());
            request.setBytesSoFar(destination.length());
            request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName())
                    .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
        ShadowLooper.idleMainLooper();
    }
}
