/*
 * Extends a drag-sort list so that a listener hears when a touch begins and ends, while every
 * event still goes to the base list. DOWN calls onTouchDown, UP and CANCEL both call onTouchUp so
 * an interrupted gesture ends like a release, and other actions are only logged. The listener is
 * optional; with none set, events are just logged and passed on.
 */
package tv.wizzard.podcastapp.Widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import androidx.core.view.MotionEventCompat;

import com.mobeta.android.dslv.DragSortListView;

public class LibsynDragSortListView extends DragSortListView {

    private String TAG = "LibsynDragSortListView";

    private OnTouchListener mTouchListener;

    /**
     * Only the XML-inflation constructor exists, so the view is meant to be declared in a layout.
     */
    public LibsynDragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public interface OnTouchListener {
        void onTouchUp();
        void onTouchDown();
    }

    public void setTouchListener(OnTouchListener onTouchListener) {
        mTouchListener = onTouchListener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // getActionMasked strips the pointer index bits, so multi-touch events still match these
        // cases.
        switch(MotionEventCompat.getActionMasked(e)) {
            case (MotionEvent.ACTION_DOWN):
                Log.d(TAG, "Action was DOWN");
                if (mTouchListener != null) {
                    mTouchListener.onTouchDown();
                }
                break;
            case (MotionEvent.ACTION_MOVE):
                Log.d(TAG, "Action was MOVE");
                break;
            case (MotionEvent.ACTION_UP):
                Log.d(TAG, "Action was UP");
                if (mTouchListener != null) {
                    mTouchListener.onTouchUp();
                }
                break;
            case (MotionEvent.ACTION_CANCEL):
                Log.d(TAG, "Action was CANCEL");
                if (mTouchListener != null) {
                    mTouchListener.onTouchUp();
                }
                break;
            case (MotionEvent.ACTION_OUTSIDE):
                Log.d(TAG, "Movement occurred outside bounds of current screen element");
                break;
            default:
                break;
        }
        // Always delegates, so the listener observes touches but never consumes them.
        return super.onTouchEvent(e);
    }
}
