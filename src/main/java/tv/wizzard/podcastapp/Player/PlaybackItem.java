/*
 * Holds one playable media entry (URI, type, linked database item id, list descriptor) and ties it
 * to the player's lifecycle. playbackStarted records the entry as last played. For primary items
 * with a nonzero item id and a service, it also starts a periodic task with interval 500 that
 * writes player progress into the item's record and broadcasts DB_ITEM_UPDATED, and it marks that
 * item as the only one playing. playbackStopped ends the task and sends a final update.
 * getStartPos chooses the resume point from the stored record, and getNextPlaybackItem walks the
 * list to build the next playable primary item.
 */
package tv.wizzard.podcastapp.Player;

import android.net.Uri;
import android.os.Bundle;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.ItemDatabase;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.Managers.ItemManager;
import tv.wizzard.podcastapp.Managers.ListDescriptor;
import tv.wizzard.podcastapp.Utils.LibsynBroadcast;
import tv.wizzard.podcastapp.Utils.PeriodicHandler;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.CarModeFragment;

public class PlaybackItem
{
    /**
     * Only TYPE_PRIMARY items get progress tracking and next-item lookup; TYPE_OTHER items must
     * also match by URI in equals.
     */
    public static final int TYPE_PRIMARY = 1;
    public static final int TYPE_BONUS = 2;
    public static final int TYPE_OTHER = 3;
    @SuppressWarnings("unused")
    private static final String TAG = "PlaybackItem";

    private Uri mUri;
    private final int mType;
    private final boolean mIsAudio;
    private String mText;
    private String mTitle;
    private String mStringImageUrl;
    /**
     * Zero means no database item, which turns off progress saving, start-position lookup and
     * update broadcasts.
     */
    private long mAssociatedItemId;
    private ListDescriptor mListDescriptor;
    private MediaPlayerService mPlayerService;
    /**
     * Created in playbackStarted and stopped and cleared in playbackStopped.
     */
    private PeriodicHandler mPeriodicHandler;

    public PlaybackItem(int type, Uri uri, long itemId, boolean isAudio, String title, String text, String stringImageUrl, ListDescriptor listDescriptor)
    {
        super();
        
        mTitle = title;
        mText = text;
        mType = type;
        mUri = uri;
        mIsAudio = isAudio;
        mStringImageUrl = stringImageUrl;
        mAssociatedItemId = itemId;
        mListDescriptor = listDescriptor;
    }
    
    public int getType()
    {
        return mType;
    }
    
    public long getAssociatedItemId()
    {
        return mAssociatedItemId;
    }

    public String getTitle()
    {
        return mTitle;
    }
    
    public String getStringImageUrl()
    {
        return mStringImageUrl;
    }

    public Uri getUri()
    {
        return mUri;
    }

    public void setUri(Uri uri)
    {
        mUri = uri;
    }
    
    public boolean isLocalFile()
    {
        // True only when the URI's path names an existing file on the device, so a remote URL's
        // path normally gives false.
        File file = new File(mUri.getPath());
        return file.exists();
    }
    
    public void playbackStarted(MediaPlayerService playerService)
    {
        mPlayerService = playerService;
        
        // Save the descriptor and primary item id as the last played
        Gson gson = new GsonBuilder().create();
        // The descriptor is stored as JSON so the list this item came from can be rebuilt later.
        Utils.saveStringPreference(gson.toJson(mListDescriptor), "LibsynLastPlayedDescriptor");
        Utils.saveLongPreference(mAssociatedItemId, "LibsynLastPlayedItemId");
        
        if (mType == TYPE_PRIMARY)
        {
            if ((mAssociatedItemId != 0) && (mPlayerService != null))
            {
                mPeriodicHandler = new PeriodicHandler(new PeriodicHandler.PeriodicCallbacks()
                {
                    @Override
                    public void onPeriodicUpdate()
                    {
                        if ((mType == TYPE_PRIMARY) && (mAssociatedItemId != 0) && (mPlayerService != null))
                        {
                            // Each tick stores the player's current progress and then broadcasts,
                            // so listeners reload the fresh value.
                            ItemManager.get().updateProgressField(mAssociatedItemId, mPlayerService.getProgress());
                            
                            sendItemUpdate();
                        }
                    }
                });
                
                mPeriodicHandler.startUpdates(500);

                // Now clear any is_playing flags in any items and update our primary item
                if ((mAssociatedItemId != 0) && (mType == TYPE_PRIMARY))
                {
                    // Clears is_playing on every episode first, so after this block only this item
                    // is marked playing.
                    ItemManager.get().setAllEpisodesUpdated(0, "is_playing", false);
                    Item item = ItemManager.get().getItem(mAssociatedItemId);
                    item.setIsPlaying(true);
                    ItemManager.get().updateItem(item);
                }
            }
        }
    }
    
