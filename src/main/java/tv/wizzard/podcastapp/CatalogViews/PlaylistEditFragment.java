/*
 * Builds an editable settings list for one stored playlist and writes each change straight back
 * through PlaylistManager. onCreateView loads the playlist by the id that newInstance puts in the
 * arguments. It then fills items with section headers, text rows and switch rows, and wires a
 * click listener that opens a text dialog for the name or title filter and a DatePickerFragment
 * for the date. Switch rows save in their own callbacks, while the dialogs and dateChosen save
 * first and then patch the matching row and refresh the adapter. onPause stores the playlist's
 * list descriptor as JSON in preferences.
 */
package tv.wizzard.podcastapp.CatalogViews;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.LibsynFragment;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Managers.PlaylistManager;
import tv.wizzard.podcastapp.Managers.ShowManager;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.DatePickerFragment;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.SettingItem;
import tv.wizzard.podcastapp.Views.SettingItemAdapter;
import tv.wizzard.podcastapp.Views.SettingItemSection;
import tv.wizzard.podcastapp.Views.SettingItemSwitchCb;
import tv.wizzard.podcastapp.Views.SettingItemText;
import tv.wizzard.podcastapp.Views.SettingItemTextSubtitle;

public class PlaylistEditFragment extends LibsynFragment implements DatePickerFragment.DatePickerCallback {
    /**
     * Argument key under which newInstance stores the playlist id and onCreateView reads it back.
     */
    public static final String PLAYLIST_ID = "tv.wizzard.podcastapp.playlist_id";

    /**
     * Loaded once in onCreateView and then changed in place by every callback before it is handed
     * to updatePlaylist, so all rows edit the same object.
     */
    private Playlist mPlaylist;
    private ListView mPlaylistEditListView;
    private Date mPlaylistDate;

    /**
     * Backing list for the adapter. dateChosen also walks it to find the date row by its setting
     * name, so each row must keep the setting name given here.
     */
    ArrayList<SettingItem> items = new ArrayList<>();

    /**
     * Wraps the playlist id in the arguments bundle; onCreateView depends on that bundle being
     * present.
     */
    public static PlaylistEditFragment newInstance(long pid) {
        Bundle args = new Bundle();
        args.putLong(PLAYLIST_ID, pid);
        PlaylistEditFragment fragment = new PlaylistEditFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                       Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.listview_main, container, false);

        // Bundle.getLong yields 0 when the key is absent, so a fragment made without newInstance's
        // key asks PlaylistManager for id 0.
        long pid = getArguments().getLong(PLAYLIST_ID);
        mPlaylist = PlaylistManager.get().getPlaylist(pid);

        mPlaylistEditListView = view.findViewById(R.id.mainListView);

