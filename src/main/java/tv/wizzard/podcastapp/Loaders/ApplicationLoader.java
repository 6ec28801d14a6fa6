/*
 * Loads the application record through ApplicationManager on a background thread and caches it, so
 * a restarted loader hands back the cached record at once.
 */
package tv.wizzard.podcastapp.Loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.Managers.ApplicationManager;

/**
 * Loads the catalog's application record off the main thread; the result is null while it is not
 * stored yet.
 */
public class ApplicationLoader extends AsyncTaskLoader<Application> {
    private Application mApplication;

    public ApplicationLoader(Context context) {
        super(context);
    }

    @Override
    public Application loadInBackground() {
        return ApplicationManager.get().getApplication();
    }

    @Override
    public void deliverResult(Application data) {
        mApplication = data;
        // While the loader is stopped, the result is only cached; onStartLoading delivers it
        // later.
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStartLoading() {
        if (mApplication != null) {
            deliverResult(mApplication);
        }
        // A null cache means nothing has loaded yet or the record was absent, so each start loads
        // again until one is found.
        if (takeContentChanged() || mApplication == null) {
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
        // Drops the cache so the next start loads fresh.
        mApplication = null;
    }
}
