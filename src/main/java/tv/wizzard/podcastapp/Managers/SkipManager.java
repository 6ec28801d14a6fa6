package tv.wizzard.podcastapp.Managers;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Lazy singleton over the skip back and skip ahead settings. Each setting stores the index of its
 * choice, 0 to 2, for 5, 10 or 30 seconds; 0 when never set.
 */
public class SkipManager {
    public static final String skipBackIncrementSetting = "libsynSkipBackIncrement";
    public static final String skipAheadIncrementSetting = "libsynSkipAheadIncrement";

    private static final int[] INTERVALS = { 5, 10, 30 };
    private static final int[] AHEAD_IMAGES = { R.drawable.ic_skip_ahead_5, R.drawable.ic_skip_ahead_10, R.drawable.ic_skip_ahead_30 };
    private static final int[] BACK_IMAGES = { R.drawable.ic_skip_back_5, R.drawable.ic_skip_back_10, R.drawable.ic_skip_back_30 };

    private static SkipManager sSkipManager;

    private SkipManager() {}

    public static SkipManager get() {
        if (sSkipManager == null) {
            sSkipManager = new SkipManager();
        }
        return sSkipManager;
    }

    /**
     * Tells the player, so that its notification shows the new skip buttons.
     */
    public void skipSettingChanged() {
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.SKIP_CHANGED");
    }

    // In seconds
    public int getAheadInterval() {
        return INTERVALS[Utils.readIntPreference(skipAheadIncrementSetting)];
    }

    // In seconds
    public int getBackInterval() {
        return INTERVALS[Utils.readIntPreference(skipBackIncrementSetting)];
    }

    public int getAheadImageResource() {
        return AHEAD_IMAGES[Utils.readIntPreference(skipAheadIncrementSetting)];
    }

    public int getBackImageResource() {
        return BACK_IMAGES[Utils.readIntPreference(skipBackIncrementSetting)];
    }
}
