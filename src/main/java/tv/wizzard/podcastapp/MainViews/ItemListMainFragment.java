/*
 * Shows a list of episode items read from the database through a cursor loader, with two linked
 * search headers and a row adapter that also supports drag reordering. The loader queries
 * ItemManager with the fragment's ListDescriptor, so scope and search text stored there by the
 * header listeners take effect on the next reloadList. One search header is found in the inflated
 * layout and the other is added as a list header view. Their listeners copy each change to the
 * other under the mInListener guard, and setSearchLayout decides which header is shown. Broadcast
 * receivers registered in onCreate and removed in onDestroy reload the list on database changes
 * and select the item named by a playthrough broadcast, deferring that selection to onResume while
 * the fragment is paused.
 */
package tv.wizzard.podcastapp.MainViews;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.ArcShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.loader.content.Loader;

import com.mobeta.android.dslv.DragSortListView;

import tv.wizzard.podcastapp.CatalogViews.CatalogMainActivity;
import tv.wizzard.podcastapp.DB.BaseDBElem;
import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.DB.LibsynCursorAdapter;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Loaders.SQLiteCursorLoader;
import tv.wizzard.podcastapp.Managers.FavoritesManager;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.Network.MobileBackend;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.ItemDetailFragment;
import tv.wizzard.podcastapp.Views.ItemPagerActivity;
import tv.wizzard.podcastapp.Views.LoginActivity;
import tv.wizzard.podcastapp.Views.LoginFragment;
import tv.wizzard.podcastapp.Widgets.LibsynImageView;
import tv.wizzard.podcastapp.Widgets.LibsynSearchView;
import tv.wizzard.podcastapp.Widgets.LibsynSmallDownloadButton;

/**
 * Implements the screenshot callback through doScreenshot; the list, adapter, show, list
 * descriptor and reloadList used throughout are inherited from ListMainFragment.
 */
public class ItemListMainFragment extends ListMainFragment implements CatalogMainActivity.screenShot {
    public static final String TAG = "ItemListMainFragment";

    /**
     * Search header taken from the inflated layout; setSearchLayout shows it when the list is
     * filtered.
     */
    private LibsynSearchView mSearchFixedHeader;
    /**
     * Search header created in code and added as the list's header view, so it scrolls with the
     * rows; setSearchLayout uses it when the list is not filtered.
     */
    private LibsynSearchView mSearchTableHeader;

    /**
     * Re-entrancy guard shared by the scope and text listeners of both headers, set while one
     * header's change is copied to the other.
     */
    private boolean mInListener;

    /**
     * Item whose description is shown in full; as a single field it allows one expanded row at a
     * time, and bindView reads it so the state survives row recycling.
     */
    private Item                     mExpandedItem;
    /**
     * Playthrough item to select once the fragment resumes; -1 means none is pending.
     */
    private long                     mPendingItemId = -1;
    /**
     * Set in onPause and cleared in onResume so the playthrough receiver knows whether to select
     * now or defer.
     */
    private boolean                  mFragmentPaused;

