/*
 * Holds a show's contact details and turns them into the share and contact entries offered to the
 * user. The field accessors are filled by subclasses or database code. getShareItems and
 * getContactItems read those fields back and build item lists, with each label taken from string
 * resources through LibsynApp.getContext(). Every item gets a reference to this element. The
 * application context must therefore be available before either list is built. The lists are
 * rebuilt on every call, so changes to the fields show up the next time a list is requested.
 */
package tv.wizzard.podcastapp.DB;

import java.util.ArrayList;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.ContactEmail;
import tv.wizzard.podcastapp.MainViews.ContactFacebook;
import tv.wizzard.podcastapp.MainViews.ContactItem;
import tv.wizzard.podcastapp.MainViews.ContactPhone;
import tv.wizzard.podcastapp.MainViews.ContactRate;
import tv.wizzard.podcastapp.MainViews.ContactTroubleshooting;
import tv.wizzard.podcastapp.MainViews.ContactTwitter;
import tv.wizzard.podcastapp.MainViews.ContactWebsite;
import tv.wizzard.podcastapp.MainViews.ShareEmail;
import tv.wizzard.podcastapp.MainViews.ShareFacebook;
import tv.wizzard.podcastapp.MainViews.ShareItem;
import tv.wizzard.podcastapp.MainViews.ShareMessage;
import tv.wizzard.podcastapp.MainViews.ShareTwitter;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Abstract base for database elements that carry contact data. Subclasses supply the remaining
 * BaseDBElem behaviour, and they can set the protected fields directly.
 */
public abstract class BaseContactElem extends BaseDBElem {
    protected long mId;
    protected String mPhone;
    protected String mTwitter;
    protected String mWebsite;
    protected String mFacebook;
    protected String mEmail;
    protected String mTroubleshootingUrl;
    protected String mTitle;
    protected String mUrl;
    protected String mTopbarMainImageUrl;
    /**
     * Opaque text that is stored and returned as given. Nothing in this class reads it.
     */
    private String mCategoriesState;
    /**
     * Stored flag only. Neither item list below consults it.
     */
    private boolean mHasAlerts;

    public long getId() {
        return mId;
    }
    public void setId(long id) {
        mId = id;
    }
    public String getPhone() {
        return mPhone;
    }
    public void setPhone(String phone) {
        this.mPhone = phone;
    }
    public String getTwitter() {
        return mTwitter;
    }
    public void setTwitter(String twitter) {
        this.mTwitter = twitter;
    }
    public String getWebsite() {
        return mWebsite;
    }
    public void setWebsite(String website) {
        this.mWebsite = website;
    }
    public String getFacebook() {
        return mFacebook;
    }
    public void setFacebook(String facebook) {
        this.mFacebook = facebook;
    }
    public String getEmail() {
        return mEmail;
    }
    public void setEmail(String email) {
        this.mEmail = email;
    }
    public String getTroubleshootingUrl() {
        return mTroubleshootingUrl;
    }
    public void setTroubleshootingUrl(String troubleshootingUrl) {
        this.mTroubleshootingUrl = troubleshootingUrl;
    }
    public String getTitle() {
        return mTitle;
    }
    public void setTitle(String title) {
        this.mTitle = title;
    }
    public String getUrl() {
        return mUrl;
    }
    public void setUrl(String url) {
        this.mUrl = url;
    }
    public String getTopbarMainImageUrl() {
        return mTopbarMainImageUrl;
    }

    public void setTopbarMainImageUrl(String topbarMainImageUrl) {
        this.mTopbarMainImageUrl = topbarMainImageUrl;
    }

    public String getCategoriesState() {
        return mCategoriesState;
    }

    public void setCategoriesState(String categoriesState) {
        this.mCategoriesState = categoriesState;
    }

    public boolean hasAlerts() {
        return mHasAlerts;
    }

    public void setHasAlerts(boolean mHasAlerts) {
        this.mHasAlerts = mHasAlerts;
    }

    /* Sharing functions */
    public ArrayList<ShareItem> getShareItems() {
        // The share entries come as a group of four: email, message, Twitter and Facebook, or none
        // at all.
        ArrayList<ShareItem> retVals = new ArrayList<ShareItem>();
        // The group appears when any one of email, Twitter or website is non-empty according to
        // Utils.empty. For example, a show with only a website still gets all four share entries,
        // while a show with only a phone number gets an empty list.
        if(!Utils.empty(getEmail()) || !Utils.empty(getTwitter()) || !Utils.empty(getWebsite())) {
            retVals.add(new ShareEmail(LibsynApp.getContext().getString(R.string.show_share_email), this));
            retVals.add(new ShareMessage(LibsynApp.getContext().getString(R.string.show_share_message), this));
            retVals.add(new ShareTwitter(LibsynApp.getContext().getString(R.string.show_share_twitter), this));
            retVals.add(new ShareFacebook(LibsynApp.getContext().getString(R.string.show_share_facebook), this));
        }
        return retVals;
    }

    public ArrayList<ContactItem> getContactItems() {
        // Entries are added in a fixed order: email, Facebook, phone, Twitter, website, rate,
        // troubleshooting. Each of the first five appears only when its field is non-empty.
        ArrayList<ContactItem> retVals = new ArrayList<ContactItem>();
        if(!Utils.empty(getEmail()))
            retVals.add(new ContactEmail(LibsynApp.getContext().getString(R.string.show_contact_email), this));
        if(!Utils.empty(getFacebook()))
            retVals.add(new ContactFacebook(LibsynApp.getContext().getString(R.string.show_contact_facebook), this));
        if(!Utils.empty(getPhone()))
            retVals.add(new ContactPhone(LibsynApp.getContext().getString(R.string.show_contact_phone), this));
        if(!Utils.empty(getTwitter()))
            retVals.add(new ContactTwitter(LibsynApp.getContext().getString(R.string.show_contact_twitter), this));
        if(!Utils.empty(getWebsite()))
            retVals.add(new ContactWebsite(LibsynApp.getContext().getString(R.string.show_contact_website), this));
        // Whether rating is offered depends on ContactRate's own check, not on any field of this
        // element.
        if(ContactRate.rateValid())
            retVals.add(new ContactRate(LibsynApp.getContext().getString(R.string.show_contact_rate), this));
        // Added unconditionally, so the returned list always has at least one entry even when
        // every contact field is empty.
        retVals.add(new ContactTroubleshooting(LibsynApp.getContext().getString(R.string.show_contact_troubleshoot), this));

        return retVals;
    }
}
