/*
 * Sends requests to the Libsyn mobile and account endpoints and exposes the JSON reply through
 * typed lookups. Most public methods reset jsonResponse and parsedResponse, build a URL from a
 * resource base URL plus query parameters, and pass it to doRequest, which fetches through the
 * UrlLoader superclass and parses the body with Gson. Every accessor reads that one
 * parsedResponse, so an instance holds only its latest reply and must be read before its next
 * request. Background work runs on AsyncTasks, and AsyncSendWithResult writes into the same
 * instance before calling back.
 */
package tv.wizzard.podcastapp.Network;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import com.google.gson.Gson;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ApplicationManager;
import tv.wizzard.podcastapp.Managers.DownloadsManager;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.LoginFragment;

/**
 * Communication object for getting data from the Libsyn API
 *
 */

public class MobileBackend extends UrlLoader {
	private static final String TAG = "MobileBackend";

    /**
     * Value that callers attach and read back through setUserObject and getUserObject; nothing in
     * this class reads it.
     */
    private Object mUserObject;
    /**
     * Raw body of the latest request, or null when nothing came back or after a reset.
     */
    private String jsonResponse;

    /**
     * Parsed body of the latest request: a Map for a JSON object, an ArrayList for an array, or
     * null after a reset. All accessors read this field, and callers may replace it through
     * setParsedResponse.
     */
    protected Object parsedResponse;

    public void setParsedResponse(Object parsedResponse)
    {
        this.parsedResponse = parsedResponse;
    }

	/**
	 * Picks the backend by destination id: a positive id gets this class, while zero or a negative
	 * id gets RSSMobileBackend.
	 */
	public static MobileBackend BackendFactory(long destId) {
		if (destId > 0) {
			return new MobileBackend();
		}

		return new RSSMobileBackend();
	}

