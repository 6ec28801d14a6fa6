/*
 * Shows a dialog that lists the user's shows with audio, which a cursor loader supplies, and on a
 * tap opens a second dialog for picking an episode of that show. The picked episode comes back
 * through onEpisodeSelected. That method forwards it, with the tapped show's id, to
 * selectorListener and then dismisses this dialog. mSelectedShow links the two steps: the tap sets
 * it and the forward clears it. The instance is retained across configuration changes, so the
 * listener and the selected show survive.
 */
package tv.wizzard.podcastapp.Views;

import android.content.Context;
import android.database.Cursor;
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

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.DB.ShowDatabase.ShowCursor;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;

public class ShowEpisodeSelectorFragment extends DialogFragment
                implements LoaderManager.LoaderCallbacks<Cursor>,
                EpisodeSelectorFragment.EpisodeSelectorListener {
    private ListView mShowListView;
    private ShowCursorAdapter mAdapter;
    private Show mSelectedShow = null;

    public EpisodeSelectorFragment.EpisodeSelectorListener selectorListener;

    public ShowEpisodeSelectorFragment(){}

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        getDialog().setTitle("Select Show");
        View view = layoutInflater.inflate(R.layout.listview_main, container,false);
        mShowListView = (ListView)view.findViewById(R.id.mainListView);

        // Loader id 0 is started with no arguments, and onLoadFinished attaches the adapter once
        // the query returns.
        getLoaderManager().initLoader(0,null,this);

        mShowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // CursorAdapter.getItem moves its cursor to the tapped position and returns it, so
                // getShow reads that row's show.
                ShowCursor showCursor = (ShowCursor)mAdapter.getItem(position);
                mSelectedShow = showCursor.getShow();
                EpisodeSelectorFragment frag = EpisodeSelectorFragment.newInstance(mSelectedShow.getDestId(),
                        "Most Recent Episode");
                // This fragment receives the child dialog's selection, so the result passes
                // through onEpisodeSelected before it reaches selectorListener.
                frag.selectorListener = ShowEpisodeSelectorFragment.this;
                frag.show(getActivity().getSupportFragmentManager(), "Dialog Fragment");
            }
        });

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
        return new ShowListCursorLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
        // Only the first cursor delivered builds the adapter. Later deliveries swap its cursor, and
        // a list view made again after rotation gets the adapter.
        if (mAdapter == null) {
            mAdapter = new ShowCursorAdapter((ShowCursor) cursor);
            mShowListView.setAdapter(mAdapter);
        } else {
            mAdapter.refill(cursor);
            if (mShowListView.getAdapter() == null)
                mShowListView.setAdapter(mAdapter);
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        mShowListView.setAdapter(null);
    }

    @Override
    public void onEpisodeSelected(long itemId, long showId) {
        if(selectorListener != null) {
            selectorListener.onEpisodeSelected(itemId, mSelectedShow.getDestId());
            mSelectedShow = null;
            dismiss();
        }
    }

    private static class ShowListCursorLoader extends SQLiteCursorLoader {
        public ShowListCursorLoader(Context context) {
            super(context);

        }

        @Override
        protected Cursor loadCursor() {
            return ShowManager.get().queryMyShowsWithAudio();
        }
    }

    private class ShowCursorAdapter extends CursorAdapter {
        private ShowCursor mShowCursor;

        public ShowCursorAdapter(ShowCursor cursor) {
            super(getActivity(), cursor);
            mShowCursor = cursor;
        }

        public void refill(Cursor cursor) {
            super.changeCursor(cursor);
            mShowCursor = (ShowCursor) cursor;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            View view = layoutInflater.inflate(R.layout.list_select_row_layout, parent, false);

            //turn off checkboxes and dates
            CheckBox cb = (CheckBox)view.findViewById(R.id.selectItem);
            // The shared row layout has a checkbox and a date, but this list only needs titles, so
            // both are removed from the layout with GONE.
            cb.setVisibility(View.GONE);

            TextView tv = (TextView)view.findViewById(R.id.selectDate);
            tv.setVisibility(View.GONE);
            return view;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // mShowCursor is the same cursor the adapter has already moved to this row before
            // calling bindView, so getShow returns the show for this row.
            Show show = mShowCursor.getShow();

            TextView tv = (TextView) view.findViewById(R.id.selectTitle);
            tv.setText(show.getTitle());
        }


    }
}
