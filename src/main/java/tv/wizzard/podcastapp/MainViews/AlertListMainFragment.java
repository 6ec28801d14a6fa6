/*
 * Lists the alerts for one destination inside the ListMainFragment list framework. getCursorLoader
 * supplies a loader that queries AlertsManager.queryAlerts for a destination id, and
 * getCursorAdapter wraps the resulting AlertsCursor for display. Tapping a row opens
 * AlertItemDetailActivity through AlertDetailFragmentFactory. For an alert with no item id (-1)
 * and no url, getObjectAtPosition clears both tap targets and bindView hides the row chevron, so
 * those two checks must stay in sync.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.DB.Alert;
import tv.wizzard.podcastapp.DB.AlertDatabase;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.AlertsManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.AlertDetailFragmentFactory;
import tv.wizzard.podcastapp.Views.AlertItemDetailActivity;

public class AlertListMainFragment extends ListMainFragment
{
    // Generic fragment that contains the entire list of alerts for an app.

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        View view = super.onCreateView( inflater, container, savedInstanceState );
        mElemList.setBackgroundColor( this.getResources().getColor( R.color.settings_gray ) );
        return view;
    }

    @Override
    protected void setSecondaryViews()
    {
        // These are only defaults: getObjectAtPosition rewrites both fields for each alert it
        // returns.
        secondaryFragmentClass = AlertDetailFragmentFactory.class;
        secondaryActivityClass = AlertItemDetailActivity.class;
    }

    @Override
    protected Loader<Cursor> getCursorLoader()
    {
        AlertListCursorLoader loader;
        // A descriptor dest id of 0 falls back to the app_dest_id string resource when that
        // resource is non-empty. For example, dest 0 with resource "42" loads destination 42,
        // while dest 0 with an empty resource loads destination 0. Integer.parseInt throws if the
        // resource is not numeric.
        if( mListDescriptor.getDestId() == 0 && !Utils.empty( getResources().getString( R.string.app_dest_id ) ) ) {
            loader = new AlertListCursorLoader( Integer.parseInt( getResources().getString( R.string.app_dest_id ) ), getActivity(), this );
        } else {
            loader = new AlertListCursorLoader( mListDescriptor.getDestId(), getActivity(), this );
        }
        return loader;
    }

    @Override
    protected LibsynCursorAdapter getCursorAdapter( Cursor cursor )
    {
        // The cast relies on the cursor coming from AlertListCursorLoader, whose query returns an
        // AlertsCursor.
        return new AlertsCursorAdapter( (AlertDatabase.AlertsCursor)cursor );
    }

    @Override
    public void onShowUpdated( Show show )
    {
        super.onShowUpdated( show );
    }

    /*
     * AlertsCursorAdapter
     */
    private class AlertsCursorAdapter extends LibsynCursorAdapter
    {
        /**
         * Typed handle on the same cursor the base adapter holds, so rows can be read as Alert
         * objects without casting each time.
         */
        private AlertDatabase.AlertsCursor mAlertsCursor;

        public AlertsCursorAdapter( AlertDatabase.AlertsCursor cursor )
        {
            super( AlertListMainFragment.this.getActivity(), cursor, 0 );
            mAlertsCursor = cursor;
        }

        @Override
        public void refill( Cursor cursor )
        {
            // The base cursor and this typed field are swapped together; if only one changed,
            // bindView would read rows from the old cursor.
            super.changeCursor( cursor );
            mAlertsCursor = (AlertDatabase.AlertsCursor)cursor;
        }

        @Override
        public Object getObjectAtPosition( int position )
        {
            AlertDatabase.AlertsCursor dbCursor;
            // getItem moves the shared cursor to this position before returning it. As a side
            // effect, each call sets the fragment's tap targets for this alert, so the last alert
            // fetched decides what opens.
            dbCursor = (AlertDatabase.AlertsCursor) getItem( position );
            Alert alert = dbCursor.getAlert();
            // An alert with neither an item nor a url has nothing to open.
            if( Utils.empty( alert.getUrl() ) && alert.getItemId() == -1 ) {
                // no secondary view here
                secondaryActivityClass = null;
                secondaryFragmentClass = null;
            } else {
                secondaryActivityClass = AlertItemDetailActivity.class;
                secondaryFragmentClass = AlertDetailFragmentFactory.class;
            }

            return alert;
        }

        @Override
        public int getPositionWithLibsynId( long libsynId )
        {
            // The scan restarts at the first row, and an empty cursor returns -1 at once.
            mAlertsCursor.moveToFirst();

            int i = 0;
            while( !mAlertsCursor.isAfterLast() ) {
                // getObjectAtPosition(i) moves the same cursor to row i, so moveToNext below steps
                // it to i + 1. The loop also leaves the tap targets set for the last alert it
                // examined.
                BaseDBElem baseDBElem = (BaseDBElem) getObjectAtPosition( i );
                if( baseDBElem != null && baseDBElem.getLibsynId() == libsynId ) {
                    return i;
                }
                i++;
                mAlertsCursor.moveToNext();
            }

            return -1;
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent )
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            // Passing the parent with attachToRoot false applies the row's layout params, while
            // the adapter attaches the row itself.
            return inflater.inflate( R.layout.alert_row_layout, parent, false );
        }

        @Override
        public void bindView( View view, Context context, Cursor cursor )
        {
            // Reads through mAlertsCursor rather than the cursor argument; this relies on both
            // being the same cursor, already moved to this row.
            Alert alert = mAlertsCursor.getAlert();

            TextView title = (TextView) view.findViewById( R.id.alertTitle );
            title.setText( alert.getTitle() );

            TextView date = (TextView) view.findViewById( R.id.alertDate );
            date.setText( alert.getReleased() );

            ImageView chevron = (ImageView)view.findViewById( R.id.chevron );

            // Same condition as in getObjectAtPosition, so rows without a chevron are also the
            // rows with nothing to open.
            if( alert.getItemId() == -1 && Utils.empty( alert.getUrl() ) ) {
            	// Hide chevron - no clickable content here...
                chevron.setVisibility( View.GONE );
            } else {
                // Show chevron
                chevron.setVisibility( View.VISIBLE );
            }
        }

        @Override
        public View extractTransitionViewFromView( View view )
        {
            // Rows offer no view for transitions.
            return null;
        }

        @Override
        public void setEditMode( boolean mEditMode )
        {
        }
    }


    /*
     * AlertListCursorLoader
     */
    private static class AlertListCursorLoader extends SQLiteCursorLoader
    {
        private AlertListMainFragment mFragment;
        /**
         * Fixed at construction, so showing another destination needs a new loader.
         */
        private final long mDestId;

        public AlertListCursorLoader( long destId, Context context, AlertListMainFragment fragment )
        {
            super( context );
            mFragment = fragment;
            mDestId = destId;
        }

        @Override
        protected Cursor loadCursor()
        {
            // Runs on every load, so each reload re-queries alerts for the stored destination.
            return AlertsManager.get().queryAlerts( mDestId );
        }
    }
}
