/*
 * Shows the user's playlists in a cursor-backed list and keeps the list current.
 * PlaylistCursorLoader fetches the rows through PlaylistManager, and the inner
 * PlaylistCursorAdapter binds them and handles drag-and-drop. The list reloads on every resume and
 * on every DB_PLAYLIST_UPDATED broadcast, through a receiver registered in onCreate and removed in
 * onDestroy. Two separate flags drive edit mode. The fragment's flag, set by setEnabled, decides
 * what a row tap opens. The adapter's flag, set by setEditMode, shows the remove and move handles.
 * A drop rewrites the display order of every playlist and then reloads.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;

import java.util.ArrayList;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.DB.PlaylistDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.PlaylistsDescriptor;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;

/**
 * Lists the user's playlists. A playlist opens its episodes; in edit mode a playlist opens its
 * editor, and the rows can be dragged into a new order or deleted. The "+" that makes a playlist
 * and the edit toggle come from the PlaylistsDescriptor's menu.
 */
public class PlaylistListMainFragment extends ListMainFragment {

    /**
     * Mirrors the value last passed to setEnabled; only the row tap listener reads it, to choose
     * the editor over the episode list.
     */
    private boolean mEditMode;

    @Override
    protected void setSecondaryViews() {
        // A playlist opens its episodes in a list screen of its own, started from the row tap.
        secondaryFragmentClass = null;
        secondaryActivityClass = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered on the application context with PRIVATE_PERMISSION as the broadcaster
        // permission, so only senders holding that permission reach reloadList; the null handler
        // delivers on the main thread.
        IntentFilter filter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, filter, LibsynBroadcast.PRIVATE_PERMISSION, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the application context outlives the fragment,
        // so without this the receiver would keep calling reloadList after the fragment is
        // destroyed.
        LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mElemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The listener's position counts header views but the adapter's rows do not; with
                // one header, tapping the first playlist gives position 1 and pos 0, while tapping
                // the header gives pos -1.
                int pos = position - mElemList.getHeaderViewsCount();
                // A tap before any adapter exists, or on a header, opens nothing.
                if (mAdapter == null || pos < 0)
                    return;

                Playlist playlist = (Playlist) mAdapter.getObjectAtPosition(pos);
                if (mEditMode)
                    editPlaylist(playlist);
                else
                    openPlaylist(playlist);
            }
        });

        return v;
    }

    /**
     * A playlist just made or edited shows when the list comes back.
     */
    @Override
    public void onResume() {
        super.onResume();
        reloadList();
    }

    @Override
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        mEditMode = enabled;
    }

    /**
     * The playlist's episodes, with the drawer position, so a restored screen comes back to this
     * page.
     */
    private void openPlaylist(Playlist playlist) {
        // getPositionWithLibsynId in the adapter turns such an id back into a row index.
        mListDescriptor.setLastSelectedLibsynId(playlist.getLibsynId());

        ListDescriptor descriptor = playlist.determineListDescriptor();
        descriptor.setDrawerSelectedIdx(Utils.readIntPreference("selected_navigation_drawer_position"));

        Intent intent = new Intent(getActivity(), CatalogMainActivity.class);
        intent.putExtra(CatalogMainActivity.EXTRA_LIST_DESCRIPTOR, descriptor);
        startActivity(intent);
    }

    private void editPlaylist(Playlist playlist) {
        Intent intent = new Intent(getActivity(), PlaylistEditActivity.class);
        // The editor is given the playlist's database id, not its libsyn id.
        intent.putExtra(PlaylistEditActivity.PLAYLIST_ID, playlist.getId());
        startActivity(intent);
    }

    @Override
    protected Loader<Cursor> getCursorLoader() {
        return new PlaylistCursorLoader(getActivity());
    }

    @Override
    protected LibsynCursorAdapter getCursorAdapter(Cursor c) {
        // The cast holds only while the loader's query returns a PlaylistCursor; any other cursor
        // throws ClassCastException here.
        return new PlaylistCursorAdapter((PlaylistDatabase.PlaylistCursor) c);
    }

    /**
     * Also a DragSortListener, so the DragSortListView reports drags, drops and removals to this
     * adapter. It keeps a typed alias of its cursor because only a PlaylistCursor can build
     * Playlist objects.
     */
    private class PlaylistCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {
        /**
         * Must always be the same object the base adapter holds. bindView, drop and
         * getPositionWithLibsynId all move and read it directly.
         */
        private PlaylistDatabase.PlaylistCursor mPlaylistCursor;
        private boolean mAdapterEditMode = false;

        public PlaylistCursorAdapter(PlaylistDatabase.PlaylistCursor cursor) {
            super(getActivity(), cursor, 0);
            mPlaylistCursor = cursor;
        }

        @Override
        public void refill(Cursor cursor) {
            // changeCursor closes the previous cursor, so the alias is replaced at once; otherwise
            // later reads would hit the closed cursor.
            super.changeCursor(cursor);
            mPlaylistCursor = (PlaylistDatabase.PlaylistCursor) cursor;
        }

        @Override
        public void setEditMode(boolean editMode) {
            mAdapterEditMode = editMode;
            // Rebinds the visible rows so that their remove and move handles appear or disappear.
            notifyDataSetChanged();
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            return null;
        }

        @Override
        public Object getObjectAtPosition(int position) {
            // The base adapter's getItem moves the shared cursor to the position and returns it,
            // so getPlaylist reads that row.
            PlaylistDatabase.PlaylistCursor c = (PlaylistDatabase.PlaylistCursor) getItem(position);
            return c.getPlaylist();
        }

        /**
         * Scans from the first row; -1 when no playlist has the id.
         */
        @Override
        public int getPositionWithLibsynId(long libsynId) {
            // Moves the shared cursor, leaving it on the matching row or past the last one.
            mPlaylistCursor.moveToFirst();
            int index = 0;
            while (!mPlaylistCursor.isAfterLast()) {
                Playlist playlist = mPlaylistCursor.getPlaylist();
                // Null playlists are skipped but still counted, so the returned index stays a
                // cursor row number.
                if (playlist != null && playlist.getLibsynId() == libsynId)
                    return index;

                mPlaylistCursor.moveToNext();
                index++;
            }

            return -1;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Not attached here; the list view adds the row itself.
            return inflater.inflate(R.layout.playlist_row_layout, parent, false);
        }

        /**
         * The row shows the playlist's name, its episode count and total length, and the episode
         * it plays next with that episode's show.
         */
        @Override
        public void bindView(View view, final Context context, Cursor cursor) {
            // Reads the alias rather than the cursor parameter; they are the same object, already
            // moved to this row by the base adapter before bindView.
            Playlist playlist = mPlaylistCursor.getPlaylist();

            ((TextView) view.findViewById(R.id.playlistName)).setText(playlist.getName());

            long count = playlist.getPlaylistCount();
            // A count of 1 gives "1 episode"; 0 or 3 give "0 episodes" and "3 episodes".
            String details = count + (count == 1 ? " episode" : " episodes");
            // The length appears only when positive. formatElapsedTime reads it as seconds, so
            // 3725 shows as "1:02:05".
            if (playlist.getPlaylistDuration() > 0)
                details += ", " + DateUtils.formatElapsedTime(playlist.getPlaylistDuration());
            ((TextView) view.findViewById(R.id.playlistDetails)).setText(details);

            TextView next = (TextView) view.findViewById(R.id.playlistNext);
            // The next-episode line is hidden whenever Utils.empty reports the title empty;
            // otherwise it reads "show: episode".
            if (Utils.empty(playlist.getNextEpisodeTitle())) {
                next.setVisibility(View.GONE);
            } else {
                next.setVisibility(View.VISIBLE);
                next.setText(playlist.getNextShowTitle() + ": " + playlist.getNextEpisodeTitle());
            }

            LibsynImageView image = (LibsynImageView) view.findViewById(R.id.playlistImage);
            // The artwork is that of the show of the episode playing next, requested at 100 by
            // 100.
            image.imageLoadUrl(context, playlist.getNextShowUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);

            ImageButton removeItem = (ImageButton) view.findViewById(R.id.row_remove_item);
            ImageView moveItem = (ImageView) view.findViewById(R.id.row_move_item);
            // The handles show only in the adapter's own edit mode, as set through setEditMode.
            removeItem.setVisibility(mAdapterEditMode ? View.VISIBLE : View.GONE);
            moveItem.setVisibility(mAdapterEditMode ? View.VISIBLE : View.GONE);

            // The tag carries the playlist the row shows now, since rows are reused.
            removeItem.setTag(playlist);
            // A new listener is set on each bind and reads the tag at click time. The cast
            // requires this list's descriptor to be a PlaylistsDescriptor.
            removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((PlaylistsDescriptor) mListDescriptor).requestItemRemove(context, (Playlist) v.getTag());
                }
            });
        }

        /**
         * Moves the playlist from one row to another and stores every playlist's new place,
         * counted from 1.
         */
        @Override
        public void drop(int from, int to) {
            // Dropping a row where it started writes nothing, but the list still reloads.
            if (from != to) {
                ArrayList<Playlist> playlists = new ArrayList<>();
                // Starting before the first row lets the first moveToNext land on row 0 and visit
                // every row.
                mPlaylistCursor.moveToPosition(-1);
                while (mPlaylistCursor.moveToNext())
                    playlists.add(mPlaylistCursor.getPlaylist());

                // With rows A B C D, drop(0, 2) removes A to leave B C D, then inserts it at 2 to
                // give B C A D.
                playlists.add(to, playlists.remove(from));
                // Every playlist is rewritten, not only the moved one, so the stored orders run 1
                // to n with no gaps or duplicates.
                for (int i = 0; i < playlists.size(); i++)
                    playlists.get(i).setDisplayOrder(i + 1, mListDescriptor);
            }
            // Re-queries so that the rows come back in their stored order.
            reloadList();
        }

        /**
         * Intermediate moves change nothing; only drop writes.
         */
        @Override
        public void drag(int from, int to) {
        }

        /**
         * Rows are removed only through their remove button, after the user confirms.
         */
        @Override
        public void remove(int which) {
        }
    }

    /**
     * Any playlist change in the database reloads the whole list.
     */
    private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };

    /**
     * Static, so the loader holds no reference to the fragment.
     */
    private static class PlaylistCursorLoader extends SQLiteCursorLoader {

        public PlaylistCursorLoader(Context context) {
            super(context);
        }

        @Override
        protected Cursor loadCursor() {
            // The cursor returned here becomes the one that getCursorAdapter casts and wraps.
            return PlaylistManager.get().queryPlayists();
        }
    }
}
