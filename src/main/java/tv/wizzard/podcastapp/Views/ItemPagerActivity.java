package tv.wizzard.podcastapp.Views;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.Player.PlaybackItem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynViewPager;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;

/*
 *    ItemPagerActivity class
 */
public class ItemPagerActivity extends LibsynActionBarActivity implements LoaderManager.LoaderCallbacks<Cursor>, NowPlayingFragment.OnNowPlayingCancelledListener {
    public static final String TAG = "ItemPagerActivity";
    private int            mInitialPosition = -1;
    private LibsynViewPager  mViewPager;
    private ListDescriptor mListDescriptor;
    private boolean        mTransitionsPostponed;
    protected LibsynImageView mBackgroundImage;

    private static final String PAGER_CURRENT_ITEM = "pager_current_item";
    private static final String PAGER_SAVE_ORIENTATION = "pager_save_orientation";
    private int                   mOrientation;
    private boolean               mRotatedLandscape;
    private SlidingUpPanelLayout  mSlidingLayout;

    /*
     *    called when Item updated
     */
    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    /*
     *    called when Item added
     */
    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            getSupportLoaderManager().restartLoader(0, null, ItemPagerActivity.this);
        }
    };

    /*
     *    called when playback moves on to another item; follow it if it is an adjacent page
     */
    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Do not do anything if either of these are null
            if (mPagerAdapter == null || mViewPager == null)
                return;

            // A missing extra yields 0, which the page checks below compare against item ids like
            // any other value.
            long id = intent.getLongExtra("playthroughItemId", 0);
            // Only the pages directly before and after the current one are checked, so playback
            // jumping further away leaves the pager where it is.
            int currentPosition = mViewPager.getCurrentItem();

            // Check previous ItemDetailFragment
            if (currentPosition > 0) {
                // Check the previous ItemDetailFragmentId
                ItemDetailFragment f = (ItemDetailFragment) mPagerAdapter.getItem(currentPosition - 1);

                // If Item Id is the same for the previous one, then we want to set that position to now playing
                if (f.getItemId() == id) {
                    mViewPager.setCurrentItem(currentPosition - 1, true);
                    // Return so the next page is not also checked after moving back.
                    return;
                }
            }

            // Check next ItemDetailFragment
            if (currentPosition < mPagerAdapter.getCount() - 1) {
                // Check the next ItemDetailFragmentId
                ItemDetailFragment f = (ItemDetailFragment) mPagerAdapter.getItem(currentPosition + 1);

                // If Item Id is the same for the next one, then we want to set that position to now playing
                if (f.getItemId() == id) {
                    mViewPager.setCurrentItem(currentPosition + 1, true);
                }
            }
        }
    };

    /*
     *    close the Now Playing panel
     */
    @Override
    public void onNowPlayingCancelled() {
        // Close slide-up panel
        mSlidingLayout.setPanelHeight(0);
        // Panel height is zeroed first so the collapsed panel leaves no visible strip.
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    private ItemCursorPagerAdapter mPagerAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Cleared on every create; only a saved portrait state rotated into landscape sets it
        // again below.
        mRotatedLandscape = false;

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The enter transition waits until the first load has filled the pager, otherwise it
            // would animate an empty page.
            postponeEnterTransition();
            mTransitionsPostponed = true;
        }

        setContentView(R.layout.activity_item_pager);

        // Get view pager
        mViewPager = (LibsynViewPager)findViewById(R.id.viewPager);
        // The adapter is still null here; the real adapter is attached in onLoadFinished.
        mViewPager.setAdapter(mPagerAdapter);

        // Set the background view
        mBackgroundImage = (LibsynImageView)findViewById(R.id.backgroundImage);
        BgImageManager.get().setImageView(mBackgroundImage);

        // Get the layout position of this item so we know where to position ViewPager
        if (savedInstanceState != null) {
            // Restoring from saved state wins over the intent so a rotation keeps the page the
            // user had swiped to.
            mInitialPosition = savedInstanceState.getInt(PAGER_CURRENT_ITEM, 0);
        } else
            // Get the layout position of this item so we know where to position ViewPager
            mInitialPosition = (Integer)getIntent().getSerializableExtra("tv.wizzard.podcastapp.list_position");

        // Get ListDescriptor out of Intent.
        mListDescriptor = getIntent().getParcelableExtra("tv.wizzard.podcastapp.list_descriptor");

        // Initialize loader
        getSupportLoaderManager().initLoader(0, null, this);

        // Register for database update
        IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Receivers are registered on the application context and must be unregistered in
        // onDestroy, or they outlive the activity.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, intentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Register for new item added
        intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, intentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Register for playthrough actions
        intentFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, intentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Initialize Now Playing
        // Create Now Playing Fragment on bottom of screen
        FragmentManager fm = getSupportFragmentManager();
        // After a configuration change the fragment manager already holds the restored fragment,
        // so a second one is not added; the panel is wired to whichever one is there.
        Fragment fragment = fm.findFragmentById(R.id.nowPlayingContainerItemPager);
        if (fragment == null) {
            fragment = new NowPlayingFragment();
            fm.beginTransaction()
                    .add(R.id.nowPlayingContainerItemPager, fragment)
                    .commit();
        }
        final NowPlayingFragment nowPlayingFragment = (NowPlayingFragment) fragment;
        // Call setPanelSlideListener
        mSlidingLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
        if (mSlidingLayout != null)
            mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelExpanded(View panel) {
                    nowPlayingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View panel) {
                    nowPlayingFragment.collapsed();
                }

                @Override
                public void onPanelAnchored(View panel) {
                }

                @Override
                public void onPanelHidden(View panel) {
                }

                @Override
                public void onPanelSlide(View panel, float slideOffset) {
                }
            });

        // Determine orientation info.  Want to find out if user is rotating from portrait to landscape
        mOrientation = getResources().getConfiguration().orientation;
        if (savedInstanceState != null) {
            int savedOrientation = savedInstanceState.getInt(PAGER_SAVE_ORIENTATION, 0);
            // Only a portrait to landscape change counts; landscape to landscape or the first
            // launch leaves the flag false.
            if ((mOrientation == Configuration.ORIENTATION_LANDSCAPE) && savedOrientation == Configuration.ORIENTATION_PORTRAIT)
                mRotatedLandscape = true;
        }
    }

    /*
     *    when service is connected
     */
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // Call superclass
        super.onServiceConnected(name, service);

        // If we are rotating Portrait -> Landscape, we want to change ItemPagerActivity -> CarModeActivity
        if (mMediaPlayerService != null && mRotatedLandscape && mMediaPlayerService.isPlaying()) {
            PlaybackItem pi = mMediaPlayerService.getPlaybackItem();
            // Car mode is entered only for audio playback of type 1 that is tied to a list item.
            if (pi != null && pi.getType() == PlaybackItem.TYPE_PRIMARY && pi.isAudio() && pi.getAssociatedItemId() != 0) {
                Intent i = new Intent(this, CarModeActivity.class);

                // Build the arguments and set them to the intent
                Bundle args = new Bundle();
                args.putSerializable("tv.wizzard.podcastapp.list_element_id", pi.getAssociatedItemId());
                args.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
                i.putExtras(args);

                startActivity(i);
            }
        }

        // Reset rotation
        mRotatedLandscape = false;
    }

    /*
     *    Save the current position
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt(PAGER_CURRENT_ITEM, mViewPager.getCurrentItem());
        // Saved so the next onCreate can tell whether the screen rotated from portrait.
        savedInstanceState.putInt(PAGER_SAVE_ORIENTATION, mOrientation);
    }

    /*
     *    When destroyed, make sure the cursor loader is destroyed
     */
    @Override
    public void onDestroy() {
        // Uninstall the loader
        getSupportLoaderManager().destroyLoader(0);

        // Call superclass
        super.onDestroy();

        // Unregister database load complete receiver
        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);

        // Unregister new item added receiver
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);

        // Unregister playthrough receiver
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
    }

    /*
     *    create new cursor loader
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new PagerCursorLoader(this, mListDescriptor);
    }

    /*
     *    when load is finished, refill adapter
     */
    @Override
    public void onLoadFinished(Loader<Cursor> cursor, Cursor data) {
        // If adapter hasn't been set up yet, then create
        if (mPagerAdapter == null) {
            // The first cursor creates the adapter; the saved or intent position can only be
            // applied once pages exist.
            mPagerAdapter = new ItemCursorPagerAdapter(getSupportFragmentManager(), (ItemDatabase.ItemCursor)data, mListDescriptor);
            mViewPager.setAdapter(mPagerAdapter);

            // Set initial position
            if (mInitialPosition != -1) {
                mViewPager.setCurrentItem(mInitialPosition);
                // Reset so later reloads after database broadcasts do not jump back to the initial
                // page.
                mInitialPosition = -1;
            }
        } else
            mPagerAdapter.refill(data);

        // Start the postponed enter transition after the adapter has been updated, only once
        new Handler().postDelayed(new Runnable() {
            // Posted so the transition starts after the pager has laid out the new pages; the flag
            // makes it run once.
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP && mTransitionsPostponed) {
                    startPostponedEnterTransition();
                    mTransitionsPostponed = false;
                }
            }
        }, 1);
    }

    /*
     *    Allow enabling/disabling swipe
     */
    public void setSwipeEnabled(boolean enabled) {
        mViewPager.setEnabled(enabled);
    }

    /*
     *    when loader is reset, do nothing
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /*
     *    private ItemCursorPagerAdapter
     */
    private static class ItemCursorPagerAdapter extends FragmentStatePagerAdapter {
        private final ListDescriptor mListDescriptor;
        private ItemDatabase.ItemCursor mItemCursor;

        public ItemCursorPagerAdapter(FragmentManager fm, ItemDatabase.ItemCursor cursor, ListDescriptor listDescriptor) {
            super(fm);
            mItemCursor = cursor;
            mListDescriptor = listDescriptor;
        }

        /*
         * refill with new cursor
         */
        public void refill(Cursor cursor) {
            // If we are already using that cursor, do not do anything
            if (mItemCursor == cursor)
                return;

            // A different cursor replaces the old one and the pages are rebuilt.
            mItemCursor = (ItemDatabase.ItemCursor)cursor;
            notifyDataSetChanged();
        }

        /*
         *    return next item
         */
        @Override
        public Fragment getItem(int position) {
            // No cursor available
            if (mItemCursor == null)
                return null;

            // Positions run from 0 to getCount() - 1; the cursor is moved before each read.
            mItemCursor.moveToPosition(position);

            Fragment f = ItemDetailFragment.newInstance(mItemCursor.getItem().getItemId());
            // Each page carries the list descriptor in its own arguments.
            f.getArguments().putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);
            return f;
        }

        /*
         *    return item count
         */
        @Override
        public int getCount() {
            // No cursor available
            if (mItemCursor == null)
                return 0;
            else
                return mItemCursor.getCount();
        }
    }

    /*
     *    Cursor Loader for items
     */
    private static class PagerCursorLoader extends SQLiteCursorLoader {
        private ListDescriptor mListDescriptor;

        //=========================================================================================
        // PagerCursorLoader Constructor
        //=========================================================================================
        public PagerCursorLoader(Context context, ListDescriptor listDescriptor) {
            super(context);
            mListDescriptor = listDescriptor;
        }

        /*
         *    Load cursor for data
         */
        @Override
        protected Cursor loadCursor() {
            // Runs in the loader, off the main thread, for the list given to the activity.
            return ItemManager.get().queryItems(mListDescriptor);
        }
    }
}
