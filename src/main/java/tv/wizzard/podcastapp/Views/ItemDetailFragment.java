/*
 * Detail page of one episode. newInstance picks the page kind from the item's file class: audio and
 * video get AudioItemDetailFragment, text (an empty class) and pdf get TextItemDetailFragment. The
 * base loads the item and its show, binds MediaPlayerService while started, and drives the play
 * button, the media buttons and the episode's own controls (favourite, download, comments, bonus,
 * pdf). Subclasses pick the layout and may replace either the static widgets (item text and image)
 * or the dynamic widgets (playback state).
 */
package tv.wizzard.podcastapp.Views;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.Extra;
import tv.wizzard.podcastapp.MainViews.ExtraBonus;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.MainViews.ShareItem;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.SkipManager;
import tv.wizzard.podcastapp.Player.MediaPlayerService;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynDownloadInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynInfoButton;
import tv.wizzard.podcastapp.Widgets.LibsynPlayButton;
import tv.wizzard.podcastapp.Widgets.WebTextView;

/**
 * The fragment's state has three lifetimes. onCreate loads mItem, mShow and mPlaybackItem and
 * registers both receivers until onDestroy. onStart and onStop bind and unbind the player service.
 * onCreateView finds the views, wires them and draws them. mPlaybackItem is built before any view
 * exists, so updateStaticWidgets can already use it to decide whether the media controls show.
 */
public class ItemDetailFragment extends LibsynFragment {
    private static final String TAG = "ItemDetailFragment";

    /**
     * Argument keys. LIST_ELEMENT_ID holds the item id. LIST_SHOW_ID names the show and is read
     * only when no item is found. LIST_DESCRIPTOR holds a ListDescriptor parcelable. The bonus
     * button reuses the first two as intent extras for ShowBonusActivity.
     */
    public static final String LIST_ELEMENT_ID = "tv.wizzard.podcastapp.list_element_id";
    public static final String LIST_SHOW_ID = "tv.wizzard.podcastapp.list_show_id";
    public static final String LIST_DESCRIPTOR = "tv.wizzard.podcastapp.list_descriptor";

    /**
     * Stays null when the id is 0 or -1 or the item is not in the database; nearly every method
     * returns early on null.
     */
    protected Item mItem;
    protected Show mShow;
    /**
     * Null when there is no item or the item is not audio or video. A null hides the media
     * controls and leaves the play button untouched in updateDynamicWidgets.
     */
    protected PlaybackItem mPlaybackItem;
    /**
     * Set only between onServiceConnected and onStop or onServiceDisconnected. Every player call
     * is guarded by a null check or by isPlayingOrPaused, which checks it.
     */
    protected MediaPlayerService mMediaPlayerService;

    protected RelativeLayout mRootContainer;
    protected ImageView mImageView;
    protected TextView mTitle;
    protected LibsynPlayButton mPlayButton;
    /**
     * True while a finger drags the play button's ring. updateDynamicWidgets then leaves the
     * ring's progress alone, so a refresh does not pull the thumb away.
     */
    protected boolean mScrubbing;
    protected ImageButton mMediaPrev;
    protected ImageButton mMediaNext;
    protected ImageButton mBack30;
    protected ImageButton mForward30;

    private TextView mTypeLabel;
    private TextView mInfo;
    private WebTextView mDescription;
    private View mMediaControls;
    private LibsynInfoButton mFavoriteButton;
    private LibsynDownloadInfoButton mDownloadButton;
    private Button mCommentsButton;
    private Button mBonusButton;
    private Button mPdfButton;
    private Button mShareButton;
    /**
     * The share row last chosen for this episode; its manager is released when the page stops.
     */
    private ShareItem mSharedItem;
    /**
     * Holds bindService's result, so onStop unbinds only a binding that succeeded.
     */
    private boolean mBound;

