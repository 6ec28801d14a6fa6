/*
 * Episode record: it holds feed and download fields, and setDisplayOrder saves playlist order and
 * the item through the managers. Every bonus, PDF and wallpaper getter, and every remote playback
 * URI, goes through authBuildUrl, which removes any auth_token path segment and adds the current
 * login token when a user is logged in. The playback, download and bonus URIs point at local files
 * once mDownloaded holds a relative path. checkAlreadyDownloaded fills that path when the file
 * exists on disk, and first moves a file found under the legacy name into place. locked combines
 * the item's lockable flag with its show's authorization.
 */
package tv.wizzard.podcastapp.DB;

import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistOrderManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

public class Item extends BaseDBElem {
    /**
     * Starts at -1 until setId is called, which tells an item that has no assigned row id yet
     * apart from one that has.
     */
    private long mId = -1;
    private long mItemId;
    private long mDestId;
    private String mTitle;
    private String mBody;
    private String mBodyDirty;
    private String mUrl;
    private String mFileClass;
    private String mPermalink;
    private String mBgImage;
    private String mThumb;
    private String mBonus;
    private String mPdf;
    private String mWallpaper;
    private int mDuration;
    private int mFileSize;
    private boolean mStar;
    private boolean mAutoDownload;
    private String mDownloaded;
    private boolean mIsPlayed;
    private boolean mIsNew;
    private String mReleased;
    private Date mTimeStamp;
    private Date mUpdateTimestamp;
    private Date mSortDate;
    private Date mStarSortDate;
    private int mLastPlayed;
    private String mLowUrl;
    private int mLowDuration;
    private int mLowFileSize;
    private String mLowFileClass;
    private boolean mIsLockable;
    private boolean mIsPlaying;
    private long mItemCategoryId;
    private String mCommentUrl;

    private String mBonusFileClass;
    private String mBonusTitle;
    private String mBonusPdfTitle;
    private String mBonusWallpaperTitle;

    private static final String TAG = "Item";

    public Item(long itemId) {

        mItemId = itemId;
    }

    @Override
    public long getLibsynId() {
        return getItemId();
    }

