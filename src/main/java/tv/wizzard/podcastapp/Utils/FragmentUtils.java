package tv.wizzard.podcastapp.Utils;

import androidx.fragment.app.Fragment;

/**
 * Finds who a fragment reports to: its parent fragment if it has one, else its activity.
 */
public class FragmentUtils {

    /**
     * Returns the parent fragment if it implements callbackInterface, else the activity if that
     * does, else null. With a null callbackInterface any parent counts, so the result is the
     * parent fragment, or else the activity.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getParent(Fragment frag, Class<T> callbackInterface) {
        Fragment parentFragment = frag.getParentFragment();
        if (parentFragment != null && (callbackInterface == null || callbackInterface.isInstance(parentFragment)))
            return (T) parentFragment;
        Object activity = frag.getActivity();
        if (activity != null && (callbackInterface == null || callbackInterface.isInstance(activity)))
            return (T) activity;
        return null;
    }
}
