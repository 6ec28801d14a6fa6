package tv.wizzard.podcastapp.Views;

import android.os.Bundle;

import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;

//
// Fragment to display list of items
//
public class ItemListFragment extends ItemListMainFragment {
    private static final String ALLOW_REORDER = "tv.wizzard.podcastapp.allow_reorder";
    private boolean mAllowReorder = false; // allow reordering

    //=============================================================================================
    // newInstance
    //=============================================================================================
    public static ItemListFragment newInstance (ListDescriptor list, boolean allowReorder){
        // Pass the list and reorder flag through the arguments bundle so they survive the fragment
        // being recreated by the system.
        ItemListFragment fragment = new ItemListFragment();
        // Create the arguments bundle
        Bundle args = new Bundle();
        // Save list to bundle and add bundle to fragment.
        args.putParcelable("tv.wizzard.podcastapp.fragment_user_object", list);
        // Read back in getLayoutResId; when absent the field default of false picks the plain
        // layout.
        args.putBoolean(ALLOW_REORDER, allowReorder);

        fragment.setArguments(args);
        return fragment;
    }

    /*
     *    return the layout, depending on whether reordering is allowed
     */
    @Override
    protected int getLayoutResId() {
        // Determine if reorder should take place or not
        boolean allowReorder = getArguments().getBoolean(ALLOW_REORDER, mAllowReorder);

        // The reorder layout is used only when the caller asked for it in newInstance.
        if (allowReorder)
            return R.layout.fragment_list_reorder;
        else
            return R.layout.fragment_list;
    }
}
