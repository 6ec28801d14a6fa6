/*
 * Pulls show details, episodes, alerts and catalog categories from the remote backend into the
 * local database, running as an IntentService that an hourly repeating alarm or explicit intents
 * start. An intent either updates every show from queryMyShows (when the app has no fixed
 * destination id) or a single show. Episodes are read one page per intent: doItemUpdate handles a
 * page, then queues a new intent that carries a parcelable ShowParseProgress, first for the pass
 * over current items and then for a second pass that removes items. The current show, its backend
 * and a per-item change flag live in instance fields that the helpers share, so updateShow must
 * run before paging, and continuation intents restore these fields from the progress destination
 * id. Results go out as LibsynBroadcast messages such as DB_SHOW_UPDATED and DB_UPDATE_COMPLETE,
 * and each intent runs while holding the login lock.
 */
package tv.wizzard.podcastapp.Network;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Category;
import tv.wizzard.podcastapp.DB.CategoryDatabase;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.AutoDownloadManager;
import tv.wizzard.podcastapp.Managers.CategoryManager;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Managers.ShowParseProgress;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * Unchecked warnings are suppressed because values parsed from the backend are cast to raw and
 * generic Map and List types throughout.
 */
@SuppressWarnings("unchecked")
public class BackendService extends IntentService {

	/**
	 * Set by callers for a refresh the user asked for; when offline it switches to the "Unable to
	 * refresh" message and an immediate completion broadcast.
	 */
	public static final String EXTRA_REFRESHING = "tv.wizzard.podcastapp.refresh";
	/**
	 * Read with a default of -1: only -1 and 0 run episode paging (doUpdateItems), and only -1 and
	 * 3 refresh alerts (doUpdateAlerts).
	 */
	public static final String EXTRA_REFRESH_TYPE = "tv.wizzard.podcastapp.refresh_type";
	/**
	 * A value of -1 means no show was named; together with an empty app_dest_id resource it
	 * selects the update of every show.
	 */
	public static final String EXTRA_DESTID = "tv.wizzard.podcastapp.destId";

    /**
     * Repeat interval for setRepeating, in milliseconds: 1000 * 60 * 60 = 3,600,000.
     */
    private static final int POLL_INTERVAL = 1000 * 60 * 60; // 1 hour.
	/**
	 * Private key for the progress of a paged update; only intents queued by doItemUpdate carry
	 * it.
	 */
	private static final String EXTRA_PARSE_PROGRESS = "tv.wizzard.podcastapp.parseProgress";
	/**
	 * Used as the page size of alert requests in updateAlerts.
	 */
	private static final int EPISODE_REQUEST_SIZE = 25;

	private static final String TAG = "BackendService";
	
	/**
	 * The show being updated; set by updateShow or from a continuation's destination id, cleared
	 * by doUpdateShow, and read by almost every helper below.
	 */
	private Show mShow;
    private LibsynBroadcast mBroadcast = new LibsynBroadcast(this);
	/**
	 * Set by catalogInit; if the catalog fetch fails it keeps whatever value an earlier call left
	 * in this instance, false at first.
	 */
	private boolean mCategoriesEnabled;
	/**
	 * Backend of the current show; doItemUpdate and the continuation path read pages through it.
	 */
	private MobileBackend mMobileBackend;
	// Each show's backend, kept for the continuation intents of that show's update.
	private Map<Long, MobileBackend> mMobileBackends = new HashMap<>();
	/**
	 * Reset at the start of each updateItem; the role, extras and premium checks set it when they
	 * change the show, so one DB_SHOW_UPDATED is sent after the item is saved.
	 */
	private boolean mShowUpdatedByItem;

	/**
	 * Declaration order matters: Role compares qualities by ordinal, so PDF ranks above HIGH, and
	 * NONE ranks below everything.
	 */
	private enum RoleQuality {  NONE, LOW, MED, HIGH, PDF };

	/**
	 * The name passed to IntentService names its worker thread, and intents are handled one at a
	 * time on that thread.
	 */
	public BackendService() {
		super(TAG);
	}

