/*
 * A dialog that lists the audio episodes of one destination id, with an optional extra first row,
 * and reports the chosen row to selectorListener before closing. onCreateView reads the arguments
 * and starts loader 0. ItemListCursorLoader queries ItemManager in the background, and
 * onLoadFinished adds the extra row once and then creates or refills the cursor adapter. The click
 * handler shifts positions by one when that row exists, and reports -1, -1 when the extra row is
 * chosen.
 */
package tv.wizzard.podcastapp.Views;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.R;

public class EpisodeSelectorFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Keeps the typed ItemCursor next to the base cursor. CursorAdapter moves the cursor to the
     * row before bindView, so getItem on mItemCursor reads that row.
     */
    private class ItemCursorAdapter extends CursorAdapter {
        private ItemDatabase.ItemCursor mItemCursor;

        public ItemCursorAdapter(ItemDatabase.ItemCursor cursor) {
            super(getActivity(), cursor, 0);
            mItemCursor = cursor;
        }

        /**
         * changeCursor closes the old cursor. The new one must be an ItemCursor for the cast to
         * hold.
         */
        public void refill(Cursor cursor) {
            super.changeCursor(cursor);
            mItemCursor = (ItemDatabase.ItemCursor)cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.list_select_row_layout, parent, false);
            CheckBox cb = (CheckBox)v.findViewById(R.id.selectItem);
            // The shared row layout has a checkbox that this list does not use, so it is hidden
            // and a tap on the row makes the choice.
            cb.setVisibility(View.GONE);
            return v;
        }

        @Override
        public void bindView(View v, Context context, Cursor c) {
            Item item = mItemCursor.getItem();
            TextView tv = (TextView) v.findViewById(R.id.selectTitle);
            tv.setText(item.getTitle());
        }
    }

    private static class ItemListCursorLoader extends SQLiteCursorLoader {
        private long mDestId;

        public ItemListCursorLoader(Context context, long destId) {
            super(context);
            mDestId = destId;
        }

        @Override
        protected Cursor loadCursor() {
            // A destination id of 0 or less yields a null cursor, and the adapter then shows an
            // empty list.
            if (mDestId > 0) {
                ListDescriptor newListDescriptor = new ListDescriptor(LibsynListDescriptor.TYPE_EPISODES, mDestId);
                // Limits the episode query to the "Audio" scope.
                newListDescriptor.setScope("Audio");
                return ItemManager.get().queryItems(newListDescriptor);
            }
            return null;
        }
    }

    public interface EpisodeSelectorListener {
        void onEpisodeSelected(long item_id, long dest_id);
    }

    public static String DEST_ID = "tv.wizzard.podcastapp.episode_selector_destId";
    public static String DEFAULT_OPTION = "tv.wizzard.podcastapp.episode_selector_default";
    private ItemCursorAdapter mAdapter;
    private ListView mEpisodeListView;
    private long mDestId;
    private String mDefaultOption;

    /**
     * Must be set by the caller after newInstance. While it is null, taps do nothing and the
     * dialog stays open.
     */
    public EpisodeSelectorListener selectorListener;

    public static EpisodeSelectorFragment newInstance(long dest_id, String defaultOption) {
        Bundle args = new Bundle();
        args.putLong(DEST_ID, dest_id);
        args.putString(DEFAULT_OPTION, defaultOption);
        EpisodeSelectorFragment fragment = new EpisodeSelectorFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retained so the adapter and listener survive rotation. The list view is rebuilt, and
        // onLoadFinished reattaches the adapter to it.
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        dialog.setTitle("Select Episode");
        View v = inflater.inflate(R.layout.listview_main, parent, false);
        // Read here, before initLoader, so that onCreateLoader sees mDestId when the loader is
        // first created.
        mDestId = getArguments().getLong(DEST_ID);
        mDefaultOption = getArguments().getString(DEFAULT_OPTION);
        mEpisodeListView = (ListView)v.findViewById(R.id.mainListView);
        getLoaderManager().initLoader(0, null, this);

        mEpisodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The header row only exists for a non-empty default option
                if (mDefaultOption != null && mDefaultOption.length() > 0)
                    position--;
                if (selectorListener != null) {
                    if (position >= 0) {
                        // CursorAdapter.getItem returns the cursor moved to that position, cast
                        // back to ItemCursor to read the Item.
                        Item item = ((ItemDatabase.ItemCursor)mAdapter.getItem(position)).getItem();
                        selectorListener.onEpisodeSelected(item.getItemId(), item.getDestId());
                    }
                    else
                        selectorListener.onEpisodeSelected(-1, -1);
                    dismiss();
                }
            }
        });

        return v;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ItemListCursorLoader(getActivity(), mDestId);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // If we're handed a default option, add it as a header view at the top, once per list view.
        if (mDefaultOption != null && mDefaultOption.length() > 0 && mEpisodeListView.getHeaderViewsCount() == 0) {
            TextView dummyItem = new TextView(getActivity());
            dummyItem.setText("Most Recent Episode");
            dummyItem.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);
            dummyItem.setTextColor(Color.BLACK);
            float scale = getResources().getDisplayMetrics().density;
            // Converts dp to pixels and rounds with +0.5. At density 2.0, 10 dp gives (int)20.5 =
            // 20 px and 5 dp gives 10 px.
            int topPadding = (int)(10.0f * scale + 0.5f);
            int sidePadding = (int)(5.0f * scale + 0.5f);
            dummyItem.setPadding(sidePadding, topPadding, sidePadding, topPadding);
            mEpisodeListView.addHeaderView(dummyItem);
        }
        // The first load creates the adapter; later loads swap the cursor, and a list view made
        // again after rotation gets the adapter.
        if (mAdapter == null) {
            mAdapter = new ItemCursorAdapter((ItemDatabase.ItemCursor) cursor);
            mEpisodeListView.setAdapter(mAdapter);
        }
        else {
            mAdapter.refill(cursor);
            // After rotation the rebuilt list view has no adapter yet, so the retained one is
            // attached again.
            if (mEpisodeListView.getAdapter() == null)
                mEpisodeListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursor) {
        // Detaches the adapter so the list stops reading the cursor the loader is releasing.
        mEpisodeListView.setAdapter(null);
    }
}
