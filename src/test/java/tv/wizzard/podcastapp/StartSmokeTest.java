package tv.wizzard.podcastapp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import tv.wizzard.podcastapp.MainViews.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class StartSmokeTest {
    @Test public void starts() throws Exception {
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHarness.run(5000);
        System.out.println("TITLE " + a.getSupportActionBar().getTitle());
    }
}
