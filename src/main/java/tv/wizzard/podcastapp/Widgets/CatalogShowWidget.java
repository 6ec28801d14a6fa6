/*
 * Shows one catalog show as a horizontal row with image, title, description and a badge counting
 * new items, and opens the show's detail screen when tapped. Each constructor inflates
 * catalog_show_view into the widget; child views are looked up in onFinishInflate, and updateViews
 * fills them only once both the lookup has happened and a Show is set, so setShow and inflation
 * may come in either order. onClick merges the network copy of the show into the stored one, saves
 * it, starts CatalogShowDetailActivity with the show's destId and starts BackendService to fetch
 * that show's data.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import tv.wizzard.podcastapp.CatalogViews.CatalogShowDetailActivity;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogShowWidget extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "CatalogShowWidget";

    private LibsynImageView mImageView;
    private TextView mShowBadge;
    private TextView mTitleView;
    private TextView mTextView;
    private RelativeLayout mDetails;
    private Context mContext;
    private Show mShow;
    /**
     * Set only in onFinishInflate; guards updateViews against child views not yet found.
     */
    private boolean mIsInflated;

    public CatalogShowWidget(Context context) {
        super(context);
        mIsInflated = false;
        init(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        mIsInflated = false;
        init(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mIsInflated = false;
        init(context);
    }

    public CatalogShowWidget(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mIsInflated = false;
        init(context);
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as the root adds the layout's views directly as children of the
        // widget.
        inflater.inflate(R.layout.catalog_show_view, this);
        mContext = context;
        setOnClickListener(this);
    }

    /**
     * The framework calls onFinishInflate only for views inflated from XML, so a widget built in
     * code must call this after construction before its views are filled.
     */
    public void doInflate(){
        onFinishInflate();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mImageView = (LibsynImageView)findViewById(R.id.show_image);
        mShowBadge = (TextView)findViewById(R.id.show_badge);
        mTitleView = (TextView)findViewById(R.id.show_title);
        mTextView = (TextView)findViewById(R.id.show_text);
        mDetails = (RelativeLayout)findViewById(R.id.show_details);

        mIsInflated = true;

        updateViews();
    }

    public void setShow(Show show) {
        mShow = show;

        updateViews();
    }

    private void updateViews() {
        // Either precondition missing makes this a no-op; the later of setShow and inflation does
        // the fill.
        if (mIsInflated && mShow != null) {
            setContentDescription(mShow.getTitle());
            mImageView.imageLoadUrl(LibsynApp.getContext(), mShow.getUrl(), 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);
            mTitleView.setText(mShow.getTitle());
            mTextView.setText(mShow.getDescription());

            // get number of new items
            int newItemCount = ItemManager.get().getNewItemCount(mShow.getDestId());
            if (newItemCount > 0) {
                mShowBadge.setVisibility(VISIBLE);
                mShowBadge.setText(Integer.toString(newItemCount));
            } else {
                mShowBadge.setVisibility(GONE);
            }
        }
    }

    /**
     * Needs the view lookup from onFinishInflate, since mDetails is found there.
     */
    public void setVerbose(boolean verbose) {
        if (verbose) {
            mDetails.setVisibility(VISIBLE);
        } else {
            mDetails.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        Log.i(TAG, "Show:"+ mShow.getTitle() + " was clicked");

        Intent intent = new Intent(mContext, CatalogShowDetailActivity.class);
        // See if this has been added to db and updated with appId
        Show show = ShowManager.get().getShow(mShow.getDestId());
        if (show == null) {
            // No show in db, set what we have from network artifact
            show = mShow;
            show.setAppId("");
            if (!Utils.empty(show.getUrl())) {
                // strip off any query parameters
                show.setUrl(show.getUrl().split("\\?")[0]);
            }
        } else {
            // Found show in db, update it
            // NOTE:
            // Make sure the show we got back from network has
            // the fields that we need.
            show.setTitle(mShow.getTitle());
            if (!Utils.empty(mShow.getUrl())) {
                // strip off any query parameters
                show.setUrl(mShow.getUrl().split("\\?")[0]);
            }
            show.setDescription(mShow.getDescription());
            show.setShowId(mShow.getShowId());
        }

        // make sure the desc and image were cached
        ShowManager.get().updateShow(show);

        Bundle args = new Bundle();
        // Only the destId is passed, so the detail screen reads the show by that key.
        args.putSerializable("tv.wizzard.podcastapp.show_destid", mShow.getDestId());
        intent.putExtras(args);
        mContext.startActivity(intent);

        // Call backend service to get shows/items
        Intent backendService = new Intent(mContext, BackendService.class);
        backendService.putExtra("tv.wizzard.podcastapp.destId", mShow.getDestId());
        mContext.startService(backendService);
    }
}
