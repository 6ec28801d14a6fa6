package tv.wizzard.podcastapp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import tv.wizzard.podcastapp.MainViews.MainActivity;

/**
 * Starts the app as Android launches it, under Robolectric (its host here), against the stand-in server: not a test.
 * Run by name (README): it prints what the screen shows and saves a screenshot. Each build's resources give its
 * own run (the default build, the catalog build and the directory build).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    @Test
    public void launch() throws Exception {
        TestServer.ensureStarted();
        AppHarness.bindPlayer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app loads what the sync stores again every 5 s until it is there: 15 s of its clock pass.
        for (int i = 0; i < 30; i++) {
            AppHarness.runBackend();
            AppStart.pass(500);
        }

        String catalog = activity.getString(R.string.app_catalog_id);
        String build = catalog.isEmpty() ? "default" : catalog.equals("1") ? "directory" : "catalog";
        System.out.println("== " + build + " build: action bar:");
        print(activity.findViewById(R.id.action_bar));
        System.out.println("== drawer:");
        print(activity.findViewById(R.id.navigation_drawer));
        System.out.println("== page:");
        print(activity.findViewById(R.id.leftContainer));

        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("launch.dir", "."), "screenshot-" + build + ".png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // What lies off the screen (below it, or on a pager's other pages) is not shown.
        if (view == null || view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
