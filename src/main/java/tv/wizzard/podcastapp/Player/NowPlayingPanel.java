/*
 * A sliding-up panel whose collapsed strip shows only while audio is the now-playing file class
 * and is hidden (height zero) otherwise. Each constructor reads the stored "nowPlayingFileClass"
 * preference and saves the configured panel height. While the view is attached to a window, a
 * NOW_PLAYING broadcast receiver switches between that saved height and zero, and it collapses an
 * expanded panel when non-audio starts. The receiver is registered in onAttachedToWindow and
 * removed in onDetachedFromWindow.
 */
package tv.wizzard.podcastapp.Player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Utils.Utils;

public class NowPlayingPanel extends SlidingUpPanelLayout
{

    private static final String TAG = "NowPlayingPanel";

    /**
     * Null means no receiver is registered, so repeated attach or detach calls neither register
     * twice nor unregister twice.
     */
    private BroadcastReceiver mNowPlayingReciever = null;
    /**
     * Height taken from the layout before any zeroing, kept so it can be restored each time audio
     * plays again.
     */
    private int mPanelHeight;

    public NowPlayingPanel(Context context)
    {
        super(context);
        
        setVisibility();
    }

    public NowPlayingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        
        setVisibility();
    }

    public NowPlayingPanel(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        
        setVisibility();
    }
    
    private void setVisibility()
    {
        String fileClass = Utils.readStringPreference("nowPlayingFileClass");
        
        // Read before setPanelHeight(0) can run, so the original height is not lost when the panel
        // starts hidden.
        mPanelHeight = getPanelHeight();
        if (fileClass.equals("audio"))
            setPanelHeight(mPanelHeight);
        else
            setPanelHeight(0);
        
        setShadowHeight(0);

        // The panel draws over the main content rather than resizing it, so hiding or showing the
        // strip does not shift the layout.
        setOverlayed(true);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        
        registerNowPlaying();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();

        unregisterNowPlaying();
    }

    private void registerNowPlaying()
    {
        if (mNowPlayingReciever == null)
        {
            mNowPlayingReciever = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (intent.getAction().equals("tv.wizzard.podcastapp.NOW_PLAYING"))
                    {
                        if (intent.getStringExtra("fileClass").equals("audio"))
                            setPanelHeight(mPanelHeight);
                        else
                        {
                            setPanelHeight(0);
                            // A zero-height panel left expanded would still cover the screen, so
                            // it is collapsed as well.
                            if (getPanelState() == PanelState.EXPANDED)
                                setPanelState(PanelState.COLLAPSED);
                        }
                    }
                }
            };

            IntentFilter intentFilter = new IntentFilter("tv.wizzard.podcastapp.NOW_PLAYING");
            // Registered on the application context, so it must be unregistered explicitly when
            // the view detaches.
            LibsynApp.getContext().registerReceiver(mNowPlayingReciever, intentFilter);
        }       
    }

    private void unregisterNowPlaying()
    {
        if (mNowPlayingReciever != null)
        {
            LibsynApp.getContext().unregisterReceiver(mNowPlayingReciever);
            // Cleared so a later attach registers a fresh receiver.
            mNowPlayingReciever = null;
        }
    }
 
}
