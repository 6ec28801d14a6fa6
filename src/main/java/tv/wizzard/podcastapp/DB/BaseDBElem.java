package tv.wizzard.podcastapp.DB;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

/**
 * A stored record that can stand in a list: it has the id lists select it by, and it can take a
 * new place in the list's order.
 */
public abstract class BaseDBElem {
    public abstract long getLibsynId();

    public abstract void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor);
}
