/*
 * Twitter share row: on selection it creates a new Twitter share manager, gives it the stored
 * contact and episode, turns HTML off and sends its intent labelled Twitter.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareTwitterManager;
import tv.wizzard.podcastapp.R;

public class ShareTwitter extends  ShareItem{
    public ShareTwitter(String title, BaseContactElem contactElem){
        super(title, TYPE_TWITTER, contactElem);
    }

    public void shareSelected(Activity act){
        mShareManager = new LibsynShareTwitterManager();
        mShareManager.setContactElem(mContactElem);
        mShareManager.setItem(mItem);
        mShareManager.setUseHtml(false);
        mShareManager.sendIntent(act, "Twitter");
    }

    int getImageResourceId(){
        return R.drawable.ic_icon_twitter_outline;
    }
}
