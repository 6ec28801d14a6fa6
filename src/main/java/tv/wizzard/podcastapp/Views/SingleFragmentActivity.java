/*
 * Base activity that shows one fragment from createFragment in fragmentContainer, optionally with
 * a now-playing panel inside a sliding layout. onCreate sets the layout, hands the background
 * image view to BgImageManager, and adds fragments only when the container has none yet. When the
 * now-playing fragment reports a cancel, the sliding panel is shrunk to zero height and collapsed.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public abstract class SingleFragmentActivity extends LibsynActionBarActivity
        implements NowPlayingFragment.OnNowPlayingCancelledListener {
    public static final String SINGLE_FRAGMENT_ELEM_ID = "tv.wizzard.podcastapp.elem_id";
    private SlidingUpPanelLayout mSlidingLayout;


    @Override
    public void onNowPlayingCancelled() {
        // A height of 0 hides the panel's peek strip, and collapsing keeps the panel from staying
        // open.
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    protected abstract Fragment createFragment();

    protected int getLayoutResId() {
        return R.layout.activity_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutResId());

        FragmentManager fm = getSupportFragmentManager();
        // After recreation the FragmentManager restores the previous fragment, so finding one here
        // means nothing new is added.
        Fragment fragment = fm.findFragmentById(R.id.fragmentContainer);

        LibsynImageView backgroundView = (LibsynImageView) findViewById(R.id.backgroundImage);
        BgImageManager.get().setImageView(backgroundView);

        // After recreation the now-playing fragment is the restored one; the panel is wired to it
        // either way.
        NowPlayingFragment nowPlaying = (NowPlayingFragment) fm.findFragmentById(R.id.nowPlayingContainer);
        if(fragment == null) {
            fragment = createFragment();
            // A subclass may return null, and then the container stays empty and nothing else is
            // set up.
            if(fragment == null) {
                return;
            }
            if(findViewById(R.id.nowPlayingContainer) != null) {
                nowPlaying = new NowPlayingFragment();

                // Both fragments go in one transaction, so they are added together.
                fm.beginTransaction()
                        .add(R.id.fragmentContainer, fragment)
                        .add(R.id.nowPlayingContainer, nowPlaying)
                        .commit();
            } else {
                fm.beginTransaction()
                        .add(R.id.fragmentContainer, fragment)
                        .commit();
            }
        }

        final NowPlayingFragment nowPlayingFragment = nowPlaying;
        mSlidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        if(nowPlayingFragment != null && mSlidingLayout != null) {
            // Only expand and collapse are forwarded to the now-playing fragment; slide,
            // anchor and hide events are ignored.
            mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }

                @Override
                public void onPanelExpanded(View panel) {
                    nowPlayingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    nowPlayingFragment.collapsed();
                }

                @Override
                public void onPanelAnchored(View panel) {

                }

                @Override
                public void onPanelHidden(View panel) {

                }
            });
        }
    }
}
