/*
 * Keeps the list of shows for one catalog category and fills it from one of two sources: the local
 * database of the user's shows through getMyShows, or the mobile backend through fetchShows, which
 * answers later through callbackComplete or callbackError. Either way, the CatalogCategoryCallback
 * is told when the list may have changed, and this happens after an error too. fetchShows starts a
 * fresh list when start is 0 or when no list exists yet, so later pages are added to the end of
 * it. Backend results are filtered by release age when the catalog id resource is "1", and by
 * premium status and the stored valid-show sets when the app is private.
 */
package tv.wizzard.podcastapp.CatalogData;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class CatalogCategory implements MobileBackend.BackendCallback
{
    private static final String TAG = "CatalogCategory";

    public interface CatalogCategoryCallback
    {
        void categoriesUpdated();
    }

    private long                        mCategoryId;
    private String                      mCategoryName;
    private ArrayList<Show>             mCategoryShows;
    private final CatalogCategoryCallback mCallback;

    public int getShowCount()
    {
        // The count is 0 until a list has been created by fetchShows or getMyShows.
        return mCategoryShows == null ? 0 : mCategoryShows.size();
    }

    public Show getShowAtPosition ( int position )
    {
        // Returns null for a position past the end, or when no list exists yet.
        if ( mCategoryShows != null && mCategoryShows.size() > position )
        {
            return mCategoryShows.get( position );
        }
        return null;
    }

    public boolean containsShow( long destId )
    {
        if ( mCategoryShows == null )
        {
            return false;
        }

        for ( Show show : mCategoryShows )
        {
            if ( show.getDestId() == destId )
            {
                return true;
            }
        }
        return false;
    }

    public CatalogCategory( long categoryId, String categoryName, CatalogCategoryCallback callback )
    {
        mCategoryId     = categoryId;
        mCategoryName   = categoryName;
        mCallback       = callback;
   }

    public long getCategoryId()
    {
        return mCategoryId;
    }

    public String getCategoryName()
    {
        return mCategoryName;
    }

    public ArrayList<Show> getCategoryShows()
    {
        return mCategoryShows;
    }

    public void fetchShows( String searchString, int start, int size )
    {
        // A start of 0 drops earlier results. Any other start keeps them, so a call with start 20
        // after a first page of 20 shows keeps those 20 and adds the next page after them.
        if ( mCategoryShows == null || start == 0 )
        {
            mCategoryShows = new ArrayList<>();
        }

        MobileBackend mb = new MobileBackend();
        // This object is the request's callback, so the results arrive in callbackComplete, which
        // appends to mCategoryShows.
        mb.fetchShowsForCategory( this, mCategoryId, LibsynApp.getContext().getResources().getString( R.string.app_catalog_id ), searchString, start, size );
    }

    public void getMyShows(String searchString)
    {
        // Replaces any existing list, including one built by fetchShows, with the saved shows that
        // match searchString.
        mCategoryShows = new ArrayList<>();
        ShowDatabase.ShowCursor cursor = ShowManager.get().queryMyShows( searchString );
        // Moving to before the first row lets the moveToNext loop visit every row, starting with
        // the first.
        cursor.moveToPosition(-1);
        while ( cursor.moveToNext() )
        {
            Show show = cursor.getShow();
            mCategoryShows.add( show );
        }
        cursor.close();

        // Here the callback fires before getMyShows returns, unlike the backend path, where it
        // fires from a later callback.
        mCallback.categoriesUpdated();
    }

    @Override
    public void callbackComplete( MobileBackend backend )
    {
        Log.i( TAG, "Called with backend:" + backend.toString() );

        // If "results" is anything other than a list, no shows are added, but the callback below
        // still fires.
        Object resultsObj = backend.getObjectForKey( "results" );

        if ( resultsObj instanceof List<?> )
        {
            boolean isPrivate = LibsynApp.getContext().getResources().getString( R.string.is_private ).equals( "1" );


            // Both sets stay null for a public app, which makes the add condition below pass for
            // every show.
            Set<String> validShows = null, validShowIds = null;

            if ( isPrivate )
            {
                validShows = Utils.readStringSetPreference( "LibsynValidShows" );
                validShowIds = Utils.readStringSetPreference( "LibsynValidShowIds" );
            }

            // The cutoff is 365 days before now. It is used only when the catalog id is "1".
            Calendar archiveDate = Calendar.getInstance();
            archiveDate.add( Calendar.DAY_OF_YEAR, -365 );
            Date oneYearAgo = archiveDate.getTime();

            List<?> resultsList = (List<?>) resultsObj;

            Iterator it = resultsList.iterator();
            while ( it.hasNext() )
            {
                Object showObj = it.next();
                if ( showObj instanceof Map )
                {
                    Map<?, ?> showMap = (Map<?, ?>) showObj;
                    if ( showMap.get( "destination_id" ) != null )
                    {
                        // The id is read as a Double and then truncated with longValue to give the
                        // destination id.
                        long destinationId = ( (Double) showMap.get( "destination_id") ).longValue();

                        if ( LibsynApp.getContext().getResources().getString( R.string.app_catalog_id ).equals( "1" ) )
                        {
                            // skip shows without a release date or released more than a year ago
                            try
                            {
                                String dateStr = (String) showMap.get( "release_date" );
                                if (dateStr == null)
                                {
                                    continue;
                                }
                                // Release dates are parsed as UTC in the form year-month-day
                                // hour:minute:second. A show dated before the cutoff is skipped.
                                SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
                                format.setTimeZone( TimeZone.getTimeZone( "UTC" ) );
                                Date showDate = format.parse(dateStr);
                                if ( showDate.before( oneYearAgo ) )
                                {
                                    continue;
                                }
                            }
                            catch ( ParseException ex )
                            {
                                // unparseable release date; skip the show
                                continue;
                            }
                        }

                        boolean hasPremium = false;

                        if ( showMap.get( "has_premium" ) != null )
                        {
                            // Only the exact string "1" counts as premium. A missing field leaves
                            // the show non-premium.
                            hasPremium = ( (String ) showMap.get("has_premium" ) ).equals( "1" );
                        }

                        // add the show if it is neither premium nor covered by a valid show id OR
                        //                  if no valid show list is set OR
                        //                  if the show is in the valid show list
                        if ( ( ! ( validShowIds != null && validShowIds.contains( showMap.get( "premium_show_id" ) ) ) && ! hasPremium ) || validShows == null || validShows.contains( String.valueOf( destinationId ) ) )
                        {
                            // A show gets here when any of the three conditions holds. With a
                            // valid-show set present, a premium show is added only if its
                            // destination id, as a string, is in that set.
                            Show show = new Show( destinationId );
                            show.setTitle( (String) showMap.get( "show_title" ) );
                            String iconUrl = (String) showMap.get( "icon_url" );
                            // Everything from the first "?" onward is dropped from the icon URL
                            // before it is stored.
                            iconUrl = iconUrl.split( "\\?" )[0];
                            show.setUrl( iconUrl );
                            show.setDescription( (String) showMap.get( "show_description" ) );
                            show.setShowId( ( (Double) showMap.get("show_id" ) ).longValue() );
                            // Shows are appended, so the pages from successive fetchShows calls
                            // build up in one list.
                            mCategoryShows.add( show );
                        }
                    }
                }
            }
        }

        // The callback fires whether or not any show was added.
        mCallback.categoriesUpdated();
    }

    @Override
    public void callbackError()
    {
        // An error leaves the list as it was but still notifies the callback, the same as a result
        // with no shows.
        mCallback.categoriesUpdated();
    }

}
