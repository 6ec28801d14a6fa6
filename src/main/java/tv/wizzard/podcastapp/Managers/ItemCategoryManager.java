package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.PodcastAppDatabaseHelper;

/**
 * Lazy singleton without synchronisation over the episodes' categories.
 */
public class ItemCategoryManager {

    private static ItemCategoryManager sItemCategoryManager;

    private ItemCategoryManager() {}

    public static ItemCategoryManager get() {
        if (sItemCategoryManager == null) {
            sItemCategoryManager = new ItemCategoryManager();
        }
        return sItemCategoryManager;
    }

    // Returns a Cursor over the category with this name, empty when there is none
    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategoryByName(String name) {
        return PodcastAppDatabaseHelper.get().queryCategoryByName(name);
    }

    public long updateItemCategory(ItemCategory itemCategory) {
        return PodcastAppDatabaseHelper.get().updateItemCategory(itemCategory);
    }

    // Returns a Cursor over the categories in use
    public ItemCategoryDatabase.ItemCategoryCursor queryItemCategories() {
        return PodcastAppDatabaseHelper.get().queryItemCategories();
    }

    public int countItemCategories() {
        return PodcastAppDatabaseHelper.get().countItemCatagories();
    }

    public boolean removeItemCategory(long categoryId) {
        return PodcastAppDatabaseHelper.get().removeItemCategory(categoryId);
    }
}
