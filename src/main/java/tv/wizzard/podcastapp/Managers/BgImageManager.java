/*
 * Keeps the app's background image URL, saved in preferences, together with the image view that
 * shows it. Both setters call checkLoadImage, so the view updates whichever is set first. With a
 * URL it loads the remote image, and without one it shows the launcher icon. Either way the image
 * is darkened with the same gray multiply tint.
 */
package tv.wizzard.podcastapp.Managers;

import android.graphics.Color;
import android.graphics.PorterDuff;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

public class BgImageManager {

    private static BgImageManager sBgImageManager;
    private String mBgUrl;
    private LibsynImageView mImageView;

    private BgImageManager() {
        // Loads the saved URL once, so the cached value is ready before any view is attached.
        getBgUrl();
    }

    public static BgImageManager get() {
        if (sBgImageManager == null) {
            sBgImageManager = new BgImageManager();
        }
        return sBgImageManager;
    }

    public String getBgUrl() {
        if (mBgUrl == null){
            // Read from preferences only while the field is null. Later calls return the cached
            // value.
            mBgUrl = Utils.readStringPreference("LibsynBgUrl");
        }
        return mBgUrl;
    }

    public void setBgUrl(String bgUrl) {
        this.mBgUrl = bgUrl;
        // Saved before loading, so the next app start reads the new URL.
        Utils.saveStringPreference(bgUrl, "LibsynBgUrl");
        checkLoadImage();
    }

    public LibsynImageView getImageView(){
        return mImageView;
    }

    public void setImageView(LibsynImageView imageView){
        mImageView = imageView;
        checkLoadImage();
    }

    private void checkLoadImage() {
        if (mImageView != null && mBgUrl != null && !Utils.empty(mBgUrl)) {
            // Multiplying by gray 123 keeps about 48% (123/255) of each color channel, darkening
            // the image behind the content.
            mImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            // Requests the image at 854 by 480. The launcher icon is passed for both drawable
            // arguments.
            mImageView.imageLoadUrl(LibsynApp.getContext(), mBgUrl, 854, 480, R.drawable.ic_launcher,
                    R.drawable.ic_launcher);
        } else if (mImageView != null) {
            mImageView.setColorFilter(Color.rgb(123, 123, 123), PorterDuff.Mode.MULTIPLY);
            mImageView.setImageDrawable(LibsynApp.getContext().getResources().getDrawable(R.drawable.ic_launcher));
        }
    }

}
