package tv.wizzard.podcastapp.Managers;

import java.util.Date;

import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Lazy singleton without synchronisation.
 */
public class CategoryManager {

    private static CategoryManager sCategoryManager;

    private CategoryManager() {}

    public static CategoryManager get() {
        if (sCategoryManager == null) {
            sCategoryManager = new CategoryManager();
        }
        return sCategoryManager;
    }

    public long updateCategory(Category cat){
        return PodcastAppDatabaseHelper.get().updateCategory(cat);
    }

    // Returns a single category, from its id
    public Category getCategory(long catId) {
        CategoryDatabase.CategoryCursor cursor = PodcastAppDatabaseHelper.get().queryCategory(catId);
        // Returns null when no category has the id.
        cursor.moveToFirst();
        // If you got a row, get a category
        Category cat = null;
        if (!cursor.isAfterLast()){
            cat = cursor.getCategory();
        }
        cursor.close();
        return cat;
    }

    // Returns a Cursor over the categories not updated since the cutoff
    public CategoryDatabase.CategoryCursor queryUnupdatedCategories(Date cutoff) {
        return PodcastAppDatabaseHelper.get().queryUnupdatedCategories(cutoff);
    }

    // Returns a Cursor over all categories
    public CategoryDatabase.CategoryCursor queryCategories() {
        return PodcastAppDatabaseHelper.get().queryCategories();
    }

    public boolean removeCategory(long catId){
        return PodcastAppDatabaseHelper.get().removeCategory(catId);
    }

}
