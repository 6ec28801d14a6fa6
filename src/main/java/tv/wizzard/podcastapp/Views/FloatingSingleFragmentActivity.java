/*
 * A base activity that shows one fragment in a panel inside a container sized to the screen.
 * Intent extras may give the panel's top and left offset, applied through two spacer views, and
 * its width and height; each value defaults to -1, which means not set. The offset is applied only
 * when both values are given, and the panel falls back to the full screen size when either
 * dimension is missing. A tap on the outer container finishes the activity, and subclasses supply
 * the fragment, which is added only when none is already in the container.
 */
package tv.wizzard.podcastapp.Views;

import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public abstract class FloatingSingleFragmentActivity extends LibsynActionBarActivity {
    /**
     * Extra keys read in onCreate. They are used directly as layout sizes.
     */
    public static final String FLOATING_TOP = "tv.wizzard.podcastapp.floating_top";
    public static final String FLOATING_LEFT = "tv.wizzard.podcastapp.floating_left";
    public static final String FLOATING_WIDTH = "tv.wizzard.podcastapp.floating_width";
    public static final String FLOATING_HEIGHT = "tv.wizzard.podcastapp.floating_height";

    /**
     * May return null, and the panel then stays empty.
     */
    protected abstract Fragment createFragment();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        // Determine whether we're opening centered or not
        Bundle extras = getIntent().getExtras();
        // Requires the launching intent to carry an extras bundle; each key is optional and falls
        // back to -1.
        int top = extras.getInt(FLOATING_TOP, -1);
        int left = extras.getInt(FLOATING_LEFT, -1);
        int width = extras.getInt(FLOATING_WIDTH, -1);
        int height = extras.getInt(FLOATING_HEIGHT, -1);

        // Example: top 120 and left 40 set the topSpacer height to 120 and the leftSpacer width to
        // 40. If either is -1, both spacers keep their layout sizes.
        if (left != -1 && top != -1) {
            View topSpacer = findViewById(R.id.topSpacer);
            ViewGroup.LayoutParams layoutParams = topSpacer.getLayoutParams();
            layoutParams.height = top;
            topSpacer.setLayoutParams(layoutParams);

            View leftSpacer = findViewById(R.id.leftSpacer);
            layoutParams = leftSpacer.getLayoutParams();
            layoutParams.width = left;
            leftSpacer.setLayoutParams(layoutParams);
        }

        // Set the size of the primary container
        Point dp = Utils.getScreenSize();
        RelativeLayout mainContainer = (RelativeLayout)findViewById(R.id.main_container);
        ViewGroup.LayoutParams mainContainerParams = mainContainer.getLayoutParams();
        mainContainerParams.width = dp.x;
        int statusBarHeight = Utils.getStatusBarHeight();
        // The height leaves out the status bar: a 1080×1920 screen with a 72 px bar gives
        // 1080×1848.
        mainContainerParams.height = dp.y - statusBarHeight;

        // Set the size of the inner container.  Also allow the user a way to back out if they
        // touch outside this panel.
        mainContainer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout fragmentContainer = (FrameLayout)findViewById(R.id.fragmentContainer);
        ViewGroup.LayoutParams fragmentContainerParams = fragmentContainer.getLayoutParams();
        // If either dimension is missing, both fall back to the screen size; a width of 600 with
        // no height gives dp.x by dp.y.
        if (width == -1 || height == -1) {
            fragmentContainerParams.width = dp.x;
            fragmentContainerParams.height = dp.y;
        }
        else {
            fragmentContainerParams.width = width;
            fragmentContainerParams.height = height;
        }
        fragmentContainer.setLayoutParams(fragmentContainerParams);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        // After recreation the FragmentManager restores the existing fragment, so createFragment
        // runs only the first time.
        if (fragment == null) {
            fragment = createFragment();
            if (fragment == null)
                return;
            fm.beginTransaction()
                    .add(R.id.fragmentContainer, fragment)
                    .commit();
        }
    }

    // Override this to provide a different layout
    protected int getLayoutResId() {
        // Any replacement layout must contain topSpacer, leftSpacer, a RelativeLayout
        // main_container and a FrameLayout fragmentContainer.
        return R.layout.floating_activity_fragment;
    }

}
