package tv.wizzard.podcastapp;

import android.os.Looper;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import java.time.Duration;
import tv.wizzard.podcastapp.MainViews.MainActivity;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class P5Probe {
    @Test public void recreate() throws Exception {
        MainActivity a = AppStart.startSynced();
        ShadowLog.stream = System.out;
        AppStart.openPage(a, 5);
        System.out.println("PROBE before " + a.getSupportFragmentManager().getFragments());
        ActivityController<MainActivity> c = org.robolectric.Robolectric.buildActivity(MainActivity.class);
        a.recreate();
        for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20); }
        System.out.println("PROBE after " + a.isDestroyed());
    }
}
