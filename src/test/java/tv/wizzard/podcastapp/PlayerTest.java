package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Managers.ItemManager;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Test public void explore() throws Exception {
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.run(1000);
        Intent i;
        int n = 0;
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("STARTED " + i);
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BackendService.class.getName())) {
                Robolectric.buildService(BackendService.class, i).create().startCommand(0, ++n);
                AppHarness.run(2000);
            }
        }
        AppHarness.run(1000);
        System.out.println("ITEM " + ItemManager.get().getItem(100101));
        ListView list = a.findViewById(R.id.elemList);
        System.out.println("LIST " + list + " " + (list == null ? 0 : list.getCount()));
        while ((i = shadowOf(app).getNextStartedActivity()) != null) System.out.println("ACT " + i);
    }
}
