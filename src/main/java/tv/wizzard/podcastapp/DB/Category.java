/*
 * Plain data holder for one catalog category, with no logic of its own. Only the cat id is fixed
 * at construction; the name, count, image URL, timestamp and local row id are all set afterward
 * through setters.
 */
package tv.wizzard.podcastapp.DB;

import java.util.Date;

/**
 * A catalog category, keyed by the server's cat id; the local row id stays -1 until read back from
 * the table.
 */
public class Category {
    private long mId = -1;
    private long mCatId;
    private String mName;
    private int mCount;
    private String mImageUrl;
    private Date mTimeStamp;

    public Category(long catId) {
        mCatId = catId;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getCatId() {
        return mCatId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    public void setImageUrl(String imageUrl) {
        mImageUrl = imageUrl;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date timeStamp) {
        mTimeStamp = timeStamp;
    }
}
