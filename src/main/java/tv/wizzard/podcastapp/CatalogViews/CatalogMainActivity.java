/*
 * Runs a catalog screen for one show: the show id comes from the app_dest_id string resource or,
 * if that is empty, from the intent's list descriptor. The cached show is used at once, and a
 * loader then reloads it and passes each result to fragments tagged "0" to "19" and to the
 * right-hand pane. onCreate puts a list fragment in the left container and a now-playing fragment
 * in a sliding panel. On landscape tablets, secondary views open in the right container; elsewhere
 * they start a new activity. Private builds send the user to a login activity and close this
 * screen when login fails.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.text.style.SuperscriptSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.lang.reflect.Method;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.ShowLoader;
import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.LibsynActionBarActivity;
import tv.wizzard.podcastapp.MainViews.MainFragment;
import tv.wizzard.podcastapp.Managers.AlertsDescriptor;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.BgImageManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Player.NowPlayingFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

import static tv.wizzard.podcastapp.Utils.Utils.empty;

public class CatalogMainActivity extends LibsynActionBarActivity implements MainFragment.Callbacks, NowPlayingFragment.OnNowPlayingCancelledListener {

    private static final String TAG = "CatalogMainActivity";

    /**
     * Shrinks the panel to zero height so it takes no space. It relies on mSlidingLayout, which
     * onCreate looks up.
     */
    @Override
    public void onNowPlayingCancelled() {
        mSlidingLayout.setPanelHeight(0);
        mSlidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

    /**
     * Set by onSectionAttached and drawn by restoreActionBar. restoreActionBar uses
     * mSuperscript.length() whenever there is no title image.
     */
    private CharSequence mSuperscript;
    private CharSequence mTitle;
    private String mTitleImage;
    /**
     * Zero means no show. initShow also skips 1, and bgLoadShow also skips -1.
     */
    private long mDestId;
    protected LibsynImageView mBackgroundImage;
    private FrameLayout mRightContainer;
    protected Show mShow;
    private static final String ARG_DEST_ID = "DEST_ID";
    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.android.list_descriptor";
    private SlidingUpPanelLayout mSlidingLayout;
    /**
     * Counts null loader results that trigger a retry. Once it passes 10 it is reset to 0 and
     * retrying stops.
     */
    protected int mRetryCount = 0;

    /**
     * Implemented by fragments that want each freshly loaded show; see onLoadFinished.
     */
    public interface showUpdatedCallback {
        void onShowUpdated(Show show);
    }

    public interface screenShot {
        void doScreenshot();
    }

    public interface ShownCallback {
        void onFragmentShown();
    }

    /**
     * Any show update re-checks the private login gate first, and reloads only when the broadcast
     * names this screen's show, loaded yet or not. A missing "destId" extra arrives as -1, which
     * matches no real show.
     */
    private BroadcastReceiver mOnDbShowUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkPrivatePremium();
            long destId = intent.getLongExtra("destId", -1);

            if (destId == mDestId) {
                Log.i(TAG, "show updated");
                bgLoadShow();
            }
        }
    };

    /**
     * Returns early once a show is set, so calling it again keeps the current show. A non-empty
     * app_dest_id resource overrides the intent. Integer.parseInt throws if that resource is not
     * numeric.
     */
    protected void initShow() {
        if (mShow != null)
            return;

        // Reset so that a missing descriptor leaves the id at 0 and nothing is loaded.
        mDestId = 0;

        if (!empty(getResources().getString(R.string.app_dest_id))) {
            mDestId = Integer.parseInt(getResources().getString(R.string.app_dest_id));

        } else {
            LibsynListDescriptor descriptor = (LibsynListDescriptor)getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);
            if (descriptor != null)
                mDestId = descriptor.getDestId();

        }

        // The cached show may be null. bgLoadShow still fetches it, and onLoadFinished then sees
        // it as a first load.
        if (mDestId != 0 && mDestId != 1) {
            mShow = ShowManager.get().getShow(mDestId);
            bgLoadShow();

            // Registration happens only for a non-catalog build whose show has alerts. When the
            // cached show is found here, the loader's init flag stays false, so this does not
            // repeat in onLoadFinished.
            if (mShow != null && mShow.hasAlerts() && empty(LibsynApp.getContext().getString(R.string.app_catalog_id)))
                SNSManager.get().registerWithSNS();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initShow runs before the layout is set, so mShow and mDestId are ready for the
        // background choice below.
        super.onCreate(savedInstanceState);

        initShow();

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction transaction = fm.beginTransaction();

        LibsynListDescriptor descriptor = (LibsynListDescriptor)getIntent().getParcelableExtra(EXTRA_LIST_DESCRIPTOR);

        if (descriptor != null) {
            // A restored fragment under tag "0" is removed and set to null, so a fresh one is
            // always built from the current descriptor. Without that, a recreated screen would
            // keep the old list.
            Fragment fragment = fm.findFragmentByTag(Integer.toString(0));
            if (fragment != null) {
                transaction.remove(fragment);
                fragment = null;
            }

            if (fragment == null) {
                // A show's alerts (from the catalog's Alerts page) are listed like its episodes.
                fragment = ItemListMainFragment.newInstance(descriptor instanceof AlertsDescriptor ? AlertListMainFragment.class : ItemListMainFragment.class, 0);
                // newInstance may already have put arguments on the fragment, so the descriptor is
                // added to them rather than replacing them.
                Bundle args = fragment.getArguments();
                if (args == null)
                    args = new Bundle();
                args.putParcelable("tv.wizzard.podcastapp.fragment_user_object", descriptor);
                fragment.setArguments(args);
                transaction.add(R.id.leftContainer, fragment, Integer.toString(0));
            }
        }

        // The layout is set before the transaction commits, so the left and now-playing containers
        // exist when the fragments attach.
        setContentView(getLayoutResId());

        mRightContainer = findViewById(R.id.rightContainer);
        mBackgroundImage = findViewById(R.id.backgroundImage);
        // Later setBgUrl calls, including those from the loader, draw into this view.
        BgImageManager.get().setImageView(mBackgroundImage);

        final IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.DB_SHOW_UPDATED");
        // The receiver is registered on the application context with the private permission.
        // onDestroy must unregister it on that same context.
        LibsynApp.getContext().registerReceiver(mOnDbShowUpdatedNotification, intentFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);

        // The now-playing fragment is added only on first creation. After recreation the fragment
        // is restored; the panel is looked up and wired to it either way, since
        // onNowPlayingCancelled uses it.
        mSlidingLayout = findViewById(R.id.sliding_layout);
        NowPlayingFragment nowPlaying = (NowPlayingFragment) fm.findFragmentById(R.id.nowPlayingContainerMain);
        if (nowPlaying == null) {
            nowPlaying = new NowPlayingFragment();
            transaction.add(R.id.nowPlayingContainerMain, nowPlaying);
        }
        final NowPlayingFragment nowPlayingFragment = nowPlaying;
        // A layout from getLayoutResId may lack the panel. In that case expand and collapse events
        // are not forwarded to the fragment.
        if (mSlidingLayout != null) {
            mSlidingLayout.setPanelSlideListener(new SlidingUpPanelLayout.PanelSlideListener() {
                @Override
                public void onPanelSlide(View p, float slideOffset) {}

                @Override
                public void onPanelExpanded(View p) {
                    nowPlayingFragment.expanded();
                }

                @Override
                public void onPanelCollapsed(View p) {
                    nowPlayingFragment.collapsed();
                }

                @Override
                public void onPanelAnchored(View p) {}

                @Override
                public void onPanelHidden(View p) {}
            });
        }


        transaction.commit();

       // The show's background is used when the show is cached, the view exists and its URL is
       // set. Otherwise the application's background is used, and nothing is set if there is no
       // application.
       if (mShow != null && mBackgroundImage != null && !empty(mShow.getBgUrl())) {
            BgImageManager.get().setBgUrl(mShow.getBgUrl());
        } else {
            Application app = ApplicationManager.get().getApplication();
            if (app != null)
                BgImageManager.get().setBgUrl(app.getBgUrl());
        }

        // This applies only when a section has already supplied a title or image. Otherwise
        // restoreActionBar installs the custom view later.
        if (mTitle != null || mTitleImage != null) {
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setCustomView(R.layout.actionbar);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked again on every resume, so a user who is still not logged in is sent back to
        // login.
        checkPrivatePremium();
    }

    /**
     * The gate applies only when is_private is "1" and init_token is empty, and never while
     * screenshotting. The LoginActivityRunning preference stops a second login screen starting
     * when the broadcast receiver and onResume both trigger. Request code 0 is what
     * onActivityResult tests.
     */
    private void checkPrivatePremium() {
        if (getResources().getString(R.string.is_private).equals("1")) {
            if (empty(getResources().getString(R.string.init_token))) {
                if (LibsynApp.isScreenshotting())
                    return;

                if (!LoginFragment.isLoggedIn()) {
                    if (!Utils.readBooleanPreference("LoginActivityRunning")) {
                        Intent intent = new Intent(this, LoginActivity.class);
                        intent.putExtra(LoginActivity.DEST_ID, "" + mDestId);
                        startActivityForResult(intent, 0);
                    }
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the private login gate (request 0) closes the screen when it is not passed.
        if (requestCode == 0 && resultCode != RESULT_OK)
            finish();
    }

    /**
     * Only stores the values; restoreActionBar must run afterwards to show them.
     */
    public void onSectionAttached(int position) {
        mSuperscript = MainMenuManager.get().getSuperscriptForPosition(position);
        mTitle = MainMenuManager.get().getTitleForPosition(position);
        mTitleImage = MainMenuManager.get().getMenuImageForPosition(position);
    }

    protected int getLayoutResId() {
        return R.layout.activity_catalog_main;
    }

    public void onDestroy() {
        super.onDestroy();
        LibsynApp.getContext().unregisterReceiver(mOnDbShowUpdatedNotification);
    }

    /**
     * Shows either the text title or the title image, never both. For example, title "News" with
     * superscript "2" gives "News2", and the superscript and half-size spans cover the range [4,
     * 5).
     */
    public void restoreActionBar() {
        if (mTitle != null || mTitleImage != null) {
            ActionBar actionBar = getSupportActionBar();
            actionBar.setDisplayShowTitleEnabled(true);
            // The first page is often attached after onCreate, so the custom view may not be set yet.
            if (actionBar.getCustomView() == null) {
                actionBar.setDisplayShowCustomEnabled(true);
                actionBar.setCustomView(R.layout.actionbar);
            }
            View customNav = actionBar.getCustomView();

            if (customNav != null) {
                TextView title = customNav.findViewById(R.id.actionbar_title);
                ImageView image = customNav.findViewById(R.id.actionbar_image);

                if (empty(mTitleImage)) {
                    // An empty superscript skips the spans and shows the plain title.
                    if (mSuperscript.length() > 0) {
                        SpannableStringBuilder text = new SpannableStringBuilder(mTitle.toString() + mSuperscript.toString());
                        int len = mTitle.length();
                        int slen = mSuperscript.length();
                        SuperscriptSpan sup = new SuperscriptSpan();

                        text.setSpan(sup, len, len + slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        text.setSpan(new RelativeSizeSpan(0.5f), len, len + slen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        title.setText(text);
                    } else {
                        title.setText(mTitle);
                    }
                    title.setVisibility(View.VISIBLE);
                    image.setVisibility(View.GONE);
                } else {
                    title.setVisibility(View.GONE);
                    image.setVisibility(View.VISIBLE);
                    // The load is tied to the application context rather than this activity. It is
                    // limited to 500 by 500 and fitted inside the image view.
                    RequestBuilder<Drawable> builder = Glide.with(LibsynApp.getContext())
                            .load(mTitleImage)
                            .override(500, 500);

                    builder
                            .fitCenter()
                            .into(image);
                }
            }
        }
    }

    /**
     * Only on a landscape tablet does the right container get wrap-content width, and only while a
     * secondary view type is given. In every other case it gets width 0 with no weight, so it
     * takes no space. The keyboard stays hidden throughout. It resizes the window except while the
     * right pane shows a secondary view.
     */
    @Override
    public void onLayoutSecondaryView(Class<?> viewType, Class<?> secondaryActivity) {
        int orientation = getResources().getConfiguration().orientation;
        if (getResources().getBoolean(R.bool.isTablet) && orientation == Configuration.ORIENTATION_LANDSCAPE && mRightContainer != null) {
            if (viewType == null) {
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);

                mRightContainer.setLayoutParams(layoutparams);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            } else {
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(layoutparams);
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            }
        } else {
            if (mRightContainer != null) {
                LinearLayout.LayoutParams layoutparams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
                mRightContainer.setLayoutParams(layoutparams);
            }

            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    @Override
    public void onSecondaryView(Class<?> viewType, Class<?> secondaryActivity, Bundle extras, boolean openActivity, View sharedView) {
        // On landscape tablets the right pane is swapped in place; elsewhere an activity opens
        // only if openActivity, a class and extras are all given.
        int orientation = getResources().getConfiguration().orientation;

        if (getResources().getBoolean(R.bool.isTablet) && orientation == Configuration.ORIENTATION_LANDSCAPE) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Any existing pane fragment is removed even when no new one is added, so a null
            // viewType just clears the pane.
            Fragment fragment = fm.findFragmentById(R.id.rightContainer);

            if (fragment != null)
                transaction.remove(fragment);

            if (viewType != null && extras != null) {
                try {
                    // The target fragment class must declare a static newInstance(long). A missing
                    // id or method throws and is logged below. The commit then still removes the
                    // old pane, leaving it empty.
                    long id = (Long)extras.getSerializable("tv.wizzard.podcastapp.list_element_id");
                    Method method = viewType.getDeclaredMethod("newInstance", long.class);
                    fragment = (Fragment)method.invoke(null, id);
                    // The fragment's own arguments are merged into the caller's extras, so all of
                    // them reach the new fragment.
                    extras.putAll(fragment.getArguments());
                    fragment.setArguments(extras);
                    transaction.add(R.id.rightContainer, fragment);
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                }
            }

            transaction.commit();
        } else if (openActivity && secondaryActivity != null && extras != null) {
            Intent i = new Intent(this, secondaryActivity);
            i.putExtras(extras);

            if (sharedView != null) {
                // The shared-element transition uses the view's transition name and needs Lollipop
                // or later. Earlier versions start the activity without animation.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    startActivity(i, ActivityOptions.makeSceneTransitionAnimation(this, sharedView, sharedView.getTransitionName()).toBundle());
                else
                    startActivity(i);
            } else
                startActivity(i);
        }
    }

    /**
     * Delivers shows from the loader that bgLoadShow restarts, and reads the id that bgLoadShow
     * stored under ARG_DEST_ID.
     */
    private class ShowLoaderCallbacks implements LoaderManager.LoaderCallbacks<Show> {
        @Override
        public Loader<Show> onCreateLoader(int id, Bundle args) {
            long val = args.getLong(ARG_DEST_ID);

            return new ShowLoader(LibsynApp.getContext(), val);
        }

        @Override
        public void onLoadFinished(Loader<Show> loader, final Show show) {
            // A null show is retried every 5 seconds. The eleventh null in a row resets the
            // counter and stops retrying. The retry posts on a Handler bound to the current
            // thread's looper.
            if (show == null) {
                if (++mRetryCount > 10) {
                    mRetryCount = 0;
                    return;
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        bgLoadShow();
                    }
                }, 5000);
                return;
            }

            // True only for the first non-null show when none was cached, so the alert
            // registration below happens once per screen.
            boolean init = false;

            if (mShow == null && show != null)
                init = true;

            mShow = show;

            if (mShow != null && mBackgroundImage != null && !empty(mShow.getBgUrl()))
                BgImageManager.get().setBgUrl(mShow.getBgUrl());

            if (mShow != null) {
                FragmentManager fm = getSupportFragmentManager();

                // Only fragments tagged "0" through "19", plus the right pane, are notified. A
                // fragment under any other tag misses updates.
                for (int k=0; k<20; k++) {
                    Fragment fragment = fm.findFragmentByTag(Integer.toString(k));
                    if (fragment instanceof  showUpdatedCallback)
                        ((showUpdatedCallback) fragment).onShowUpdated(mShow);
                }

                Fragment fragment = fm.findFragmentById(R.id.rightContainer);
                if (fragment instanceof  showUpdatedCallback)
                    ((showUpdatedCallback) fragment).onShowUpdated(mShow);

                if (init && mShow.hasAlerts() && empty(LibsynApp.getContext().getString(R.string.app_catalog_id)))
                    SNSManager.get().registerWithSNS();

                // Subclass hook, called after every successful load; init marks the first one.
                loaderLoadedShow(init);
            }
        }

        @Override
        public void onLoaderReset (Loader<Show> loader) {

        }
    }

    /**
     * Does nothing by default; subclasses override it to react to a loaded show.
     */
    protected void loaderLoadedShow(boolean init) { }

    /**
     * Ids 0 and -1 mean there is no show to load.
     */
    private void bgLoadShow() {
        if (mDestId == 0 || mDestId == -1)
            return;

        Bundle args = new Bundle();
        LoaderManager loaderManager = getSupportLoaderManager();

        args.putSerializable(ARG_DEST_ID, mDestId);
        // The show id, cast to int, is the loader id. Restarting it discards any pending result
        // for the same show, so repeated update broadcasts do not stack loads.
        loaderManager.restartLoader((int)mDestId, args, new ShowLoaderCallbacks());
    }
}
