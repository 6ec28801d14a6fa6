/*
 * Carries one show's stored fields and the actions that change its place in My Shows. Most members
 * are plain getters and setters. The logic lies in the derived checks, which combine the media
 * flags, the authorized flag and the is_private string resource, and in installShow and
 * uninstallShow. Those two write the install position both on this object and through ShowManager,
 * update the show's playlists, alert subscription and backend record, and end with a
 * DB_SHOW_UPDATED broadcast carrying the destination id, which screens such as the catalog detail
 * use to refresh.
 */
package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.Extra;
import tv.wizzard.podcastapp.MainViews.ExtraBonus;
import tv.wizzard.podcastapp.MainViews.ExtraPdf;
import tv.wizzard.podcastapp.MainViews.ExtraWallpaper;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * One show, keyed by its destination id. The install position is -1 until the show is added to
 * My Shows; 0 and above are installed shows in their order.
 */
public class Show extends BaseContactElem {
    /**
     * Fixed at construction with no setter; getLibsynId returns it, so lists select shows by
     * destination id.
     */
    private long mDestId;
    private String mAppId;
    private String mArchivesState;
    private int mSelectedPosition;
    private int mThumbnail;
    private Date mLastUpdated;
    private String mSplashUrl;
    private String mIconUrl;
    private String mBgUrl;
    /**
     * Defaults to -1 until setPosition is called.
     */
    private int mPosition = -1;
    private int mInstallPosition = -1;
    private String mProductId;
    private String mPurchaseRequestId;
    private Date mCutoffDate;
    private String mLastSearchTerm;
    private String mWallpaperUrl;
    private String mPdfUrl;
    private String mBonusUrl;
    private String mWallpaperTitle;
    private String mPdfTitle;
    private String mBonusTitle;
    private int mItemCount;
    private long mAppRowId;
    private String mDescription;
    private long mShowId;
    private String mItemsUrl;
    private String mSNSSubscriptionArn;
    /**
     * The four media flags feed hasMultipleMediaTypes; hasPremium feeds the Premium check.
     */
    private boolean mHasAudio;
    private boolean mHasVideo;
    private boolean mHasText;
    private boolean mHasPdf;
    private boolean mHasBonus;
    private boolean mHasPremium;
    /**
     * When true, hasPremiumNotAutologinOrPrivate returns false, whatever the other flags hold.
     */
    private boolean mIsAuthorized;

    public Show(long destId) {
        mDestId = destId;
    }

    @Override
    public long getLibsynId() {
        return getDestId();
    }

    @Override
    public void setDisplayOrder(int displayOrder, LibsynListDescriptor listDescriptor) { }

    public long getDestId() {
        return mDestId;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        mAppId = appId;
    }

    public String getArchivesState() {
        return mArchivesState;
    }

    public void setArchivesState(String archivesState) {
        mArchivesState = archivesState;
    }

    public int getSelectedPosition() {
        return mSelectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        mSelectedPosition = selectedPosition;
    }

    public int getThumbnail() {
        return mThumbnail;
    }

    public void setThumbnail(int thumbnail) {
        mThumbnail = thumbnail;
    }

    public Date getLastUpdated() {
        return mLastUpdated;
    }

    public void setLastUpdated(Date lastUpdated) {
        mLastUpdated = lastUpdated;
    }

    public String getSplashUrl() {
        return mSplashUrl;
    }