	/**
	 * Does nothing if the alarm's PendingIntent already exists; otherwise the first run fires at
	 * once and then every hour, and an RTC alarm does not wake a sleeping device.
	 */
	public static void scheduleBackend(Context context) {
		if (isBackendScheduled(context))
			return;
		else {
            Intent i = new Intent(context, BackendService.class);
            // Same intent and request code 0 as in isBackendScheduled, so that lookup finds this
            // PendingIntent.
            PendingIntent pi = PendingIntent.getService(context, 0, i, 0);

            AlarmManager manager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
            manager.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), POLL_INTERVAL, pi);
        }
	}

	public static boolean isBackendScheduled(Context context) {
		Intent i = new Intent(context, BackendService.class);
		// With FLAG_NO_CREATE, getService returns null instead of creating one when no matching
		// PendingIntent exists, so null means not scheduled.
		PendingIntent pi = PendingIntent.getService(context, 0, i, PendingIntent.FLAG_NO_CREATE);
		return pi != null;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Held for the whole intent, network calls included, and released in the finally block
		// even on the early returns below.
		LoginFragment.loginLock.lock();
        try {
			if (LibsynApp.getContext() == null)
				return;
			// An intent carrying parse progress is a continuation queued by doItemUpdate for the
			// next page of the same show, read with that show's backend.
			ShowParseProgress parseProgress = intent.getParcelableExtra(EXTRA_PARSE_PROGRESS);
			if (parseProgress != null) {
				// The backend map belongs to this service instance, so a continuation handled by a
				// fresh instance finds no entry and builds a new backend for the show.
				mShow = ShowManager.get().getShow(parseProgress.getDestId());
				mMobileBackend = mMobileBackends.get(parseProgress.getDestId());
				if (mMobileBackend == null)
					mMobileBackend = MobileBackend.BackendFactory(parseProgress.getDestId());
                // updateItems returns true only when the removal pass has reached its end, so the
                // auto-download, alert and completion steps run once per show.
                if (updateItems(parseProgress))
					completeUpdate(parseProgress);
				return;
			}

            // Missing extras give false, -1 and -1, the values of a plain alarm-driven run.
            boolean refreshing = intent.getBooleanExtra(EXTRA_REFRESHING, false);
            int refreshType = intent.getIntExtra(EXTRA_REFRESH_TYPE, -1);
            long destId = intent.getLongExtra(EXTRA_DESTID, -1);

			if (Utils.isNetworkAvailable(this)) {
				// broadcast that we are online
				if (Utils.readBooleanPreference("libsyn_offline_sent")) {
					mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DEVICE_ONLINE");
					Utils.saveBooleanPreference(false, "libsyn_offline_sent");
				}
                String dest_id = LibsynApp.getContext().getResources().getString(R.string.app_dest_id);
                // An empty app_dest_id resource with no destination in the intent selects the
                // update of every show; otherwise one show is updated.
                if (Utils.empty(dest_id) && destId == -1) {
					// update categories only if enabled
					updateCategories();
					// Sent even when categories are disabled or the catalog fetch failed, since
					// updateCategories reports no result.
					mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_CATEGORIES_COMPLETE");

                    ShowDatabase.ShowCursor shows = ShowManager.get().queryMyShows("");
                    // Moving to -1 first makes the moveToNext loop start at the first row.
                    shows.moveToPosition(-1);
                    while (shows.moveToNext()) {
                        Show show = shows.getShow();
                        try {
                            // Only the show's metadata and first episode page are handled here;
                            // later pages arrive as separate intents queued behind this one.
                            doUpdateShow(show.getDestId(), refreshType);
                        } catch (Exception e) {
                            // A show that fails ends only its own update, with its completion broadcast.
                            sendUpdateCompleteBroadcast(show.getDestId());
                        }

                        Log.i(TAG, "updating show " + show.getTitle());
                    }
                    shows.close();
                } else {
                    // single show download
                    try {
                        // Falls back to the app_dest_id resource; if that is empty or not a
                        // number, parseInt throws and destId stays -1.
                        if (destId == -1)
                            destId = Integer.parseInt(this.getResources().getString(R.string.app_dest_id));
                        doUpdateShow(destId, refreshType);
                    } catch (Exception e) {
                        // Excludes -1 and 0, the cases with no real show; an item count of -1 is
                        // stored to mark the failed update.
                        if (destId > 0 || destId < -1) {
                            Show show = ShowManager.get().getShow(destId);
                            if (show != null) {
                                show.setItemCount(-1);
                                ShowManager.get().updateShow(show);
                            }
                            sendUpdateCompleteBroadcast(destId);
                        }
                    }
                }
			} else {
				// broadcast that we are offline
				if (!Utils.readBooleanPreference("libsyn_offline_sent")) {
					mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DEVICE_OFFLINE");
					Utils.saveBooleanPreference(true, "libsyn_offline_sent");
				}
				// A user-requested refresh gets an error message and a completion broadcast with
				// no destId at once, so the waiting screens can stop.
				if (refreshing) {
					Bundle bundle = new Bundle();
					bundle.putString("title", "Offline");
					bundle.putString("message", "Unable to refresh.  Device is Offline");
                    new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
					mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE");
				} else {
					// At most one offline message per minute: if the last one was sent at T ms,
					// the next goes out only once the current time exceeds T + 60000.
					if (System.currentTimeMillis() > (Utils.readLongPreference("libsyn_last_offline_message") + (1000 * 60))) {
						Utils.saveLongPreference(System.currentTimeMillis(), "libsyn_last_offline_message");
						Bundle bundle = new Bundle();
						bundle.putString("title", "Offline");
						bundle.putString("message", "Device appears to be offline, playback will be limited to downloaded episodes");
                        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
					}
				}
			}
        } catch (Exception e) {
            // A show's later page that fails still ends its update with the completion broadcast.
            ShowParseProgress parseProgress = intent.getParcelableExtra(EXTRA_PARSE_PROGRESS);
            if (parseProgress != null)
                sendUpdateCompleteBroadcast(parseProgress.getDestId());
        } finally {
            LoginFragment.loginLock.unlock();
            try {
                // A 500 ms pause after each intent, taken after the lock is released, spaces out
                // the intents waiting in the queue.
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
	}

	/**
	 * updateShow must run first, because it sets mShow and mMobileBackend and copies the show's
	 * previous cutoff into the progress. In the usual paging case doItemUpdate queues a
	 * continuation and returns false, and completeUpdate then runs in the continuation path of
	 * onHandleIntent.
	 */
	private void doUpdateShow(long destId, int refreshType) throws Exception {
        ShowParseProgress parseProgress = new ShowParseProgress(destId, refreshType);
        updateShow(destId, parseProgress);
        parseProgress.setUpdateStartTime(new Date(System.currentTimeMillis()));
        parseProgress.setProcessingDeleted(false);
        parseProgress.setPageNumber(1);
        if (doUpdateItems(parseProgress))
            completeUpdate(parseProgress);
        // Cleared so that no show is left behind for the next intent; continuations reload it from
        // the progress.
        mShow = null;
    }

	private void completeUpdate(ShowParseProgress parseProgress) {
		// The progress cutoff is the show's cutoff from before this update, because updateShow
		// copied it before itemUpdateComplete moved the stored one to now.
		new AutoDownloadManager().manageAutoDownloadsForShow(mShow, parseProgress.getCutoffDate());
		doUpdateAlerts(parseProgress);
		sendUpdateCompleteBroadcast(parseProgress.getDestId());
	}

	/**
	 * The destId in the bundle tells receivers which show finished; the offline path sends the
	 * same action without one.
	 */
	private void sendUpdateCompleteBroadcast(long destId) {
		Bundle bundle = new Bundle();
		bundle.putLong("destId", destId);
		mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_UPDATE_COMPLETE", bundle);
	}


	private boolean doUpdateItems(ShowParseProgress parseProgress) throws Exception {
		// Example: refresh type 3 skips paging and returns true, so doUpdateShow calls
		// completeUpdate at once, and because the type is 3 the alerts are refreshed too.
		if (parseProgress.getRefreshType() != -1 && parseProgress.getRefreshType() != 0) {
			return true;
		} else {
			return updateItems(parseProgress);
		}
	}

	private void doUpdateAlerts(ShowParseProgress parseProgress) {
		// hasAlerts comes from mobile_push_state being "enabled" in updateShow.
		if ((parseProgress.getRefreshType() == -1 || parseProgress.getRefreshType() == 3) && mShow.hasAlerts()) {
			updateAlerts();
		}
	}

	/**
	 * Loads or creates the Show, copies the backend's show fields into it, saves it and broadcasts
	 * DB_SHOW_UPDATED; a failed fetch throws, which the callers turn into a completion broadcast.
	 */
	private void updateShow(long destId, ShowParseProgress parseProgress) throws Exception {
		mShow = ShowManager.get().getShow(destId);
        if (mShow == null)
			mShow = new Show(destId);

        mMobileBackend = MobileBackend.BackendFactory(destId);
        // Kept so that continuation intents for this show reuse the backend instead of building a
        // new one.
        mMobileBackends.put(destId, mMobileBackend);
        if (!mMobileBackend.fetchShow(String.valueOf(destId)))
            throw new Exception("Error Fetching Show");

        boolean dest_set = !Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id));
        // The image URL is always taken when the app has a fixed destination id; otherwise only
        // when the show has no URL yet, so a URL already stored is kept.
        if (dest_set || !dest_set && Utils.empty(mShow.getUrl())) {
            String value = mMobileBackend.getStringForKey("image_url");
            if (!Utils.empty(value))
                mShow.setUrl(value);
        }

        String value = mMobileBackend.getStringForKey("title");
        if (!Utils.empty(value))
            mShow.setTitle(value);

        mShow.setLastUpdated(new Date(System.currentTimeMillis()));
        value = mMobileBackend.getStringForKey("play_button_thumbnail");
        // A non-numeric value makes parseInt throw, which aborts the whole show update.
        if (!Utils.empty(value))
            mShow.setThumbnail(Integer.parseInt(value));

        value = mMobileBackend.getStringForKey("contact_website");
        // The contact and URL fields below are stored whatever the backend returns, so a value
        // removed on the server is also cleared here.
        mShow.setWebsite(value);

        value = mMobileBackend.getStringForKey("contact_twitter");
        mShow.setTwitter(value);

        value = mMobileBackend.getStringForKey("contact_phone");
        mShow.setPhone(value);

        value = mMobileBackend.getStringForKey("contact_email");
        mShow.setEmail(value);

        value = mMobileBackend.getStringForKey("contact_facebook");
        mShow.setFacebook(value);

        value = mMobileBackend.getStringForKey("troubleshooting_url");
        mShow.setTroubleshootingUrl(value);

        value = mMobileBackend.getStringForKey("mobile_archives_state");
        mShow.setArchivesState(value);

		value = mMobileBackend.getStringForKey("mobile_categories_state");
        mShow.setCategoriesState(value);

        value = mMobileBackend.getStringForKey("topbar_main_image_url");
        mShow.setTopbarMainImageUrl(value);

        value = mMobileBackend.getStringForKey("items_url");
        mShow.setItemsUrl(value);

        value = mMobileBackend.getStringForKey("background_override_content_url");
        // With no background override, the splash screen URL is used as the background.
        if (Utils.empty(value)) {
            value = mMobileBackend.getStringForKey("splash_screen_url");
        }
        mShow.setBgUrl(value);

        mShow.setItemCount(mMobileBackend.getIntForKey("item_count"));

        value = mMobileBackend.getStringForKey("show_description");
        if (!Utils.empty(value))
            mShow.setDescription(value);

        value = mMobileBackend.getStringForKey("mobile_push_state");
        // Any value other than "enabled" turns alerts off for the show.
        if (value.equals("enabled"))
            mShow.setHasAlerts(true);
        else
            mShow.setHasAlerts(false);

        Object obj_show_extras = mMobileBackend.getObjectForKey("extra_content");

        // Cleared before parsing so extras removed on the server disappear; if a type appears
        // twice, the later entry wins.
        clearShowExtras();
        if (obj_show_extras instanceof List) {
            for (Object obj_extra : (List)obj_show_extras) {
                if (obj_extra instanceof Map) {
                    Map map_extra = (Map) obj_extra;
                    Object obj_content_type = map_extra.get("content_type");
                    Object obj_content_url = map_extra.get("content_url");
                    Object obj_content_title = map_extra.get("content_title");

                    if (obj_content_type instanceof String && obj_content_url instanceof String) {
                        String content_type = (String) obj_content_type;
                        String content_url = (String) obj_content_url;
                        String content_title = null;
                        if (obj_content_title instanceof String)
                            content_title = (String) obj_content_title;
                        if (content_type.equals("wallpaper")) {
                            mShow.setWallpaperUrl(content_url);
                            if (!Utils.empty(content_title))
                                mShow.setWallpaperTitle(content_title);
                        } else if (content_type.equals("pdf")) {
                            mShow.setPdfUrl(content_url);
                            if (!Utils.empty(content_title))
                                mShow.setPdfTitle(content_title);
                        } else if (content_type.equals("bonus")) {
                            mShow.setBonusUrl(content_url);
                            if (!Utils.empty(content_title))
                                mShow.setBonusTitle(content_title);
                        }
                    }
                }
                Log.i(TAG, "show extra is " + obj_extra);
            }
        }

        value = mMobileBackend.getStringForKey("autologin_token");
        if (!Utils.empty(value))
            LoginFragment.updateLoginToken(value, mShow);

        value = mMobileBackend.getStringForKey("force_reauthentication");
        // Any non-empty value, whatever it says, triggers the re-login message.
        if (!Utils.empty(value)) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Reauthenticate");
            bundle.putString("message", "Your authentication status has changed.  Please go to settings to login.");
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
        }

		mShow.setAppId(this.getResources().getString(R.string.app_id));
		// Copied before itemUpdateComplete replaces the show's cutoff with the current time; it is
		// null for a show that has never finished an update.
		parseProgress.setCutoffDate(mShow.getCutoffDate());
        try {
            // A missing or non-numeric timeout throws inside the try and leaves the saved
            // preference as it was.
            Long longval = Long.parseLong(mMobileBackend.getStringForKey("login_timeout"));
            Utils.saveLongPreference(longval, "libsyn_login_timeout");
        } catch (Exception ex) {}

        ShowManager.get().updateShow(mShow);

        Bundle bundle = new Bundle();
        bundle.putLong("destId", mShow.getDestId());
        mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
    }

    private void clearShowExtras() {
        mShow.setWallpaperUrl("");
        mShow.setWallpaperTitle("");
        mShow.setPdfUrl("");
        mShow.setPdfTitle("");
        mShow.setBonusUrl("");
        mShow.setBonusTitle("");
	}

	/**
	 * Runs itemUpdateComplete only when doItemUpdate reports that both passes are done; false
	 * means a continuation intent has been queued.
	 */
	private boolean updateItems(ShowParseProgress parseProgress) throws Exception {
        if (doItemUpdate(parseProgress)) {
			itemUpdateComplete(parseProgress);
            return true;
        }

		return false;
	}

	/**
	 * Handles one page of the show's items and returns true only when the update is finished. Pass
	 * one (processingDeleted false) saves items page by page; when an item is older than the
	 * cutoff or a fetch fails, pass two starts at page 1, and there updateItem removes each listed
	 * item. Pass two ends the same way, with finalizeUpdate. Each new page or pass is queued as a
	 * new intent and reported as false.
	 */
	private boolean doItemUpdate(ShowParseProgress parseProgress) throws Exception {
		boolean newlyCreated = false;

		// With no current show, nothing can be paged, so the update counts as done.
		if (mShow == null)
			return true;

		// A failed fetch, including one past the last page, ends the current pass in the else
		// branch.
		if (mMobileBackend.fetchItems(mShow.getItemsUrl(), parseProgress.getPageNumber(), parseProgress.processingDeleted())) {
			int index = 0;

			Map itemMap = (Map)mMobileBackend.getObjectForArrayIndex(index);

			while (itemMap != null) {

                String last_updated = (String)itemMap.get("last_updated");
                Date date = null;
                // last_updated is read as UTC; a missing value leaves date null, so such an item
                // never stops the pass, and a malformed one throws out of the method.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                if (last_updated != null)
                    date = formatter.parse(last_updated);
                Date cutoff = parseProgress.getCutoffDate();
                if (cutoff != null) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(cutoff);
                    // The cutoff is moved back 8 hours as a margin. Example: with a cutoff at
                    // 12:00 the effective limit is 04:00, so an item updated at 03:59 ends the
                    // pass and one updated at 04:01 is still processed.
                    cal.add(Calendar.HOUR, -8);
                    cutoff = cal.getTime();
                }
                // With no cutoff (a show that has never finished an update), every page is read
                // until a fetch fails.
                if (date != null && cutoff != null && cutoff.after(date)) {
                    if (parseProgress.processingDeleted()) {
                        // we have reached the last episode, finish off the update process.
						finalizeUpdate(parseProgress, newlyCreated);
                        return true;
                    }
                    // The switch to the removal pass is handed to a new intent, and false keeps
                    // the callers from completing the update yet.
                    parseProgress.setProcessingDeleted(true);
                    parseProgress.setPageNumber(1);
                    Intent i = new Intent(this, BackendService.class);
                    i.putExtra(EXTRA_DESTID, mShow.getDestId());
                    i.putExtra(EXTRA_PARSE_PROGRESS, parseProgress);
                    startService(i);
					return false;
				}

                boolean new_episode = updateItem(mMobileBackend, index, parseProgress);

                if (new_episode)
                    newlyCreated = true;

                // Counts each item handled in both passes across all pages, since the progress
                // travels with the intents.
                parseProgress.setEpisodeCount(parseProgress.getEpisodeCount() + 1);
                index++;
                itemMap = (Map)mMobileBackend.getObjectForArrayIndex(index);
            }

			// newlyCreated covers only this page, so DB_NEW_ADDED may be sent once for each page
			// that added items.
			if (newlyCreated)
				mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");

			// The progress is written into the intent after the page number is advanced, so the
			// next intent fetches the following page.
			parseProgress.setPageNumber(parseProgress.getPageNumber() + 1);
			Intent i = new Intent(this, BackendService.class);
			i.putExtra(EXTRA_DESTID, mShow.getDestId());
			i.putExtra(EXTRA_PARSE_PROGRESS, parseProgress);
			startService(i);
			return false;
		} else {
			if (parseProgress.processingDeleted()) {
                // we have reached the last episode, finish off the update process.
				finalizeUpdate(parseProgress, newlyCreated);
                return true;
			} else {
				parseProgress.setProcessingDeleted(true);
				parseProgress.setPageNumber(1);
				Intent i = new Intent(this, BackendService.class);
				i.putExtra(EXTRA_DESTID, mShow.getDestId());
				i.putExtra(EXTRA_PARSE_PROGRESS, parseProgress);
				startService(i);
				return false;
			}
		}
	}

	/**
	 * Ends the removal pass; the flag is the page-local one from doItemUpdate.
	 */
	private void finalizeUpdate(ShowParseProgress parseProgress, boolean newlyCreated) {
        checkRemoveLegacySDCardDir();
		if (newlyCreated)
			mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_NEW_ADDED");
	}

	private boolean showCountsInvalid() {
        // True when the item count the server reported in updateShow differs from the number of
        // items stored for the show.
        return (mShow.getItemCount() != ItemManager.get().getItemCount(mShow.getDestId()));
    }

	/**
	 * Recomputes the show's content flags from the stored items after all pages are done; unlike
	 * the per-item checks, which only ever set flags, this can also clear them.
	 */
	private void itemUpdateComplete(ShowParseProgress parseProgress) {
		Log.i(TAG, "Episode Loading Done");

        if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(), "audio") > 0)
				mShow.setHasAudio(true);
		else
				mShow.setHasAudio(false);
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(), "video") > 0)
				mShow.setHasVideo(true);
		else
				mShow.setHasVideo(false);
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(), "pdf") > 0)
				mShow.setHasPdf(true);
		else
				mShow.setHasPdf(false);
		// Items with an empty file class count as text.
		if (ItemManager.get().getItemCountForFileClass(mShow.getDestId(), "") > 0)
				mShow.setHasText(true);
		else
				mShow.setHasText(false);
		if (ItemManager.get().getItemCountForPremium(mShow.getDestId()) > 0)
				mShow.setHasPremium(true);
		else
				mShow.setHasPremium(false);
		if (ItemManager.get().getItemCountForBonus(mShow.getDestId()) > 0)
				mShow.setHasBonus(true);
		else
				mShow.setHasBonus(false);

		// The next update's first pass stops at items last updated more than 8 hours before this
		// moment.
		mShow.setCutoffDate(new Date(System.currentTimeMillis()));
		ShowManager.get().updateShow(mShow);

		checkRemoveLegacySDCardDir();

        Bundle bundle = new Bundle();
		bundle.putLong("destId", mShow.getDestId());
		mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
     }

    /**
     * Saves or removes one item from the current page and returns true only when a new item was
     * created.
     */
    private boolean updateItem(MobileBackend currentItemBackend, int index, ShowParseProgress parseProgress) {
		boolean newlyCreated = false;

		int item_id = currentItemBackend.getIntForKeyAtIndex("item_id", index);
		
		Item item = ItemManager.get().getItem(item_id);

        // Items with a content issue, and every item listed during the removal pass, are deleted
        // if stored and never saved again.
        if (currentItemBackend.getBooleanForKeyAtIndex("primary_content_issue", index) || parseProgress.processingDeleted()) {

            if (item != null)
				ItemManager.get().removeItem(item_id);
			return false;
		}
		
		if (item == null) {
			item = new Item(item_id);
			newlyCreated = true;
		}

		mShowUpdatedByItem = false;
		item.setDestId(mShow.getDestId());
		String val = currentItemBackend.getStringForKeyAtIndex("item_title", index);
		item.setTitle(val);
		
		val = currentItemBackend.getStringForKeyAtIndex("item_body", index);
        // Newlines are swapped for a marker before Html.fromHtml, which would otherwise fold them
        // into spaces, and restored afterwards. Example: "a\nb" becomes "a@___@b", passes through
        // unchanged and ends as "a\nb".
        String content = val.replaceAll("\n", "@___@");
        String plainBody = content;
        try {
            plainBody = Html.fromHtml(content).toString();
        } catch (Exception ex) {}
        plainBody = plainBody.replaceAll("@___@", "\n");
        item.setBody(plainBody);

		val = currentItemBackend.getStringForKeyAtIndex("release_date", index);
        try {
            // The UTC release date is reformatted as weekday, short month, day and year; if
            // parsing fails, the raw string from the backend is stored as the released text.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = formatter.parse(val);
            formatter = new SimpleDateFormat("EEEE, MMM d yyyy");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            String text_date = formatter.format(date);
            Date adjusted_date = new Date(date.getTime());
            item.setTimeStamp(adjusted_date);
            // Sort dates are set only when the item is created, so later edits on the server do
            // not reorder it.
            if (newlyCreated) {
                item.setSortDate(adjusted_date);
                item.setStarSortDate(adjusted_date);
                // Marked new only when the show had finished an earlier update (a cutoff that is
                // non-null and non-zero), so the first load of a show marks nothing new.
                if (parseProgress.getCutoffDate() != null && parseProgress.getCutoffDate().getTime() != 0)
                    item.setIsNew(true);
            }
            if (!Utils.empty(text_date))
                val = text_date;
		} catch (Exception e) {}			
		item.setReleased(val);
		
		val = currentItemBackend.getStringForKeyAtIndex("bg_image_content_url", index);
		item.setBgImage(val);
		
		val = currentItemBackend.getStringForKeyAtIndex("image_url", index);
		item.setThumb(val);

		val = currentItemBackend.getStringForKeyAtIndex("item_body_full", index);
		item.setBodyDirty(val);

        val = currentItemBackend.getStringForKeyAtIndex("permalink_url", index);
		item.setPermalink(val);

        val = currentItemBackend.getStringForKeyAtIndex("comment_url", index);
		item.setCommentUrl(val);

        Object obj_roles = currentItemBackend.getObjectForKeyAtIndex("roles", index);
        updateItemRoleValues(item, obj_roles, parseProgress);

		Object obj_extras = currentItemBackend.getObjectForKeyAtIndex("extra_content", index);
        updateItemExtras(item, obj_extras, parseProgress);

		Object obj_category_name = currentItemBackend.getObjectForKeyAtIndex("item_category_name", index);
        updateItemCategories(item, obj_category_name);
        // Runs after the URLs and extras are set, and uses the show's app id.
        item.checkAlreadyDownloaded(mShow.getAppId());

        item.setLockable(currentItemBackend.getNumberBooleanForKeyAtIndex("is_lockable", index));
		// The progress flag makes the show's premium flag get set and saved at most once per
		// update.
		if (!parseProgress.showHasPremium() && item.isLockable()) {
			parseProgress.setShowHasPremium(true);
			mShow.setHasPremium(true);
			ShowManager.get().updateShow(mShow);
			mShowUpdatedByItem = true;
		}

        item.setUpdateTimestamp(new Date(System.currentTimeMillis()));
        // The item is saved before DB_SHOW_UPDATED goes out, so receivers see the item together
        // with the changed show.
        ItemManager.get().updateItem(item);
		if (mShowUpdatedByItem) {
			Bundle bundle = new Bundle();
			bundle.putLong("destId", mShow.getDestId());
			mBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", bundle);
		}
		return newlyCreated;
	}

    /**
     * Sets the item's category id from its category name, creating the category if needed, then
     * deletes every category that has no items. Any exception is swallowed; for instance a null
     * name throws on trim and leaves the item's category id as it was.
     */
    private void updateItemCategories(Item item, Object obj_category_name) {
        try {
            String category_name = ((String) obj_category_name).trim();
            if (category_name.length() == 0)
                item.setItemCategoryId(0);
            else {
                long category_id;
                ItemCategoryDatabase.ItemCategoryCursor itemCategoryCursor = ItemCategoryManager.get().queryItemCategoryByName(category_name);
                // A null category from the first row means no category has this name, so a new one
                // is created.
                itemCategoryCursor.moveToPosition(0);
                ItemCategory itemCategory = itemCategoryCursor.getCategory();
                if (itemCategory != null)
                    category_id = itemCategory.getId();
                else {
                    itemCategory = new ItemCategory(0);
                    itemCategory.setName(category_name);
                    // The value returned by updateItemCategory is used as the new category's id.
                    category_id = ItemCategoryManager.get().updateItemCategory(itemCategory);
                }
                itemCategoryCursor.close();
                item.setItemCategoryId(category_id);
            }
            ItemCategoryDatabase.ItemCategoryCursor itemCategoryCursor = ItemCategoryManager.get().queryItemCategories();
            itemCategoryCursor.moveToPosition(-1);
            while (itemCategoryCursor.moveToNext()) {
                ItemCategory itemCategory = itemCategoryCursor.getCategory();
                int count = ItemManager.get().getItemCategoryCount(itemCategory.getId());
                // The item's own category is skipped because the item is not saved yet, so its
                // count can still be 0.
                if (itemCategory.getId() != item.getItemCategoryId() && count == 0) {
                    ItemCategoryManager.get().removeItemCategory(itemCategory.getId());
                }
            }
            itemCategoryCursor.close();
        } catch (Exception e) {}
	}


	/**
	 * Picks the best and a lower media rendition from the roles list and stores both on the item,
	 * then sets the show's audio, video, pdf or text flag on the first item of each kind in this
	 * update.
	 */
	private void updateItemRoleValues(Item item, Object obj_roles, ShowParseProgress parseProgress) {

		// Holds one rendition's quality, URL, duration, size and file class; ranking compares
		// quality only.
		class Role {
			private RoleQuality quality;
			private String url;
			private int durationSeconds;
			private int fileSize;
			private String fileClass;

			public Role() {
				quality = RoleQuality.NONE;
				url = "";
				durationSeconds = 0;
				fileSize = 0;
				fileClass = "";
			}

			/**
			 * Maps three tag spellings to each of HIGH, MED and LOW, "PDF" to PDF, and null or any
			 * other tag to NONE.
			 */
			public void determineRoleQuality(String role_tag) {
				if (role_tag == null)
					setRoleQuality(RoleQuality.NONE);
				else if (role_tag.equals("mobile_high") || role_tag.equals("mobile_audio_high") || role_tag.equals("high_quality")) {
					setRoleQuality(RoleQuality.HIGH);
				} else if (role_tag.equals("mobile_med") || role_tag.equals("mobile_audio_medium") || role_tag.equals("medium_quality"))
					setRoleQuality(RoleQuality.MED);
				else if (role_tag.equals("mobile_low") || role_tag.equals("mobile_audio_low") || role_tag.equals("low_quality"))
					setRoleQuality(RoleQuality.LOW);
				else if (role_tag.equals("PDF"))
					setRoleQuality(RoleQuality.PDF);
				else
					setRoleQuality(RoleQuality.NONE);
			}

			public Boolean isGreater(Role compareRole) {
				return quality.ordinal() > compareRole.getQuality().ordinal();
			}

			public Boolean isEqual(Role compareRole) {
				return quality.ordinal() == compareRole.getQuality().ordinal();
			}

			public void setRoleQuality(RoleQuality role) {
				quality = role;
			}

			public void setUrl(String str) {
				url = str;
			}

			public void setDurationSeconds(int d) {
				durationSeconds = d;
			}

			public void setFileSize(int v) {
				fileSize = v;
			}

			public void setFileClass(String v) {
				fileClass = v;
			}

			public RoleQuality getQuality() {
				return quality;
			}

			public String getUrl() {
				return url;
			}

			public int getDurationSeconds() {
				return durationSeconds;
			}

			public int getFileSize() {
				return fileSize;
			}

			public String getFileClass() {
				return fileClass;
			}
		}
		
		Role high = new Role();
		Role low = new Role();
		// lastRole is one object overwritten on each pass of the loop, so afterwards it holds the
		// values of the last role in the list.
		Role lastRole = new Role();

		if (obj_roles instanceof List) {
			for (Map map_role : (List<Map>)obj_roles) {

				String role_tag = (String)map_role.get("role_tag");
				String url = (String)map_role.get("content_url");
				lastRole.setUrl(url);
				if (map_role.get("duration") != null)
					lastRole.setDurationSeconds(((Double)map_role.get("duration")).intValue());
                if (map_role.get("file_size") != null)
                    lastRole.setFileSize(((Double)map_role.get("file_size")).intValue());
                lastRole.setFileClass((String) map_role.get("file_class"));
                lastRole.determineRoleQuality(role_tag);

				Role newRole = new Role();
				newRole.determineRoleQuality(role_tag);
				newRole.setUrl(url);

				if (map_role.get("duration") != null)
					newRole.setDurationSeconds(((Double)map_role.get("duration")).intValue());
                if (map_role.get("file_size") != null)
                    newRole.setFileSize(((Double)map_role.get("file_size")).intValue());
                newRole.setFileClass((String) map_role.get("file_class"));

				// A role whose quality equals the current high or low is ignored. Example: tags
				// mobile_low then mobile_high: LOW beats NONE, so low becomes the empty role and
				// high the LOW role; then HIGH beats LOW, so low becomes the LOW role and high the
				// HIGH role.
				if (!newRole.isEqual(high) && !newRole.isEqual(low)) {
					if (newRole.isGreater(high)) {
						low = high;
						high = newRole;
					} else {
						if (newRole.isGreater(low))
							low = newRole;

						if (role_tag.equals("PDF")) {
							high = newRole;
							low = high;
						}
					}
				}
			}

			// If no role ranked above NONE, high takes the last role. The low fields use low when
			// it has a URL and otherwise the last role, so with a single role both sets of fields
			// get the same values.
			if (!Utils.empty(lastRole.getUrl())) {
				if (Utils.empty(high.getUrl()))
					high = lastRole;
				if (!Utils.empty(low.getUrl()))
					lastRole = low;
			} else
				lastRole = low;
			
			item.setUrl(high.getUrl());
			item.setFileClass(high.getFileClass());
			item.setDuration(high.getDurationSeconds());
			item.setFileSize(high.getFileSize());
			
			item.setLowUrl(lastRole.getUrl());
			item.setLowFileClass(lastRole.getFileClass());
			item.setLowDuration(lastRole.getDurationSeconds());
			item.setLowFileSize(lastRole.getFileSize());
			
			// Keyed on the chosen high rendition only, and each flag is set and saved at most once
			// per update through the progress.
			if (!parseProgress.showHasAudio() && high.getFileClass().equals("audio")) {
				parseProgress.setShowHasAudio(true);
				mShow.setHasAudio(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
			if (!parseProgress.showHasVideo() && high.getFileClass().equals("video")) {
				parseProgress.setShowHasVideo(true);
				mShow.setHasVideo(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
			if (!parseProgress.showHasPdf() && high.getFileClass().equals("pdf")) {
				parseProgress.setShowHasPdf(true);
				mShow.setHasPdf(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
			if (!parseProgress.showHasText() && Utils.empty(high.getFileClass())) {
				parseProgress.setShowHasText(true);
				mShow.setHasText(true);
				ShowManager.get().updateShow(mShow);
				mShowUpdatedByItem = true;
			}
		}
	}

    /**
     * Stores wallpaper, pdf and bonus extras that have a URL on the item; entries with no type are
     * skipped, and a later entry of the same type overwrites an earlier one. Any stored extra sets
     * the show's bonus flag, at most once per update.
     */
    private void updateItemExtras(Item item, Object obj_extras, ShowParseProgress parseProgress) {
        if (obj_extras instanceof List) {
            for (Map map_extra : (List<Map>) obj_extras) {

                String content_type = (String) map_extra.get("content_type");
                String content_url = (String) map_extra.get("content_url");
                String file_class = (String) map_extra.get("file_class");
                String content_title = (String) map_extra.get("content_title");

                if (content_type == null)
                    continue;

                if (content_type.equals("wallpaper") && !Utils.empty(content_url)) {
                    item.setWallpaper(content_url);
                    item.setBonusWallpaperTitle(content_title);
                    if (!parseProgress.showHasBonus()) {
                        parseProgress.setShowHasBonus(true);
                        mShow.setHasBonus(true);
                        ShowManager.get().updateShow(mShow);
                        mShowUpdatedByItem = true;
                    }
                } else if (content_type.equals("pdf") && !Utils.empty(content_url)) {
                    item.setPdf(content_url);
                    item.setBonusPdfTitle(content_title);
                    if (!parseProgress.showHasBonus()) {
                        parseProgress.setShowHasBonus(true);
                        mShow.setHasBonus(true);
                        ShowManager.get().updateShow(mShow);
                        mShowUpdatedByItem = true;
                    }
                } else if (content_type.equals("bonus") && !Utils.empty(content_url)) {
                    item.setBonus(content_url);
                    item.setBonusFileClass(file_class);
                    item.setBonusTitle(content_title);
                    if (!parseProgress.showHasBonus()) {
                        parseProgress.setShowHasBonus(true);
                        mShow.setHasBonus(true);
                        ShowManager.get().updateShow(mShow);
                        mShowUpdatedByItem = true;
                    }
                }
            }
        }
    }

    /**
     * Removes a path named after the app id at the external storage root; File.delete only removes
     * a file or an empty directory.
     */
    private void checkRemoveLegacySDCardDir() {
        String path = Environment.getExternalStorageDirectory() + "/" + mShow.getAppId();
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Reads the show's alerts page by page with a growing offset, storing the unknown ones through
     * updateAlert, and may post one notification for the first newly stored alert.
     */
    private void updateAlerts() {
        boolean reportedAlreadyRead = true;
        Alert firstAlert = null;
        MobileBackend alertsBackend = new MobileBackend();

        int start = 0;
        int size = EPISODE_REQUEST_SIZE;

        // start advances by one per alert read, so each request asks for the 25 alerts after those
        // already seen; the loop ends when a fetch fails.
        while (alertsBackend.fetchAlerts(Long.toString(mShow.getDestId()), start, size)) {
            int index = 0;

            Map alertMap = (Map)alertsBackend.getObjectForArrayIndex(index);
            while (alertMap != null) {
                Alert alert = updateAlert(alertsBackend, index);
                // updateAlert returns null for an alert already stored, so this flag turns false
                // once any fetched alert was already known.
                if (alert == null)
                    reportedAlreadyRead = false;
                if (firstAlert == null && alert != null)
                    firstAlert = alert;

                start++;
                index++;
                alertMap = (Map)alertsBackend.getObjectForArrayIndex(index);
            }
        }

        // The notification is posted here only when there is no SNS registration token and at
        // least one fetched alert was already stored.
        if (firstAlert != null && !reportedAlreadyRead && Utils.empty(SNSManager.getRegistrationToken())) {
            AlertNotificationHelper helper = new AlertNotificationHelper();
            helper.createNotification(firstAlert);
        }
    }

    /**
     * Stores the alert only if its notification id is not yet known, and returns it; for an alert
     * already stored it returns null and changes nothing.
     */
    private Alert updateAlert(MobileBackend alertsBackend, int index) {
        Alert alertResult = null;
        int notification_id = alertsBackend.getIntForKeyAtIndex("notification_id", index);

        Log.i(TAG, "Alert " + alertsBackend.getStringForKeyAtIndex("notification_message", index));

        AlertsManager alertsManager = AlertsManager.get();
        if (alertsManager.getAlert(notification_id) == null) {
            Alert alert = new Alert(notification_id);
            alert.setDestId(mShow.getDestId());
            String val = alertsBackend.getStringForKeyAtIndex("last_updated", index);
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date date = formatter.parse(val);
                formatter = new SimpleDateFormat("EEEE, MMM d yyyy");
                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                String text_date = formatter.format(date);
                Date adjusted_date = new Date(date.getTime());
                alert.setTimeStamp(adjusted_date);
                if (!Utils.empty(text_date))
                    val = text_date;
                // The update timestamp is set only when last_updated parses; otherwise the raw
                // string becomes the released text.
                alert.setUpdateTimestamp(new Date(System.currentTimeMillis()));
            } catch (Exception e) {}
            alert.setReleased(val);

            val = alertsBackend.getStringForKeyAtIndex("notification_message", index);
            alert.setTitle(val);

            val = alertsBackend.getStringForKeyAtIndex("notification_url", index);
            alert.setUrl(val);

            alert.setItemId(alertsBackend.getIntForKeyAtIndex("item_id", index));
            AlertsManager.get().updateAlert(alert);

            alertResult = alert;
        }
        return alertResult;
    }

    private void updateCategories() {
		// Taken before parsing so removeUnupdatedCategories can tell which categories this run did
		// not refresh.
		Date updateStartTime = new Date(System.currentTimeMillis());
		catalogInit();
		if (mCategoriesEnabled) {
			parseCategories();
			removeUnupdatedCategories(updateStartTime);
		}
	}
	
	/**
	 * Fetches the app catalog and copies its settings into the single Application record, creating
	 * it if missing; this also sets mCategoriesEnabled.
	 */
	private void catalogInit() {
        MobileBackend catalogBackend = new MobileBackend();
        boolean rc = catalogBackend.fetchCatalog(this.getResources().getString(R.string.app_catalog_id));
        if (!rc) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Catalog Init Error");
            bundle.putString("message", "Unable to initialize catalog");
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
            // On failure the Application record is left untouched and mCategoriesEnabled keeps its
            // earlier value.
            return;
        }

        // Only an enable_categories value of 0 disables categories.
        if (catalogBackend.getIntForKey("enable_categories") == 0)
            mCategoriesEnabled = false;
        else
            mCategoriesEnabled = true;

        Application application = ApplicationManager.get().getApplication();
        if (application == null)
            application = new Application();

        application.setEnableCategories(mCategoriesEnabled);

        String value = catalogBackend.getStringForKey("twitter");
        application.setTwitter(value);

        value = catalogBackend.getStringForKey("facebook");
        application.setFacebook(value);

        value = catalogBackend.getStringForKey("contact_email");
        application.setEmail(value);

        value = catalogBackend.getStringForKey("phone_number");
        application.setPhone(value);

        value = catalogBackend.getStringForKey("web_site_url");
        application.setWebsite(value);

        value = catalogBackend.getStringForKey("mobile_push_state");
        if (value.equals("enabled"))
            application.setHasAlerts(true);
        else
            application.setHasAlerts(false);

        value = catalogBackend.getStringForKey("mobile_shows_sort");
        application.setShowSort(value);

        value = catalogBackend.getStringForKey("troubleshooting_url");
        // With no value from the catalog, the troubleshooting page is the base URL from resources
        // plus "troubleshooting/".
        if (Utils.empty(value))
            value = getResources().getString(R.string.libsyn_mobile_base_url) + "troubleshooting/";
        application.setTroubleshootingUrl(value);

        application.setTitle(LibsynApp.getContext().getResources().getString(R.string.app_name));

        value = catalogBackend.getStringForKey("background_override_content_url");
        // The background override is used when it is non-empty; otherwise the launch background
        // image is used.
        if (value.length() > 0)
            application.setBgUrl(catalogBackend.getStringForKey("background_override_content_url"));
        else
            application.setBgUrl(catalogBackend.getStringForKey("launch_background_image_url"));

        value = catalogBackend.getStringForKey("topbar_main_image_url");
        application.setTopbarMainImageUrl(value);

        value = catalogBackend.getStringForKey("autologin_token");
        if (!Utils.empty(value))
            LoginFragment.updateLoginToken(catalogBackend.getStringForKey("autologin_token"), null);
		application.setCategoriesState(catalogBackend.getStringForKey("mobile_categories_state"));

        try {
            // As in updateShow, a missing or non-numeric timeout leaves the preference unchanged.
            Long longval = Long.parseLong(catalogBackend.getStringForKey("login_timeout"));
            Utils.saveLongPreference(longval, "libsyn_login_timeout");
        } catch (Exception ex) {}

        ApplicationManager.get().updateApplication(application);
    }

	/**
	 * Fetches the category list and upserts each entry; on failure it shows an error message and
	 * returns, and removeUnupdatedCategories still runs afterwards.
	 */
	private void parseCategories() {
        MobileBackend categoriesBackend = new MobileBackend();

        boolean rc = categoriesBackend.fetchCategories(this.getResources().getString(R.string.app_catalog_id));
        if (!rc) {
            Bundle bundle = new Bundle();
            bundle.putString("title", "Category Error");
            bundle.putString("message", "Unable to get list of categories");
            new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", bundle);
            return;
        }

        int index = 0;

        Map categoryMap = (Map)categoriesBackend.getObjectForArrayIndex(index);
        while (categoryMap != null) {
            updateCategory(categoriesBackend, index);

            index++;
            categoryMap = (Map)categoriesBackend.getObjectForArrayIndex(index);
        }
    }

    private void updateCategory(MobileBackend categoriesBackend, int index) {
        int category_id = categoriesBackend.getIntForKeyAtIndex("category_id", index);

        CategoryManager categoryManager = CategoryManager.get();
        Category category = categoryManager.getCategory(category_id);
        if (category == null)
			category = new Category(category_id);

		// The timestamp is set last, so if an earlier setter throws, the category is still saved
		// but with its old timestamp.
		try {
            category.setName(categoriesBackend.getStringForKeyAtIndex("category_name", index));
            category.setCount(categoriesBackend.getIntForKeyAtIndex("destination_count", index));
            category.setImageUrl(categoriesBackend.getStringForKeyAtIndex("category_image_url", index));
            category.setTimeStamp(new Date(System.currentTimeMillis()));
        } catch (Exception e) {}

        CategoryManager.get().updateCategory(category);
    }


    private void removeUnupdatedCategories(Date updateStartTime) {
		// Removes each category returned by queryUnupdatedCategories for the start time taken in
		// updateCategories.
		CategoryDatabase.CategoryCursor categoryCursor = CategoryManager.get().queryUnupdatedCategories(updateStartTime);
		categoryCursor.moveToPosition(-1);
		while (categoryCursor.moveToNext()) {
			Category category = categoryCursor.getCategory();
			CategoryManager.get().removeCategory(category.getCatId());
		}
		categoryCursor.close();
	}
}
