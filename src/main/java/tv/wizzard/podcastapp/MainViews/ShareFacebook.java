/*
 * Facebook share row: on selection it creates a new Facebook share manager, gives it the stored
 * contact and episode, turns HTML off and sends its intent labelled Facebook.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareFacebookManager;
import tv.wizzard.podcastapp.R;

public class ShareFacebook extends ShareItem{
    public ShareFacebook(String title, BaseContactElem contactElem){
        super(title, TYPE_FACEBOOK, contactElem);
    }

    public void shareSelected(Activity act){
        mShareManager = new LibsynShareFacebookManager();
        mShareManager.setContactElem(mContactElem);
        mShareManager.setItem(mItem);
        mShareManager.setUseHtml(false);
        mShareManager.sendIntent(act, "Facebook");
    }

    int getImageResourceId(){
        return R.drawable.ic_icon_facebook_outline;
    }
}