    @Override
    protected void setSecondaryViews() {
        secondaryFragmentClass = ItemDetailFragment.class;
        secondaryActivityClass = ItemPagerActivity.class;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each receiver registered here on the application context is unregistered in onDestroy;
        // the permission argument limits delivery to broadcasters holding
        // LibsynBroadcast.PRIVATE_PERMISSION.
        IntentFilter notificationFilter = new IntentFilter("tv.wizzard.podcastapp.PLAYTHROUGH");
        LibsynApp.getContext().registerReceiver(mOnActionPlaythroughNotification, notificationFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);
        notificationFilter = new IntentFilter("tv.wizzard.podcastapp.DB_NEW_ADDED");
        LibsynApp.getContext().registerReceiver(mOnDbNewAddedNotification, notificationFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);
        notificationFilter = new IntentFilter("tv.wizzard.podcastapp.DB_ITEM_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbItemUpdatedNotification, notificationFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);
        notificationFilter = new IntentFilter("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED");
        LibsynApp.getContext().registerReceiver(mOnDbPlaylistUpdatedNotification, notificationFilter, LibsynBroadcast.PRIVATE_PERMISSION, null);
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // The view returned by the base class must contain R.id.search_header, which is looked up
        // below.
        View v = super.onCreateView(inflater, parent, savedInstanceState);

        // One listener instance serves both headers; it tells them apart by comparing the group
        // argument with each header field.
        LibsynSearchView.OnCheckedChangeListener checkedChangeListener = new LibsynSearchView.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(LibsynSearchView group, int checkedId) {
                // Setting the checked scope on the linked header fires this listener again; the
                // flag stops that loop.
                if(mInListener)
                    return;

                // A null button exits before the guard is set, so there is nothing to reset.
                RadioButton checkedButton = (RadioButton)group.findViewById(checkedId);
                if(checkedButton == null)
                    return;
                mInListener = true;

                // Only a newly checked button changes the scope; otherwise the guard is just
                // released.
                if(checkedButton.isChecked()) {
                    LibsynSearchView linkedSearchView = null;

                    if(mSearchFixedHeader.equals(group))
                        linkedSearchView = mSearchTableHeader;
                    else
                    if(mSearchTableHeader.equals(group))
                        linkedSearchView = mSearchFixedHeader;

                    if(linkedSearchView != null)
                        linkedSearchView.setChecked(checkedButton.getText());

                    Log.i(TAG, "checked:" + checkedButton.getText());
                    ((ListDescriptor)mListDescriptor).setScope(checkedButton.getText().toString());
                    // The scope is stored in the descriptor first because the loader reads it when
                    // the list reloads.
                    reloadList();
                }

                mInListener = false;
            }
        };
        LibsynSearchView.OnQueryTextChangeListener queryTextChangeListener = new LibsynSearchView.OnQueryTextChangeListener() {
            @Override
            public boolean onQueryTextSubmit(LibsynSearchView group, String query) {
                // Submitting only drops focus from the fixed header; the search was already
                // applied as the text changed. Returning true marks the event handled.
                if(mInListener)
                    return true;
                mInListener = true;

                Log.i(TAG, "Submit text is " + query);

                mSearchFixedHeader.clearFocus();
                mInListener = false;

                return true;
            }

            @Override
            public boolean onQueryTextChange(LibsynSearchView group, String newText) {
                if(mInListener)
                    return true;
                mInListener = true;

                Log.i(TAG, "Change text is " + newText);

                LibsynSearchView linkedSearchView = null;

                if(mSearchFixedHeader.equals(group))
                    linkedSearchView = mSearchTableHeader;
                else
                if(mSearchTableHeader.equals(group))
                    linkedSearchView = mSearchFixedHeader;

                // Copying the text re-triggers this listener on the other header, where the guard
                // makes it return true without reloading, so each change reloads the list once.
                if(linkedSearchView != null)
                    linkedSearchView.setText(newText);

                // The guard is released before reloading, so only the header-to-header copy is
                // suppressed.
                mInListener = false;

                ((ListDescriptor)mListDescriptor).setSearchText(newText);
                reloadList();

                return true;
            }
        };
        // Both headers get the same listeners, and when a show is set both start from the scope
        // and search text already in the descriptor.
        mSearchFixedHeader = (LibsynSearchView)v.findViewById(R.id.search_header);
        mSearchFixedHeader.setOnCheckedChangeListener(checkedChangeListener);
        mSearchFixedHeader.setOnQueryTextListener(queryTextChangeListener);

        if(mShow != null) {
            mSearchFixedHeader.setShow(mShow);
            mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }

        Log.i(TAG, "onCreateView for " + mListDescriptor.getType() + "Show is " + mShow);

        mSearchTableHeader = new LibsynSearchView(getActivity());
        mSearchTableHeader.setOnCheckedChangeListener(checkedChangeListener);
        mSearchTableHeader.setOnQueryTextListener(queryTextChangeListener);

        if(mShow != null) {
            mSearchTableHeader.setShow(mShow);
            mSearchTableHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }

        // Header views come before the adapter rows, which is why the click handlers add
        // getHeaderViewsCount to adapter indexes.
        mElemList.addHeaderView(mSearchTableHeader);

        // Applied after both headers exist, since setSearchLayout changes both.
        setSearchLayout(mListDescriptor.isFiltered());

        return v;
    }

