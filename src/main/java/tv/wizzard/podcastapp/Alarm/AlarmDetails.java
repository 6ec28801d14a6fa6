/*
 * Holds one alarm's settings: a wake time, episode, destination, snooze flag, volume and an active
 * flag. These values round-trip through preferences via saveToPrefs and readFromPrefs. The wake
 * time is kept as a minute stamp, meaning whole minutes since the epoch. The static converters
 * translate between that stamp and minutes after today's local midnight. While the alarm is
 * inactive, the getters for time, episode, snooze and volume return fixed fallbacks instead of the
 * stored values.
 */
package tv.wizzard.podcastapp.Alarm;

import java.util.Calendar;

import tv.wizzard.podcastapp.Utils.Utils;

public class AlarmDetails {
    /**
     * mTimeOfDay is a minute stamp, not minutes of the day; it is -1 when never saved.
     */
    private long mEpisodeId, mTimeOfDay, mDestId;
    private boolean mSnooze, mAlarmActive;
    private int mVolume;

    /**
     * Floors the current local time to midnight and converts it to whole minutes, then adds the
     * offset. For example, 450 (07:30) gives midnight's minute count plus 450.
     */
    public static long convertToMinuteStamp(int day_minutes) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        long ts = today.getTimeInMillis();
        return (ts / (1000 * 60)) + day_minutes;
    }

    /**
     * Inverse of convertToMinuteStamp, measured against today's midnight. A stamp for tomorrow
     * 07:00 gives 1860, and any stamp before today, including -1, gives a negative result that
     * callers treat as no alarm.
     */
    public static int convertToDayMinutes(long minute_stamp) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);

        long ts = today.getTimeInMillis();
        return (int)(minute_stamp - (ts / (1000 * 60)));
    }

    public boolean isAlarmActive() {
        return mAlarmActive;
    }

    public void setAlarmActive(boolean alarm_active) {
        mAlarmActive = alarm_active;
    }

    /**
     * Returns -1 while inactive, so convertToDayMinutes of the result is negative.
     */
    public long getTimeOfDay() {
        if (mAlarmActive)
            return mTimeOfDay;
        return -1L;
    }

    public void setTimeOfDay(long time_of_day) {
        mTimeOfDay = time_of_day;
    }

    public long getEpisodeId() {
        if (mAlarmActive)
            return mEpisodeId;
        return 0L; // no alarm active
    }

    public void setEpisodeId(long episode_id) {
        mEpisodeId = episode_id;
    }

    public boolean isSnooze() {
        if (mAlarmActive)
            return mSnooze;
        return false; // no alarm active
    }

    public void setSnooze(boolean snooze) {
        mSnooze = snooze;
    }

    public int getVolume() {
        if (mAlarmActive)
            return mVolume;
        return 100; // no alarm active
    }

    public void setVolume(int volume) {
        mVolume = volume;
    }

    public long getDestId() {
        return mDestId;
    }

    public void setDestId(long dest_id) {
        mDestId = dest_id;
    }

    /**
     * The keys here must match those in readFromPrefs; the active flag is written along with
     * everything else.
     */
    public void saveToPrefs() {
        Utils.saveLongPreference(mTimeOfDay, "LibsynAlarmTimeLong");
        Utils.saveLongPreference(mEpisodeId, "LibsynAlarmEpId");
        Utils.saveBooleanPreference(mSnooze, "LibsynAlarmSnooze");
        Utils.saveIntPreference(mVolume, "LibsynAlarmVolume");
        Utils.saveLongPreference(mDestId, "LibsynAlarmDestId");
        Utils.saveBooleanPreference(mAlarmActive, "LibsynAlarmActive");
    }

    public void readFromPrefs() {
        // The defaults -1 for time and 100 for volume line up with the inactive fallbacks of the
        // getters.
        mTimeOfDay = Utils.readLongPreference("LibsynAlarmTimeLong", -1);
        mEpisodeId = Utils.readLongPreference("LibsynAlarmEpId");
        mSnooze = Utils.readBooleanPreference("LibsynAlarmSnooze");
        mVolume = Utils.readIntPreference("LibsynAlarmVolume", 100);
        mDestId = Utils.readLongPreference("LibsynAlarmDestId");
        mAlarmActive = Utils.readBooleanPreference("LibsynAlarmActive");
    }
}