    public void setSplashUrl(String splashUrl) {
        mSplashUrl = splashUrl;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getBgUrl() {
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        mBgUrl = bgUrl;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int position) {
        mPosition = position;
    }

    public int getInstallPosition() {
        return mInstallPosition;
    }

    public void setInstallPosition(int installPosition) {
        mInstallPosition = installPosition;
    }

    public String getProductId() {
        return mProductId;
    }

    public void setProductId(String productId) {
        mProductId = productId;
    }

    public String getPurchaseRequestId() {
        return mPurchaseRequestId;
    }

    public void setPurchaseRequestId(String purchaseRequestId) {
        mPurchaseRequestId = purchaseRequestId;
    }

    public Date getCutoffDate() {
        return mCutoffDate;
    }

    public void setCutoffDate(Date cutoffDate) {
        mCutoffDate = cutoffDate;
    }

    public String getLastSearchTerm() {
        return mLastSearchTerm;
    }

    public void setLastSearchTerm(String lastSearchTerm) {
        mLastSearchTerm = lastSearchTerm;
    }

    public String getWallpaperUrl() {
        return mWallpaperUrl;
    }

    public void setWallpaperUrl(String wallpaperUrl) {
        mWallpaperUrl = wallpaperUrl;
    }

    public String getPdfUrl() {
        return mPdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        mPdfUrl = pdfUrl;
    }

    public String getBonusUrl() {
        return mBonusUrl;
    }

    public void setBonusUrl(String bonusUrl) {
        mBonusUrl = bonusUrl;
    }

    public String getWallpaperTitle() {
        return mWallpaperTitle;
    }

    public void setWallpaperTitle(String wallpaperTitle) {
        mWallpaperTitle = wallpaperTitle;
    }

    public String getPdfTitle() {
        return mPdfTitle;
    }

    public void setPdfTitle(String pdfTitle) {
        mPdfTitle = pdfTitle;
    }

    public String getBonusTitle() {
        return mBonusTitle;
    }

    public void setBonusTitle(String bonusTitle) {
        mBonusTitle = bonusTitle;
    }

    public int getItemCount() {
        return mItemCount;
    }

    public void setItemCount(int itemCount) {
        mItemCount = itemCount;
    }

    public long getAppRowId() {
        return mAppRowId;
    }

    public void setAppRowId(long appRowId) {
        mAppRowId = appRowId;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public long getShowId() {
        return mShowId;
    }

    public void setShowId(long showId) {
        mShowId = showId;
    }

    public String getItemsUrl() {
        return mItemsUrl;
    }

    public void setItemsUrl(String itemsUrl) {
        mItemsUrl = itemsUrl;
    }

    public String getSNSSubscriptionArn() {
        return mSNSSubscriptionArn;
    }

    public void setSNSSubscriptionArn(String sNSSubscriptionArn) {
        mSNSSubscriptionArn = sNSSubscriptionArn;
    }

    public boolean hasAudio() {
        return mHasAudio;
    }

    public void setHasAudio(boolean hasAudio) {
        mHasAudio = hasAudio;
    }

    public boolean hasVideo() {
        return mHasVideo;
    }

    public void setHasVideo(boolean hasVideo) {
        mHasVideo = hasVideo;
    }

    public boolean hasText() {
        return mHasText;
    }

    public void setHasText(boolean hasText) {
        mHasText = hasText;
    }

    public boolean hasPdf() {
        return mHasPdf;
    }

    public void setHasPdf(boolean hasPdf) {
        mHasPdf = hasPdf;
    }

    public boolean hasBonus() {
        return mHasBonus;
    }

    public void setHasBonus(boolean hasBonus) {
        mHasBonus = hasBonus;
    }

    public boolean hasPremium() {
        return mHasPremium;
    }

    public void setHasPremium(boolean hasPremium) {
        mHasPremium = hasPremium;
    }

    public boolean isAuthorized() {
        return mIsAuthorized;
    }

    public void setIsAuthorized(boolean isAuthorized) {
        mIsAuthorized = isAuthorized;
    }

    public boolean hasContact() {
        // Both lists come from BaseContactElem; an empty list makes the check false.
        return !getContactItems().isEmpty();
    }

    public boolean hasShare() {
        return !getShareItems().isEmpty();
    }

    public boolean hasExtras() {
        // Builds the whole extras list just to test it, so the answer follows the same URL rules
        // as getExtras.
        return !getExtras().isEmpty();
    }

    /**
     * The show's wallpaper, PDF and bonus extras, each present when its URL is set.
     */
    public ArrayList<Extra> getExtras() {
        ArrayList<Extra> extras = new ArrayList<Extra>();
        // The order is fixed: wallpaper, then PDF, then bonus. With only a PDF URL and a bonus URL
        // set, the list holds an ExtraPdf followed by an ExtraBonus. A new list is built on every
        // call.
        if (!Utils.empty(getWallpaperUrl()))
            extras.add(new ExtraWallpaper(getWallpaperTitle(), this));
        if (!Utils.empty(getPdfUrl()))
            extras.add(new ExtraPdf(getPdfTitle(), this));
        if (!Utils.empty(getBonusUrl()))
            extras.add(new ExtraBonus(getBonusTitle(), this));
        return extras;
    }

    /**
     * True when the show has more than one of audio, video, PDF and text episodes.
     */
    public boolean hasMultipleMediaTypes() {
        // Counts audio, video, PDF and text; bonus and premium don't count. Audio plus video gives
        // 2, so the result is true; audio alone gives 1, so it is false.
        int types = 0;
        for (boolean has : new boolean[] { hasAudio(), hasVideo(), hasPdf(), hasText() }) {
            if (has)
                types++;
        }
        return types > 1;
    }

    /*
     * The episode list's scope bar (LibsynSearchView, by name) offers a media type only when the
     * show mixes types, and Premium only when its locked episodes aren't opened for everyone: by
     * an autologin token, which authorizes the show, or in a private build.
     */
    public boolean hasAudioMulti() {
        // For example, a show with audio and PDF episodes returns true here and from hasPdfMulti,
        // but false from hasVideoMulti.
        return hasAudio() && hasMultipleMediaTypes();
    }

    public boolean hasVideoMulti() {
        return hasVideo() && hasMultipleMediaTypes();
    }

    public boolean hasTextMulti() {
        return hasText() && hasMultipleMediaTypes();
    }

    public boolean hasPdfMulti() {
        return hasPdf() && hasMultipleMediaTypes();
    }

    public boolean hasPremiumNotAutologinOrPrivate() {
        // True only when all three hold: the show has premium episodes, it is not authorized, and
        // the is_private resource is not "1". An authorized premium show gives false.
        return hasPremium() && !isAuthorized() && !LibsynApp.getContext().getString(R.string.is_private).equals("1");
    }

    /**
     * Adds the show to My Shows after the installed ones, gives it its starred and downloaded
     * playlists, subscribes it to its alerts and counts the install.
     */
    public void installShow(Context context) {
        // The new install position is the count of the cursor that queryMyShows returns; for
        // example, three rows give position 3, one past the last of 0, 1 and 2. The cursor is
        // closed as soon as it has been counted.
        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
        int position = cursor.getCount();
        cursor.close();
        // Set on this object and in storage, so a caller holding this Show sees the new position
        // without a reload.
        setInstallPosition(position);
        ShowManager.get().updateInstallPosition(getDestId(), position);
        PlaylistManager.get().createInitialRecords(getDestId());
        SNSManager.get().subscribeToShow(this);
        // The backend is told by show id, not destination id; true marks an add.
        new MobileBackend().sendAddShowNotification(true, getShowId());
        // The broadcast is sent only after every step above has been called.
        sendShowUpdated(context);
    }

    /**
     * Takes the show out of My Shows, with its alerts subscription and its starred and downloaded
     * playlists.
     */
    public void uninstallShow(Context context) {
        // -1 marks the show as outside My Shows; the detail screen tests for 0 or more.
        setInstallPosition(-1);
        ShowManager.get().updateInstallPosition(getDestId(), -1);
        SNSManager.get().unsubscribeFromShow(this);
        PlaylistManager.get().removeShowStarredPlaylist(getDestId());
        PlaylistManager.get().removeShowDownloadedPlaylist(getDestId());
        // The same backend call as in installShow, with false marking a removal.
        new MobileBackend().sendAddShowNotification(false, getShowId());
        sendShowUpdated(context);
    }

    /**
     * Shared by installShow and uninstallShow; the broadcast goes out through LibsynBroadcast with
     * the context the caller passed.
     */
    private void sendShowUpdated(Context context) {
        // The "destId" key is the one CatalogShowDetailFragment's receiver compares with its own
        // show before refreshing.
        Bundle bundle = new Bundle();
        bundle.putLong("destId", getDestId());
        new LibsynBroadcast(context).sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
    }
}
