/*
 * Shows one bonus wallpaper image in a detail fragment and, when hosted by ShowBonusActivity, adds
 * a button that saves that image to the device gallery. updateStaticWidgets picks the image
 * source: a downloaded item's local wallpaper URI is set directly, and otherwise the item's or
 * show's remote wallpaper URL is loaded through Glide, whose listener fills the title when loading
 * ends. Saving reads the bitmap back out of mImageView. Success and failure are both reported by
 * broadcasting a system-message bundle with a title and a message.
 */
package tv.wizzard.podcastapp.Views;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.SaveGalleryButton;

public class ImageBonusFragment extends ItemDetailFragment {
    private static final String TAG = "ImageBonusFragment";

    /**
     * The element id is always stored as the long 0, so only the show id varies between instances.
     */
    public static ImageBonusFragment newInstance(long show_id) {
        Bundle args = new Bundle();
        args.putSerializable("tv.wizzard.podcastapp.list_element_id",0l);
        args.putSerializable("tv.wizzard.podcastapp.list_show_id",show_id);
        ImageBonusFragment fragment = new ImageBonusFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected String getFragmentTitleText() {
        // Returns null; the visible title is written into mTitle by setupTitle instead.
        return null;
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_image_bonus;
    }

    @Override
    protected void updateDynamicWidgets() {

    }

    @Override
    protected void updateStaticWidgets() {
        // Hands the image view to the host activity only when that activity implements
        // LibsynFragment.setMaximizeImage.
        if(this.getActivity() instanceof LibsynFragment.setMaximizeImage)
            ((LibsynFragment.setMaximizeImage)this.getActivity()).onSetMaximizeImage(mImageView);

        if(mImageView != null) {
            String path = null;
            // Three cases: an item with a wallpaper that is downloaded gets its local URI set, and
            // path stays null so Glide is skipped. An item with a wallpaper that is not downloaded
            // loads that wallpaper URL. With no item, or an item with an empty wallpaper, the
            // show's wallpaper URL is used if present, and otherwise nothing is loaded.
            if(mItem != null && !Utils.empty(mItem.getWallpaper())) {
                if (!Utils.empty(mItem.getDownloaded())) {
                    mImageView.setImageURI(mItem.getBonusWallpaperUri());
                } else
                    path = mItem.getWallpaper();
            } else {
                if(mShow != null && !Utils.empty(mShow.getWallpaperUrl()))
                    path = mShow.getWallpaperUrl();
            }
            if(!Utils.empty(path)) {
                // Both listener callbacks return false, so Glide still puts the loaded bitmap, or
                // the ic_launcher error drawable, into the view; in either case the title is
                // refreshed.
                Glide.with(getActivity())
                        .asBitmap()
                        .load(path)
                        .placeholder(R.drawable.ic_launcher)
                        .error(R.drawable.ic_launcher)
                        .listener(new RequestListener<Bitmap>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                                setupTitle();
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                                setupTitle();
                                return false;
                            }
                        })
                        .into(mImageView);
            }

            // The save button is added only inside ShowBonusActivity. It is pinned bottom-centre
            // with a bottom margin of 10, which setMargins takes in pixels.
            if(getActivity() instanceof ShowBonusActivity) {
                SaveGalleryButton savebutton = new SaveGalleryButton(getActivity());
                savebutton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mImageView != null) {
                            // Request code 1 is the value that onRequestPermissionsResult matches
                            // to retry the save.
                            if(ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE
                            ) != PackageManager.PERMISSION_GRANTED) {
                                // The save is retried in onRequestPermissionsResult once granted
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                            } else {
                                if(!saveImage()) {
                                    postError();
                                }
                            }

                        } else {
                            postError();
                        }
                    }
                });
                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.CENTER_HORIZONTAL,RelativeLayout.TRUE);
                rp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,RelativeLayout.TRUE);
                rp.setMargins(0,0,0,10);
                mRootContainer.addView(savebutton,rp);
            }
        }

        if(mTitle != null) {
            setupTitle();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // An empty grantResults array, as with a cancelled request, is ignored. A denial also ends
        // silently, with no error broadcast.
        if(requestCode == 1 && grantResults.length > 0) {
            if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                if(!saveImage()) {
                    postError();
                }
            }
        }
    }

    private void postError() {
        // Sends the same system-message action as the success path, but with error text.
        LibsynBroadcast mBroadcaster = new LibsynBroadcast(ImageBonusFragment.this.getActivity());
        Bundle args = new Bundle();
        args.putString("title","Error");
        args.putString("message","Unable to save Image.");
        mBroadcaster.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
    }

    private boolean saveImage() {
        // insertImage returns the new entry's URI string, or null on failure. Null makes this
        // method return false, and each caller then posts the error.
        if(MediaStore.Images.Media.insertImage(getActivity().getContentResolver(),((BitmapDrawable)mImageView.getDrawable()).getBitmap(), null,null) != null) {
            (new Handler()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    LibsynBroadcast mBroadcaster = new LibsynBroadcast(ImageBonusFragment.this.getActivity());
                    Bundle args = new Bundle();
                    args.putString("title", "Image Saved");
                    args.putString("message", "Image saved to Gallery");
                    mBroadcaster.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", args);
                }
            },100);
            return true;
        }
        return false;
    }

    private void setupTitle() {
        // With no item, the title is just the prefix.
        String title = "Bonus Image: ";
        if (mItem!=null)
            title+=mItem.getBonusWallpaperTitle();
        mTitle.setText(title);
    }

}
