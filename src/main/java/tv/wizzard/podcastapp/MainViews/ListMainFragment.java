/*
 * Base of the drawer pages that list database rows. The list descriptor comes from the
 * arguments; a loader from getCursorLoader fills the list through the adapter from
 * getCursorAdapter, and reloadList restarts it. A row tap opens the row's detail through the
 * host: beside the list on a two-pane screen, or in secondaryActivityClass otherwise. The options
 * menu comes from the descriptor, whose toggles switch edit mode and refresh the list through
 * OnActionToggledListener.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.Managers.LibsynListDescriptor;
import tv.wizzard.podcastapp.Managers.MainMenuManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Widgets.LibsynDragSortListView;

public abstract class ListMainFragment extends MainFragment implements CatalogMainActivity.showUpdatedCallback {

    public static interface OnActionToggledListener {
        void onActionRefresh();
        void onActionEditMode(boolean editMode);
    }

    protected LibsynListDescriptor mListDescriptor;
    protected Show mShow;
    protected LibsynDragSortListView mElemList;
    protected LibsynCursorAdapter mAdapter;

    private boolean mEditMode = false;

    protected abstract Loader<Cursor> getCursorLoader();

    protected abstract LibsynCursorAdapter getCursorAdapter(Cursor c);

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_list;
    }

    private final OnActionToggledListener mActionToggledListener = new OnActionToggledListener() {
        @Override
        public void onActionRefresh() {
            reloadList();
        }

        @Override
        public void onActionEditMode(boolean editMode) {
            setEnabled(editMode);
        }
    };

    private final LoaderManager.LoaderCallbacks<Cursor> mLoaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return getCursorLoader();
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
            if (mElemList == null)
                return;

            if (mAdapter == null) {
                mAdapter = getCursorAdapter(cursor);
                mAdapter.setEditMode(mEditMode);
                mElemList.setAdapter(mAdapter);
            } else {
                mAdapter.refill(cursor);
            }

            // A list rebuilt to restore the last screen selects the row that was open.
            if (mListDescriptor.isRestoring()) {
                mListDescriptor.setRestoring(false);
                selectItemWithId(mListDescriptor.getLastSelectedLibsynId());
            }
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mListDescriptor = getArguments().getParcelable(MainMenuManager.FRAGMENT_USER_OBJECT);
        setHasOptionsMenu(mListDescriptor.hasOptionsMenu());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);

        mElemList = v.findViewById(R.id.elemList);
        mElemList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openElement(view, position);
            }
        });

        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        LoaderManager.getInstance(this).initLoader(0, null, mLoaderCallbacks);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A new view gets a new adapter when the loader delivers to it again.
        mElemList = null;
        mAdapter = null;
    }

    /**
     * Opens the detail of the row at the list position, headers included. Rows are not opened in
     * edit mode.
     */
    private void openElement(View view, int position) {
        int pos = position - mElemList.getHeaderViewsCount();
        if (mEditMode || mAdapter == null || pos < 0)
            return;

        // Read first: an adapter may pick the secondary view classes per row.
        Object obj = mAdapter.getObjectAtPosition(pos);
        if (!(obj instanceof BaseDBElem))
            return;

        long libsynId = ((BaseDBElem) obj).getLibsynId();
        mListDescriptor.setLastSelectedLibsynId(libsynId);

        if (secondaryFragmentClass == null && secondaryActivityClass == null)
            return;

        Bundle extras = new Bundle();
        extras.putSerializable("tv.wizzard.podcastapp.list_element_id", libsynId);
        extras.putSerializable("tv.wizzard.podcastapp.list_position", pos);
        extras.putParcelable("tv.wizzard.podcastapp.list_descriptor", mListDescriptor);

        if (mCallbacks != null) {
            mCallbacks.onSecondaryView(secondaryFragmentClass, secondaryActivityClass, extras, true, mAdapter.extractTransitionViewFromView(view));
        } else if (secondaryActivityClass != null) {
            Intent intent = new Intent(getActivity(), secondaryActivityClass);
            intent.putExtras(extras);
            startActivity(intent);
        }
    }

    /**
     * May come before the fragment is added; the show is then kept for the view.
     */
    @Override
    public void onShowUpdated(Show show) {
        mShow = show;
        reloadList();
    }

    /**
     * Returns false when there is no list to load into.
     */
    public boolean reloadList() {
        if (mElemList == null || !isAdded())
            return false;

        LoaderManager.getInstance(this).restartLoader(0, null, mLoaderCallbacks);
        return true;
    }

    /**
     * Switches edit mode: rows show their remove and move handles and can be dragged.
     */
    protected void setEnabled(boolean enabled) {
        mEditMode = enabled;
        if (mAdapter != null)
            mAdapter.setEditMode(enabled);
        if (mElemList != null)
            mElemList.setDragEnabled(enabled);
    }

    /**
     * Checks the row with the id and scrolls it to the top; false when no row has it.
     */
    protected boolean selectItemWithId(long libsynId) {
        if (mAdapter == null || mElemList == null)
            return false;

        int pos = mAdapter.getPositionWithLibsynId(libsynId);
        if (pos == -1)
            return false;

        int listPos = pos + mElemList.getHeaderViewsCount();
        mElemList.setItemChecked(listPos, true);
        mElemList.smoothScrollToPositionFromTop(listPos, 0);
        return true;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        // The descriptor's edit toggle always starts off, so the list leaves edit mode with it.
        if (mEditMode && mElemList != null) {
            mActionToggledListener.onActionEditMode(false);
            mActionToggledListener.onActionRefresh();
        }

        mListDescriptor.defineMenu(getActivity(), menu, inflater, mActionToggledListener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        mListDescriptor.onOptionsItemSelected(getActivity(), item);
        return super.onOptionsItemSelected(item);
    }
}
