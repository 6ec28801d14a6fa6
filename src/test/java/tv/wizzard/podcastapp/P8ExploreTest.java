package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tv.wizzard.podcastapp.MainViews.MainActivity;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.Managers.*;
import tv.wizzard.podcastapp.DB.*;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class P8ExploreTest {
    @Test public void explore() throws Exception {
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        Application app = RuntimeEnvironment.getApplication();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.run(500);
        Intent i;
        int n = 0;
        for (int round = 0; round < 3; round++) {
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            System.out.println("STARTED " + i);
            if (i.getComponent() != null && i.getComponent().getClassName().equals(BackendService.class.getName())) {
                Robolectric.buildService(BackendService.class, i).create().startCommand(0, ++n);
                AppHarness.run(2000);
            }
        }
        }
        AppHarness.run(500);
        Show s = ShowManager.get().getShow(1001);
        System.out.println("SHOW " + s.getTitle() + " web=" + s.getWebsite() + " fb=" + s.getFacebook() + " tw=" + s.getTwitter() + " email=" + s.getEmail() + " phone=" + s.getPhone() + " trouble=" + s.getTroubleshootingUrl() + " wall=" + s.getWallpaperUrl() + " pdf=" + s.getPdfUrl() + " bonus=" + s.getBonusUrl() + " alerts=" + s.hasAlerts() + " audio=" + s.hasAudio());
        ListView drawer = a.findViewById(R.id.navigation_drawer) instanceof ListView ? (ListView) a.findViewById(R.id.navigation_drawer) : null;
        ListView dl = (ListView) a.getSupportFragmentManager().findFragmentById(R.id.navigation_drawer).getView();
        for (int k = 0; k < dl.getAdapter().getCount(); k++) System.out.println("DRAWER " + k + " " + MainMenuManager.get().getUserObjectForPosition(k) + " " + MainMenuManager.get().getFragmentForPosition(k));
        AlertDatabase.AlertsCursor c = AlertsManager.get().queryAlerts(1001);
        while (c.moveToNext()) { Alert al = c.getAlerts(); System.out.println("ALERT " + al.getLibsynId() + " " + al.getTitle() + " item=" + al.getItemId() + " url=" + al.getUrl() + " rel=" + al.getReleased()); }
        while ((i = shadowOf(app).getNextStartedActivity()) != null) System.out.println("ACT " + i);
    }
}