    /**
     * Picks the page kind from the item's file class. The id is stored as a Long, which getItemId
     * reads back without the fragment being attached.
     */
    public static ItemDetailFragment newInstance(long itemId) {
        // A long given to putSerializable is boxed to a Long, which getItemId accepts as a Number.
        Bundle args = new Bundle();
        args.putSerializable(LIST_ELEMENT_ID, itemId);

        ItemDetailFragment fragment;
        // The database is read when the fragment is built, so the page kind follows the item's
        // file class at that moment.
        Item item = ItemManager.get().getItem(itemId);
        String fileClass = (item == null) ? null : item.getFileClass();
        // A text episode has an empty file class; it and a pdf get the text page.
        if (item != null && !"audio".equals(fileClass) && !"video".equals(fileClass))
            fragment = new TextItemDetailFragment();
        else
            fragment = new AudioItemDetailFragment();

        // If the item is missing, the audio page is built; its onCreate then finds no item and
        // most of the page stays empty.
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Read from the arguments, so it also works on a fragment the pager built but never attached.
     * Any number is accepted, since some callers store an Integer.
     */
    public long getItemId() {
        // getArguments is null on a fragment created without newInstance, and 0 then means no
        // item.
        Bundle args = getArguments();
        Object id = (args == null) ? null : args.get(LIST_ELEMENT_ID);
        // For example, an Integer 42 and a Long 42 both give 42L. A missing key or a value of
        // another type gives 0.
        if (id instanceof Number)
            return ((Number) id).longValue();
        return 0;
    }

    /**
     * Binding hands back the service's MediaBinder, whose getService gives the service object so
     * its methods can be called directly.
     */
    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mMediaPlayerService = ((MediaPlayerService.MediaBinder) service).getService();
            // The field is set first, so onPlayerServiceConnected and any override of it can
            // already use the service.
            onPlayerServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With the field cleared, isPlaying and isPlayingOrPaused return false. The widgets
            // then fall back to the item's stored duration and position.
            mMediaPlayerService = null;
        }
    };

    /**
     * Listens for database item updates that carry the item id in the "itemId" extra.
     */
    private final BroadcastReceiver mOnItemUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the item this page shows is reloaded; the playback state may have changed with
            // it, so the dynamic widgets follow.
            if (mItem != null && intent.getLongExtra("itemId", 0) == mItem.getItemId()) {
                // If the reload finds nothing, the old item is kept.
                Item item = ItemManager.get().getItem(mItem.getItemId());
                if (item != null)
                    mItem = item;
                // A finished or deleted download changes where the item plays from, unless the
                // player already holds it.
                if (item != null && mPlaybackItem != null && (mMediaPlayerService == null
                        || mMediaPlayerService.getStateForPlaybackItem(mPlaybackItem) == MediaPlayerService.STOPPED))
                    mPlaybackItem.setUri(item.getPlaybackUri());
            }
            // Runs for every update broadcast, whichever item it names, so the favourite and
            // download state and the play button are redrawn.
            updateDynamicWidgets();
        }
    };

    /**
     * Redraws the play state whenever the player announces a change in what is playing.
     */
    private final BroadcastReceiver mOnNowPlaying = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateDynamicWidgets();
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        long itemId = getItemId();
        // getItemId returns 0 when no id was stored; -1 is also treated as no item.
        if (itemId != 0 && itemId != -1)
            mItem = ItemManager.get().getItem(itemId);

        // The show comes from the item's destination id. Without an item it comes from
        // LIST_SHOW_ID, used only when that value is a Number.
        if (mItem != null) {
            mShow = ShowManager.get().getShow(mItem.getDestId());
        } else if (getArguments() != null && getArguments().get(LIST_SHOW_ID) instanceof Number) {
            mShow = ShowManager.get().getShow(((Number) getArguments().get(LIST_SHOW_ID)).longValue());
        }

        // Built after mItem and mShow because the playback item carries the show title.
        mPlaybackItem = buildPlaybackItem();

        // Both receivers are registered on the application context, so they live from onCreate to
        // onDestroy whether or not the view exists. Each must be unregistered once in onDestroy.
        LibsynApp.getContext().registerReceiver(mOnItemUpdated, new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED"));
        LibsynApp.getContext().registerReceiver(mOnNowPlaying, new IntentFilter("tv.wizzard.podcastapp.NOW_PLAYING"));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnItemUpdated);
        LibsynApp.getContext().unregisterReceiver(mOnNowPlaying);
    }

    @Override
    public void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running. The connection callback
        // arrives later, so the service is still null during the first updates.
        mBound = getActivity().bindService(new Intent(getActivity(), MediaPlayerService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinding does not call onServiceDisconnected, so the service field is cleared here by
        // hand.
        if (mBound)
            getActivity().unbindService(mConnection);
        mBound = false;
        mMediaPlayerService = null;
        // Lets the last chosen share row release its manager. The reference is then dropped so it
        // is not released twice.
        if (mSharedItem != null) {
            mSharedItem.activityStopping();
            mSharedItem = null;
        }
    }

    /**
     * Only audio and video items play. The list descriptor travels with the playback item so that
     * continuous playback walks the list the page came from; a foreign descriptor (e.g. from the
     * alert list) falls back to the item's show.
     */
    private PlaybackItem buildPlaybackItem() {
        // A null return means the page has nothing to play; the rest of the class keys its
        // playback behaviour on that.
        if (mItem == null)
            return null;

        String fileClass = mItem.getFileClass();
        if (!"audio".equals(fileClass) && !"video".equals(fileClass))
            return null;

        ListDescriptor listDescriptor = null;
        Parcelable parcelable = (getArguments() == null) ? null : getArguments().getParcelable(LIST_DESCRIPTOR);
        // instanceof also rejects a missing argument, which then falls back to the item's episode
        // list.
        if (parcelable instanceof ListDescriptor)
            listDescriptor = (ListDescriptor) parcelable;
        else
            listDescriptor = new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES, mItem.getDestId());

        // The boolean marks an audio item (false means video). A missing show gives an empty show
        // title.
        return new PlaybackItem(PlaybackItem.TYPE_PRIMARY, mItem.getPlaybackUri(), mItem.getItemId(), "audio".equals(fileClass),
                (mShow == null) ? "" : mShow.getTitle(), mItem.getTitle(), mItem.getThumb(), listDescriptor);
    }

    /**
     * The layout is picked from the host activity's class, so the fragment must be attached when
     * onCreateView calls this.
     */
    protected int getLayoutResId() {
        // Inside CatalogMainActivity the shared detail layout is used, and any other host gets the
        // single-fragment variant.
        if (getActivity() instanceof CatalogMainActivity)
            return R.layout.fragment_audio_item_detail;
        return R.layout.fragment_audio_item_detail_singlefrag;
    }

    /**
     * Label naming the kind of page, or null for none.
     */
    protected String getFragmentTitleText() {
        // The base page has no label, so updateStaticWidgets hides the type label.
        return null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(getLayoutResId(), container, false);

        // Every view is optional, since the layouts of the subclasses hold different sets.
        mRootContainer = (RelativeLayout) v.findViewById(R.id.detailRootContainer);
        mImageView = (ImageView) v.findViewById(R.id.detailImage);
        mTitle = (TextView) v.findViewById(R.id.detailTitle);
        mTypeLabel = (TextView) v.findViewById(R.id.detailTypeLabel);
        mInfo = (TextView) v.findViewById(R.id.detailInfo);
        mDescription = (WebTextView) v.findViewById(R.id.detailDescription);
        mMediaControls = v.findViewById(R.id.mediaControls);
        mPlayButton = (LibsynPlayButton) v.findViewById(R.id.playImageButton);
        mMediaPrev = (ImageButton) v.findViewById(R.id.mediaPrev);
        mMediaNext = (ImageButton) v.findViewById(R.id.mediaNext);
        mBack30 = (ImageButton) v.findViewById(R.id.seekBack);
        mForward30 = (ImageButton) v.findViewById(R.id.seekAhead);
        mFavoriteButton = (LibsynInfoButton) v.findViewById(R.id.detailFavorite);
        mDownloadButton = (LibsynDownloadInfoButton) v.findViewById(R.id.detailDownload);
        mCommentsButton = (Button) v.findViewById(R.id.detailComments);
        mBonusButton = (Button) v.findViewById(R.id.detailBonus);
        mPdfButton = (Button) v.findViewById(R.id.detailPdf);
        mShareButton = (Button) v.findViewById(R.id.detailShare);

        // The name is unique per item, for example "TransitionImage42", so a shared-element
        // transition can match this image. setTransitionName exists only from Lollipop on.
        if (mImageView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mImageView.setTransitionName("TransitionImage" + getItemId());

        // Listeners go on first. The static pass then sets texts and visibility, and the dynamic
        // pass sets the states within them.
        setupListeners();

        updateStaticWidgets();
        updateDynamicWidgets();

        return v;
    }

    private void setupListeners() {
        if (mPlayButton != null) {
            // Scrubbing lets the play button's ring be dragged like a seek bar, reported through
            // the change listener below.
            mPlayButton.setScrubEnabled(true);
            mPlayButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    togglePlayback();
                }
            });
            mPlayButton.setOnPlayButtonChangeListener(new LibsynPlayButton.OnPlayButtonChangeListener() {
                @Override
                public void onStartTrackingTouch(LibsynPlayButton playButton) {
                    // Paging is turned off inside ItemPagerActivity, so a drag on the ring is not
                    // taken as a swipe to the next episode.
                    mScrubbing = true;
                    if (getActivity() instanceof ItemPagerActivity)
                        ((ItemPagerActivity) getActivity()).setSwipeEnabled(false);
                }

                @Override
                public void onStopTrackingTouch(LibsynPlayButton playButton) {
                    // The seek happens only when the finger lifts, and progress changes during the
                    // drag are ignored. mScrubbing is cleared after the seek, so the refresh
                    // inside seekToProgress does not reset the ring either.
                    seekToProgress(playButton.getProgress());
                    mScrubbing = false;
                    if (getActivity() instanceof ItemPagerActivity)
                        ((ItemPagerActivity) getActivity()).setSwipeEnabled(true);
                }

                @Override
                public void onTouchDown(LibsynPlayButton playButton) {
                }

                @Override
                public void onTouchUp(LibsynPlayButton playButton) {
                }

                @Override
                public void onProgressChanged(LibsynPlayButton playButton, int progress, boolean fromUser) {
                }
            });
        }

        if (mMediaPrev != null)
            mMediaPrev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Previous and next act only while this page's item is loaded in the player.
                    // They pass false for previous and true for next, with the item's audio flag.
                    if (isPlayingOrPaused())
                        mMediaPlayerService.doPlaythrough(false, mPlaybackItem.isAudio());
                }
            });
        if (mMediaNext != null)
            mMediaNext.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isPlayingOrPaused())
                        mMediaPlayerService.doPlaythrough(true, mPlaybackItem.isAudio());
                }
            });
        if (mBack30 != null)
            mBack30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clamped at zero. For example, position 20 with a back interval of 30 gives
                    // max(0, -10) = 0.
                    seekToProgress(Math.max(0, getCurrentProgress() - SkipManager.get().getBackInterval()));
                }
            });
        if (mForward30 != null)
            mForward30.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Not clamped to the duration. For example, 3590 plus 30 on a 3600 second item
                    // is passed on as 3620.
                    seekToProgress(getCurrentProgress() + SkipManager.get().getAheadInterval());
                }
            });

        if (mFavoriteButton != null)
            mFavoriteButton.setCheckChangedCallback(new LibsynInfoButton.CheckChangedCallback() {
                @Override
                public boolean allowCheckChange(boolean newCheckValue) {
                    // Returning false keeps the button from changing its own checked state.
                    if (mItem == null)
                        return false;
                    // askToggle either allows the change at once or asks first and toggles on yes.
                    if (FavoritesManager.get().askToggle(getActivity(), mItem.isStar(), mItem, new FavoritesManager.yesToggleListener() {
                        @Override
                        public void askToggleYes() {
                            FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                            updateDynamicWidgets();
                        }
                    })) {
                        // On the immediate path the button flips itself because true is returned.
                        // On the asked path false is returned, and the yes callback toggles the
                        // item and redraws the button.
                        FavoritesManager.get().toggleFavorites(!mItem.isStar(), mItem);
                        return true;
                    }
                    return false;
                }
            });

        if (mDownloadButton != null)
            mDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mItem == null)
                        return;
                    // The current downloaded state, a non-empty downloaded field, is passed so the
                    // manager knows which way to toggle.
                    DownloadsManager.get().toggleDownloads(getActivity(), !Utils.empty(mItem.getDownloaded()), mItem, new DownloadsManager.DownloadToggleCallback() {
                        @Override
                        public void downloadToggled(boolean nowDownloaded) {
                            updateDynamicWidgets();
                        }
                    });
                    // Redraws at once, for example to show the queued label, and again when the
                    // callback reports the toggle.
                    updateDynamicWidgets();
                }
            });

        if (mCommentsButton != null)
            mCommentsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Uri.parse needs a comment URL. The button is shown only when that URL is not
                    // empty, and CommentActivity shows nothing without data.
                    Intent i = new Intent(getActivity(), CommentActivity.class);
                    i.setData(Uri.parse(mItem.getCommentUrl()));
                    i.putExtra(CommentFragment.COMMENT_TITLE, Utils.empty(mItem.getTitle()) ? "" : mItem.getTitle());
                    startActivity(i);
                }
            });

        if (mBonusButton != null)
            mBonusButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button shows only for unlocked items with a bonus, so mItem is set here.
                    Intent i = new Intent(getActivity(), ShowBonusActivity.class);
                    i.putExtra(LIST_SHOW_ID, mItem.getDestId());
                    i.putExtra(LIST_ELEMENT_ID, mItem.getItemId());
                    i.putExtra("tv.wizzard.podcastapp.bonus_type", Extra.TYPE_BONUS);
                    // Only a bonus file class of exactly "audio" gives the audio subtype; any
                    // other value, null included, gives video.
                    i.putExtra("tv.wizzard.podcastapp.bonus_subtype", "audio".equals(mItem.getBonusFileClass()) ? ExtraBonus.SUBTYPE_AUDIO : ExtraBonus.SUBTYPE_VIDEO);
                    startActivity(i);
                }
            });

        if (mPdfButton != null)
            mPdfButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A pdf episode opens its own file (the download when there is one); any other
                    // episode opens its bonus pdf.
                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    if ("pdf".equals(mItem.getFileClass()))
                        i.setData(mItem.getPlaybackUri());
                    else
                        i.setData(Uri.parse(mItem.getPdf()));
                    startActivity(i);
                }
            });

        // The show's share rows (email, message, Twitter, Facebook), each sharing this episode.
        if (mShareButton != null)
            mShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // mShow is not null here, because the button is visible only when mShow exists
                    // and has share rows.
                    final ArrayList<ShareItem> shareItems = mShow.getShareItems();
                    String[] titles = new String[shareItems.size()];
                    for (int i = 0; i < titles.length; i++)
                        titles[i] = shareItems.get(i).getTitle();
                    new AlertDialog.Builder(getActivity())
                            .setTitle(R.string.title_share_view)
                            .setItems(titles, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Kept in mSharedItem so onStop can tell it the activity is
                                    // stopping.
                                    mSharedItem = shareItems.get(which);
                                    mSharedItem.setItem(mItem);
                                    mSharedItem.shareSelected(getActivity());
                                }
                            })
                            .show();
                }
            });
    }

    /**
     * Title, image, text and the controls that depend on the item alone.
     */
    protected void updateStaticWidgets() {
        // The label is set even without an item, so a subclass label still shows.
        String typeText = getFragmentTitleText();
        if (mTypeLabel != null) {
            mTypeLabel.setText(typeText);
            mTypeLabel.setVisibility(typeText == null ? View.GONE : View.VISIBLE);
        }

        if (mItem == null)
            return;

        if (mTitle != null)
            mTitle.setText(mItem.getTitle());

        if (mInfo != null) {
            // The info line is the release text plus the duration for playable items, joined by
            // two spaces only when the release text is not empty.
            String info = Utils.empty(mItem.getReleased()) ? "" : mItem.getReleased();
            if (mPlaybackItem != null) {
                // Leftover seconds are dropped. For example, 5400 s gives "1 hr 30 min", 2700 s
                // gives "45 min" and 59 s gives "0 min".
                int hours = mItem.getDuration() / 3600;
                int minutes = (mItem.getDuration() % 3600) / 60;
                info += (info.length() > 0 ? "  " : "") + (hours > 0 ? hours + " hr " + minutes + " min" : minutes + " min");
            }
            mInfo.setText(info);
        }

        // The notes as HTML (the list rows show the plain text of getBody()).
        String body = Utils.empty(mItem.getBodyDirty()) ? mItem.getBody() : mItem.getBodyDirty();
        if (mDescription != null)
            mDescription.setHTMLText(Utils.empty(body) ? "" : body);

        if (mImageView instanceof LibsynImageView) {
            // Without an item thumbnail the show's URL is loaded instead. The launcher icon serves
            // as both placeholder and error image.
            String url = mItem.getThumb();
            if (Utils.empty(url) && mShow != null)
                url = mShow.getUrl();
            ((LibsynImageView) mImageView).imageLoadUrl(getActivity(), url, 0, 0, R.drawable.ic_launcher, R.drawable.ic_launcher);
        }

        // The skip icons come from SkipManager, so they match the intervals used by the skip
        // buttons.
        if (mBack30 != null)
            mBack30.setImageResource(SkipManager.get().getBackImageResource());
        if (mForward30 != null)
            mForward30.setImageResource(SkipManager.get().getAheadImageResource());

        // Playback controls only for playable items.
        if (mMediaControls != null)
            mMediaControls.setVisibility(mPlaybackItem == null ? View.GONE : View.VISIBLE);

        // A locked item hides favourite, download, bonus and pdf. Comments show whenever the item
        // has a comment URL, locked or not.
        boolean locked = mItem.locked();
        String fileClass = mItem.getFileClass();
        if (mFavoriteButton != null) {
            mFavoriteButton.setItem(mItem);
            mFavoriteButton.setVisibility(locked ? View.GONE : View.VISIBLE);
        }
        if (mDownloadButton != null) {
            mDownloadButton.setItem(mItem);
            // Text items, which have an empty file class, cannot be downloaded.
            boolean downloadable = "audio".equals(fileClass) || "video".equals(fileClass) || "pdf".equals(fileClass);
            mDownloadButton.setVisibility(locked || !downloadable ? View.GONE : View.VISIBLE);
        }
        if (mCommentsButton != null)
            mCommentsButton.setVisibility(Utils.empty(mItem.getCommentUrl()) ? View.GONE : View.VISIBLE);
        if (mBonusButton != null)
            mBonusButton.setVisibility(locked || Utils.empty(mItem.getBonus()) ? View.GONE : View.VISIBLE);
        if (mPdfButton != null)
            mPdfButton.setVisibility(!locked && ("pdf".equals(fileClass) || !Utils.empty(mItem.getPdf())) ? View.VISIBLE : View.GONE);
        // Private shows are not shared, as in the drawer.
        if (mShareButton != null)
            mShareButton.setVisibility(mShow != null && mShow.hasShare() && !getString(R.string.is_private).equals("1") ? View.VISIBLE : View.GONE);
    }

    /**
     * Playback state, progress, and the favourite and download state.
     */
    protected void updateDynamicWidgets() {
        if (mItem == null)
            return;

        if (mFavoriteButton != null)
            mFavoriteButton.setChecked(mItem.isStar());

        // The download button has three states: downloaded, queued, or not downloaded. The queued
        // state leaves the download percentage as it was, while the other two reset it to 0.
        if (mDownloadButton != null) {
            boolean downloaded = !Utils.empty(mItem.getDownloaded());
            mDownloadButton.setChecked(downloaded);
            if (downloaded) {
                mDownloadButton.setText(R.string.episode_downloaded);
                mDownloadButton.setDownloadPercentage(0);
            } else if (DownloadsManager.get().isDownloading(mItem.getItemId())) {
                mDownloadButton.setText(R.string.episode_download_queued);
            } else {
                mDownloadButton.setText(R.string.episode_download);
                mDownloadButton.setDownloadPercentage(0);
            }
        }

        // Everything below concerns playback, so non-playable items stop here.
        if (mPlayButton == null || mPlaybackItem == null)
            return;

        // The lock icon wins over any player state. A preparing item shows pause because a tap on
        // it stops preparation in togglePlayback.
        if (mItem.locked())
            mPlayButton.setImageResource(R.drawable.ic_premium_lock);
        else if (isPlaying() || (mMediaPlayerService != null && mMediaPlayerService.isPreparing(mPlaybackItem)))
            mPlayButton.setImageResource(R.drawable.ic_media_pause);
        else
            mPlayButton.setImageResource(R.drawable.ic_media_play);

        // The max goes first, so the ring never works out a progress against an old max.
        mPlayButton.setMaxProgress(getCurrentDuration());
        // Skipped during a drag so the ring stays under the finger.
        if (!mScrubbing)
            mPlayButton.setProgress(getCurrentProgress());
    }

    /**
     * Called once the service is bound.
     */
    protected void onPlayerServiceConnected() {
        // The base only redraws; subclasses may override to react to the bound service.
        updateDynamicWidgets();
    }

    protected boolean isPlaying() {
        // False when either the service or the playback item is missing, so callers can use the
        // service right after a true result.
        return mMediaPlayerService != null && mPlaybackItem != null && mMediaPlayerService.isPlaying(mPlaybackItem);
    }

    protected boolean isPlayingOrPaused() {
        return mMediaPlayerService != null && mPlaybackItem != null && mMediaPlayerService.isPlayingOrPaused(mPlaybackItem);
    }

    /**
     * Seconds. The player's value while this item is loaded in it, otherwise the stored one.
     */
    protected int getCurrentDuration() {
        // The player may report 0 before it knows the length. For example, a stored 1800 is shown
        // until the player reports a positive duration.
        if (isPlayingOrPaused() && mMediaPlayerService.getDuration() > 0)
            return mMediaPlayerService.getDuration();
        return (mItem == null) ? 0 : mItem.getDuration();
    }

    /**
     * Seconds. The player's position while this item is loaded in it, otherwise the saved one.
     */
    protected int getCurrentProgress() {
        // The stored last played position is shown for an item not loaded in the player, so the
        // ring shows where playback will resume.
        if (isPlayingOrPaused())
            return mMediaPlayerService.getProgress();
        return (mItem == null) ? 0 : mItem.getLastPlayed();
    }

    /**
     * Moves the item loaded in the player, or else the saved position that playback resumes from.
     */
    protected void seekToProgress(int progress) {
        // Outside the player, the new position is written to the database and to mItem. The ring
        // then shows it at once, and playback resumes from it.
        if (isPlayingOrPaused()) {
            mMediaPlayerService.seekTo(progress, false);
        } else if (mItem != null && mPlaybackItem != null && mPlaybackItem.getType() == PlaybackItem.TYPE_PRIMARY) {
            ItemManager.get().updateProgressField(mItem.getItemId(), progress);
            mItem.setLastPlayed(progress);
        }
        // Redraws so the ring and icon reflect the new position.
        updateDynamicWidgets();
    }

    /**
     * Pause while this item plays; otherwise resume it, or start it. Resuming hands the service its
     * own playback item, since the service compares by reference.
     */
    protected void togglePlayback() {
        if (mItem == null || mPlaybackItem == null)
            return;

        // A locked item opens the login page for its destination id, passed as a string, instead
        // of playing.
        if (mItem.locked()) {
            Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
            loginIntent.putExtra(LoginActivity.DEST_ID, "" + mItem.getDestId());
            startActivity(loginIntent);
            return;
        }

        // A tap before the service is bound is ignored.
        if (mMediaPlayerService == null)
            return;

        // The order matters. isPlayingOrPaused is also true while playing, so the playing check
        // must come first, and preparing is caught before the paused branch.
        if (mMediaPlayerService.isPlaying(mPlaybackItem))
            mMediaPlayerService.pause();
        else if (mMediaPlayerService.isPreparing(mPlaybackItem))
            mMediaPlayerService.stop();
        else if (mMediaPlayerService.isPlayingOrPaused(mPlaybackItem))
            mMediaPlayerService.play(mMediaPlayerService.getPlaybackItem());
        else
            mMediaPlayerService.play(mPlaybackItem);

        // Redraws right away so the icon follows the tap without waiting for the player's
        // broadcast.
        updateDynamicWidgets();
    }
}
