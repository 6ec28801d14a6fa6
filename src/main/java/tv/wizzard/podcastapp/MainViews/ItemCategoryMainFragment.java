/*
 * Shows the stored episode categories as a list page on top of ListMainFragment: an
 * SQLiteCursorLoader subclass queries ItemCategoryManager, and the inner adapter wraps the
 * category cursor and binds each row's decoded name. The base class's row-tap listener is replaced
 * in onCreateView, so a tap goes to openCategory instead of a detail pane. openCategory records
 * the category's libsyn id on this page's descriptor, then starts CatalogMainActivity with a new
 * category descriptor. The adapter keeps its own typed reference to the cursor and swaps it in
 * refill, so lookups and binding read the cursor the list currently shows.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.ItemCategory;
import tv.wizzard.podcastapp.DB.ItemCategoryDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ItemCategoryManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

/**
 * Lists the episode categories. A category opens its episodes in a list screen of its own, which
 * pairs with the episode detail as any episode list does.
 */
public class ItemCategoryMainFragment extends ListMainFragment {

    @Override
    protected void setSecondaryViews() {
        // The category list has no detail pane; a tap starts the category's episode list.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        // Set after super.onCreateView, so it replaces the listener ListMainFragment installed
        // there.
        mElemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Header rows come first in the list, so with one header a tap at position 3 is
                // category row 2; a tap on the header gives a negative index and is ignored.
                int pos = position - mElemList.getHeaderViewsCount();
                if (mAdapter == null || pos < 0)
                    return;

                openCategory((ItemCategory) mAdapter.getObjectAtPosition(pos));
            }
        });

        return v;
    }

    /**
     * The category's episodes, of every show in the catalog build and of the app's show otherwise.
     * The drawer position goes with them, so a restored screen comes back to this page.
     */
    private void openCategory(ItemCategory category) {
        // Kept on this page's descriptor so a restored list can reselect the category.
        mListDescriptor.setLastSelectedLibsynId(category.getLibsynId());

        // When Utils.empty reports the app_dest_id resource as empty, destId stays 0; otherwise
        // the string must parse as a long, or parseLong throws NumberFormatException.
        long destId = 0;
        String appDestId = getResources().getString(R.string.app_dest_id);
        if (!Utils.empty(appDestId))
            destId = Long.parseLong(appDestId);

        ListDescriptor descriptor = new ListDescriptor(LibsynListDescriptor.TYPE_CATEGORY, destId);
        descriptor.setItemCategoryId(category.getId());
        descriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position"));

        Intent intent = new Intent(getActivity(), CatalogMainActivity.class);
        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, descriptor);
        startActivity(intent);
    }

    @Override
    protected Loader<Cursor> getCursorLoader() {
        return new ItemCategoryCursorLoader(getActivity());
    }

    @Override
    protected LibsynCursorAdapter getCursorAdapter(Cursor c) {
        return new ItemCategoryCursorAdapter((ItemCategoryDatabase.ItemCategoryCursor) c);
    }

    private class ItemCategoryCursorAdapter extends LibsynCursorAdapter {
        private ItemCategoryDatabase.ItemCategoryCursor mCategoryCursor;

        public ItemCategoryCursorAdapter(ItemCategoryDatabase.ItemCategoryCursor cursor) {
            super(getActivity(), cursor, 0);
            mCategoryCursor = cursor;
        }

        @Override
        public void refill(Cursor cursor) {
            super.changeCursor(cursor);
            // Kept in step with the base adapter's cursor so position lookups and binding read the
            // new rows.
            mCategoryCursor = (ItemCategoryDatabase.ItemCategoryCursor) cursor;
        }

        @Override
        public Object getObjectAtPosition(int position) {
            // getItem moves the cursor to the position and returns it, so getCategory reads that
            // row.
            ItemCategoryDatabase.ItemCategoryCursor c = (ItemCategoryDatabase.ItemCategoryCursor) getItem(position);
            return c.getCategory();
        }

        /**
         * Scans from the first row; -1 when no category has the id.
         */
        @Override
        public int getPositionWithLibsynId(long libsynId) {
            // Moves the cursor the list itself binds from, leaving it on the match or past the
            // end; the adapter moves it back to each row before binding.
            mCategoryCursor.moveToFirst();
            int index = 0;
            while (!mCategoryCursor.isAfterLast()) {
                BaseDBElem elem = mCategoryCursor.getCategory();
                if (elem != null && elem.getLibsynId() == libsynId)
                    return index;

                mCategoryCursor.moveToNext();
                index++;
            }

            return -1;
        }

        /**
         * Categories are neither reordered nor removed.
         */
        @Override
        public void setEditMode(boolean editMode) {
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            return null;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the list attaches the row itself.
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_category_row_layout, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Reads through the typed field rather than the argument; both are the adapter's
            // current cursor once refill has run, already moved to the row being bound.
            ItemCategory category = mCategoryCursor.getCategory();

            TextView title = (TextView) view.findViewById(R.id.itemCategoryTitle);
            title.setText(category.getDecodedName());
        }
    }

    private static class ItemCategoryCursorLoader extends SQLiteCursorLoader {

        public ItemCategoryCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // Runs on the loader's background thread; the base loader counts the rows there and
            // closes the cursor this one replaces.
            return ItemCategoryManager.get().queryItemCategories();
        }
    }
}
