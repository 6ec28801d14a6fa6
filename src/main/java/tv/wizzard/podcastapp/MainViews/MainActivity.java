/*
 * Main screen that loads the show and the catalog application, builds the drawer menu from them
 * and switches the left container between menu fragments tagged with their drawer position. The
 * show and application are resolved and given to MainMenuManager before super.onCreate, and the
 * drawer fragment is found before launch extras are applied, since applying them calls its setUp.
 * A missing application is fetched through a loader that retries up to ten times, five seconds
 * apart. When it arrives, the drawer is rebuilt and position 0 is recreated. Broadcasts about
 * database and show updates rebuild the drawer or trigger screenshot mode. Fragments are hidden
 * and shown rather than replaced, so each drawer page keeps its state.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.Alarm.LibsynAlarmManager;
import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ApplicationLoader;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.RestoreViewManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShareDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.AlertNotificationHelper;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class MainActivity extends CatalogMainActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final String TAG = "MainActivity";
    /**
     * Records that the last drawer selection found no network, so the next online selection
     * rebuilds the drawer.
     */
    private boolean wasOffline = false;
    /**
     * Stays null when no catalog id is configured or while the loader has not yet delivered an
     * application.
     */
    private Application mApplication;

    /**
     * Run on the show-updated broadcast; it rebuilds the drawer menu from the current show and
     * application.
     */
    private void checkItemCategories()
    {
        doUpdateDrawer();
    }

    /**
     * Acts only in screenshot mode. After 4 seconds it checks the drawer: if it is open, it is
     * closed, and after two more 4-second waits the fragment tagged "0" is asked for a screenshot.
     * If the drawer is already closed at the first check, nothing more happens.
     */
    private void takeScreenshots()
    {
        if (LibsynApp.isScreenshotting())
        {
            Log.i("SCREENSHOT", "TAKE_SCREENSHOT1");
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (mNavigationDrawerFragment.isDrawerOpen())
                    {
                        mNavigationDrawerFragment.closeDrawer();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                Log.i("SCREENSHOT", "TAKE_SCREENSHOT2");
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Tag "0" is the fragment for drawer position 0, because
                                        // fragments are tagged with their position.
                                        Fragment visibleFragment = getSupportFragmentManager().findFragmentByTag(Integer.toString(0));
                                        if (visibleFragment instanceof CatalogMainActivity.screenShot) {
                                            ((CatalogMainActivity.screenShot) visibleFragment).doScreenshot();
                                        }
                                    }
                                }, 4000);
                            }
                        }, 4000);
                    }
                }
            }, 4000);
        }
    }

    private void initApplication()
    {
        String appIdStr = getResources().getString(R.string.app_catalog_id);

        // With an empty catalog id no application is used at all. Otherwise a cached one is used
        // at once, or a background load is started.
        if (!Utils.empty(appIdStr))
        {
            ApplicationManager am = ApplicationManager.get();

            mApplication = am.getApplication();

            if (mApplication == null)
            {
                bgLoadApplication();
            }
            else
            {
                takeScreenshots();

                if (mApplication.hasAlerts())
                {
                    SNSManager.get().registerWithSNS();
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // SNS is initialised before the show and application steps below, which can register or
        // subscribe with it.
        SNSManager.get().doInit(this);

        initShow();
        initApplication();

        MainMenuManager mainMenuManager = MainMenuManager.get();

        if (mShow != null)
            mainMenuManager.setShow(mShow);
        if (mApplication != null)
            mainMenuManager.setApplication(mApplication);
        mainMenuManager.initializeMenus();

        // Menus are initialised before super.onCreate, and the drawer fragment is looked up only
        // after it, because it comes from the layout set up there.
        super.onCreate(savedInstanceState);

        mNavigationDrawerFragment = (NavigationDrawerFragment) getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

        if (mApplication != null)
        {
            doUpdateDrawer();
        }

        // Register for DB update complete notifications use within this task
        IntentFilter updateFilter = new IntentFilter("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
        // Both receivers are registered on the application context with a permission, so only
        // senders holding that permission reach them. onDestroy unregisters them from the same
        // context.
        LibsynApp.getContext().registerReceiver(mOnDbUpdateCompleteNotification, updateFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        IntentFilter showUpdateFilter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, showUpdateFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        // Needs mNavigationDrawerFragment to be set, since it calls setUp on the drawer.
        updateIntentExtras();

        BackendService.scheduleBackend(this);

        new LibsynAlarmManager().scheduleAlarm(this);

        String bgUrl = null;

        // The show takes priority over the application for the rating prompt title and the
        // background image; with neither, the background URL stays null.
        if (mShow != null) {
            ContactRate.checkRate(this, mShow.getTitle());
            bgUrl = mShow.getBgUrl();
        }
        else if (mApplication != null) {
            ContactRate.checkRate(this, mApplication.getTitle());
            bgUrl = mApplication.getBgUrl();
        }

        BgImageManager.get().setImageView(mBackgroundImage);
        BgImageManager.get().setBgUrl(bgUrl);

        RestoreViewManager.get().mainStart();
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // Replaces the stored intent so updateIntentExtras reads the new extras instead of the
        // launch ones.
        setIntent(intent);
        updateIntentExtras();
    }

    protected void updateIntentExtras()
    {
        Intent intent = getIntent();

        String url = intent.getStringExtra("url");
        String itemId = intent.getStringExtra("item_id");

        // A url extra wins over item_id. item_id must be a decimal number, because Long.parseLong
        // throws otherwise.
        if (!Utils.empty(url))
        {
            Log.d(TAG, "Launching to URL " + url);
            AlertNotificationHelper anHelper = new AlertNotificationHelper();
            anHelper.launchToUrl(url);
        }
        else if (!Utils.empty(itemId))
        {
            Log.d(TAG, "Launching to itemID" + itemId);
            AlertNotificationHelper anHelper = new AlertNotificationHelper();
            anHelper.launchToItemId(Long.parseLong(itemId));
        }

        Parcelable pagerDescriptor = intent.getParcelableExtra("pageDescriptor");

        // Cleared after reading so the same page descriptor is not applied again when the stored
        // intent is read later.
        intent.putExtra("pageDescriptor", (Parcelable) null);

        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), pagerDescriptor);

        // Text shared from another app can switch on screenshot mode
        if (intent.getType() != null && intent.getType().equals("text/plain")) {
            String text = intent.getStringExtra(android.content.Intent.EXTRA_TEXT);

            if (text != null && text.equals("screenshotting")) {
                LibsynApp.setScreenshotting(true);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        LibsynApp.getContext().unregisterReceiver(mOnDbUpdateCompleteNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    @Override
    public int onNavigationDrawerItemSelected(int position, int oldSelection) {
        // A normal drawer tap reuses an existing fragment for the position instead of recreating
        // it.
        return onNavigationDrawerItemSelected(position, oldSelection, false);
    }

    // Need the ability to override the preexisting fragment
    public int onNavigationDrawerItemSelected(int position, int oldSelection, boolean override) {

        // If the lack of network or changed state from WiFi to data or another network is
        // present then we will want to refresh the menu and the main catalog views
        boolean isNetworkAvailable = Utils.isNetworkAvailable(this);

        // The drawer is rebuilt only on the first selection after going from offline to online,
        // not on every online selection.
        if (isNetworkAvailable)
        {
            if (wasOffline)
            {
                wasOffline = false;
                doUpdateDrawer();
            }
        }
        else
        {
            wasOffline = true;
        }

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment newFragment = fragmentManager.findFragmentByTag(Integer.toString(position));
        Fragment oldFragment = fragmentManager.findFragmentByTag(Integer.toString(oldSelection));
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Manages the case where the drawer is selecting the same view
        // This default case causes the list to initialize each time the top view is re-selected
        // The override allows the nav drawer to force an update as needed
        if (override && (newFragment != null)) {
            fragmentTransaction.remove(newFragment);
            newFragment = null;
        }

        if (!override && (oldFragment != null) && Integer.toString(position).equals(oldFragment.getTag())) {
            // We are already here
            return -1;
        }

        boolean fAddFragment = false;

        if (newFragment == null)
        {
            newFragment = MainMenuManager.get().getFragmentForPosition(position);

            // A position with no fragment is treated as a share entry: its user object is cast to
            // ShareDescriptor and a text chooser is opened. Returning oldSelection tells the
            // caller which selection to keep, where the other paths return -1.
            if (newFragment == null)
            {
                // Check to share
                ShareDescriptor share = (ShareDescriptor) MainMenuManager.get().getUserObjectForPosition(position);

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, share.getBody());
                startActivity(Intent.createChooser(sendIntent, share.getTitle()));

                return oldSelection;
            }

            fAddFragment = true;
        }

        // The old page is hidden, not removed, so it keeps its state and is shown again when its
        // position is reselected.
        if (oldFragment != null) {
            Log.i(TAG, "Hiding fragment " + oldFragment.getTag());
            fragmentTransaction = fragmentTransaction.hide(oldFragment);
        }

        if (fAddFragment)
        {
            fragmentTransaction = fragmentTransaction.add(R.id.leftContainer, newFragment, Integer.toString(position));
        }

        Log.i(TAG, "showing fragment " + newFragment.getTag());
        fragmentTransaction.show(newFragment).commitAllowingStateLoss();

        // Runs the commit now so the fragment is attached before the shown and show-updated
        // callbacks below.
        fragmentManager.executePendingTransactions();

        if (newFragment instanceof CatalogMainActivity.ShownCallback)
            ((CatalogMainActivity.ShownCallback) newFragment).onFragmentShown();

        if (mShow != null && newFragment instanceof CatalogMainActivity.showUpdatedCallback)
            ((CatalogMainActivity.showUpdatedCallback) newFragment).onShowUpdated(mShow);

        return -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The main menu is inflated only while the drawer is closed; with the drawer open the call
        // is left to the superclass.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            getMenuInflater().inflate(R.menu.main, menu);
            restoreActionBar();

            return true;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    private NavigationDrawerFragment mNavigationDrawerFragment;
    private FrameLayout mDrawerContainer;

    @Override
    protected void loaderLoadedShow(boolean firstLoad)
    {
        super.loaderLoadedShow(firstLoad);

        // This will only happen on first load
        if (firstLoad) {
            MainMenuManager mainMenuManager = MainMenuManager.get();
            mainMenuManager.setShow(mShow);
            doUpdateDrawer();
        }

        String showIdStr = getResources().getString(R.string.app_show_id);

        // When a show id is configured in resources, it is written onto the loaded show, saved and
        // used for the SNS subscription every time the show loads.
        if (!Utils.empty(showIdStr))
        {
            mShow.setShowId(Long.parseLong(showIdStr));
            ShowManager.get().updateShow(mShow);
            SNSManager.get().subscribeToShow(mShow);
        }
    }

    private class ApplicationLoaderCallbacks implements LoaderManager.LoaderCallbacks<Application> {

        boolean updateDrawer = false;
        @Override
        public Loader<Application> onCreateLoader(int id, Bundle args) {
            return new ApplicationLoader(LibsynApp.getContext());
        }

        @Override
        public void onLoadFinished(Loader<Application> loader, Application application) {

            if (application == null)
            {
                // At this point check if we need to retry the application load
                mRetryCount++;
                if (mRetryCount > 10)
                {
                    mRetryCount = 0;
                    return;
                }

                // retry the application load
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        bgLoadApplication();
                    }
                }, 5000);
                return;
            }

            // The drawer is rebuilt only when the application goes from absent to present, not
            // when a later load replaces one.
            if ((mApplication == null) && (application != null))
            {
                updateDrawer = true;
            }

            mApplication = application;

            if (mApplication != null && mBackgroundImage != null) {
                if (!Utils.empty(mApplication.getBgUrl())) {
                    // The background image is requested at 854 by 480 only when the application
                    // has a background URL.
                    mBackgroundImage.imageLoadUrl(MainActivity.this, mApplication.getBgUrl(), 854, 480, 0, 0);
                }
            }

            if (mApplication != null) {
                if (mApplication.hasAlerts())
                {
                    SNSManager.get().registerWithSNS();
                }

                if (updateDrawer)
                {
                    Handler handler = new Handler();
                    // After 100 ms the menu is rebuilt, position 0 is reselected with override so
                    // its fragment is recreated with the new menu, and screenshot mode is checked.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            doUpdateDrawer();
                            onNavigationDrawerItemSelected(0, 0, true);

                            takeScreenshots();
                        }
                    }, 100);
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<Application> loader) {
        }
    }

    /**
     * restartLoader with id 0 discards any earlier load, so each retry performs a new fetch.
     */
    private void bgLoadApplication()
    {
        // Fire off loader
        getSupportLoaderManager().restartLoader(0, null, new ApplicationLoaderCallbacks());
    }

    private void doUpdateDrawer()
    {
        MainMenuManager mainMenuManager = MainMenuManager.get();
        mainMenuManager.setApplication(mApplication);
        // When initializeMenus reports false, the drawer and fragments are left as they are.
        if (!mainMenuManager.initializeMenus()) return;

        // The drawer is set up without a page descriptor, so a rebuild does not reapply a launch
        // selection.
        mNavigationDrawerFragment.setUp(R.id.navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), null);

        // Walk down the entire list and replace same number entries with new ones; hide the old to make the
        // dang thing work
        checkFragmentUpdate();
    }

    private void checkFragmentUpdate()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Only positions 0 to 24 are checked. A tagged fragment is replaced only when the menu now
        // gives that position a fragment of a different class, and a hidden old fragment leaves
        // its replacement hidden.
        for (int i = 0; i < 25; i++) {
            Fragment oldFragment = fragmentManager.findFragmentByTag(Integer.toString(i));
            Fragment newFragment = MainMenuManager.get().getFragmentForPosition(i);

            if ((oldFragment != null) && (newFragment != null) && (!oldFragment.getClass().equals(newFragment.getClass()))) {
                fragmentTransaction.remove(oldFragment);
                fragmentTransaction = fragmentTransaction.add(R.id.leftContainer, newFragment, Integer.toString(i));

                if (oldFragment.isHidden()) {
                    fragmentTransaction = fragmentTransaction.hide(newFragment);
                }
            }
        }

        if (!fragmentTransaction.isEmpty()) {
            // Commits only when something changed. State loss is allowed because this can run from
            // broadcasts and delayed handlers after the activity state was saved.
            fragmentTransaction.commitAllowingStateLoss();
        }
    }

    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_main;
    }

    private BroadcastReceiver mOnDbUpdateCompleteNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // A database update leads to screenshots only when a destination id is configured, and
            // takeScreenshots itself acts only in screenshot mode.
            if (!Utils.empty(context.getString(R.string.app_dest_id)))
            {
                takeScreenshots();
            }
        }
    };

    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            checkItemCategories();
        }
    };

}
