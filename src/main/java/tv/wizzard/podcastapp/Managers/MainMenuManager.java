/*
 * Builds and keeps the ordered list of main menu entries and answers lookups by position for
 * titles, superscripts, icons, image URLs, user objects and fragments. A caller sets the current
 * Show or Application and then calls initializeMenus, which picks single-show or catalog entries
 * from resources and from what that show or application enables. Every position lookup then
 * indexes the stored list. Each entry can carry a Parcelable descriptor, which is copied into the
 * created fragment's arguments under FRAGMENT_USER_OBJECT and is matched by getPageForDescriptor.
 * getNumberMenus and getPageForDescriptor read the list directly, so initializeMenus must have run
 * before either is called.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import tv.wizzard.podcastapp.Alarm.AlarmFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowFragment;
import tv.wizzard.podcastapp.CatalogViews.CatalogShowRecyclerFragment;
import tv.wizzard.podcastapp.CatalogViews.MyShowsRecyclerFragment;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.AlertListMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemCategoryMainFragment;
import tv.wizzard.podcastapp.MainViews.ItemListMainFragment;
import tv.wizzard.podcastapp.MainViews.ListMainPagerFragment;
import tv.wizzard.podcastapp.MainViews.PlaylistListMainFragment;
import tv.wizzard.podcastapp.MainViews.PremiumSettingsFragment;
import tv.wizzard.podcastapp.MainViews.PushShowListFragment;
import tv.wizzard.podcastapp.MainViews.SettingsFragment;
import tv.wizzard.podcastapp.MainViews.ShowContactFragment;
import tv.wizzard.podcastapp.MainViews.ShowExtrasFragment;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class MainMenuManager {
    private static final String TAG = "MainMenuManager";

    /**
     * Bundle key under which getFragmentForPosition stores an entry's user object in the new
     * fragment's arguments.
     */
    public final static String FRAGMENT_USER_OBJECT = "tv.wizzard.podcastapp.fragment_user_object";

    /**
     * Menu entries in display order. The list is null until initializeMenus first runs, and each
     * later call replaces it with a new list.
     */
    private ArrayList<MainMenu> mMainMenus;

    /**
     * Show used in single-show mode. While it is null, the categories, alerts, extras, share,
     * contact and alarm entries are left out and the first entry has no top-bar image.
     */
    private Show mShow = null;
    /**
     * Application used in catalog mode. While it is null, the category-aware catalog fragment is
     * used, and the categories, share and contact entries are left out.
     */
    private Application mApplication = null;

    public void setShow(Show show) {
        mShow = show;
    }
    public void setApplication(Application application) { mApplication = application; }

    /**
     * Implemented by an entry's user object when it can tell whether a link descriptor points at
     * its page.
     */
    public interface pageDescriptorCallback {
        boolean isPageForDescriptor(Object linkDescriptor);
    }

    /**
     * Scans the entries in order and returns the index of the first one whose user object
     * implements pageDescriptorCallback and accepts the descriptor, or -1 if none does. Entries
     * without a user object are skipped but still counted, so the result matches the positions
     * used by the other lookups.
     */
    public int getPageForDescriptor(Object descriptor) {
        int i = 0;
        for (MainMenu menu : mMainMenus) {
            Parcelable userObject = menu.getUserObject();
            if (userObject != null) {
                if (userObject instanceof pageDescriptorCallback && ((pageDescriptorCallback) userObject).isPageForDescriptor(descriptor)) {
                    return i;
                }
            }
            i++;
        }

        return -1;
    }

    /**
     * One menu entry: the fragment class to create (null for an entry that opens no page), string
     * resources for its labels, an icon, an optional image URL and an optional Parcelable
     * descriptor.
     */
    private class MainMenu {
        private Class<?> mMenuFragment;
        /**
         * Optional title resource. When it is positive, getTitleName uses it in place of
         * mMenuName; 0 means the menu name is also the title.
         */
        private int mPageName;
        private int mIconResource;
        private int mMenuName;
        /**
         * String resource for a small superscript label; 0 means no superscript.
         */
        private int mMenuSuperscript;
        private String mImageUrl;
        private Parcelable mUserObject;

        private MainMenu(Class<?> menuFragment, int menuName, int menuSuperscript, int pageName, int iconResource, String imageUrl, Object userObject) {
            mMenuFragment = menuFragment;
            mMenuName = menuName;
            mMenuSuperscript = menuSuperscript;
            mPageName = pageName;
            mIconResource = iconResource;
            mImageUrl = imageUrl;
            // Any user object that is not Parcelable, including null, leaves mUserObject null,
            // because only Parcelables can go into fragment arguments.
            if (userObject instanceof Parcelable) {
                mUserObject = (Parcelable) userObject;
            }
        }

        public Parcelable getUserObject() {
            return mUserObject;
        }

        public Class<?> getMenuFragment() {
            return mMenuFragment;
        }

        public int getMenuName() {
            return mMenuName;
        }

        public int getMenuSuperscript() {
            return mMenuSuperscript;
        }

        /**
         * For example, the first episodes entry has pageName app_name, so its page title is the
         * app name while its menu label stays the episodes text.
         */
        public int getTitleName() {
            if (mPageName > 0)
                return mPageName;
            else
                return mMenuName;
        }

        public String getImageUrl() {
            return mImageUrl;
        }

        public int getImageResource() {
            return mIconResource;
        }
    }

    private static MainMenuManager sMainMenuManager;

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     */
    public static MainMenuManager get() {
        if (sMainMenuManager == null) {
            sMainMenuManager = new MainMenuManager();
        }

        return sMainMenuManager;
    }

    public MainMenuManager() {
    }

    /**
     * Rebuilds the menu for either single-show mode or catalog mode. Returns true only if the new
     * list differs from the current one by menusIdentical. BackendService is started only in that
     * case; the list is replaced in both.
     */
    public boolean initializeMenus() {
        // Tablets get separate episodes, favorites and downloads entries. Phones get a single
        // pager entry in their place.
        boolean hasMultiplePane = LibsynApp.getContext().getResources().getBoolean(R.bool.isTablet);
        // An empty app_dest_id resource selects catalog mode; a non-empty one builds the menu for
        // a single show.
        boolean isCatalog =  Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));

        ArrayList<MainMenu> copyMenu = new ArrayList<MainMenu>();

        if (!isCatalog) {
            String topbarMainImageUrl = null;
            if (mShow != null) {
                topbarMainImageUrl = mShow.getTopbarMainImageUrl();
            }

            if (hasMultiplePane) {
                copyMenu.add(new MainMenu(ItemListMainFragment.class, R.string.title_episodes_view, 0, R.string.app_name, R.drawable.ic_icon_episodes_list, topbarMainImageUrl, new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES)));

                copyMenu.add(new MainMenu(ItemListMainFragment.class, R.string.title_favorites_view, 0, 0, R.drawable.ic_icon_favorites_list, null, new ListDescriptor(LibsynListDescriptor.TYPE_FAVORITES)));

                copyMenu.add(new MainMenu(ItemListMainFragment.class, R.string.title_downloads_view, 0, 0, R.drawable.ic_icon_downloads_list, null, new ListDescriptor(LibsynListDescriptor.TYPE_DOWNLOADS)));
            } else {
                copyMenu.add(new MainMenu(ListMainPagerFragment.class, R.string.title_episodes_view, 0, R.string.app_name, R.drawable.ic_icon_episodes_list, topbarMainImageUrl, new ListPagerDescriptor()));
            }

            // Every entry in this block depends on the show, so none of them is added while mShow
            // is null.
            if (mShow != null) {
                if (!Utils.empty(mShow.getCategoriesState())) {
                    // Only the exact state "enabled" adds the categories entry; any other
                    // non-empty value leaves it out.
                    if (mShow.getCategoriesState().equals("enabled")) {
                        copyMenu.add(new MainMenu(ItemCategoryMainFragment.class, R.string.title_category_view, 0, 0, R.drawable.ic_icon_episodes_list, null, new ItemCategoriesDescriptor()));
                    }
                }

                if (SNSManager.pushesEnabled()) {
                    copyMenu.add(new MainMenu(AlertListMainFragment.class, R.string.title_alerts_view, 0, 0, R.drawable.ic_icon_inbox, null, new AlertsDescriptor()));
                }

                if (mShow.hasExtras()) {
                    copyMenu.add(new MainMenu(ShowExtrasFragment.class, R.string.title_extras_view, 0, 0, R.drawable.ic_icon_extras, null, new ShowDescriptor(mShow.getDestId())));
                }
                // When is_private is "1", no share entry is added, even if the show has share
                // items.
                if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                    if (mShow.hasShare()) {
                        String body = buildShareBody(mShow);
                        ShareDescriptor descriptor = new ShareDescriptor("Share " + mShow.getTitle(), body);
                        // The share entry has no fragment class, so getFragmentForPosition returns
                        // null for it. Its ShareDescriptor carries the subject and body to share.
                        copyMenu.add(new MainMenu(null, R.string.title_share_view, 0, 0, R.drawable.ic_icon_share, null, descriptor));
                    }
                }

                if (mShow.hasContact()) {
                    copyMenu.add(new MainMenu(ShowContactFragment.class, R.string.title_contact_view, 0, 0, R.drawable.ic_info_contact, null, new ShowDescriptor(mShow.getDestId())));
                }

                if (mShow.hasAudio()) {
                    copyMenu.add(new MainMenu(AlarmFragment.class, R.string.title_alarm_view, R.string.title_alarm_superscript, 0, R.drawable.ic_alarm_clock, null, new AlarmDescriptor()));
                }
            }


            // A "premium" archives state selects the premium settings page. No show, or any other
            // state, selects the ordinary settings page. Neither carries a user object.
            if (mShow != null && mShow.getArchivesState().equals("premium")) {
                copyMenu.add(new MainMenu(PremiumSettingsFragment.class, R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null, null));
            } else {
                copyMenu.add(new MainMenu(SettingsFragment.class, R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null, null));
            }


        } else {

            String topbarMainImageUrl = null;
            if (mApplication != null) {
                topbarMainImageUrl = mApplication.getTopbarMainImageUrl();
            }

            // With no application loaded, categories are treated as enabled and the category-aware
            // catalog fragment is used.
            if (mApplication == null || mApplication.getEnableCategories()) {
                copyMenu.add(new MainMenu(CatalogShowFragment.class, R.string.title_catalog_shows_view, 0, R.string.app_name, R.drawable.ic_icon_shows, topbarMainImageUrl, null));
            }  else {
                copyMenu.add(new MainMenu(CatalogShowRecyclerFragment.class, R.string.title_catalog_shows_view, 0, R.string.app_name, R.drawable.ic_icon_shows, topbarMainImageUrl, null));
            }

            copyMenu.add(new MainMenu(MyShowsRecyclerFragment.class, R.string.title_catalog_my_shows_view, 0, 0, R.drawable.ic_icon_my, null, null));

            if (mApplication != null) {
                String categoryState = mApplication.getCategoriesState();
                if (!Utils.empty(categoryState)) {
                    if (categoryState.equals("enabled")) {
                        // In catalog mode the categories entry also needs at least one stored item
                        // category, not just the enabled state.
                        if (ItemCategoryManager.get().countItemCategories() > 0) {
                            copyMenu.add(new MainMenu(ItemCategoryMainFragment.class, R.string.title_category_view, 0, 0, R.drawable.ic_icon_episodes_list, null, new ItemCategoriesDescriptor()));
                        }
                    }

                }
            }

            if (SNSManager.pushesEnabled()) {
                copyMenu.add(new MainMenu(PushShowListFragment.class, R.string.title_alerts_view, 0, 0, R.drawable.ic_icon_inbox, null, null));
            }
            copyMenu.add(new MainMenu(PlaylistListMainFragment.class, R.string.title_playlist_view, 0, 0, R.drawable.ic_icon_playlist, null, new PlaylistsDescriptor()));

            if (!LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                if (mApplication != null && mApplication.getShareItems().size() > 0) {
                    String body = buildShareBody(mApplication);
                    ShareDescriptor descriptor = new ShareDescriptor("Share " + mApplication.getTitle(), body);
                    copyMenu.add(new MainMenu(null, R.string.title_share_view, 0, 0, R.drawable.ic_icon_share, null, descriptor));
                }
            }
            if (mApplication != null) {
                if (mApplication.getContactItems().size() > 0) {
                    // Unlike single-show mode, the catalog contact entry carries no
                    // ShowDescriptor, so its fragment gets no user object in its arguments.
                    copyMenu.add(new MainMenu(ShowContactFragment.class, R.string.title_contact_view, 0, 0, R.drawable.ic_icon_contact, null, null));
                }
            }

            // The alarm entry appears when at least one of the user's shows has audio.
            if (hasAudioPosts()) {
                copyMenu.add(new MainMenu(AlarmFragment.class, R.string.title_alarm_view, R.string.title_alarm_superscript, 0, R.drawable.ic_alarm_clock, null, new AlarmDescriptor()));
            }

            // Here premium settings are chosen by whether premium is installed, not by an archives
            // state.
            if (ShowManager.get().premiumInstalled()) {
                copyMenu.add(new MainMenu(PremiumSettingsFragment.class, R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null, null));
            } else {
                copyMenu.add(new MainMenu(SettingsFragment.class, R.string.title_settings_view, 0, 0, R.drawable.ic_icon_settings, null, null));
            }
        }


        // Entries are compared only by menu name and superscript. A change limited to the fragment
        // class, icon, image URL or user object still replaces the list, but reports no rebuild.
        // For example, switching between CatalogShowFragment and CatalogShowRecyclerFragment
        // keeps the same name, so the drawer is not set up again.
        if (menusIdentical(mMainMenus, copyMenu)) {
            mMainMenus = copyMenu;
            return false;
        }

        // BackendService is started only when the menu's names or superscripts changed, or on the
        // first build.
        Intent intent = new Intent(LibsynApp.getContext(), BackendService.class);
        LibsynApp.getContext().startService(intent);

        mMainMenus = copyMenu;
        return true;
    }

    /**
     * Wraps the title in quotes. If the quoted title is longer than 50 characters, the first 47
     * are kept and ..." is appended. For example, a 60-character title gives 62 quoted characters,
     * and the result is 47 + 4 = 51. A non-empty website is added after "via web:".
     */
    private String buildShareBody(BaseContactElem contactElem) {
        String title = "\"" + contactElem.getTitle() + "\"";
        String body = "Check out " + (title.length() > 50? title.substring(0, 47) + "...\"" : title);
        if (!Utils.empty(contactElem.getWebsite())) {
            body += " via web: " + contactElem.getWebsite();
        }

        return body;
    }

    /**
     * Walks the user's shows from queryMyShows(null), stops at the first show with audio, and
     * closes the cursor on both return paths.
     */
    private boolean hasAudioPosts() {
        ShowDatabase.ShowCursor showCursor = ShowManager.get().queryMyShows(null);
        // Places the cursor before the first row so the moveToNext loop visits row 0.
        showCursor.moveToPosition(-1);
        while (showCursor.moveToNext()) {
            Show show = showCursor.getShow();
            if (show.hasAudio()) {
                showCursor.close();
                return true;
            }
        }

        showCursor.close();
        return false;
    }

    /**
     * Compares only the size and, at each index, the menu name and superscript. Returns false when
     * only the first list is null, so the first build always counts as a change.
     */
    private boolean menusIdentical(ArrayList<MainMenu> mainMenusA, ArrayList<MainMenu> mainMenusB) {

        if (mainMenusA != null && mainMenusB != null) {
            if (mainMenusA.size() != mainMenusB.size()) {
                return false;
            }
            for (int i = 0; i < mainMenusA.size(); i++) {
                MainMenu menuA = mainMenusA.get(i);
                MainMenu menuB = mainMenusB.get(i);

                if (menuA.getMenuName() != menuB.getMenuName() || menuA.getMenuSuperscript() != menuB.getMenuSuperscript()) {
                    return false;
                }
            }
        }
        if (mainMenusA == null && mainMenusB != null) {
            return false;
        }

        return true;
    }

    public int getNumberMenus() {
        return mMainMenus.size();
    }

    /**
     * An index at or past the end falls back to entry 0. A null list, a negative index or a failed
     * reflective call throws inside the try, is logged, and gives null. Entries without a fragment
     * class also give null.
     */
    public Fragment getFragmentForPosition(int i) {

        try {
            if (mMainMenus == null || i >= mMainMenus.size()) {
                i = 0;
            }

            MainMenu menu = mMainMenus.get(i);
            Fragment fragment = null;
            if (menu.getMenuFragment() == null) {
                return null;
            }

            // Each menu fragment class provides a static newInstance(Class, int) factory
            fragment = (Fragment) menu.getMenuFragment().getMethod("newInstance", new Class[] { Class.class, int.class }).invoke(null, new Object[] { menu.getMenuFragment(), i });

            // Adds the user object to any arguments the factory already set, rather than replacing
            // them.
            if (menu.getUserObject() != null) {
                Bundle fragInfo = fragment.getArguments();
                if (fragInfo == null)
                    fragInfo = new Bundle();
                fragInfo.putParcelable(FRAGMENT_USER_OBJECT, menu.getUserObject());
                fragment.setArguments(fragInfo);
            }

            return fragment;
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Uses the same fallback to entry 0 for an index at or past the end. Any exception is logged
     * and gives null, as does an entry with no user object.
     */
    public Object getUserObjectForPosition(int i) {
        try {
            if (mMainMenus == null || i >= mMainMenus.size()) {
                i = 0;
            }

            MainMenu menu = mMainMenus.get(i);
            return menu.getUserObject();
        } catch (Exception e) {
            Log.e(TAG, Log.getStackTraceString(e));
            return null;
        }
    }

    /**
     * Gives an empty string for an index at or past the end. Otherwise it prefers the entry's page
     * name over its menu name through getTitleName.
     */
    public CharSequence getTitleForPosition(int i) {
        if (mMainMenus == null || i >= mMainMenus.size()) {
            return "";
        }

        MainMenu menu = mMainMenus.get(i);

        Resources res = LibsynApp.getContext().getResources();
        return res.getString(menu.getTitleName());
    }

    /**
     * Gives an empty string both for an index out of range and for an entry whose superscript
     * resource is 0.
     */
    public CharSequence getSuperscriptForPosition(int i) {
        if (mMainMenus == null || i >= mMainMenus.size()) {
            return "";
        }

        MainMenu menu = mMainMenus.get(i);
        if (menu.getMenuSuperscript() == 0) {
            return "";
        }

        Resources res = LibsynApp.getContext().getResources();
        return res.getString(menu.getMenuSuperscript());
    }

    /**
     * Unlike getTitleForPosition, this always uses the menu name, even when a page name is set.
     */
    public CharSequence getMenuTitleForPosition(int i) {
        if (mMainMenus == null || i >= mMainMenus.size()) {
            return "";
        }

        MainMenu menu = mMainMenus.get(i);

        Resources res = LibsynApp.getContext().getResources();
        return res.getString(menu.getMenuName());
    }

    /**
     * Gives 0 for an index at or past the end.
     */
    public int getImageResourceForPosition(int i) {
        if (mMainMenus == null || i >= mMainMenus.size()) {
            return 0;
        }

        return mMainMenus.get(i).getImageResource();
    }

    /**
     * Gives an empty string for an index at or past the end. An entry built without an image URL,
     * which is every entry except the first, gives null.
     */
    public String getMenuImageForPosition(int i) {
        if (mMainMenus == null || i >= mMainMenus.size()) {
            return "";
        }

        return mMainMenus.get(i).getImageUrl();
    }
}
