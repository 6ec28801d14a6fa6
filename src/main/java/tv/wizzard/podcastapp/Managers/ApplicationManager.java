/*
 * Gives shared, lazily created access to the single application record stored in the database.
 * Reads build an Application from the first row of a query and close the cursor. Writes go
 * straight to the database helper.
 */
package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.ApplicationDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

public class ApplicationManager {

    private static ApplicationManager sApplicationManager;

    /**
     * The private constructor makes get() the only way to obtain the instance.
     */
    private ApplicationManager() {}

    public static ApplicationManager get() {
        if (sApplicationManager == null) {
            sApplicationManager = new ApplicationManager();
        }
        return sApplicationManager;
    }

    public long updateApplication(Application app){
        return PodcastAppDatabaseHelper.get().updateApplication(app);
    }

    // Returns a single Application, built from a DB cursor
    public Application getApplication() {
        ApplicationDatabase.AppCursor cursor = PodcastAppDatabaseHelper.get().queryApplication();
        // Only the first row is used. Any further rows are ignored.
        cursor.moveToFirst();
        // If you got a row, get an application
        Application app = null;
        // An empty table gives null, which callers such as the contact and share screens then use
        // directly.
        if (!cursor.isAfterLast()){
            app = cursor.getApp();
        }
        cursor.close();
        return app;
    }

}