        items.add(new SettingItemSection("NAME"));
        items.add(new SettingItemText(mPlaylist.getName(), "libsynPlaylistName"));
        items.add(new SettingItemSection("LIMIT TO"));
        // Shows the filter term, or the word Empty when Utils.empty reports none; the Save handler
        // for this row applies the same rule.
        String subtitle = "";
        if (!Utils.empty(mPlaylist.getFilterTerm())) {
            subtitle = mPlaylist.getFilterTerm();
        } else {
            subtitle = "Empty";
        }
        items.add(new SettingItemTextSubtitle("Titles Matching", subtitle, "libsynPlaylistTitlesMatching"));
        String dateString = null;
        Date d = null;
        // Clamps the stored date to a floor parsed from 1/1/00 with the same MM/dd/yy pattern. A
        // very old value such as the epoch is shown, and offered to the picker, as 01/01/00, while
        // any later date passes through unchanged.
        try {
            DateFormat df = new SimpleDateFormat("MM/dd/yy");
            Date testDate = df.parse("1/1/00");
            d = mPlaylist.getIncludeNewerThan();
            if (testDate.after(d)) {
                d = testDate;
            }
            dateString = df.format(d);
        } catch (ParseException e) {
            // Won't happen, we're hardcoding the expected date format
        }
        // The picker opens on this date: the clamped date as it was when the view was built, until
        // dateChosen replaces it with the picked one.
        mPlaylistDate = d;
        items.add(new SettingItemTextSubtitle("Episodes Newer than", dateString, "libsynPlaylistNewerThan"));
        // Each switch row saves as soon as it is toggled: its callback sets the flag on mPlaylist
        // and calls updatePlaylist, with no separate save step.
        items.add(new SettingItemSwitchCb("Downloaded", "libsynPlaylistDownloaded",
                mPlaylist.getIncludeDownloadedOnly(),
                new SettingItemSwitchCb.SwitchCallback() {
                    @Override public void switchChanged(boolean newValue) {
                        mPlaylist.setIncludeDownloadedOnly(newValue);
                        PlaylistManager.get().updatePlaylist(mPlaylist);
                    }
                }));
        items.add(new SettingItemSwitchCb("Favorited", "libsynPlaylistFavorited",
                mPlaylist.getIncludeStarredOnly(),
                new SettingItemSwitchCb.SwitchCallback() {
                    @Override public void switchChanged(boolean newValue) {
                        mPlaylist.setIncludeStarredOnly(newValue);
                        PlaylistManager.get().updatePlaylist(mPlaylist);
                    }
                }));
        items.add(new SettingItemSection("INCLUDE"));
        items.add(new SettingItemSwitchCb("Played", "libsynPlaylistPlayed",
                mPlaylist.isIncludePlayed(),
                new SettingItemSwitchCb.SwitchCallback() {
                    @Override public void switchChanged(boolean newValue) {
                        mPlaylist.setIncludePlayed(newValue);
                        PlaylistManager.get().updatePlaylist(mPlaylist);
                    }
                }));
        items.add(new SettingItemSwitchCb("Audio", "libsynPlaylistAudio",
                mPlaylist.isIncludeAudio(),
                new SettingItemSwitchCb.SwitchCallback() {
                    @Override public void switchChanged(boolean newValue) {
                        mPlaylist.setIncludeAudio(newValue);
                        PlaylistManager.get().updatePlaylist(mPlaylist);
                    }
                }));
        items.add(new SettingItemSwitchCb("Video", "libsynPlaylistVideo",
                mPlaylist.isIncludeVideo(),
                new SettingItemSwitchCb.SwitchCallback() {
                    @Override public void switchChanged(boolean newValue) {
                        mPlaylist.setIncludeVideo(newValue);
                        PlaylistManager.get().updatePlaylist(mPlaylist);
                    }
                }));
        // The Premium row is added only when ShowManager reports premium installed, so the row
        // count and positions differ between the two cases.
        if (ShowManager.get().premiumInstalled()) {
            items.add(new SettingItemSwitchCb("Premium", "libsynPlaylistPremium",
                    mPlaylist.isIncludePremium(),
                    new SettingItemSwitchCb.SwitchCallback() {
                        @Override public void switchChanged(boolean newValue) {
                            mPlaylist.setIncludePremium(newValue);
                            PlaylistManager.get().updatePlaylist(mPlaylist);
                        }
                    }));
        }
        // The adapter is built over the same items list, so setTitle and setSubTitle calls on its
        // entries appear after notifyDataSetChanged.
        SettingItemAdapter adapter = new SettingItemAdapter(getActivity(), items);
        mPlaylistEditListView.setAdapter(adapter);

        mPlaylistEditListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Our onItemClick listener receives a generic view, but we can find out exactly
                // which element was clicked by asking the adapter for a matching item
                SettingItem si = (SettingItem)adapterView.getItemAtPosition(i);
                // Section headers take no action when tapped.
                if (si.isSection()) return;
                if (si.getSettingName() == "libsynPlaylistName") {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    final EditText edittext = new EditText(getActivity());
                    edittext.setText(mPlaylist.getName());
                    // Places the cursor after the current text so typing appends to it.
                    edittext.setSelection(edittext.getText().length());
                    alert.setTitle("Modify Name");
                    alert.setView(edittext);
                    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Save takes the text as typed, an empty string included, stores it,
                            // then sets the tapped row's title; notifyDataSetChanged is what makes
                            // the list redraw the new name.
                            String newName = edittext.getText().toString();
                            mPlaylist.setName(newName);
                            PlaylistManager.get().updatePlaylist(mPlaylist);
                            // put into adapter item and repaint
                            si.setTitle(newName);
                            ((SettingItemAdapter)mPlaylistEditListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                    // Cancel only closes the dialog; nothing is written to the playlist.
                    alert.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            });
                    alert.show();
                } else if (si.getSettingName() == "libsynPlaylistTitlesMatching") {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    final EditText edittext = new EditText(getActivity());
                    edittext.setText(mPlaylist.getFilterTerm());
                    edittext.setSelection(edittext.getText().length());
                    alert.setTitle("Modify Titles Matching");
                    alert.setView(edittext);
                    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // The term is stored even when empty; the row then falls back to the
                            // word Empty, matching how onCreateView built it.
                            String newFilterTerm = edittext.getText().toString();
                            mPlaylist.setFilterTerm(newFilterTerm);
                            PlaylistManager.get().updatePlaylist(mPlaylist);
                            // put into adapter item and repaint
                            if (Utils.empty(newFilterTerm))
                                ((SettingItemTextSubtitle)si).setSubTitle("Empty");
                            else
                                ((SettingItemTextSubtitle)si).setSubTitle(newFilterTerm);
                            ((SettingItemAdapter)mPlaylistEditListView.getAdapter()).notifyDataSetChanged();
                        }
                    });
                    alert.setNegativeButton("Cancel",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // Canceled.
                                }
                            });
                    alert.show();
                } else if (si.getSettingName() == "libsynPlaylistNewerThan") {
                    // The picker opens on the shown date and reports back through dateChosen on
                    // this fragment.
                    DatePickerFragment dialog = new DatePickerFragment();
                    Bundle args = new Bundle();
                    // Hands the picker its starting date under the key DatePickerFragment reads
                    // back.
                    args.putSerializable("tv.wizzard.podcastapp.datepicker_initial_date", mPlaylistDate);
                    dialog.setArguments(args);
                    // The picked date comes back through dateChosen on this fragment.
                    dialog.setCallback(PlaylistEditFragment.this);
                    dialog.show(getActivity().getSupportFragmentManager(), "datePicker");
                    return;
                }
            }
        });

        return view;
    }

    /**
     * Persists the picked date first, then remembers it so the next picker opens on it. It then
     * finds the date row by setting name, reformats its subtitle as MM/dd/yy and repaints the
     * list.
     */
    @Override public void dateChosen(Date newDate) {
        mPlaylist.setIncludeNewerThan(newDate);
        PlaylistManager.get().updatePlaylist(mPlaylist);
        mPlaylistDate = newDate;
        for (SettingItem ss : items) {
            if (ss.getSettingName() == "libsynPlaylistNewerThan") {
                DateFormat df = new SimpleDateFormat("MM/dd/yy");
                ((SettingItemTextSubtitle)ss).setSubTitle(df.format(newDate));
                break;
            }
        }
        ((SettingItemAdapter)mPlaylistEditListView.getAdapter()).notifyDataSetChanged();
    }

    @Override public void onPause() {
        super.onPause();
        Gson gson = new GsonBuilder().create();
        ListDescriptor ld = mPlaylist.determineListDescriptor();
        // The preference key is list_descriptor followed by the descriptor's type and destination
        // id, so each list keeps its own saved descriptor.
        Utils.saveStringPreference(gson.toJson(ld), "list_descriptor" + ld.getType() + ld.getDestId());
    }
}