    /**
     * Without a show both headers collapse. With one, a filtered list shows the focused fixed
     * header and collapses the list header, while an unfiltered list expands the focused list
     * header and hides the fixed header. Each field is null-checked so calls are harmless while a
     * header is unset.
     */
    private void setSearchLayout(boolean searchEnabled) {
        if(mShow == null) {
            if(mSearchFixedHeader != null)
                mSearchFixedHeader.collapse();
            if(mSearchTableHeader != null)
                mSearchTableHeader.collapse();
        } else {
            if(mSearchFixedHeader != null)
                mSearchFixedHeader.expand();
            if(mSearchTableHeader != null)
                mSearchTableHeader.expand();
            if(searchEnabled) {
                if(mSearchFixedHeader != null) {
                    mSearchFixedHeader.setVisibility(View.VISIBLE);
                    mSearchFixedHeader.checkRequestFocus();
                }
                if(mSearchTableHeader != null)
                    mSearchTableHeader.collapse();
            } else {
                if(mSearchTableHeader != null) {
                    mSearchTableHeader.expand();
                    mSearchTableHeader.checkRequestFocus();
                }
                if(mSearchFixedHeader != null)
                    mSearchFixedHeader.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Pushes the new show into both headers and re-applies the descriptor's scope and search text
     * to them.
     */
    public void onShowUpdated(Show updatedShow) {
        super.onShowUpdated(updatedShow);

        if(mSearchFixedHeader != null) {
            mSearchFixedHeader.setShow(updatedShow);
            mSearchFixedHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }
        if(mSearchTableHeader != null) {
            mSearchTableHeader.setShow(updatedShow);
            mSearchTableHeader.setScopeAndSearchText(((ListDescriptor)mListDescriptor).getScopeText(), ((ListDescriptor)mListDescriptor).getSearchText());
        }
    }

    /**
     * The search layout is recomputed only when the base class returns true; a false result leaves
     * the headers untouched.
     */
    public boolean reloadList() {
        if(super.reloadList()) {
            setSearchLayout(mListDescriptor.isFiltered());
            return true;
        }
        return false;
    }

    /**
     * Dereferences both header fields without checks, so calls must come after onCreateView has
     * set them.
     */
    protected void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        mSearchFixedHeader.setEnabled(!enabled);
        mSearchTableHeader.setEnabled(!enabled);
    }

    @Override
    public void onPause() {
        super.onPause();
        mFragmentPaused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        mFragmentPaused = false;
        // The pending id is cleared only when selection succeeds; otherwise it is tried again on
        // the next resume.
        if(mPendingItemId != -1) {
            if(selectItemWithId(mPendingItemId))
                mPendingItemId = -1;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Must match the four registrations in onCreate; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        LibsynApp.getContext().unregisterReceiver(mOnActionPlaythroughNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbNewAddedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbItemUpdatedNotification);
        LibsynApp.getContext().unregisterReceiver(mOnDbPlaylistUpdatedNotification);
    }

    protected Loader<Cursor> getCursorLoader() {
        // The loader keeps a reference to this fragment and reads its descriptor each time it
        // loads.
        return new ItemListCursorLoader(getActivity(), this);
    }

    /**
     * Static, so it reaches the fragment only through mFragment rather than as an inner instance.
     */
    private static class ItemListCursorLoader extends SQLiteCursorLoader {
        private ItemListMainFragment mFragment;

        public ItemListCursorLoader(Context context, ItemListMainFragment fragment) {
            super(context);
            mFragment = fragment;
        }

        protected Cursor loadCursor() {
            // Runs the item query with the descriptor's current scope and search text, so changes
            // made by the header listeners appear in the next load.
            return ItemManager.get().queryItems((ListDescriptor)mFragment.mListDescriptor);
        }
    }

    protected LibsynCursorAdapter getCursorAdapter(Cursor c) {
        // The cast requires the loader's cursor to be an ItemDatabase.ItemCursor; any other cursor
        // type throws ClassCastException.
        return new ItemCursorAdapter((ItemDatabase.ItemCursor) c);
    }

    /**
     * Binds item rows and handles drag-and-drop reordering, reading rows through mItemCursor, the
     * typed reference to the same cursor the base adapter moves.
     */
    private class ItemCursorAdapter extends LibsynCursorAdapter implements DragSortListView.DragSortListener {
        /**
         * Must be the same object as the adapter's cursor, because bindView reads rows from it
         * instead of its cursor argument.
         */
        private ItemDatabase.ItemCursor mItemCursor;
        /**
         * When true, rows show remove and move handles and description taps are ignored.
         */
        private boolean mEditMode = false;

        public ItemCursorAdapter(ItemDatabase.ItemCursor cursor) {
            super(getActivity(), cursor, 0);
            mItemCursor = cursor;
        }

        @Override
        public void refill(Cursor cursor) {
            // Swapping the cursor and then the typed field keeps both on one cursor; without the
            // second step bindView would read rows from the old cursor.
            super.changeCursor(cursor);

            mItemCursor = (ItemDatabase.ItemCursor) cursor;
        }

        public void setEditMode(boolean editMode) {
            mEditMode = editMode;
        }

        @Override
        public View extractTransitionViewFromView(View view) {
            if(view != null) {
                return view.findViewById(R.id.rowImage);
            }

            return null;
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            return inflater.inflate(R.layout.item_row_layout, parent, false);
        }

        private void setupBackgroundAlpha(Item item, View view) {
            // Locked items are dimmed to 70% opacity, except when the is_private string resource
            // is "1", where every row stays fully opaque.
            if(item.locked() && !getResources().getString(R.string.is_private).equals("1")) {
                view.setAlpha(0.7f);
            } else {
                view.setAlpha(1.0f);
            }
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // mItemCursor is the same object as cursor, which the adapter has already moved to
            // this row, so getItem reads the row being bound. Each setup call sets its view's
            // state for this item because rows are recycled.
            Item item = mItemCursor.getItem();

            setupBackgroundAlpha(item, view);
            setupTitle(item, (TextView) view.findViewById(R.id.itemTitle));
            setupImage(context, item, (LibsynImageView) view.findViewById(R.id.rowImage));
            setupDate(item, (TextView) view.findViewById(R.id.itemDate));
            setupDetails(item, (TextView) view.findViewById(R.id.itemDetails), view.findViewById(R.id.pieProgress));
            setupDescriptionExpandAndDuration(item, (TextView) view.findViewById(R.id.itemDescription), (TextView) view.findViewById(R.id.row_expand_item), (TextView) view.findViewById(R.id.row_duration), cursor.getPosition());
            setupPlaying(item, (LibsynImageView) view.findViewById(R.id.itemPlaying));
            setupFavoriteButton(context, item, (ImageButton) view.findViewById(R.id.favoriteButton));
            setupDownloadButton(context, item, (LibsynSmallDownloadButton) view.findViewById(R.id.downloadButton));
            setupPremiumButton(context, item, (ImageButton) view.findViewById(R.id.premiumButton));
            setupTypeImage(context, item, (ImageView)view.findViewById(R.id.itemType));
            setupEditMode(context, item, (ImageButton) view.findViewById(R.id.row_remove_item), (ImageView)view.findViewById(R.id.row_move_item));
        }

        private void setupTitle(Item item, TextView titleTextView) {
            // New items get a red "New! " prefix through HTML, which needs a spannable buffer;
            // other titles use a plain buffer.
            if(item.isNew()) {
                titleTextView.setText(Html.fromHtml("<font color='red'>New! </font>" + item.getTitle()), TextView.BufferType.SPANNABLE);
            } else {
                titleTextView.setText(item.getTitle(), TextView.BufferType.NORMAL);
            }
        }

        private void setupImage(Context context, Item item, LibsynImageView rowImageView) {
            // A transition name unique per item id lets a shared-element transition match this
            // image, which extractTransitionViewFromView returns; the API exists from Lollipop on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                rowImageView.setTransitionName("TransitionImage" + item.getItemId());
            }

            // Image fallback order: the item's thumb, the fragment's show image, the image of the
            // show found by the item's dest id, then null with the launcher icon passed as both
            // fallback drawables.
            String url = item.getThumb();
            if(!Utils.empty(url)) {
                rowImageView.imageLoadUrl(context, url, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            } else if(mShow != null && !Utils.empty(mShow.getUrl())) {
                rowImageView.imageLoadUrl(context, mShow.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
            } else {
                Show show = ShowManager.get().getShow(item.getDestId());
                if(show != null && !Utils.empty(show.getUrl())) {
                    rowImageView.imageLoadUrl(context, show.getUrl(), 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
                } else {
                    rowImageView.imageLoadUrl(context, null, 100, 100, R.drawable.ic_launcher, R.drawable.ic_launcher);
                }
            }
        }

        private void setupDate(Item item, TextView dateTextView) {
            dateTextView.setText(item.getReleased());
        }

        private void setupDetails(Item item, TextView detailsTextView, View pieProgressView) {
            // perc ends as 0 to 100 for audio and video, -1 for a played item of another file
            // class, or 0 meaning no progress is shown.
            int perc = 0;

            String fileClass = item.getFileClass();
            if(fileClass.equals("audio") || fileClass.equals("video")) {
                int duration = item.getDuration();
                int lastPlayed = item.getLastPlayed();
                // A lastPlayed at or past the duration, including 0 against a zero duration, gives
                // 100 without dividing. Otherwise 450 of 1800 seconds gives 450 * 100 / 1800 = 25;
                // integer division truncates, so progress under 1% shows nothing.
                if(lastPlayed >= duration)
                    perc = 100;
                else
                    perc = lastPlayed * 100 / duration;
            } else {
                if(item.isPlayed()) {
                    perc = -1;
                }
            }

            Drawable drawable = null;

            // For perc 25 the text is "Episode Played 25 %", and the span from index 14 colors the
            // space before the number through the percent sign in the accent color.
            if(perc > 0) {
                String showString = "Episode Played " + perc + " %";

                SpannableString string = new SpannableString(showString);
                int color = LibsynApp.getContext().getResources().getColor(R.color.accent);
                string.setSpan(new ForegroundColorSpan(color), 14, string.length(), 0);

                detailsTextView.setText(string, TextView.BufferType.SPANNABLE);
                drawable = createProgress(perc);
            } else if(perc == -1){
                detailsTextView.setText("Viewed");
                drawable = createProgress(100);
            } else {
                // With no progress the text is cleared and drawable stays null, so a recycled row
                // loses its previous pie.
                detailsTextView.setText("");
            }

            // setBackground exists only from Jelly Bean on; older versions use
            // setBackgroundDrawable.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                pieProgressView.setBackgroundDrawable(drawable);
            } else {
                pieProgressView.setBackground(drawable);
            }
        }

        private void setupDescriptionExpandAndDuration(final Item item, final TextView descriptionTextView, final TextView expandTextView, TextView durationTextView, final int cursorPosition) {
            descriptionTextView.setText(item.getBody().trim());
            // The row is expanded only if it holds the item stored in mExpandedItem; every other
            // row is cut to three lines.
            if(mExpandedItem != null && mExpandedItem.getItemId() == item.getItemId()) {
                descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                expandTextView.setText("Read Less");
            } else {
                descriptionTextView.setMaxLines(3);
                expandTextView.setText("Read More");
            }

            //for cursoradapter for read more/less
            descriptionTextView.setTag(item);

            // For 5400 seconds: 5400 / 3600 = 1 hour and (5400 % 3600) / 60 = 30 minutes, shown as
            // "1 hr 30 min"; 2700 seconds shows "45 min". Leftover seconds are dropped, and other
            // file classes get no duration text.
            int hours = item.getDuration() / 3600;
            int minutes = (item.getDuration() % 3600) / 60;
            String fileClass = item.getFileClass();
            if(fileClass.equals("audio") || fileClass.equals("video")) {
                if(hours > 0)
                    durationTextView.setText(hours + " hr " + minutes + " min");
                else
                    durationTextView.setText(minutes + " min");
            } else {
                durationTextView.setText(null);
            }

            descriptionTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps are ignored in edit mode, so dragging or removing rows does not open
                    // the item.
                    if(mEditMode)
                        return;

                    TextView cellTextView = (TextView) view;
                    // The item comes from the tag, not the captured parameter, so it is the item
                    // last bound to this recycled view.
                    Item item = (Item) cellTextView.getTag();

                    // getPositionWithLibsynId gives the adapter index and moves the cursor; adding
                    // the header count makes it a list position, and subtracting the first visible
                    // position gives the child index, which is negative when the row is above the
                    // visible range.
                    int finalPosition = getPositionWithLibsynId(item.getLibsynId()) + mElemList.getHeaderViewsCount();
                    int position = finalPosition - mElemList.getFirstVisiblePosition();

                    // The click is simulated only from Jelly Bean on. rowView stays null when the
                    // row is not among the visible children.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        View rowView = null;

                        if (position >= 0)
                            rowView = mElemList.getChildAt(position);

                        mElemList.performItemClick(rowView, finalPosition, mElemList.getAdapter().getItemId(finalPosition));
                    }
                }
            });

            expandTextView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            expandTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag gives the item currently bound to this row, the same lookup the
                    // description listener uses.
                    final Item cellItem = (Item) descriptionTextView.getTag();

                    final int finalPosition = getPositionWithLibsynId(cellItem.getLibsynId()) + mElemList.getHeaderViewsCount();

                    // Marks the row as checked in the list before the expansion is toggled.
                    mElemList.setItemChecked(finalPosition, true);

                    // The toggle runs 150 ms after the tap, and the scroll a further 150 ms after
                    // the toggle.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            // More than three lines means the row is expanded, so it collapses and
                            // clears mExpandedItem; otherwise this item becomes the single
                            // expanded one, replacing any other.
                            if (descriptionTextView.getMaxLines() > 3) {
                                mExpandedItem = null;
                                descriptionTextView.setMaxLines(3);
                                expandTextView.setText("Read More");
                            } else {
                                mExpandedItem = cellItem;
                                descriptionTextView.setMaxLines(Integer.MAX_VALUE);
                                expandTextView.setText("Read Less");
                            }

                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Scrolls the tapped row to the top of the list, using the
                                    // header-adjusted position.
                                    mElemList.smoothScrollToPositionFromTop(finalPosition, 0);
                                }
                            }, 150);
                        }
                    }, 150);
                }
            });
        }

        private void setupPlaying(Item item, LibsynImageView rowImageView) {
            // The playing indicator is shown only for an item whose isPlaying is true.
            if(item.isPlaying()) {
                rowImageView.setVisibility(View.VISIBLE);
            } else {
                rowImageView.setVisibility(View.GONE);
            }
        }

        private Drawable createProgress(int perc) {
            // Layer 0 is a transparent circle with a 2-pixel black outline; layer 1 is the
            // accent-colored arc, inset 2 pixels on each side so it sits inside that outline.
            GradientDrawable defaultDrawable = new GradientDrawable();
            defaultDrawable.setColor(Color.TRANSPARENT);
            defaultDrawable.setShape(GradientDrawable.OVAL);
            defaultDrawable.setStroke(2, Color.parseColor("#000000"));


            // The arc starts at 270 degrees, the top of the circle, and sweeps clockwise perc *
            // 360 / 100 degrees: 25% gives 90 degrees and 100% a full disc.
            ShapeDrawable shape1 = new ShapeDrawable(new ArcShape(270, perc * 360 / 100));
            shape1.getPaint().setColor(LibsynApp.getContext().getResources().getColor(R.color.accent));

            Drawable[] drawables = new Drawable[]{
                    defaultDrawable,
                    new InsetDrawable(shape1, 2, 2, 2, 2)
            };

            return new LayerDrawable(drawables);
        }

        private void setupFavoriteButton(final Context context, final Item item, final ImageButton favoriteButton) {
            // Locked items have no favorite button; the early return also skips setting the icon
            // and listener.
            if(item.locked()) {
                favoriteButton.setVisibility(View.GONE);
                return;
            }

            favoriteButton.setVisibility(View.VISIBLE);

            if(item.isStar()) {
                favoriteButton.setImageResource(R.drawable.ic_star_filled);
            } else {
                favoriteButton.setImageResource(R.drawable.ic_star);
            }

            // When askToggle returns true the item is toggled at once; otherwise the same toggle
            // is handed to askToggleYes. Both read isStar at click time, so the new state is the
            // opposite of the current one.
            favoriteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(FavoritesManager.get().askToggle(context, item.isStar(), item, new FavoritesManager.yesToggleListener() {
                        @Override
                        public void askToggleYes() {
                            FavoritesManager.get().toggleFavorites(!item.isStar(), item);
                        }
                    })) {
                        FavoritesManager.get().toggleFavorites(!item.isStar(), item);
                    }
                }
            });
        }

        private void setupDownloadButton(final Context context, final Item item, final LibsynSmallDownloadButton downloadButton) {
            // The item is set before any visibility check, so a recycled button never keeps the
            // previous row's item.
            downloadButton.setItem(item);

            if(item.locked()) {
                downloadButton.setVisibility(View.GONE);
                return;
            }

            downloadButton.setVisibility(View.VISIBLE);

            String fileClass = item.getFileClass();

            // Only audio, video and pdf items show the download button; every other file class
            // hides it.
            if(item.locked() || (!fileClass.equals("audio") && !fileClass.equals("video") && !fileClass.equals("pdf"))) {
                downloadButton.setVisibility(View.GONE);
                return;
            }

            downloadButton.setVisibility(View.VISIBLE);
        }

        private void setupPremiumButton(Context context, final Item item, ImageButton premiumButton) {
            // The premium button is visible only on locked items; its listener is set either way.
            if(item.locked()) {
                premiumButton.setVisibility(View.VISIBLE);
            } else {
                premiumButton.setVisibility(View.GONE);
            }

            premiumButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final Show itemShow = ShowManager.get().getShow(item.getDestId());
                    // With an empty app_dest_id resource and a show whose install position is
                    // below 0, the user is offered to install the show and then log in for its
                    // dest id; the No button does nothing.
                    if(Utils.empty(LibsynApp.getContext().getResources().getString(R.string.app_dest_id)) && itemShow.getInstallPosition() < 0) {
                        new android.app.AlertDialog.Builder(ItemListMainFragment.this.getActivity())
                                .setTitle("Locked episodes are for existing members only")
                                .setMessage("Existing members, tap Yes to add the show to \"My Shows\" and login.")
                                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        itemShow.installShow(ItemListMainFragment.this.getActivity());
                                        Intent loginIntent = new Intent(ItemListMainFragment.this.getActivity() , LoginActivity.class);
                                        loginIntent.putExtra(LoginActivity.DEST_ID, "" + item.getDestId());
                                        ItemListMainFragment.this.getActivity().startActivity(loginIntent);
                                    }
                                })
                                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                        return;
                    }

                    // A logged-in user can ask for the activation email to be resent to the login
                    // address, after which a SYSTEM_MESSAGE broadcast carries a title and message.
                    // A user who is not logged in goes straight to the login screen for the item's
                    // dest id.
                    if(LoginFragment.isLoggedIn()) {
                        new android.app.AlertDialog.Builder(ItemListMainFragment.this.getActivity())
                                .setTitle("No Access")
                                .setMessage("This account does not have premium access activated.  Click \"Resend\" for activation instructions")
                                .setPositiveButton("Resend", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        new MobileBackend().sendRegistration(LoginFragment.getLoginEmail(), ""+item.getDestId());

                                        Bundle messageBundle = new Bundle();
                                        messageBundle.putString("title", "Resend Requested");
                                        messageBundle.putString("message", "Please check " + LoginFragment.getLoginEmail() + " for registration email.");

                                        LibsynBroadcast systemBroadcast = new  LibsynBroadcast(LibsynApp.getContext());

                                        systemBroadcast.sendBroadcast("tv.wizzard.podcastapp.SYSTEM_MESSAGE", messageBundle);
                                    }
                                })
                                .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        Intent loginIntent = new Intent(ItemListMainFragment.this.getActivity() , LoginActivity.class);
                        loginIntent.putExtra(LoginActivity.DEST_ID, "" + item.getDestId());
                        ItemListMainFragment.this.getActivity().startActivity(loginIntent);
                    }
                }
            });
        }
        private void setupTypeImage(Context context, Item item, ImageView typeImageView) {
            String fileClass = item.getFileClass();

            // When the fragment's show has a single media type the icon is hidden; with no show
            // set it is shown.
            if(mShow != null && !mShow.hasMultipleMediaTypes()) {
                typeImageView.setVisibility(View.GONE);
                return;
            }

            typeImageView.setVisibility(View.VISIBLE);

            // Any file class other than audio, video or pdf gets the text icon.
            switch(fileClass) {
                case "audio":
                    typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_audio));
                    break;
                case "video":
                    typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_video));
                    break;
                case "pdf":
                    typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_pdf));
                    break;
                default:
                    typeImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_icon_text));
            }
        }

        private void setupEditMode(final Context context, Item item, ImageButton removeItem, ImageView moveItem) {
            // Remove and move handles appear only in edit mode.
            if(mEditMode) {
                removeItem.setVisibility(View.VISIBLE);
                moveItem.setVisibility(View.VISIBLE);
            } else {
                removeItem.setVisibility(View.GONE);
                moveItem.setVisibility(View.GONE);
            }

            // The tag lets the listener act on the item currently bound to the recycled button
            // rather than the one captured at first bind.
            removeItem.setTag(item);
            removeItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Item item = (Item) view.getTag();

                    ((ListDescriptor)mListDescriptor).requestItemRemove(context, item);
                }
            });
        }

        public Object getObjectAtPosition(int position) {
            // getItem moves the adapter's cursor to position and returns it, so this also moves
            // mItemCursor; getItem on that cursor then builds the Item for the row.
            ItemDatabase.ItemCursor c = (ItemDatabase.ItemCursor)this.getItem(position);
            return c.getItem();
        }

        public int getPositionWithLibsynId(long libsynId) {
            // Linear scan over every row that returns the adapter index without header offset, or
            // -1 if no row matches. The cursor is left at the match or past the end, so callers
            // must not rely on its previous position.
            mItemCursor.moveToFirst();
            int index = 0;
            while(!mItemCursor.isAfterLast()) {
                BaseDBElem elem = (BaseDBElem)getObjectAtPosition(index);
                if(elem != null && elem.getLibsynId() == libsynId)
                    return index;

                mItemCursor.moveToNext();
                index++;
            }

            return -1;
        }

        /**
         * Move the position of element in collection.
         * @param from Previous position.
         * @param to Position element was placed in.
         */
        public void drop(final int from, final int to) {
            // positions maps each new index to the old index whose element now belongs there;
            // indexes outside the moved range are absent and default to themselves.
            final SparseIntArray positions = new SparseIntArray();
            if(from != to) {
                // For from 1 and to 3: num = 1, the loop maps 1 to 2 and 2 to 3, then 3 to 1, so
                // the old rows end in order 0, 2, 3, 1. For from 3 and to 1: 3 to 2, 2 to 1, then
                // 1 to 3.
                int num = positions.get(from, from);
                if(from > to) {
                    for(int i = from; i > to; i--) {
                        int j = i - 1;
                        positions.put(i, positions.get(j, j));
                    }
                } else {
                    for(int i = from; i < to; i++) {
                        int j = i + 1;
                        positions.put(i, positions.get(j, j));
                    }
                }
                positions.put(to, num);

                // Each row gets display order index + 1, starting at 1, from the element at its
                // old position; getObjectAtPosition moves the cursor there, so
                // moveToPosition(index) resets it before the isAfterLast test ends the loop at the
                // row count.
                mItemCursor.moveToFirst();
                int index = 0;
                while(!mItemCursor.isAfterLast()) {
                    BaseDBElem elem = (BaseDBElem)getObjectAtPosition(positions.get(index, index));

                    if(elem != null) {
                        elem.setDisplayOrder(index + 1, mListDescriptor);
                    }

                    index++;
                    mItemCursor.moveToPosition(index);
                }
            }
            // The list reloads even when from equals to, so rows are re-read after every drop.
            reloadList();
        }

        /**
         * Do nothing for drag
         * @param from
         * @param to
         */
        public void drag(final int from, final int to) {
        }

        /**
         * Handle removing element in collection.
         * @param which
         */
        public void remove(final int which) {
        }
    }

    public void doScreenshot() {
        // Clicks list position 1 and the child at index 1 with the adapter id for that position,
        // then logs two marker lines on the SCREENSHOT tag after 4 seconds.
        mElemList.performItemClick(mElemList.getChildAt(1), 1, mElemList.getAdapter().getItemId(1));

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.i("SCREENSHOT", "TAKE_SCREENSHOT3");
                Log.i("SCREENSHOT", "SCREENSHOTS_COMPLETE");
            }
        }, 4000);
    }



    // BroadcastReceiver stuff

    private BroadcastReceiver mOnActionPlaythroughNotification = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Hidden fragments ignore playthrough broadcasts, and the item is selected only if it
            // is in the current cursor; the id defaults to 0 when the extra is missing.
            if(isHidden())
                return;

            if(mAdapter != null) {
                long playthroughItemId = intent.getLongExtra("playthroughItemId", 0);

                if(((ItemCursorAdapter)mAdapter).getPositionWithLibsynId(playthroughItemId) != -1) {
                    // While paused the id is stored for onResume; a later broadcast before
                    // resuming replaces it.
                    if (mFragmentPaused) {
                        mPendingItemId = playthroughItemId;
                    }
                    else {
                        selectItemWithId(playthroughItemId);
                    }
                }
            }
        }
    };

    private BroadcastReceiver mOnDbNewAddedNotification = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            // Each database broadcast reloads the list through this fragment's reloadList, which
            // also refreshes the search layout.
            reloadList();
        }
    };

    private BroadcastReceiver mOnDbItemUpdatedNotification = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };

    private BroadcastReceiver mOnDbPlaylistUpdatedNotification = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            reloadList();
        }
    };


}
