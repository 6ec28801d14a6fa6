/*
 * Lets the user pick episodes whose played state should be flipped, and writes those changes on
 * Save. ItemListCursorLoader queries the items for the destination id from the arguments, and
 * onLoadFinished feeds them to ItemCursorAdapter, which shows each item's title and a checkbox for
 * its played state. Taps toggle the checkbox and record in mToggledList whether it now differs
 * from the stored state, and bindView reapplies those records when rows are rebound. On Save the
 * cursor is walked once, and only items recorded as differing are flipped and updated through
 * ItemManager, after which the hosting activity is finished.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import java.util.HashMap;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

//*******************************************************************
// MarkIndividualFragment
//*******************************************************************
public class MarkIndividualFragment extends LibsynFragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Destination read from the arguments in onCreateView: 0 or 1 loads every item, and any other
     * value is treated as a show id.
     */
    private long              mDestId;
    private ListView          mMarkListView;
    private ItemCursorAdapter mAdapter;
    /**
     * Keyed by item id; true means the checkbox currently shows the opposite of the stored played
     * state and the item will be flipped on Save, false means it was toggled back. Entries are
     * never removed, so a false value and a missing key act the same.
     */
    private HashMap<Long, Boolean> mToggledList = new HashMap<>();

    //============================================================
    // newInstance
    //============================================================
    public static Fragment newInstance(long destId){
        Bundle args = new Bundle();
        args.putLong(MarkIndividualActivity.DEST_ID, destId);

        MarkIndividualFragment fragment = new MarkIndividualFragment();
        fragment.setArguments(args);
        return fragment;
    }

    //============================================================
    // onCreateView
    //============================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Get main view
        View v = inflater.inflate(R.layout.listview_main, container, false);

        // Get id of destination
        mDestId = getArguments().getLong(MarkIndividualActivity.DEST_ID);

        // Ids 0 and 1 are not shows; otherwise title with the show name
        if (mDestId != 0L && mDestId != 1L) {
            Show show = ShowManager.get().getShow(mDestId);

           getActivity().setTitle("Mark Individual: " + show.getTitle());
        }

        // Hook ListView
        mMarkListView = (ListView) v.findViewById(R.id.mainListView);

        // Set onItemCLickListener
        mMarkListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // The tag is the Item bound to this row in bindView, so the comparison uses its played
            // state as loaded. Example: an unplayed item tapped once becomes checked, differs and
            // maps to true; a second tap unchecks it, matches again and maps to false, so Save
            // leaves it alone.
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Get checkbox
                CheckBox cb = (CheckBox) view.findViewById(R.id.selectItem);

                // Get the item
                final Item item = (Item) cb.getTag();

                // Toggle checkbox
                cb.setChecked(!cb.isChecked());

                // Get Item Id
                long itemId = item.getItemId();

                // Remember whether the checkbox now differs from the item's played state
                if (item.isPlayed() != cb.isChecked())
                    mToggledList.put(itemId, true);
                else
                    mToggledList.put(itemId, false);
            }
        });

        // Initiate loader
        getLoaderManager().initLoader(0, null, this);

        // Set having options menu
        setHasOptionsMenu(true);

        return v;
    }

    //============================================================
    // onCreateOptionsMenu
    //============================================================
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate menu resource file
        inflater.inflate(R.menu.save, menu);

        menu.findItem(R.id.grid_list);
    }

    //============================================================
    // onOptionsItemSelected
    //============================================================
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {

            // When Save checked
            case R.id.action_save:
                // Get cursor
                ItemDatabase.ItemCursor cursor = (ItemDatabase.ItemCursor) mAdapter.getCursor();

                // Move to first position
                if (cursor != null && cursor.moveToFirst()) {
                    // This walks the adapter's own cursor, so only items currently listed are
                    // saved; toggled ids that are no longer in the cursor are not written.
                    do {
                        // Get current item
                        Item currentItem = cursor.getItem();

                        // Get Item Id
                        long itemId = currentItem.getItemId();

                        // If item was toggled, flip its played state
                        if (mToggledList.containsKey(itemId) && mToggledList.get(itemId)) {
                            // Toggle current value
                            currentItem.setPlayed(!currentItem.isPlayed());

                            // Set last played position
                            if (currentItem.isPlayed())
                                currentItem.setLastPlayed(currentItem.getDuration());
                            else
                                currentItem.setLastPlayed(0);

                            // Update in database
                            ItemManager.get().updateItem(currentItem);
                        }
                    } while (cursor.moveToNext());
                }

                // The activity closes after Save even when no entry is true.
                getActivity().finish();
                break;

            // Call superclass on anything else
            default:
                return super.onOptionsItemSelected(item);
        }

        // Returning true marks the save action as handled so it is not passed on.
        return true;
    }

    //============================================================
    // onCreateLoader
    //============================================================
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // mDestId must already be set when initLoader runs in onCreateView, because the loader
        // copies it here and a later change to the field does not reach a loader already created.
        return new ItemListCursorLoader(getActivity(), this, mDestId);
    }

    //============================================================
    // onLoadFinished
    //============================================================
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

        // If adapter hasn't been set up yet, then create
        if (mAdapter == null) {
            // The first result builds the adapter; later results only swap the cursor through
            // refill, so the list view and mToggledList stay in place.
            mAdapter = new ItemCursorAdapter((ItemDatabase.ItemCursor) data);
            mMarkListView.setAdapter(mAdapter);
        } else
            mAdapter.refill(data);
    }

    //============================================================
    // onLoaderReset
    //============================================================
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Only the list's adapter is cleared; mAdapter stays set, so a following load goes through
        // refill rather than creating a new adapter.
        mMarkListView.setAdapter(null);
    }

    //*******************************************************************
    // ItemCursorAdapter
    //*******************************************************************
    private class ItemCursorAdapter extends CursorAdapter {
        /**
         * Typed reference to the same cursor the base adapter holds, needed to call getItem;
         * refill keeps the two in step.
         */
        private ItemDatabase.ItemCursor mItemCursor;

        //============================================================
        // ItemCursorAdapter constructor
        //============================================================
        public ItemCursorAdapter(ItemDatabase.ItemCursor cursor) {
            // Call superclass
            super(getActivity(), cursor, 0);
            mItemCursor = cursor;
        }

        //============================================================
        // refill
        //============================================================
        public void refill(Cursor cursor) {
            // changeCursor closes the previous cursor, and mItemCursor is updated right after so
            // bindView reads from the new one.
            super.changeCursor(cursor);
            mItemCursor = (ItemDatabase.ItemCursor) cursor;
        }

        //============================================================
        // newView
        //============================================================
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // The inflated row must contain selectTitle and selectItem, which bindView and the
            // click listener look up.
            return inflater.inflate(R.layout.list_select_row_layout, parent, false);
        }

        //============================================================
        // bindView
        //============================================================
        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Get item
            Item item = mItemCursor.getItem();

            // Get item title text view
            TextView tv = (TextView) view.findViewById(R.id.selectTitle);
            // CursorAdapter moves its cursor to this row's position before calling bindView, and
            // since mItemCursor is that same object, getItem returns this row's item. Rows are
            // recycled views, so the checkbox below is reset from the item and mToggledList every
            // time rather than keeping the previous row's state.
            tv.setText(item.getTitle());

            // Get Item Id
            Long itemId = item.getItemId();

            // Get checked item
            CheckBox cb = (CheckBox) view.findViewById(R.id.selectItem);

            // Save item as a tag
            cb.setTag(item);

            // If item was toggled, show the inverse of its played state
            if (mToggledList.containsKey(itemId) && mToggledList.get(itemId)) {
                // Set checked to inverse of current value
                cb.setChecked(!item.isPlayed());
            } else {
                // Set checked to current value
                cb.setChecked(item.isPlayed());
            }
        }
    }

    //*******************************************************
    // ItemListCursorLoader
    //*******************************************************
    private static class ItemListCursorLoader extends SQLiteCursorLoader {
        private MarkIndividualFragment mFragment;
        private long         mDestId;

        //=========================================================================================
        // ItemListCursorLoader Constructor
        //=========================================================================================
        public ItemListCursorLoader(Context context, MarkIndividualFragment fragment, long destId) {
            super(context);
            mFragment  = fragment;
            mDestId = destId;
        }

        //====================================================================================
        // loadCursor
        //
        // Queries all items for ids 0 and 1, otherwise the items of the given show
        //
        //====================================================================================
        @Override
        protected Cursor loadCursor() {
            if (mDestId == 0L || mDestId == 1L)
                return ItemManager.get().queryItems(null);
            else
                return ItemManager.get().queryItems(new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES, mDestId));
        }
    };
}
