package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Network.BackendService;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerAndListsTest {
    private ServiceController<BackendService> mBackend;
    private int mStartId;

    private void runServices(long millis) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        for (long t = 0; t < millis; t += 50) {
            ShadowLooper.idleMainLooper();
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
        runServices(10000);
        MainMenuManager m = MainMenuManager.get();
        for (int i = 0; i < m.getNumberMenus(); i++) System.out.println("MENU " + i + " " + m.getTitleForPosition(i));
        System.out.println("FRAGS " + a.getSupportFragmentManager().getFragments());
        Fragment page = a.getSupportFragmentManager().findFragmentByTag("0");
        System.out.println("CHILD " + page.getChildFragmentManager().getFragments());
        for (Fragment f : page.getChildFragmentManager().getFragments()) {
            ListView lv = f.getView().findViewById(R.id.elemList);
            System.out.println("LIST " + f + " count " + lv.getCount() + " headers " + lv.getHeaderViewsCount() + " adapter " + lv.getAdapter());
        }
    }
}
