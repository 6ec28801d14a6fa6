/*
 * Landscape fullscreen host of VideoFullscreenFragment, opened from a video episode's play button
 * with the item id and, optionally, the list it came from.
 */
package tv.wizzard.podcastapp.Views;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.R;

public class VideoFullscreenActivity extends SingleFragmentActivity {
    @Override
    protected Fragment createFragment() {
        Object id = getIntent().getSerializableExtra(ItemDetailFragment.LIST_ELEMENT_ID);
        if (!(id instanceof Number))
            return null;

        VideoFullscreenFragment fragment = VideoFullscreenFragment.newInstance(((Number) id).longValue());
        if (getIntent().hasExtra(ItemDetailFragment.LIST_DESCRIPTOR))
            fragment.getArguments().putParcelable(ItemDetailFragment.LIST_DESCRIPTOR, getIntent().getParcelableExtra(ItemDetailFragment.LIST_DESCRIPTOR));
        return fragment;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_no_now_playing_fragment;
    }
}
