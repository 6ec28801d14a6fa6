package tv.wizzard.podcastapp.Alarm;

import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TimePicker;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

/**
 * Holds one alarm time as an hour and a minute; both stay -1 until a time is set, picked, or taken
 * from the picker's default when the row is first shown.
 */
class TimeAlarmItem extends AlarmItem
{
    private int mHourOfDay = -1;
    private int mMinute = -1;

    public TimeAlarmItem()
    {
        super( 1 );
    }

    @Override
    protected View inflateAndConfigureView( LayoutInflater inflater, boolean alarmSet )
    {
        View v =  inflater.inflate( R.layout.alarm_time, null );
        TimePicker tp = v.findViewById( R.id.alarmTimePicker );

        // Only the hour is checked, since both fields are always set together. An untouched row
        // takes the time the picker shows, so that time is what gets set.
        if ( mHourOfDay == -1 )
        {
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                mHourOfDay = tp.getHour();
                mMinute = tp.getMinute();
            }
            else
            {
                mHourOfDay = tp.getCurrentHour();
                mMinute = tp.getCurrentMinute();
            }
        }
        else
        {
            // setHour/setMinute exist from API 23 on; older devices need the deprecated
            // setCurrentHour/setCurrentMinute.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M )
            {
                tp.setHour( mHourOfDay );
                tp.setMinute( mMinute );
            }
            else
            {
                tp.setCurrentHour( mHourOfDay );
                tp.setCurrentMinute( mMinute );
            }
        }

        if ( mCallback != null )
        {
            tp.setOnTimeChangedListener( new TimePicker.OnTimeChangedListener()
            {
                @Override
                public void onTimeChanged( TimePicker view, int hourOfDay, int minute )
                {
                    // The callback gets minutes since midnight, e.g. 7:30 gives 7 * 60 + 30 = 450.
                    Integer minutes = hourOfDay * 60 + minute;

                    mHourOfDay = hourOfDay;
                    mMinute = minute;

                    mCallback.onAlarmItemSelected( TimeAlarmItem.this, minutes, false );
                }
            } );
        }

        // With an alarm already set the picker is shown but can't be edited.
        if ( alarmSet )
        {
            v.setBackgroundColor( LibsynApp.getContext().getResources().getColor( android.R.color.transparent ) );
            tp.setEnabled( false );
        }

        return v;
    }

    /**
     * This takes the same minutes-since-midnight value that
     * getAlarmTime returns: 450 splits into hour 7 and minute 30. A time tomorrow (1440 or more)
     * shows as its hour of the day.
     */
    public void setAlarmTime( int dayMinutes )
    {
        mHourOfDay = ( dayMinutes / 60 ) % 24;
        mMinute = dayMinutes % 60;
    }

    /**
     * Returns -61 if no time was ever set, picked or shown.
     */
    public int getAlarmTime()
    {
        return mHourOfDay * 60 + mMinute;
    }
}
