package tv.wizzard.podcastapp.CatalogViews;

import androidx.fragment.app.Fragment;

import tv.wizzard.podcastapp.Views.SingleFragmentActivity;

/**
 * Pages through one catalog category ("See all"). The category id arrives as the elem_id extra and
 * is handed to the fragment as its category_id argument.
 */
public class CatalogShowRecyclerFragmentActivity extends SingleFragmentActivity {

    @Override
    protected Fragment createFragment() {
        return CatalogShowRecyclerFragment.newInstance(getIntent().getLongExtra(SINGLE_FRAGMENT_ELEM_ID, 0));
    }
}
