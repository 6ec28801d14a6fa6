package tv.wizzard.podcastapp.DB;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import androidx.cursoradapter.widget.CursorAdapter;

/**
 * A cursor adapter for the app's lists: it swaps in a new cursor, hands out the record of a row,
 * finds a row by its Libsyn id (-1 when absent), switches edit mode, and names the view a row
 * shares in a transition.
 */
public abstract class LibsynCursorAdapter extends CursorAdapter {

    public LibsynCursorAdapter(Context context, Cursor cursor, int flags) {
        super(context, cursor, flags);
    }

    public abstract void refill(Cursor cursor);

    public abstract Object getObjectAtPosition(int position);

    public abstract int getPositionWithLibsynId(long libsynId);

    public abstract void setEditMode(boolean editMode);

    public abstract View extractTransitionViewFromView(View view);
}
