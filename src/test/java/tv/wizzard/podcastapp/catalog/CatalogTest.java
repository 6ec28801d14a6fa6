package tv.wizzard.podcastapp.catalog;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.AppHarness;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.TestServer;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    private ServiceController<BackendService> mBackend;
    private int mStartId;

    private void runServices(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
            Intent i;
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                if (i.getComponent() != null && i.getComponent().getClassName().equals(BackendService.class.getName())) {
                    if (mBackend == null) mBackend = Robolectric.buildService(BackendService.class, i).create();
                    mBackend.withIntent(i).startCommand(0, ++mStartId);
                }
            }
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test public void probe() throws Exception {
        ShadowLog.stream = System.out;
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        runServices(15000);
        MainMenuManager m = MainMenuManager.get();
        for (int i = 0; i < m.getNumberMenus(); i++) System.out.println("MENU " + i + " " + m.getTitleForPosition(i));
        System.out.println("FRAGS " + a.getSupportFragmentManager().getFragments());
    }
}