    private void sendItemUpdate()
    {
        // Items with no database id have nothing for listeners to reload.
        if (Utils.empty(mAssociatedItemId))
            return;
        
        Bundle bundle = new Bundle();
        bundle.putLong("itemId", mAssociatedItemId);
        new LibsynBroadcast(LibsynApp.getContext()).sendBroadcast("tv.wizzard.podcastapp.DB_ITEM_UPDATED", bundle);
    }

    public void playbackStopped()
    {
        if (mPeriodicHandler != null)
        {
            mPeriodicHandler.stopUpdates();
            mPeriodicHandler = null;
        }
        
        // One last broadcast after the ticks stop, so listeners see the final saved progress.
        sendItemUpdate();
    }
    
    /**
     * An override of -1 means "use the saved position". Without an item id the override (or 0) is
     * returned unchanged. A position within 10 of the end restarts at 0. For example, override -1,
     * lastPlayed 1795 and duration 1800 leave 5, so the result is 0. The player's duration is also
     * checked when the item's check does not reset.
     */
    public int getStartPos(int startPositionOverride, int playerDuration)
    {
        int startPosition = 0;

        if (startPositionOverride != -1)
            startPosition = startPositionOverride;
        
        if (mAssociatedItemId != 0)
        {
            Item item = ItemManager.get().getItem(mAssociatedItemId);
            int duration = item.getDuration();
            
            if (startPositionOverride == -1)
                startPosition = item.getLastPlayed();
                            
            if ((duration > 0) && ((duration - startPosition) < 10))
                startPosition = 0;
            else if ((playerDuration > 0) && ((playerDuration - startPosition) < 10))
                startPosition = 0;
        }
        
        return startPosition;
    }
    
    @Override
    public boolean equals(Object object)
    {
        if (object == this)
            return true;

        if (!(object instanceof PlaybackItem))
            return false;

        PlaybackItem playbackItem = (PlaybackItem) object;

        // TYPE_OTHER items must also have equal Uris. Every type must also match on type and item
        // id.
        if (mType == TYPE_OTHER)
        {
            // Null-safe URI comparison: two null URIs count as equal.
            if (!((mUri == playbackItem.mUri) || (mUri != null && mUri.equals(playbackItem.mUri))))
                return false;
        }
        
        if (!((mType == playbackItem.mType) && (mAssociatedItemId == playbackItem.mAssociatedItemId)))
            return false;
        
        return true;
    }

    @Override
    public int hashCode()
    {
        // Hashing is not supported; instances are compared only through equals.
        throw new UnsupportedOperationException();
    }

    public String getText()
    {
        return mText;
    }

    public boolean isAudio()
    {
        return mIsAudio;
    }

    /**
     * Returns null for non-primary items or when nothing suitable follows. Audio is accepted,
     * video only outside car mode, and locked items never. With onlyPlaythroughAudio set, video is
     * skipped. The new item keeps this item's title and uses the episode title as its text.
     */
    public PlaybackItem getNextPlaybackItem(boolean direction, boolean onlyPlaythroughAudio)
    {
        PlaybackItem playbackItem = null;
        
        if (mType == TYPE_PRIMARY)
        {
            ItemDatabase.ItemCursor cursor = ItemManager.get().queryNextItems(mListDescriptor, mAssociatedItemId, direction);
            if (cursor != null)
            {
                cursor.moveToFirst();
                Item item = cursor.getItem();
                while (item != null)
                {
                    if ((item.getFileClass().equals("audio") || (!CarModeFragment.CarModeActive && item.getFileClass().equals("video"))) && !item.locked())
                    {
                        if (!onlyPlaythroughAudio || item.getFileClass().equals("audio"))
                        {
                            playbackItem = new PlaybackItem(TYPE_PRIMARY, item.getPlaybackUri(), item.getItemId(), item.getFileClass().equals("audio"), mTitle, item.getTitle(), item.getThumb(), mListDescriptor);
                            break;                        
                        }
                    }
                    
                    cursor.moveToNext();
                    // A null item from the cursor marks the end of the results.
                    item = cursor.getItem();
                }
                
                // Reached after the loop ends or breaks, so the cursor is closed in both cases.
                cursor.close();
            }
        }
        
        return playbackItem;
    }
    
    public ListDescriptor getListDescriptor()
    {
        return mListDescriptor;
    }
}
