/*
 * Receives a row's change from the alarm screen. info is what the row changed to: minutes after midnight (time), a
 * Boolean (switch), a volume (volume), a map with item_id and dest_id (option), or 0 (submit). Returning false tells
 * the submit row to undo its toggle.
 */
package tv.wizzard.podcastapp.Alarm;

public interface OnAlarmItemSelectedListener {
    boolean onAlarmItemSelected(AlarmItem item, Object info, boolean submitEnabled);
}