	/**
	 * Requests app/init for one destination and adds init_token only when that resource string is
	 * non-empty. Returns true only when the reply parses to a non-empty object or array; network
	 * and parse exceptions are logged and yield false.
	 */
	public boolean fetchShow(String destId) {
        jsonResponse = null;
        parsedResponse = null;
        
		String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/init/";
		Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("destination_id", destId);
        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.init_token))) {
            uriBuilder.appendQueryParameter("init_token", LibsynApp.getContext().getResources().getString(R.string.init_token));
        }
        String url = uriBuilder.build().toString();

		try {
            return doRequest(url, null, null);
		} catch(Exception e) {
			Log.e(TAG, "Failed to fetch show", e);
		}

		return false;
	}

	public boolean fetchItems(String baseUrl, int pageNumber, boolean deletedItems) {
		// Makes up to three attempts, but only an exception leads to another one. A false from
		// doRequest (no body, or an empty "items" value) returns at once.
		for(int fail=0; fail < 3; fail++) {
			jsonResponse = null;
	        parsedResponse = null;

			try {
                Utils.readLongPreference("LibsynLastLogin");
				Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
						.appendQueryParameter("page", Integer.toString(pageNumber))
                        .appendQueryParameter("libapp_version", Utils.getPackageVersion());
                // deleted_items=true is sent only when requested; otherwise the parameter is left
                // out rather than sent as false.
                if (deletedItems) {
                    uriBuilder.appendQueryParameter("deleted_items", "true");
                }
                String url = uriBuilder.build().toString();

                // The "items" key unwraps the reply, so for {"items":[...]} parsedResponse becomes
                // the list itself and the index accessors read items directly.
                return doRequest(url, null, "items");
			} catch(Exception e) {
				Log.e(TAG, "Failed to fetch items", e);
                continue;
			}
		}

		return false;
	}
    
    public boolean fetchAlerts(String destId, int offset, int maxSize) {
        jsonResponse = null;
        parsedResponse = null;
        
        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/push-notifications/";

        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("destination_id", destId)
                .appendQueryParameter("sort_direction", "desc")
                .appendQueryParameter("offset", Integer.toString(offset))
                .appendQueryParameter("size", Integer.toString(maxSize));
        // destId must parse as a long. The parse runs outside the try, so a NumberFormatException
        // reaches the caller instead of producing false.
        String loginToken = LoginFragment.getLoginToken(Long.parseLong(destId));
        if (!Utils.empty(loginToken)) {
            uriBuilder.appendQueryParameter("auth_token", loginToken);
        }
        String url = uriBuilder.build().toString();

        try {
            return doRequest(url, null, null);
            
        } catch(Exception e) {
            Log.e(TAG, "Failed to fetch items", e);
        }
        
        return false;
    }

    /**
     * With a non-empty token, the login is a GET that carries the token as a query parameter.
     * Otherwise it POSTs the email, the hashed password and encrypted=true; a non-null postParams
     * is what makes doRequest POST.
     */
    public boolean doLogin(String username, String password, String token) {
        jsonResponse = null;
        parsedResponse = null;

        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mylibsyn_base_url) + "app/login/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion());
        List<NameValuePair> postParams = null;
        if (!Utils.empty(token)) {
            uriBuilder.appendQueryParameter("token", token);

        } else {
            String obfuscatedPassword = encryptPassword(password);
            postParams = new ArrayList<>();
            postParams.add(new BasicNameValuePair("email", username));
            postParams.add(new BasicNameValuePair("password", obfuscatedPassword));
            postParams.add(new BasicNameValuePair("encrypted", "true"));
        }

        String loginUrl = uriBuilder.build().toString();

        try {
            return doRequest(loginUrl, postParams, null);

        } catch(Exception e) {
            Log.e(TAG, "Failed to do Login", e);
        }

        return false;
    }

    /**
     * Registers an account by POSTing the same email, hashed password and encrypted flag as a
     * password login, but to app/register.
     */
    public boolean doRegistration(String username, String password) {
        String obfuscatedPassword = encryptPassword(password);
        jsonResponse = null;
        parsedResponse = null;

        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mylibsyn_base_url) + "app/register/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion());
        List<NameValuePair> postParams = new ArrayList<>();
        postParams.add(new BasicNameValuePair("email", username));
        postParams.add(new BasicNameValuePair("password", obfuscatedPassword));
        postParams.add(new BasicNameValuePair("encrypted", "true"));

        String loginUrl = uriBuilder.build().toString();

        try {
            return doRequest(loginUrl, postParams, null);

        } catch(Exception e) {
            Log.e(TAG, "Failed to do Login", e);
        }

        return false;
    }

    /**
     * Reports a show being added to or removed from the directory install count. It returns early
     * for a non-positive id and unless the app catalog id is "1". Only a removal sends a flag
     * (add=false). The request runs on AsyncSend, so the reply is only logged and parsedResponse
     * is not filled.
     */
    public void sendAddShowNotification(boolean add, long showId) {
        if (showId <= 0) {
            return;
        }
        if (!LibsynApp.getContext().getResources().getString(R.string.app_catalog_id).equals("1")) {
            return;
        }

        jsonResponse = null;
        parsedResponse = null;
        
        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/update-directory-install-count/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("show_id", "" + showId)
                .appendQueryParameter("show_type", "internal");
        if (!add) {
            uriBuilder.appendQueryParameter("add", "false");
        }
        String url = uriBuilder.build().toString();

        new AsyncSend(this).execute(url);
    }

    /**
     * Sends the welcome request in the background through AsyncSend. The result is never observed
     * here, and the method returns false on every path.
     */
    public boolean sendRegistration(String email, String destId) {
        jsonResponse = null;
        parsedResponse = null;

        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mylibsyn_base_url) + "app/welcome/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("destination_id", destId)
                .appendQueryParameter("email", email);
        String url = uriBuilder.build().toString();

        new AsyncSend(this).execute(url);

        return false;
    }

    /**
     * Loads catalog/init and, when the reply is non-empty, applies the private-app access checks
     * before returning true. The login token for id 0 is sent as auth_token unless it is empty or
     * "free".
     */
    public boolean fetchCatalog(String catalogId) {
        jsonResponse = null;
        parsedResponse = null;

        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "catalog/init/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("catalog_id", catalogId);
        String loginToken = LoginFragment.getLoginToken(0L);
        if (!Utils.empty(loginToken) && !"free".equals(loginToken)) {
            uriBuilder.appendQueryParameter("auth_token", loginToken);
        }
        if (!Utils.empty(LibsynApp.getContext().getResources().getString(R.string.init_token))) {
            uriBuilder.appendQueryParameter("init_token", LibsynApp.getContext().getResources().getString(R.string.init_token));
        }
        String url = uriBuilder.build().toString();

        try {
            if (doRequest(url, null, null)) {
                // Read before the private-app checks, which can only turn it on, never off.
                boolean forceReauthenticate = getNumberBooleanForKey("force_reauthentication");

                // this is a private app
                if (LibsynApp.getContext().getResources().getString(R.string.is_private).equals("1")) {
                    if (LoginFragment.isLoggedIn()) {
                        Map dest_ids = null;
                        Object destIdObject = getObjectForKey("dest_ids");
                        // dest_ids must be a JSON object. Its keys are saved as LibsynValidShows
                        // and its values as LibsynValidShowIds. Any other shape leaves dest_ids
                        // null and both preferences unchanged.
                        if (destIdObject instanceof Map) {
                            dest_ids = (Map) destIdObject;
                            Set names = new HashSet<>();
                            Set ids = new HashSet<>();
                            for (Map.Entry entry : (Set<Map.Entry>) dest_ids.entrySet()) {
                                names.add(entry.getKey());
                                ids.add(entry.getValue());
                            }
                            Utils.saveStringSetPreference(names, "LibsynValidShows");
                            Utils.saveStringSetPreference(ids, "LibsynValidShowIds");
                        }

                        // check for user subscriptions
                        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows("");
                        // Rewinds before the moveToNext loop so that iteration starts at the first
                        // row.
                        cursor.moveToPosition(-1);
                        while (cursor.moveToNext()) {
                            Show show = cursor.getShow();
                            boolean destIdExists = false;
                            // A subscribed show is kept when its dest id, as a string, equals one
                            // of the dest_ids keys. When dest_ids is null, no show matches.
                            if (dest_ids != null) {
                                for (Map.Entry entry : (Set<Map.Entry>) dest_ids.entrySet()) {
                                    if (((String) entry.getKey()).equals(String.valueOf(show.getDestId()))) {
                                        destIdExists = true;
                                        break;
                                    }
                                }
                                if (destIdExists) {
                                    continue;
                                }
                            }

                            // An unmatched show with premium content is uninstalled, and its
                            // downloads and favorites are removed; unmatched free shows stay.
                            // Example: with dest_ids {"123": ...}, show 123 is kept while a
                            // premium show 456 is removed.
                            if (show.hasPremium()) {
                                show.uninstallShow(LibsynApp.getContext());
                                DownloadsManager.get().deleteAllDownloads(show.getDestId());
                                FavoritesManager.get().removeAllFavorited(show.getDestId());
                            }
                        }
                        cursor.close();

                        // a logged in user without any valid dest ids has to reauthenticate
                        if (!"free".equals(loginToken)) {

                        // A non-free login that receives no valid dest ids, whether the key is
                        // absent or the map is empty, is forced to log in again.
                        if (dest_ids == null || dest_ids.size() == 0) {
                            forceReauthenticate = true;
                        }

                        }

                    }
                }

                // set the boolean if the user is required to logout
                if (forceReauthenticate) {

                    // clear credentials
                    LoginFragment.logout();

                    // notify that the shows were updated
                    LibsynBroadcast localBroadcast = new LibsynBroadcast(LibsynApp.getContext());
                    // After logout, tells DB_SHOW_UPDATED receivers that the show set changed.
                    localBroadcast.sendBroadcast("tv.wizzard.podcastapp.DB_SHOW_UPDATED", null);
                }

                // True only reports that the request succeeded, whether or not the user was logged
                // out above.
                return true;
            }

        } catch(Exception e) {
            Log.e(TAG, "Failed to fetch show", e);
        }

        return false;
    }
    
    /**
     * Asks app/check-state about a destination's premium state. It sends the stored last-login
     * time, the check type and, when present, that destination's login token. As in fetchAlerts,
     * destId must parse as a long before the try.
     */
    public boolean fetchPremiumState(String destId, String checkType) {
        jsonResponse = null;
        parsedResponse = null;

        long lastLogin = Utils.readLongPreference("LibsynLastLogin");
        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/check-state/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("LibsynLastLogin", String.valueOf(lastLogin))
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("destination_id", destId)
                .appendQueryParameter("check_type", checkType);
        String loginToken = LoginFragment.getLoginToken(Long.parseLong(destId));
        if (!Utils.empty(loginToken)) {
            uriBuilder.appendQueryParameter("auth_token", loginToken);
        }
        String url = uriBuilder.build().toString();

        try {
            return doRequest(url, null, null);
        } catch(Exception e) {
            Log.e(TAG, "Failed to fetch items", e);
        }
        
        return false;
    }

    /**
     * Fetches the category list for a catalog; no auth or init token is sent.
     */
    public boolean fetchCategories(String catalogId) {
        jsonResponse = null;
        parsedResponse = null;

        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "catalog/categories/";
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("catalog_id", catalogId);
        String url = uriBuilder.build().toString();

        try {

            return doRequest(url, null, null);

        } catch(Exception e) {
            Log.e(TAG, "Failed to fetch categories", e);
        }

        return false;
    }

    /**
     * Shared request path for the synchronous fetches and AsyncSendWithResult: it GETs when
     * postParams is null and POSTs otherwise. Gson parses into generic types (objects become Maps,
     * arrays become ArrayLists, numbers become Doubles). When dictionaryKey is given and the reply
     * is an object, only that key's value is kept. Returns true only for a non-empty list or map;
     * a null body, [] or {}, or a bare value gives false, while parsedResponse still holds what
     * was parsed. IOException and Gson parse errors propagate.
     */
    private boolean doRequest(String url, List postParams, String dictionaryKey) throws IOException {
        if (postParams == null) {
            jsonResponse = getUrl(url);
        } else {
            jsonResponse = postUrl(url, postParams);
        }

        if (jsonResponse == null) {
            return false;
        }

        Log.i(TAG, "Received json: " + jsonResponse);

        Gson gson = new Gson();

        parsedResponse = gson.fromJson(jsonResponse, Object.class);

        if (dictionaryKey != null && parsedResponse instanceof Map) {
            Map dictionary = (Map) parsedResponse;
            parsedResponse = dictionary.get(dictionaryKey);
        }

        if (parsedResponse instanceof ArrayList && ((ArrayList) parsedResponse).size() > 0) {
            return true;

        } else if (parsedResponse instanceof Map && ((Map) parsedResponse).size() > 0) {
            return true;
        }

        return false;
    }

    /**
     * Receives the outcome of fetchShowsForCategory on the main thread. callbackComplete gets this
     * backend, whose parsedResponse then holds the reply; otherwise callbackError is called.
     */
    public interface BackendCallback {
        public void callbackError();
        public void callbackComplete(MobileBackend backendObject);
    }

    /**
     * Searches catalog shows asynchronously. Catalog "1" uses search-directory-shows and adds
     * external=0; other catalogs use search-catalog-shows. sort=position is added when the app's
     * show sort is "position", search only for a non-empty filter, and category_id only for a
     * positive id. Example: catalog "1" with an empty filter and category 0 sends only version,
     * catalog_id, start, limit and external.
     */
    public void fetchShowsForCategory(BackendCallback backendCallback, long categoryId, String catalogId, String filter, int start, int limit) {
        jsonResponse = null;
        parsedResponse = null;

        String lookupPath = "search-catalog-shows/";
        if (catalogId.equals("1")) {
            lookupPath = "search-directory-shows/";
        }

        String baseUrl = LibsynApp.getContext().getResources().getString(R.string.libsyn_mobile_base_url) + "app/" + lookupPath;
        Uri.Builder uriBuilder = Uri.parse(baseUrl).buildUpon()
                .appendQueryParameter("version", Utils.getPackageVersion())
                .appendQueryParameter("catalog_id", catalogId)
                .appendQueryParameter("start", String.valueOf(start))
                .appendQueryParameter("limit", String.valueOf(limit));
        Application application = ApplicationManager.get().getApplication();
        if (application != null && application.getShowSort().equals("position")) {
            uriBuilder.appendQueryParameter("sort", "position");
        }
        if (catalogId.equals("1")) {
            uriBuilder.appendQueryParameter("external", "0");
        }
        if (filter != null && filter.length() > 0) {
            uriBuilder = uriBuilder.appendQueryParameter("search", filter);
        }
        if (categoryId > 0) {
            uriBuilder = uriBuilder.appendQueryParameter("category_id", String.valueOf(categoryId));
        }
        String url = uriBuilder.build().toString();

        new AsyncSendWithResult(this, backendCallback).execute(url);
    }

    /**
     * Background GET whose response is only logged. An IOException is printed and swallowed, and
     * the backend's parsed state is not touched.
     */
    private static class AsyncSend extends AsyncTask<String, Void, Void> {

        private final MobileBackend mMobileBackend;

        public AsyncSend(MobileBackend mobileBackend) {
            mMobileBackend = mobileBackend;
        }

        @Override
        protected Void doInBackground(String... params) {

            String urlString = params[0];

            try {
                String response = mMobileBackend.getUrl(urlString);
                Log.i(TAG, "Response: " + response);
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * Runs doRequest off the main thread and reports to the callback in onPostExecute, which
     * AsyncTask runs on the main thread. mSuccess carries the result between the two steps, and
     * any exception counts as failure.
     */
    public static class AsyncSendWithResult extends AsyncTask<String, Void, Void> {

        private final MobileBackend mMobileBackend;
        private BackendCallback mCallback;
        private boolean mSuccess;

        public AsyncSendWithResult(MobileBackend mobileBackend, BackendCallback callback) {
            mMobileBackend = mobileBackend;
            mCallback = callback;
        }

        @Override
        protected Void doInBackground(String... params) {

            String urlString = params[0];
            mSuccess = false;

            try {
                if(mMobileBackend.doRequest(urlString, null, null)) {
                    mSuccess = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (mSuccess) {
                mCallback.callbackComplete(mMobileBackend);
            }
            else {
                mCallback.callbackError();
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of the password with MD5 and returns "{md5}" followed by the Base64
     * text. trim drops the trailing newline that Base64.DEFAULT appends. A null password or any
     * exception yields an empty string.
     */
    public static String encryptPassword(String password)
    {
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] hashBytes = md.digest(password.getBytes("UTF-8"));
            return ("{md5}" + Base64.encodeToString(hashBytes, Base64.DEFAULT)).trim();
        }
        catch (Exception e)
        {
            return "";
        }
    }
    
	/*
	 * this iterates the parent object as if it is an array and returns the
	 * object at index. If the parent object is not an array the result is null.
	 *
	 */

    public Object getObjectForArrayIndex(int index)
    {
        // An index past the end, or a reply that is not an array, yields null; the AtIndex
        // accessors then turn that into their defaults.
        if (parsedResponse instanceof ArrayList && index < ((ArrayList) parsedResponse).size()) {
            return ((ArrayList) parsedResponse).get(index);
        }

        return null;
    }

    /*
     * this methods assume the parent object is a dictionary
     *
     */

    public Object getObjectForKey(String key)
    {
        return getObjectForKey(parsedResponse, key);
    }

    /**
     * These keyed lookups read the top-level reply and return the defaults below (null, false, -1
     * or "") when it is not an object.
     */
    public boolean getNumberBooleanForKey(String key)
    {
        return getNumberBooleanForKey(parsedResponse, key);
    }

    public int getIntForKey(String key) {
        return getIntForKey(parsedResponse, key);
    }

    public String getStringForKey(String key)
    {
        return getStringForKey(parsedResponse, key);
    }

    /**
     * The AtIndex variants take element index of an array reply and then apply the keyed lookup to
     * it, so an out-of-range index gives the same defaults.
     */
    public boolean getNumberBooleanForKeyAtIndex(String key, int index) {

        Object object = getObjectForArrayIndex(index);

        return getNumberBooleanForKey(object, key);
    }

    public boolean getBooleanForKeyAtIndex(String key, int index) {

        Object object = getObjectForArrayIndex(index);

        return getBooleanForKey(object, key);
    }

    public int getIntForKeyAtIndex(String key, int index) {

        Object object = getObjectForArrayIndex(index);

        return getIntForKey(object, key);
    }

    public String getStringForKeyAtIndex(String key, int index)
    {
        Object object = getObjectForArrayIndex(index);

        return getStringForKey(object, key);
    }

    public Object getObjectForKeyAtIndex(String key, int index)
    {
        Object object = getObjectForArrayIndex(index);

        return getObjectForKey(object, key);
    }



    /******************************************************
     * private methods
     *******************************************************/

    private Object getObjectForKey(Object object, String key)
    {
        if (object instanceof Map) {
            return ((Map) object).get(key);
        }

        return null;
    }

    /**
     * Gson returns JSON numbers as Double, so 1 reads true and 0 reads false. The value is
     * truncated first, so 0.5 reads false. A missing key, a non-numeric value and a JSON true or
     * false all read false.
     */
    private boolean getNumberBooleanForKey(Object object, String key) {
        if (object instanceof Map) {
            Object value = ((Map) object).get(key);
            if (value instanceof Double) {
                Double number = (Double) value;
                return number.intValue() != 0;
            }
        }
        return false;
    }

    /**
     * Only a JSON true or false counts here; a numeric 1 reads false, unlike in
     * getNumberBooleanForKey.
     */
    private boolean getBooleanForKey(Object object, String key) {
        if (object instanceof Map) {
            Object value = ((Map) object).get(key);
            if (value instanceof Boolean) {
                return (Boolean) value;
            }
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when the object is not a map or the key is missing or
     * holds a non-string.
     */
    private String getStringForKey(Object object, String key) {
        if (object instanceof Map) {
            Object item = ((Map) object).get(key);
            if (item instanceof String) {
                return (String) item;
            }
        }

        return "";
    }

    /**
     * Returns -1 when the object is not a map or the key is missing or non-numeric. Doubles are
     * truncated, so 3.9 gives 3.
     */
    private int getIntForKey(Object object, String key) {
        if (object instanceof Map) {
            Object value = ((Map) object).get(key);
            if (value instanceof Integer) {
                return (Integer) value;
            } else if (value instanceof Double) {
                return ((Double) value).intValue();
            }
        }
        return -1;
    }

    public void setUserObject(Object object)
    {
        mUserObject = object;
    }

    public Object getUserObject()
    {
        return mUserObject;
    }

}