    /**
     * Writes an order only for list descriptors with a positive playlist id, but always saves the
     * item through ItemManager. The cast fails for any LibsynListDescriptor that is not a
     * ListDescriptor.
     */
    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor)
    {
        ListDescriptor desc = (ListDescriptor) listDescriptor;

        long playlistId = desc.getPlaylistId();
        if(playlistId > 0) {
            PlaylistOrderManager.get().setOrderForEpisode(playlistId, getItemId(), displayOrder);
        }

        // update other DB fields of item if required
        ItemManager.get().updateItem(this);
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public long getItemId() {
        return mItemId;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long destId) {
        mDestId = destId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getBody() {
        return mBody;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public String getBodyDirty() {
        return mBodyDirty;
    }

    public void setBodyDirty(String bodyDirty) {
        mBodyDirty = bodyDirty;
    }

    public String getUrl() {
        return mUrl;
    }

    /**
     * Only the raw mUrl is kept; the token is added each time, so a login change shows up on the
     * next call.
     */
    public String getAuthUrl() {
        return authBuildUrl(mUrl);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getFileClass() {
        return mFileClass;
    }

    public void setFileClass(String fileClass) {
        mFileClass = fileClass;
    }

    public String getPermalink() {
        return mPermalink;
    }

    public void setPermalink(String permalink) {
        mPermalink = permalink;
    }

    public String getBgImage() {
        return mBgImage;
    }

    public void setBgImage(String bgImage) {
        mBgImage = bgImage;
    }

    public String getThumb() {
        return mThumb;
    }

    public void setThumb(String thumb) {
        mThumb = thumb;
    }

    public String getBonus() {
        return authBuildUrl(mBonus);
    }

    /**
     * Worked example: a stored "path/a.mp3/auth_token/OLD?x=1" first becomes "path/a.mp3?x=1".
     * When logged in with token T, it becomes "path/a.mp3/auth_token/T?x=1", because the segment
     * is inserted before the first "?". With no "?", "/auth_token/T" is appended at the end. When
     * logged out, the stripped URL is returned.
     */
    private String authBuildUrl(String in_str) {
        if (in_str == null)
            return null;

        // The token is one path segment: it ends at the next slash, at the query or at the end, so a
        // token this method appended to a URL that was stored is taken off too.
        String search_token = "/auth_token/[^/?]*";
        String replace_token = "/";

        String out_str = in_str.replaceFirst(search_token, "");

        if (LoginFragment.isLoggedIn()) {

            // If getting the token throws, out_str keeps its stripped form without a token.
            try {
                int token_idx = out_str.indexOf("?");
                if (token_idx != -1) {

                    StringBuilder b = new StringBuilder(out_str);
                    b.insert(token_idx, replace_token + "auth_token" + replace_token + LoginFragment.getLoginToken(getDestId()));

                    out_str = b.toString();
                } else {
                    // add login token to url
                    out_str += replace_token + "auth_token" + replace_token + LoginFragment.getLoginToken(getDestId());
                }
            } catch (Exception e) {

            }
        }
        return out_str;
    }

    public void setBonus(String bonus) {
        mBonus = bonus;
    }

    public String getPdf() {
        return authBuildUrl(mPdf);
    }

    public void setPdf(String pdf) {
        mPdf = pdf;
    }

    public String getWallpaper() {
        return authBuildUrl(mWallpaper);
    }

    public void setWallpaper(String wallpaper) {
        mWallpaper = wallpaper;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * A duration of 0 is replaced by the default, while negative values are stored as given.
     */
    public void setDuration(int duration) {
        if (duration == 0)
            // use 2 hours as default
            mDuration = 7200;
        else
            mDuration = duration;
    }

    public int getFileSize() {
        return mFileSize;
    }

    public void setFileSize(int fileSize) {
        mFileSize = fileSize;
    }

    public boolean isStar() {
        return mStar;
    }

    public void setStar(boolean star) {
        mStar = star;
    }

    public String getDownloaded() {
        return mDownloaded;
    }

    public void setDownloaded(String downloaded) {
        mDownloaded = downloaded;
    }

    public String getReleased() {
        return mReleased;
    }

    public void setReleased(String released) {
        mReleased = released;
    }

    public Date getTimeStamp() {
        return mTimeStamp;
    }

    public void setTimeStamp(Date date) {
        mTimeStamp = date;
    }

    public int getLastPlayed() {
        return mLastPlayed;
    }

    public void setLastPlayed(int time) {
        mLastPlayed = time;
    }


    public String getLowUrl() {
        return mLowUrl;
    }

    public void setLowUrl(String url) {
        mLowUrl = url;
    }

    public int getLowDuration() {
        return mLowDuration;
    }

    public void setLowDuration(int duration) {
        mLowDuration = duration;
    }

    public int getLowFileSize() {
        return mLowFileSize;
    }

    public void setLowFileSize(int size) {
        mLowFileSize = size;
    }

    public String getLowFileClass() {
        return mLowFileClass;
    }

    public void setLowFileClass(String fileClass) {
        mLowFileClass = fileClass;
    }

    public Date getUpdateTimestamp() {
        return mUpdateTimestamp;
    }

    public void setUpdateTimestamp(Date updateTimestamp) {
        mUpdateTimestamp = updateTimestamp;
    }

    public boolean isPlayed() {
        return mIsPlayed;
    }

    /**
     * Marking played or unplayed always clears the new flag as well.
     */
    public void setPlayed(boolean isPlayed) {

        mIsNew = false;

        mIsPlayed = isPlayed;
    }

    public Date getSortDate() {
        return mSortDate;
    }

    public void setSortDate(Date sortDate) {
        mSortDate = sortDate;
    }

    public Date getStarSortDate() {
        return mStarSortDate;
    }

    public void setStarSortDate(Date sortDate) {
        mStarSortDate = sortDate;
    }

    public boolean isLockable() {
        return mIsLockable;
    }

    public void setLockable(boolean lockable) {
        mIsLockable = lockable;
    }

    public String getBonusFileClass() {
        return mBonusFileClass;
    }

    public void setBonusFileClass(String fileClass) {
        mBonusFileClass = fileClass;
    }

    public String getBonusTitle() {
        return mBonusTitle;
    }

    public void setBonusTitle(String title) {
        mBonusTitle = title;
    }

    public String getBonusPdfTitle() {
        return mBonusPdfTitle;
    }

    public void setBonusPdfTitle(String title) {
        mBonusPdfTitle = title;
    }

    public String getBonusWallpaperTitle() {
        return mBonusWallpaperTitle;
    }

    public void setBonusWallpaperTitle(String title) {
        mBonusWallpaperTitle = title;
    }

    public boolean isAutoDownload() {
        return mAutoDownload;
    }

    public void setAutoDownload(boolean autoDownload) {
        mAutoDownload = autoDownload;
    }

    public boolean isPlaying() {
        return mIsPlaying;
    }

    public void setIsPlaying(boolean isPlaying) {
        mIsPlaying = isPlaying;
    }

    public long getItemCategoryId() {
        return mItemCategoryId;
    }

    public void setItemCategoryId(long itemCategoryId) {
        mItemCategoryId = itemCategoryId;
    }

    public boolean isNew() {
        return mIsNew;
    }

    public void setIsNew(boolean isNew) {
        mIsNew = isNew;
    }

    public String getCommentUrl() {
        return mCommentUrl;
    }

    public void setCommentUrl(String commentUrl) {
        mCommentUrl = commentUrl;
    }

    /**
     * Sets mDownloaded to the relative path app_id/itemId/fileName when the file exists; for
     * example, app "abc", item 42 and file "ep.mp3" give "abc/42/ep.mp3". If nothing is found,
     * mDownloaded keeps its previous value. Any exception is logged and the status stays
     * unchanged.
     */
    public void checkAlreadyDownloaded(String app_id) {
        String file_name = null;
        try {
            String url = getUrl();
            file_name = Utils.getFileNameFromUrl(url, Utils.URL_TYPE.MASTER);

            // The first call passes true and its result is overwritten at once; the directory used
            // is the per-item one from the second call.
            File dir = Utils.getExternalDir(app_id, null, true);
            dir = Utils.getExternalDir(app_id, Long.toString(mItemId), false);
            File file = new File(dir, file_name);

            // check for old filename style and migrate
            String legacy_file_name = Utils.getLegacyFileNameFromUrl(url);
            // Migration runs before the existence check, so a file moved here counts as downloaded
            // in the same call.
            checkMigrateOldDownload(app_id, legacy_file_name, dir, file);

            if (file.exists()) {
                String local_path = app_id + "/" + Long.toString(mItemId) + "/" + file_name;
                setDownloaded(local_path);
            }

        } catch (Exception e) {
            Log.e(TAG, "Unable to get downloaded status for url [" + getUrl() + "] with fname [" + file_name + "]");
        }
    }

    /**
     * Looks for legacy_file_name directly under the app_id folder in external storage root and
     * renames it to the per-item file. The target directory is created one level deep if needed.
     * The results of mkdir and renameTo are not checked.
     */
    private void checkMigrateOldDownload(String app_id, String legacy_file_name, File dir, File file) {
        // move old download to new style file name and directory

        String file_str = Environment.getExternalStorageDirectory() + "/" + app_id;
        File legacyParentFile = new File(file_str);
        File legacyFile = new File(legacyParentFile, legacy_file_name);

        if (legacyFile.exists()) {

            if (!dir.exists()) {
                dir.mkdir();
            }
            legacyFile.renameTo(file);
        }
    }

    /**
     * A downloaded bonus is looked up in the same folder as the main download: the parent path of
     * mDownloaded joined with the bonus file name. When nothing is downloaded, it uses the
     * tokenized remote URL.
     */
    public Uri getBonusPlaybackUri() {
        if (!Utils.empty(mDownloaded)) {

            String bonus_file_name = Utils.getFileNameFromUrl(getBonus(), Utils.URL_TYPE.BONUS);

            String parentPath = Utils.getPathNameFromUrl(mDownloaded);

            File dir = Utils.getExternalDir(null, null, false);

            File file = new File(dir, parentPath + "/" + bonus_file_name);

            return Uri.fromFile(file);
        } else {
            return Uri.parse(getBonus());
        }
    }

    /**
     * Same lookup as the bonus URI, using the wallpaper URL and file type.
     */
    public Uri getBonusWallpaperUri() {
        if (!Utils.empty(mDownloaded)) {

            String wallpaper_file_name = Utils.getFileNameFromUrl(getWallpaper(), Utils.URL_TYPE.WALLPAPER);

            String parentPath = Utils.getPathNameFromUrl(mDownloaded);

            File dir = Utils.getExternalDir(null, null, false);

            File file = new File(dir, parentPath + "/" + wallpaper_file_name);

            return Uri.fromFile(file);
        } else {
            return Uri.parse(getWallpaper());
        }
    }

    public Uri getPlaybackUri() {
        return getPlaybackUri(false);
    }

    /**
     * A local file wins whenever mDownloaded is set, even when forceOriginalDownload is true.
     */
    private Uri getPlaybackUri(boolean forceOriginalDownload) {
        if (!Utils.empty(mDownloaded)) {

            File dir = Utils.getExternalDir(null, null, false);

            // old dir
            File file = new File(dir, mDownloaded);
            // If the file is missing from the default directory, each app external files directory
            // is tried in turn. When none has it, the URI points at the last candidate path and
            // not at a remote URL.
            if (!file.exists()) {
                // Get all external storage paths
                File[] dirs = LibsynApp.getContext().getExternalFilesDirs(null);

                try {
                    for (File p : dirs) {
                        dir = p;
                        file = new File(dir, mDownloaded);
                        if (file.exists()) {
                            break;
                        }
                    }
                } catch (Exception e) {

                }
            }

            return Uri.fromFile(file);
        } else {

            // Remote playback uses the master URL when the high-quality preference is on or the
            // original is forced, otherwise the low URL. Both get the current token through
            // authBuildUrl.
            boolean useHigh = Utils.readBooleanPreference("libsynHighQuality") || forceOriginalDownload;

            return Uri.parse(authBuildUrl(useHigh ? getUrl() : getLowUrl()));
        }
    }

    public Uri getDownloadUri() {
        return getPlaybackUri(true);
    }

    /**
     * Returns false when the item's show can't be found, so items with no show are never reported
     * locked.
     */
    public boolean locked() {
        boolean isLocked = false;

        Show show = ShowManager.get().getShow(getDestId());
        if(show != null) {
            isLocked = isLockable() && !show.isAuthorized();
        }

        return isLocked;
    }
}
