/*
 * Holds one volume level for an alarm and shows it as a seek bar row. The stored value seeds the
 * bar each time the view is built, and each later move of the bar updates the stored value and
 * reports it to the callback, if one is set. For an alarm that is already set, the row gets a
 * transparent background and a disabled bar. getValue returns the latest level.
 */
package tv.wizzard.podcastapp.Alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

class VolumeAlarmItem extends AlarmItem
{
    private int mValue = 0;

    VolumeAlarmItem( int value )
    {
        super( 4 );

        mValue = value;
    }

    @Override
    protected View inflateAndConfigureView( LayoutInflater inflater, boolean alarmSet )
    {
        View v = inflater.inflate( R.layout.alarm_volume, null );
        SeekBar sb = v.findViewById( R.id.alarmVolumeSelection );
        // The bar is seeded before the listener is attached, so setting its starting position does
        // not report a change to the callback.
        sb.setProgress( mValue );

        if ( mCallback != null )
        {
            sb.setOnSeekBarChangeListener( new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser )
                {
                    // fromUser is ignored, so a change made by code is stored and reported just
                    // like a drag by the user.
                    mValue = progress;
                    mCallback.onAlarmItemSelected( VolumeAlarmItem.this, progress, false );
                }

                @Override
                public void onStartTrackingTouch( SeekBar seekBar )
                {
                }

                @Override
                public void onStopTrackingTouch( SeekBar seekBar )
                {
                }
            } );
        }

        if ( alarmSet )
        {
            v.setBackgroundColor( LibsynApp.getContext().getResources().getColor( android.R.color.transparent ) );
            sb.setEnabled( false );
        }

        return v;
    }

    public int getValue()
    {
        return mValue;
    }
}
