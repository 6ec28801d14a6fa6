package tv.wizzard.podcastapp.Utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Calls back on the main thread every period until stopped. The first call comes one period
 * after the start, and a callback may stop the updates itself.
 */
public class PeriodicHandler {
    public interface PeriodicCallbacks {
        void onPeriodicUpdate();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final PeriodicCallbacks mCallbacks;
    private int mPeriodMs;
    private boolean mRunning = false;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (!mRunning)
                return;
            mCallbacks.onPeriodicUpdate();
            if (mRunning)
                mHandler.postDelayed(this, mPeriodMs);
        }
    };

    public PeriodicHandler(PeriodicCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void startUpdates(int periodMs) {
        mHandler.removeCallbacks(mTick);
        mPeriodMs = periodMs;
        mRunning = true;
        mHandler.postDelayed(mTick, mPeriodMs);
    }

    public void stopUpdates() {
        mRunning = false;
        mHandler.removeCallbacks(mTick);
    }
}
