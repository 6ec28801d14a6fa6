package tv.wizzard.podcastapp.MainViews;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. A host activity that can show an image full size implements
 * setMaximizeImage, and detail fragments hand it their image view.
 */
public class LibsynFragment extends Fragment {

    public interface setMaximizeImage {
        void onSetMaximizeImage(ImageView imageView);
    }
}
