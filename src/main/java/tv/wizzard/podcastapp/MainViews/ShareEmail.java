/*
 * Email share row: on selection it creates a new email share manager, replacing any earlier one,
 * gives it the stored contact and episode and sends its intent labelled Email.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.Managers.LibsynShareEmailManager;
import tv.wizzard.podcastapp.R;

public class ShareEmail extends  ShareItem{
    public ShareEmail(String title, BaseContactElem contactElem){
        super(title, TYPE_EMAIL, contactElem);
    }

    public void shareSelected(Activity act){
        mShareManager = new LibsynShareEmailManager();
        mShareManager.setContactElem(mContactElem);
        mShareManager.setItem(mItem);
        mShareManager.sendIntent(act, "Email");
    }

    int getImageResourceId(){
        return R.drawable.ic_icon_email_outline;
    }
}
