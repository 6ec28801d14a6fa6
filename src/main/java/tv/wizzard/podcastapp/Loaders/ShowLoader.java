/*
 * Fetches one show through ShowManager in the background and caches it, so a restarted loader
 * hands the cached show back at once; it queries again when content has changed or nothing is
 * cached, and a reset drops the cache.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.ShowManager;

/**
 * Loads one show by its dest id off the main thread; the result is null while the show is not
 * stored yet.
 */
public class ShowLoader extends AsyncTaskLoader<Show> {
    private long mDestId;
    private Show mShow;

    public ShowLoader(Context context, long destId) {
        super(context);
        mDestId = destId;
    }

    @Override
    public Show loadInBackground() {
        return ShowManager.get().getShow(mDestId);
    }

    @Override
    public void deliverResult(Show data) {
        mShow = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mShow != null) {
            deliverResult(mShow);
        }
        // A null cache means the show may have been stored since the last try, so it is queried
        // again.
        if (takeContentChanged() || mShow == null) {
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        super.onReset();
        onStopLoading();
        mShow = null;
    }
}
