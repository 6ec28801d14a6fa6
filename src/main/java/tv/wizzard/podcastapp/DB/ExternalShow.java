/*
 * Pairs a destination id with a feed URL for an external show. The destination id also serves as
 * its Libsyn id, and display order is not kept.
 */
package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

public class ExternalShow extends BaseDBElem {
    private long mDestId;
    private String mFeedUrl;

    public ExternalShow(long destId) {
        mDestId = destId;
    }

    /**
     * Returns the destination id, so it identifies this show wherever a Libsyn id is expected.
     */
    @Override
    public long getLibsynId() {
        return getDestId();
    }

    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor) { }

    public long getDestId() {
        return mDestId;
    }

    public String getFeedUrl() {
        return mFeedUrl;
    }

    public void setFeedUrl(String mFeedUrl) {
        this.mFeedUrl = mFeedUrl;
    }
}
