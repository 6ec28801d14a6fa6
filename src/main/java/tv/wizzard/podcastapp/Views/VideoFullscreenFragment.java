/*
 * Fullscreen video page. The player draws into this page's SurfaceView while the surface exists;
 * the first time the surface and the player service are both ready, playback of the item starts.
 * A tap shows or hides the controls.
 */
package tv.wizzard.podcastapp.Views;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import tv.wizzard.podcastapp.R;

public class VideoFullscreenFragment extends ItemDetailFragment implements SurfaceHolder.Callback {
    private static final String TAG = "VideoFullscreenFragment";

    private SurfaceView mSurfaceView;
    private View mControls;
    private boolean mSurfaceReady;
    private boolean mStartPlayback;

    public static VideoFullscreenFragment newInstance(long itemId) {
        Bundle args = new Bundle();
        args.putSerializable(LIST_ELEMENT_ID, itemId);
        VideoFullscreenFragment fragment = new VideoFullscreenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Playback starts on the first open only, not again after a recreation.
        mStartPlayback = (savedInstanceState == null);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_video_fullscreen;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mControls = v.findViewById(R.id.mediaControls);
        mSurfaceView = (SurfaceView) v.findViewById(R.id.videoSurface);
        mSurfaceView.getHolder().addCallback(this);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mControls != null && mPlaybackItem != null)
                    mControls.setVisibility(mControls.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        return v;
    }

    @Override
    public void onStop() {
        if (mMediaPlayerService != null) {
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
            // Video has no notification or panel, so leaving the screen pauses it.
            if (getActivity().isFinishing() && mPlaybackItem != null && !mPlaybackItem.isAudio() && isPlaying())
                mMediaPlayerService.pause();
        }
        super.onStop();
    }

    @Override
    protected void onPlayerServiceConnected() {
        super.onPlayerServiceConnected();
        attachSurface();
    }

    @Override
    protected void togglePlayback() {
        super.togglePlayback();
        // A resumed player gets its display again.
        attachSurface();
    }

    private void attachSurface() {
        if (mMediaPlayerService == null || !mSurfaceReady || mPlaybackItem == null)
            return;

        if (mStartPlayback) {
            mStartPlayback = false;
            if (mItem != null && !mItem.locked() && !isPlayingOrPaused() && !mMediaPlayerService.isPreparing(mPlaybackItem))
                mMediaPlayerService.play(mPlaybackItem);
        }

        // Set after play(), since the service attaches the display only while playing or preparing.
        mMediaPlayerService.setSurfaceView(mSurfaceView);
        updateDynamicWidgets();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mSurfaceReady = true;
        attachSurface();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        attachSurface();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mSurfaceReady = false;
        if (mMediaPlayerService != null)
            mMediaPlayerService.clearSurfaceView(mSurfaceView);
    }
}
