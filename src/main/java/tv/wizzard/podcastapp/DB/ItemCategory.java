/*
 * Category row with a database id and a name that may contain HTML, shown through getDecodedName;
 * it sits in the same list element type as other records but ignores display ordering.
 */
package tv.wizzard.podcastapp.DB;

import android.os.Build;
import android.text.Html;

import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;

public class ItemCategory extends BaseDBElem {
    private long mId;
    private String mName;

    public ItemCategory(long rowId) {
        mId = rowId;
    }

    @Override
    public long getLibsynId() {
        return getId();
    }

    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor)
    {
        // do nothing.
    }


    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    /**
     * Turns HTML markup and entities in the stored name into plain text. On API N and above, the
     * flagged overload with legacy mode is used; below that, the older single-argument call is
     * used.
     */
    public String getDecodedName() {
        String decodedName;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            decodedName = Html.fromHtml(mName, Html.FROM_HTML_MODE_LEGACY).toString();
        } else {
            //noinspection deprecation
            decodedName = Html.fromHtml(mName).toString();
        }
        return decodedName;
    }


    public void setName(String name) {
        mName = name;
    }
}
