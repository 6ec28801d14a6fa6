/*
 * Static helpers for an Android app: network state, package details, deriving local file names
 * from media URLs, copying or moving files, choosing a storage folder, reading and writing
 * preferences, screen and location data, and RFC 822 date parsing. Almost every method gets its
 * Context from LibsynApp.getContext(). All preference reads and writes use one shared file,
 * "tv.wizzard.podcastapp.preferenceFile". Each preference read first calls checkUpgradePrefs, so
 * old settings are merged in before the first read after an update. getExternalDir depends on this
 * because it looks up the saved storage location through readStringPreference.
 */
package tv.wizzard.podcastapp.Utils;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Network.BackendService;
import tv.wizzard.podcastapp.R;

public class Utils {
    /**
     * Returns true whenever the system reports an active network. The network's connected state is
     * not checked.
     */
    public static boolean isNetworkAvailable(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        return activeNetworkInfo != null;
    }

    /**
     * Returns a label for the first connected transport, checked in this order: Wi-Fi, then
     * mobile, then Ethernet. With both Wi-Fi and mobile connected the result is "WIFI", and any
     * mobile link is reported as "3G".
     */
    public static String networkConnectionType(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getNetworkInfo can return null for a transport the device lacks, so each result is
        // null-checked before isConnected is called.
        NetworkInfo wifiNetworkInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_WIFI );
        NetworkInfo ethernetNetworkInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_ETHERNET );
        NetworkInfo mobileNetworkInfo = cm.getNetworkInfo( ConnectivityManager.TYPE_MOBILE );
        if (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())
            return "WIFI";
        if (mobileNetworkInfo != null && mobileNetworkInfo.isConnected())
            return "3G";
        if (ethernetNetworkInfo != null && ethernetNetworkInfo.isConnected())
            return "ETHER";
        return "NONE";
    }

    /**
     * Falls back to "Unknown" when the package lookup throws. If the package has no versionName,
     * that null is returned unchanged.
     */
    public static String getPackageVersion() {
        String version = "Unknown";
        try {
            PackageInfo pInfo = LibsynApp.getContext().getPackageManager().getPackageInfo(LibsynApp.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (Exception e) {
        }
        return version;
    }

    /**
     * Unlike the preference readers, this does not check for a null context first.
     */
    static public String getPackageName() {
        return LibsynApp.getContext().getPackageName();
    }

    /**
     * Returns null when the installer is not recorded or the lookup throws.
     */
    public static String getPackageInstaller() {
        String installer = null;
        try {
            installer = LibsynApp.getContext().getPackageManager().getInstallerPackageName(getPackageName());
        } catch (Exception e) {
        }
        return  installer;
    }

    /**
     * Treats null, the String "" and the Integer 0 as empty. A Long 0L or 0.0 is not empty,
     * because their equals methods reject an Integer argument.
     */
    public static boolean empty(Object param) {
        if (param == null)
            return true;
        if (param.equals(""))
            return true;
        if (param.equals(0))
            return true;
        return false;
    }

    public static String getPathNameFromUrl(String sourceURL) {
        String rval = "";
        try {
            rval = sourceURL.substring(0, sourceURL.lastIndexOf(File.separator));
        } catch (Exception e) {
        }
        return rval;
    }

    /**
     * Chooses the base name that getFileNameFromUrl gives a downloaded file.
     */
    public enum URL_TYPE {
        MASTER,
        WALLPAPER,
        BONUS
    }

    public static String getFileNameFromUrl(String sourceURL, URL_TYPE type) {
        String rval = "";
        try {
            // With no dot, lastIndexOf gives -1, so the "extension" becomes the whole URL. It is
            // then usually longer than 4 characters and gets dropped by the length check below.
            String extension = sourceURL.substring(sourceURL.lastIndexOf(".") + 1, sourceURL.length());
            if (!Utils.empty(extension)) {
                int extOffset = extension.lastIndexOf("?");
                if (extOffset != -1)
                    extension = extension.substring(0, extOffset);
            }
            // A null type falls through to "UNKNOWN".
            if (type == URL_TYPE.MASTER)
                rval = "MASTER";
            else if (type == URL_TYPE.BONUS)
                rval = "BONUS";
            else if (type == URL_TYPE.WALLPAPER)
                rval="WALLPAPER";
            else
                rval = "UNKNOWN";
            // Extensions longer than 4 characters are left off, so the name is just the bare
            // label.
            if (extension.length() <= 4)
                rval += "." + extension;
        } catch (Exception e) {
        }
        return rval;
    }

    /**
     * The older naming scheme flattens the URL path into one file name.
     */
    public static String getLegacyFileNameFromUrl(String sourceURL) {
        String rval = "";
        try {
            URL url = new URL(sourceURL);
            rval = url.getFile().replaceFirst("/", "").replace('/', '-');
        } catch (Exception e) {
        }
        return rval;
    }

    /**
     * Returns true only if both files opened and transferTo completed without an exception. The
     * destination is created or truncated by FileOutputStream.
     */
    static public boolean exportCopy(File src, File dst) {
        boolean rval = false;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            // If opening the destination fails after the source channel is open, the finally block
            // still closes the source channel.
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            rval = true;
        } catch (FileNotFoundException e) {
            rval = false;
        } catch (IOException e) {
            rval = false;
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }
        }
        return rval;
    }

    /**
     * Copies the file the same way as exportCopy, then deletes the source on success. The return
     * value reports only the copy; the result of the delete is not used.
     */
    static public boolean exportMove(File src, File dst) {
        boolean rval = false;
        FileChannel inChannel = null;
        FileChannel outChannel = null;
        try {
            inChannel = new FileInputStream(src).getChannel();
            outChannel = new FileOutputStream(dst).getChannel();
            inChannel.transferTo(0, inChannel.size(), outChannel);
            rval = true;
        } catch (FileNotFoundException e) {
            rval = false;
        } catch (IOException e) {
            rval = false;
        } finally {
            if (inChannel != null) {
                try {
                    inChannel.close();
                } catch (IOException e) {
                }
            }
            if (outChannel != null) {
                try {
                    outChannel.close();
                } catch (IOException e) {
                }
            }
            // Only remove the source once the copy has succeeded
            if (rval)
                src.delete();
        }
        return rval;
    }


    /**
     * Resolves an app-specific external folder, optionally with a "name" subfolder and a "branded"
     * folder inside it. It returns null only when no external files directory is available.
     */
    static public File getExternalDir(String name, String branded, boolean create) {
        File exDir=null;

        // getExternalFilesDirs returns one app directory per storage volume. The saved preference
        // holds the absolute path of the chosen one.
        File[] extStorages = LibsynApp.getContext().getExternalFilesDirs(null);
        try {
            String preferredLocation = readStringPreference("libsynSaveLocationNew");
            // A null entry in the array throws here, and the catch ends the search. exDir then
            // stays null unless a match was already found, and the primary directory is used.
            for(File storage : extStorages) {
                if (storage.getAbsolutePath().equals(preferredLocation)) {
                    exDir = storage;
                    break;
                }
            }
        } catch (Exception e) {
        }
        if (exDir == null)
            exDir = LibsynApp.getContext().getExternalFilesDir(null);
        if (exDir == null)
            return null;
        // With no name, the base storage directory itself is returned.
        if (Utils.empty(name))
            return exDir;

        File subDir = new File(exDir, name);
        // mkdir creates only one level. That is why subDir is made before bsubDir, and a mkdir
        // failure is not reported. With create false, the returned path may not exist.
        if (create) {
            if (!subDir.exists())
                subDir.mkdir();
        }

        if (!Utils.empty(branded)) {
            File bsubDir = new File(subDir, branded);
            if (create) {
                if (!bsubDir.exists())
                    bsubDir.mkdir();
            }
            return bsubDir;
        }

        return subDir;
    }

    // After an app update, copies the old preference file's entries into the current one and requests a refresh
    static private void checkUpgradePrefs() {
        // Exceptions anywhere in the migration are swallowed. The new versionCode is saved before
        // the copy, so a later failure is not retried on the next read.
        try {
            int versionCode = LibsynApp.getContext().getPackageManager().getPackageInfo(LibsynApp.getContext().getPackageName(), 0).versionCode;
            SharedPreferences versionPrefs = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
            int lastCode = versionPrefs.getInt("versionCode", 0);
            // A stored code of 0 means no version was ever recorded, so a first run also migrates.
            // Once versionCode is saved, later calls skip this block, which keeps the per-read
            // cost to one lookup.
            if (lastCode == 0 || lastCode < versionCode) {
                Utils.saveIntPreference(versionCode, "versionCode");
                // The old file's name is the app_id string resource followed by
                // "wizzard_app_prefs".
                SharedPreferences oldPrefs = LibsynApp.getContext().getSharedPreferences(LibsynApp.getContext().getResources().getString(R.string.app_id) + "wizzard_app_prefs", Context.MODE_PRIVATE);
                Map<String,?> keys = oldPrefs.getAll();
                SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
                SharedPreferences.Editor ed = versionPrefs.edit();

                for(Map.Entry<String,?> entry : keys.entrySet()){
                    String key = entry.getKey();
                    Object value = entry.getValue();
                    // Keys already in the current file keep their current values. Old Float and
                    // string-set values are not copied.
                    if (!preferences.contains(key)) {
                        if (value instanceof String)
                            ed.putString(key, (String)value);
                        else if (value instanceof Integer)
                            ed.putInt(key, (Integer)value);
                        else if (value instanceof Long)
                            ed.putLong(key, (Long)value);
                        else if (value instanceof Boolean)
                            ed.putBoolean(key, (Boolean)value);
                    }
                }
                ed.commit();
                // The old file is cleared only after the merge has been committed, so a second
                // migration finds nothing to copy.
                ed = oldPrefs.edit();
                ed.clear();
                ed.commit();

                // Asks BackendService to refresh after the upgrade.
                Intent intent = new Intent(LibsynApp.getContext(), BackendService.class);
                intent.putExtra("tv.wizzard.podcastapp.refresh", true);
                LibsynApp.getContext().startService(intent);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns an empty set when there is no context, instead of throwing.
     */
    static public Set readStringSetPreference(String name) {
        if (LibsynApp.getContext() == null)
            return new HashSet<String>();
        // Runs the migration before the read so that settings from before an update are visible.
        checkUpgradePrefs();
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        return preferences.getStringSet(name, new HashSet<String>());
    }

    static public String readStringPreference(String name) {
        if (LibsynApp.getContext() == null)
            return "";
        checkUpgradePrefs();
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        return preferences.getString(name, "");
    }

    /**
     * The write methods skip both the context check and the migration. commit writes synchronously
     * on the calling thread.
     */
    static public void saveStringSetPreference(Set set, String name) {
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putStringSet(name, set);
        ed.commit();
    }

    static public void saveStringPreference(String set, String name) {
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putString(name, set);
        ed.commit();
    }

    /**
     * Returns defaultValue when there is no context, or when the key is absent.
     */
    static public boolean readBooleanPreference(String name, boolean defaultValue) {
        if (LibsynApp.getContext() == null)
            return defaultValue;
        checkUpgradePrefs();
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        return preferences.getBoolean(name, defaultValue);
    }

    static public boolean readBooleanPreference(String name) {
        return readBooleanPreference(name, false);
    }

    static public void saveBooleanPreference(boolean set, String name) {
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putBoolean(name, set);
        ed.commit();
    }

    /**
     * Returns defaultValue when there is no context, or when the key is absent.
     */
    static public int readIntPreference(String name, int defaultValue) {
        if (LibsynApp.getContext() == null)
            return defaultValue;
        checkUpgradePrefs();
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        return preferences.getInt(name, defaultValue);
    }

    static public int readIntPreference(String name) {
        return readIntPreference(name, 0);
    }

    static public void saveLongPreference(long set, String name) {
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putLong(name, set);
        ed.commit();
    }

    /**
     * Takes an int default, which is widened to long.
     */
    static public long readLongPreference(String name, int defaultValue) {
        if (LibsynApp.getContext() == null)
            return defaultValue;
        checkUpgradePrefs();
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        return preferences.getLong(name, defaultValue);
    }

    /**
     * Same as the two-argument form with a default of 0.
     */
    static public long readLongPreference(String name) {
        if (LibsynApp.getContext() == null)
            return 0;
        checkUpgradePrefs();
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        return preferences.getLong(name, 0);
    }

    static public void saveIntPreference(int set, String name) {
        SharedPreferences preferences = LibsynApp.getContext().getSharedPreferences("tv.wizzard.podcastapp.preferenceFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = preferences.edit();
        ed.putInt(name, set);
        ed.commit();
    }

    /**
     * Returns the size reported by the default display's getSize, in pixels.
     */
    static public Point getScreenSize() {
        WindowManager wm = (WindowManager) LibsynApp.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /**
     * Looks up the framework's "status_bar_height" dimension by name. An id of 0 means it was not
     * found, and 0 is returned.
     */
    static public int getStatusBarHeight() {
        int resourceId = LibsynApp.getContext().getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            return LibsynApp.getContext().getResources().getDimensionPixelSize(resourceId);
        return 0;
    }

    /**
     * Form-encodes the whole string. For example, "a b/c" becomes "a+b%2Fc", so this suits query
     * values rather than complete URLs.
     */
    static public String urlEncode(String url) {
        try {
            return URLEncoder.encode(url, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "";
        }
    }

    /**
     * Returns the APK file's last-modified time in milliseconds since the epoch, or 0 when the
     * package or the file cannot be found.
     */
    public static long apkUpdateTime() {
        long updated = 0;
        try {
            ApplicationInfo app = LibsynApp.getContext().getPackageManager().getApplicationInfo(getPackageName(), 0);
            File apkFile = new File(app.sourceDir);
            if (apkFile.exists())
                updated = apkFile.lastModified();
        } catch (PackageManager.NameNotFoundException e) {
        }
        return updated;
    }

    /**
     * Returns {latitude, longitude}, or {0, 0} when no enabled provider has a last known fix.
     */
    public static double[] getGPS() {
        LocationManager lm = (LocationManager)LibsynApp.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);

        Location l = null;

        // Walks the enabled providers from last to first and stops at the first one that has a
        // cached location.
        for (int i=providers.size()-1; i>=0; i--) {
            l = lm.getLastKnownLocation(providers.get(i));
            if (l != null) break;
        }

        double[] gps = new double[2];
        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }
        return gps;
    }

    /**
     * These formats are shared statics. SimpleDateFormat is not thread-safe, so concurrent parses
     * can corrupt each other. They read English day and month names, as RFC 822 dates are written,
     * whatever the device's locale.
     */
    private static final SimpleDateFormat[] rfc822DateFormats = new SimpleDateFormat[]{
            new SimpleDateFormat("EEE, d MMM yy HH:mm:ss z", Locale.US),
            new SimpleDateFormat("EEE, d MMM yy HH:mm z", Locale.US),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US),
            new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US),
            new SimpleDateFormat("d MMM yy HH:mm z", Locale.US),
            new SimpleDateFormat("d MMM yy HH:mm:ss z", Locale.US),
            new SimpleDateFormat("d MMM yyyy HH:mm z", Locale.US),
            new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US),
    };

    /**
     * Tries each format in array order and returns the first successful parse, or null if none
     * match. For example, "10 Jun 03 04:00 GMT" fails the four weekday formats and is parsed by "d
     * MMM yy HH:mm z".
     */
    public static Date parseRfc822DateString(String date) {
        Date rfc822Date = null;
        for (SimpleDateFormat format : rfc822DateFormats) {
            try {
                // When parsing fails, the assignment never happens, so rfc822Date stays null and
                // the loop moves on to the next format.
                rfc822Date = format.parse(date);
            } catch (ParseException e) {
            }
            if (rfc822Date != null) {
                return rfc822Date;
            }
        }

        return null;
    }
}
