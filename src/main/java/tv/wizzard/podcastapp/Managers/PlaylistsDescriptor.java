/*
 * Describes the playlists list screen. It carries its type, last-selected id, restoring flag and
 * destination id through a Parcel. It turns on an options menu with an edit toggle and an add
 * action, and shows a tooltip over the toggle once. Adding builds a playlist with default
 * settings, saves it and opens the editor on the saved id. Removing asks for confirmation, deletes
 * the playlist and broadcasts the change.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import java.util.Calendar;
import java.util.Date;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.CatalogViews.PlaylistEditActivity;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.Utils;

public class PlaylistsDescriptor extends LibsynListDescriptor {
    private static final String TAG = "PlaylistsDescriptor";

    /**
     * The default constructor fixes the type to playlists. The Parcel constructor instead takes
     * the type from the parcel, so both paths must stay in step with writeToParcel.
     */
    public PlaylistsDescriptor() {
        super();
        mType = TYPE_PLAYLISTS;
    }

    public PlaylistsDescriptor(Parcel in) {
        super();
        readFromParcel(in);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeLong(mLastSelectedLibsynId);
        dest.writeInt(mIsRestoring ? 1 : 0);
        dest.writeLong(mDestId);
    }

    private void readFromParcel(Parcel in) {
        mType = in.readInt();
        mLastSelectedLibsynId = in.readLong();
        mIsRestoring = in.readInt() != 0;
        mDestId = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }


    @Override
    public boolean hasOptionsMenu() {
        return true;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public boolean isFiltered() {
        return false;
    }

    @Override
    public void defineMenu(final Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener listener) {
        inflater.inflate(R.menu.list_edit_and_add, menu);

        ToggleButton toggleButton = menu.findItem(R.id.list_edit).getActionView().findViewById(R.id.list_toggle_playlist_edit);
        // State saving is off for the toggle, so its checked state is not restored with the view
        // hierarchy when the menu is rebuilt.
        toggleButton.setSaveEnabled(false);
        toggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each flip passes the new checked state to the listener as edit mode, then asks
                // the listener to refresh, so the list is redrawn in or out of edit mode.
                listener.onActionEditMode(isChecked);
                listener.onActionRefresh();
            }
        });

        // The preference is saved before the guide is shown, so the tooltip appears at most once,
        // even if it is never dismissed.
        if (!Utils.readBooleanPreference("LibsynPlaylistGuidePresented")) {
            Utils.saveBooleanPreference(true, "LibsynPlaylistGuidePresented");
            final TourGuide tourGuide = TourGuide.init(act);
            ToolTip toolTip = new ToolTip()
                    .setTitle("Did you know?")
                    .setBackgroundColor(act.getResources().getColor(R.color.primary_dark))
                    .setDescription("Clicking + will create a new playlist\nClicking Edit will allow playlist edit, reorder and deletion")
                    .setGravity(Gravity.LEFT);


            // Clicking the overlay calls cleanUp, which is the only dismissal path set up here.
            Overlay overlay = new Overlay()
                    .setBackgroundColor(Color.parseColor("#00000000"))
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            tourGuide.cleanUp();
                        }
                    });

            // The guide is anchored on the edit toggle and reacts to clicks only.
            tourGuide.with(TourGuide.Technique.Click)
                    .motionType(TourGuide.MotionType.ClickOnly)
                    .setToolTip(toolTip)
                    .setOverlay(overlay)
                    .playOn(toggleButton);
        }
    }

    @Override
    public void onOptionsItemSelected(Activity act, MenuItem item) {
        // Only the add item is handled, and any other menu id does nothing.
        switch (item.getItemId()) {
            case R.id.list_add:
                Context context = LibsynApp.getContext();
                // Defaults for a new playlist: timestamp now, episodes newer than one calendar
                // month before now, both audio and video, and played episodes excluded.
                Playlist newPlaylist = new Playlist();
                newPlaylist.setTimeStamp(new Date(System.currentTimeMillis()));
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.MONTH, -1);
                newPlaylist.setIncludeNewerThan(cal.getTime());
                newPlaylist.setName("Untitled Playlist");
                newPlaylist.setIncludeAudio(true);
                newPlaylist.setIncludeVideo(true);
                newPlaylist.setIncludePlayed(false);
                // The order is one past the current maximum, so the new playlist sorts after the
                // existing ones. For example, a maximum of 4 gives order 5.
                newPlaylist.setListOrder(PlaylistManager.get().queryMaxPlaylistOrder() + 1);
                // The id returned by the save is passed under the playlist_id extra, so the editor
                // opens the row just written.
                long plistId = PlaylistManager.get().updatePlaylist(newPlaylist);

                Intent intent = new Intent(context, PlaylistEditActivity.class);
                intent.putExtra("tv.wizzard.android.playlist_id", plistId);
                act.startActivity(intent);
                break;
        }
    }

    /**
     * Only the Yes button deletes. The No handler is empty and simply closes the dialog.
     */
    public void requestItemRemove(final Context context, final Playlist plist) {
        new AlertDialog.Builder(context)
                .setTitle("Delete Playlist")
                .setMessage("Are you sure you want to delete \"" + plist.getName() + "\" from Playlists?")
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        PlaylistManager.get().removePlaylist(plist.getId());

                        // After removal, the deleted playlist's id is sent under the
                        // DB_PLAYLIST_UPDATED action so that receivers can react to the change.
                        Bundle args = new Bundle();
                        args.putLong("playlistId", plist.getId());
                        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_PLAYLIST_UPDATED", args);
                    }
                }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

            }
        }).show();
    }


    /**
     * Parcelable unmarshalling uses CREATOR to rebuild this descriptor through the Parcel
     * constructor.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public PlaylistsDescriptor createFromParcel(Parcel in) {
            return new PlaylistsDescriptor(in);
        }

        public PlaylistsDescriptor[] newArray(int size) {
            return new PlaylistsDescriptor[size];
        }
    };
}
