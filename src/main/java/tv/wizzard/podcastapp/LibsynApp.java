package tv.wizzard.podcastapp;

import android.app.Application;
import android.content.Context;

import com.amazon.device.messaging.ADM;
import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;

/**
 * The application: keeps the application context for the code that has no other, and the flags
 * that live as long as the process.
 */
public class LibsynApp extends Application {
    private static Context sContext;
    private static boolean sNewBoot = true;
    private static boolean sScreenshotting = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sContext = getApplicationContext();
        // SNSManager takes its context from the Facebook SDK, and the share dialog needs it too.
        FacebookSdk.sdkInitialize(sContext);
        // FirebaseInstanceId (the push token) needs the default FirebaseApp.
        FirebaseApp.initializeApp(sContext);
    }

    public static Context getContext() {
        return sContext;
    }

    /**
     * True on a device with Amazon Device Messaging: the ADM class is there and says it is
     * supported.
     */
    public static boolean isADMAvailable() {
        try {
            Class.forName("com.amazon.device.messaging.ADM");
            return new ADM(sContext).isSupported();
        } catch (ClassNotFoundException | LinkageError e) {
            return false;
        }
    }

    /**
     * True from the start of the process until the first launch has restored the last view.
     */
    public static boolean isNewBoot() {
        return sNewBoot;
    }

    public static void setNewBoot(boolean newBoot) {
        sNewBoot = newBoot;
    }

    public static boolean isScreenshotting() {
        return sScreenshotting;
    }

    public static void setScreenshotting(boolean screenshotting) {
        sScreenshotting = screenshotting;
    }
}
