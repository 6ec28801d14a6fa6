/*
 * Base for parcelable descriptors that tell the main list screen which items to show and how its
 * menu behaves. The type code, destination id, restoring flag and last selected id are the shared
 * state; subclasses supply menu, refresh and filter behavior.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import tv.wizzard.podcastapp.MainViews.ListMainFragment;

public abstract class LibsynListDescriptor implements Parcelable {

    // NOTE: These are stored in the bundle, so they MUST NOT CHANGE 'casually'
    public static final int TYPE_EPISODES = 0;
    public static final int TYPE_FAVORITES = 1;
    public static final int TYPE_DOWNLOADS = 2;
    public static final int TYPE_ALERTS = 3;
    public static final int TYPE_PLAYLISTS = 4;
    public static final int TYPE_CATEGORY = 5;
    public static final int TYPE_CATEGORY_LIST = 6;

    public static final int TYPE_PLAYLIST_DETAIL_OFFSET = 1000;

    /**
     * One of the TYPE_* codes; subclasses set it in a constructor or read it back from a Parcel.
     */
    protected int mType;
    /**
     * Destination id that scopes the list; stays 0 until setDestId is called.
     */
    protected long mDestId = 0;
    /**
     * Stored and returned as given; this class never reads it itself.
     */
    protected boolean mIsRestoring;
    protected long mLastSelectedLibsynId;

    public int getType() {
        return mType;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) { mDestId = destId; }

    public boolean isRestoring() { return mIsRestoring; }

    public void setRestoring(boolean state) { mIsRestoring = state; }

    public long getLastSelectedLibsynId() { return mLastSelectedLibsynId; }

    public void setLastSelectedLibsynId(long state) { mLastSelectedLibsynId = state; }

    public abstract boolean hasOptionsMenu();
    public abstract boolean isRefreshable();
    public abstract void onOptionsItemSelected(Activity act, MenuItem item);
    public abstract boolean isFiltered();
    public abstract void defineMenu(Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onActionToggledListener);
}
