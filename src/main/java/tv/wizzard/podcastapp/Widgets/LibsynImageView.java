package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Image view that loads a remote image through Glide and retries the load at half its laid-out
 * size once layout gives it real dimensions.
 */
public class LibsynImageView extends ImageView {
    private String mUrl = null;
    private int mPlaceholderResid = 0;
    private int mErrorResid = 0;
    private Context mContext = null;

    public LibsynImageView(Context context) {
        super(context);
    }

    public LibsynImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LibsynImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public LibsynImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void imageLoadUrl(Context context, String url, int height, int width, int placeholderResid, int errorResid) {
        // An empty url shows the placeholder at once (none for id 0) and drops any pending load,
        // so a later layout pass never starts one.
        if (Utils.empty(url)) {
            setImageResource(placeholderResid);
            this.mContext = null;
            return;
        }

        // With no size given, half the current view size is used; before the first layout this is
        // 0 by 0, which makes loadUrl fall back to 250 by 250.
        if (height <= 0 && width <= 0) {
            height = this.getHeight() / 2;
            width = this.getWidth() / 2;
        }

        // These fields stay set until loadUrl consumes them at a known size, so a non-null
        // mContext means a load is still pending for onLayout.
        this.mUrl = url;
        this.mPlaceholderResid = placeholderResid;
        this.mErrorResid = errorResid;
        this.mContext = context;
        loadUrl(height, width);
    }

    /**
     * Builds and starts one Glide request from the stored fields, then, if the size was known,
     * clears them so that onLayout does not load the same url again.
     */
    private void loadUrl(int height, int width) {
        RequestBuilder<Drawable> builder = null;

        if (mUrl == null) {
            builder = Glide.with(mContext).load(mPlaceholderResid);
        } else {
            builder = Glide.with(mContext).load(mUrl);
        }
        // Both sizes must be positive to be used; otherwise the image is decoded at a fixed 250 by
        // 250, for example when the view has not been measured yet.
        if (width > 0 && height > 0) {
            builder = builder.override(width, height).fitCenter();
        } else {
            builder = builder.override(250, 250).fitCenter();
        }
        // A resource id of 0 means none, so no placeholder or error drawable is set.
        if (mPlaceholderResid > 0) {
            builder = builder.placeholder(mPlaceholderResid);
        }
        if (mErrorResid > 0) {
            builder = builder.error(mErrorResid);
        }
        builder.into(this);
        // A load at the fallback size stays pending, so onLayout loads it again at the laid-out
        // size. Otherwise clearing mContext here is what stops onLayout from issuing a second
        // request.
        if (width <= 0 || height <= 0)
            return;
        this.mContext = null;
        this.mUrl = null;
        this.mPlaceholderResid = 0;
        this.mErrorResid = 0;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Does nothing unless a load is pending and the view has a positive size.
        if (mContext == null || (bottom <= top || right <= left)) {
            return;
        }

        int height = bottom - top;
        int width = right - left;
        // Loads at half the laid-out size, so a 400 by 300 view requests a 150 by 200 image
        // (height first).
        loadUrl(height / 2, width / 2);
    }
}
