/*
 * Detail screen for a text item. It reuses the item detail fragment, picks a layout by the host
 * activity, marks the item played once its page is shown and hides the play button. It
 * also passes the item image to a host activity that implements setMaximizeImage.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;

public class TextItemDetailFragment extends ItemDetailFragment{
    private static final String TAG = "TextItemDetailFragment";

    public TextItemDetailFragment(){}

    @Override
    protected int getLayoutResId() {
        int layout = R.layout.fragment_audio_item_detail;
        // Inside CatalogMainActivity the shared audio detail layout is used, and any other host
        // gets the single-fragment variant.
        if(!(getActivity() instanceof CatalogMainActivity))
            layout = R.layout.fragment_audio_item_detail_singlefrag;

        return layout;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        if(getActivity() instanceof LibsynFragment.setMaximizeImage) {
            LibsynFragment.setMaximizeImage maxImageListener = (LibsynFragment.setMaximizeImage)getActivity();
            maxImageListener.onSetMaximizeImage(mImageView);
        }

        //turn off the play button
        LibsynPlayButton mPlayItemButton = (LibsynPlayButton)view.findViewById(R.id.playImageButton);
        // The play button is looked up by id and hidden only if the layout has one.
        if(mPlayItemButton != null)
            mPlayItemButton.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The pager creates the pages beside the shown one too, so only a visible page counts as
        // read.
        if (getUserVisibleHint())
            markPlayed();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed())
            markPlayed();
    }

    private void markPlayed() {
        //Mark as read now
        mItem.setPlayed(true);
        // Saving through ItemManager stores the played flag.
        ItemManager.get().updateItem(mItem);
    }

    @Override
    protected void updateStaticWidgets() {
        super.updateStaticWidgets();
    }
    protected void updateDynamicWidgets() {
        super.updateDynamicWidgets();
    }
    protected String getFragmentTitleText() {
        // The title text given to the base detail fragment.
        return "Text";
    }
}
