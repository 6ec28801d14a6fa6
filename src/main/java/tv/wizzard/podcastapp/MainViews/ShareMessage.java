/*
 * Text-message share row: on selection it creates a new message share manager with the stored
 * contact and episode, turns HTML and Bitly off and sends its intent labelled Message.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareMessageManager;
import tv.wizzard.podcastapp.R;

public class ShareMessage extends  ShareItem{
    public ShareMessage(String title, BaseContactElem contactElem){
        super(title, TYPE_MESSAGE, contactElem);
    }

    public void shareSelected(Activity act){
        mShareManager = new LibsynShareMessageManager();
        mShareManager.setContactElem(mContactElem);
        mShareManager.setItem(mItem);
        mShareManager.setUseHtml(false);
        mShareManager.setUseBitly(false);
        mShareManager.sendIntent(act, "Message");
    }

    int getImageResourceId() {
        return R.drawable.ic_icon_sms_outline;
    }
}
