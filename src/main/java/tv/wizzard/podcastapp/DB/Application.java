/*
 * Data object for the application row: a background URL, a category flag and a show sort, along
 * with the inherited fields that ApplicationDatabase also fills.
 */
package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

public class Application extends BaseContactElem {

    private boolean mEnableCategories;
    private String bgUrl;
    private String mShowSort;

    /**
     * The id stays -1 until a row id is set, as ApplicationDatabase.updateApplication does after
     * saving.
     */
    public Application() {
        mId = -1;
    }

    public Application(long id) {
        mId = id;
    }

    public void setBgUrl(String bgUrl) { this.bgUrl = bgUrl; }
    public String getBgUrl() { return bgUrl; }

    public boolean getEnableCategories() { return mEnableCategories; }
    public void setEnableCategories(boolean enableCategories) { mEnableCategories = enableCategories; }

    public String getShowSort() { return mShowSort; }

    public void setShowSort(String showSort) { mShowSort = showSort; }

    /**
     * Always returns 0, and setDisplayOrder below ignores both of its arguments.
     */
    @Override
    public long getLibsynId() { return 0; }

    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor) { }
}
