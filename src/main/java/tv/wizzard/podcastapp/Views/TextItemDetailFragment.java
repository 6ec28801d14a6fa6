/*
 * Detail screen for a text item. It reuses the item detail fragment, picks a layout by the host
 * activity, marks the item played as soon as its view is created and hides the play button. It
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

        //Mark as read now
        mItem.setPlayed(true);
        // Saving through ItemManager stores the played flag, and this runs each time the view is
        // created.
        ItemManager.get().updateItem(mItem);

        //turn off the play button
        LibsynPlayButton mPlayItemButton = (LibsynPlayButton)view.findViewById(R.id.playImageButton);
        // The play button is looked up by id and hidden only if the layout has one.
        if(mPlayItemButton != null)
            mPlayItemButton.setVisibility(View.GONE);

        return view;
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
