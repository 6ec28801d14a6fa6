/*
 * Holds one row of the external_item table: an item id, plus an optional GUID, description and
 * title. ExternalItemDatabase builds it from a cursor and persists it. The item id doubles as the
 * Libsyn id, and display order is ignored.
 */
package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

public class ExternalItem  extends BaseDBElem {

    private String mGuid;
    private String mItemDescription;
    private String mTitle;
    private long mItemId;

    public ExternalItem(long itemId) {
        mItemId = itemId;
    }

    /**
     * Reports the item id as the Libsyn id, so both getters return the same value.
     */
    @Override
    public long getLibsynId() {
        return getItemId();
    }

    /**
     * Does nothing, because no display order is stored for these items.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor) { }

    public long getItemId() {
        return mItemId;
    }

    public String getGuid() {
        return mGuid;
    }

    public void setGuid(String mGuid) {
        this.mGuid = mGuid;
    }

    public String getItemDescription() {
        return mItemDescription;
    }

    public void setItemDescription(String mItemDescription) {
        this.mItemDescription = mItemDescription;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }
}
