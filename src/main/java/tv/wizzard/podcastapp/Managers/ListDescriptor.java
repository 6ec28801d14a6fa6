/*
 * Describes one episode list screen as a parcelable set of filters (starred, downloaded, search,
 * scope, age, media kinds) plus its sort order, and builds that screen's action-bar menu. The
 * constructors pick default filters and sort order from the list type. hasOptionsMenu then reads
 * the saved episode sort order, and defineMenu inflates either a sort toggle or an edit toggle;
 * each toggle calls back into the fragment's listener to refresh the list. The list type and the
 * destination id together decide which playlist backs the list and how an item is removed from it.
 * isPageForDescriptor lets the main menu reuse an existing page of the same type by copying the
 * other descriptor's sort, search and scope into this one.
 */
package tv.wizzard.podcastapp.Managers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

import tv.wizzard.podcastapp.DB.Item;
import tv.wizzard.podcastapp.DB.Playlist;
import tv.wizzard.podcastapp.MainViews.ListMainFragment;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ListDescriptor extends LibsynListDescriptor implements MainMenuManager.pageDescriptorCallback {
	private static final String TAG = "ListDescriptor";
    public static final String EXTRA_LIST_DESCRIPTOR = "tv.wizzard.podcastapp.list_descriptor";
    
	/**
	 * Sort direction of the list. For TYPE_EPISODES it is overwritten from the "LibsynSort"
	 * preference each time hasOptionsMenu runs.
	 */
	private boolean mIsAscending;
	private boolean mIsStar;
	private boolean mIsDownload;
	private String mSearchText;
    private String mScopeText;
    private long mIncludeNewerThan;
    private boolean mIsPlayed;
    private boolean mIncludeVideo;
    private boolean mIncludeAudio;
    private boolean mIncludePremium;
    private boolean mFindCurrentlyPlaying;
    private int mDrawerSelectedIdx;

    private long mItemCategoryId;
	
	/**
	 * Sets defaults by list type with no destination, so getPlaylistId takes its preference-based
	 * path. Any type not matched below keeps every flag false.
	 */
	public ListDescriptor(int Type) {
		mType = Type;
		mDestId = 0L;

        if (mType == TYPE_EPISODES) {
			mIsAscending = false;
			mIsStar = false;
			mIsDownload = false;
		} else if (mType == TYPE_FAVORITES) {
			mIsAscending = true;
			mIsStar = true;
			mIsDownload = false;
		} else if (mType == TYPE_DOWNLOADS) {
			mIsAscending = true;
			mIsStar = false;
			mIsDownload = true;
		} else if (mType == TYPE_CATEGORY) {
			mIsAscending = false;
			mIsStar = false;
			mIsDownload = false;
		} else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET) {
			mIsAscending = true;
		}
	}

	/**
	 * Same defaults as the one-argument constructor. A non-zero destId makes getPlaylistId look up
	 * the starred or downloaded playlist for that destination instead of reading a stored
	 * preference.
	 */
	public ListDescriptor(int Type, long destId) {
		mType = Type;
		mDestId = destId;
		
		if (mType == TYPE_EPISODES) {
			mIsAscending = false;
			mIsStar = false;
			mIsDownload = false;
		} else if (mType == TYPE_FAVORITES) {
			mIsAscending = true;
			mIsStar = true;
			mIsDownload = false;
		} else if (mType == TYPE_DOWNLOADS) {
			mIsAscending = true;
			mIsStar = false;
			mIsDownload = true;
		} else if (mType == TYPE_CATEGORY) {
			mIsAscending = false;
			mIsStar = false;
			mIsDownload = false;
		} else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET) {
			mIsAscending = true;
		}
	}

    public boolean isAscending() {
		return mIsAscending;
	}

	public void setAscending(boolean isAscending) {
		this.mIsAscending = isAscending;
	}

	public void setIsStar(boolean isStar) {
		this.mIsStar = isStar;
	}
	
	public boolean isStar() {
		return this.mIsStar;
	}
	
	public void setIsDownload(boolean isDownload) {
		this.mIsDownload = isDownload;
	}
	
	public boolean isDownload() {
		return this.mIsDownload;
	}
	
	public String getSearchText() {
		return mSearchText;
	}

	public void setSearchText(String searchText) {
		this.mSearchText = searchText;
	}

	public String getScopeText() {
		return mScopeText;
	}

	public void setScopeText(String scopeText) {
		this.mScopeText = scopeText;
	}	

    public long getIncludeNewerThan() {
        return mIncludeNewerThan;
    }

    public void setIncludeNewerThan(long includeNewerThan) {
        mIncludeNewerThan = includeNewerThan;
    }

    public boolean isPlayed() {
        return mIsPlayed;
    }

    public void setIsPlayed(boolean isPlayed) {
        mIsPlayed = isPlayed;
    }

    public boolean includeVideo() {
        return mIncludeVideo;
    }

    public void setIncludeVideo(boolean includeVideo) {
        mIncludeVideo = includeVideo;
    }

    public boolean includeAudio() {
        return mIncludeAudio;
    }

    public void setIncludeAudio(boolean includeAudio) {
        mIncludeAudio = includeAudio;
    }

    public boolean isIncludePremium() {
        return mIncludePremium;
    }

    public void setIncludePremium(boolean includePremium) {
        mIncludePremium = includePremium;
    }

    public boolean findCurrentlyPlaying() {
        return mFindCurrentlyPlaying;
    }

    public void setFindCurrentlyPlaying(boolean findCurrentlyPlaying) {
        mFindCurrentlyPlaying = findCurrentlyPlaying;
    }

    public long getItemCategoryId() {
        return mItemCategoryId;
    }

    public void setItemCategoryId(long itemCategoryId) {
        mItemCategoryId = itemCategoryId;
    }

    public int getDrawerSelectedIdx() {
        return mDrawerSelectedIdx;
    }

    public void setDrawerSelectedIdx(int drawerSelectedIdx) {
        mDrawerSelectedIdx = drawerSelectedIdx;
    }

    /**
     * Rebuilds a descriptor from the fields written by writeToParcel; used by CREATOR.
     */
    public ListDescriptor(Parcel in) {
		readFromParcel(in);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override
		public ListDescriptor createFromParcel(Parcel parcel) {
			return new ListDescriptor(parcel);
		}

		@Override
		public ListDescriptor[] newArray(int i) {
			return new ListDescriptor[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * The write order is a contract with readFromParcel. Fields from the base class (last selected
	 * id, restoring flag, destination id) sit in the middle, so a new field must go at the same
	 * position in both methods or every later value is read wrong. Booleans are written as 1 or 0.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mType);
		dest.writeInt(mIsAscending ? 1 : 0);
		dest.writeInt(mIsStar ? 1 : 0);
		dest.writeInt(mIsDownload ? 1 : 0);
		dest.writeString(mSearchText);
        dest.writeString(mScopeText);
		dest.writeLong(mLastSelectedLibsynId);
		dest.writeInt(mIsRestoring ? 1 : 0);
		dest.writeLong(mDestId);
        dest.writeLong(mIncludeNewerThan);
        dest.writeInt(mIsPlayed ? 1 : 0);
        dest.writeInt(mIncludeVideo ? 1 : 0);
        dest.writeInt(mIncludeAudio ? 1 : 0);
        dest.writeInt(mIncludePremium ? 1 : 0);
        dest.writeInt(mFindCurrentlyPlaying ? 1 : 0);
        dest.writeLong(mItemCategoryId);
        dest.writeInt(mDrawerSelectedIdx);
	}

	/**
	 * Must read in exactly the order writeToParcel wrote; any non-zero int reads back as true.
	 */
	private void readFromParcel(Parcel in) {
		mType = in.readInt();
		mIsAscending = in.readInt() != 0;
		mIsStar = in.readInt() != 0;
		mIsDownload = in.readInt() != 0;
		mSearchText = in.readString();
        mScopeText = in.readString();
        mLastSelectedLibsynId = in.readLong();
		mIsRestoring = in.readInt() != 0;
		mDestId = in.readLong();
        mIncludeNewerThan = in.readLong();
        mIsPlayed = in.readInt() != 0;
        mIncludeVideo = in.readInt() != 0;
        mIncludeAudio = in.readInt() != 0;
        mIncludePremium = in.readInt() != 0;
        mFindCurrentlyPlaying = in.readInt() != 0;
        mItemCategoryId = in.readLong();
        mDrawerSelectedIdx = in.readInt();
	}

    /**
     * Ignores the "More ..." entry so picking it leaves the current scope unchanged. A null scope
     * throws here, since equals is called on it.
     */
    public void setScope(String scope) {
        if (scope.equals("More ..."))
            return;

        mScopeText = scope;
    }

    /**
     * The list counts as filtered when it is limited to starred or downloaded items, has search
     * text, or has a scope other than empty or "All". Example: scope "All" with no search on an
     * episodes list gives false; the same list with search "news" gives true.
     */
    @Override
	public boolean isFiltered() {
		if ((mIsStar == true) || (mIsDownload == true) )
			return true;
		else if (!Utils.empty(mSearchText))
			return true;
		else if (!Utils.empty(mScopeText) && !mScopeText.equals("All"))
			return true;
		else
			return false;
	}
	
	@Override
	public boolean isRefreshable() {
		// Only the main episodes list can be refreshed; favorites, downloads, category and
		// playlist lists report false.
		return (mType == TYPE_EPISODES);
	}
	
	// Option menu
	
	@Override
	public boolean hasOptionsMenu() {
        // Has a side effect: loads the saved sort order so the toggle built later in
        // defineEpisodeMenu starts in the stored state.
        if (mType == TYPE_EPISODES) {
            mIsAscending = Utils.readBooleanPreference("LibsynSort");
            return true;
        } else if (mType == TYPE_FAVORITES)
			return true;
		else if (mType == TYPE_DOWNLOADS)
			return true;
		else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET)
			return true;
		
		// TYPE_CATEGORY and any other type below the playlist offset get no menu, so defineMenu
		// does nothing for them.
		return false;
	}
	
	@Override
	public void defineMenu(final Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onActionToggledListener) {
		// Episodes get the sort toggle. Favorites, downloads and playlist lists share the edit
		// toggle.
		if (mType == TYPE_EPISODES)
			defineEpisodeMenu(act, menu, inflater, onActionToggledListener);
		else if (mType == TYPE_FAVORITES)
			defineEditMenu(act, menu, inflater, onActionToggledListener);
		else if (mType == TYPE_DOWNLOADS)
			defineEditMenu(act, menu, inflater, onActionToggledListener);
		else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET)
			defineEditMenu(act, menu, inflater, onActionToggledListener);
	}

	public void defineEpisodeMenu(Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onActionToggledListener) {
		inflater.inflate(R.menu.list_order, menu);
		
		MenuItem item = menu.findItem(R.id.list_order);
		
		final ToggleButton toggleView = item.getActionView().findViewById(R.id.list_toggle_sort);
		// The checked state is set before the listener is attached, so this initial call does not
		// trigger a save or refresh.
		toggleView.setChecked(mIsAscending);
		toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     @Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 // Skips the change when the button already matches the stored order, so a
		    	 // repeated event does not save and refresh a second time.
		    	 if (isChecked == isAscending())
		    		 return;
		    	 
		    	 setAscending(!isAscending());
		    	 // Saves the new order so the next hasOptionsMenu call restores it, then asks the
		    	 // fragment to reload in that order.
		    	 Utils.saveBooleanPreference(mIsAscending, "LibsynSort");
		    	 onActionToggledListener.onActionRefresh();
		     }
		});
		
		// The flag is saved before the guide is shown, so the hint appears at most once even if
		// the user never taps it.
		if (!Utils.readBooleanPreference("LibsynEpisodeGuidePresented")) {
			Utils.saveBooleanPreference(true, "LibsynEpisodeGuidePresented");

			final TourGuide guide = TourGuide.init(act);
			
			ToolTip tip = new ToolTip()
				.setTitle("Did you know?")
				.setBackgroundColor(act.getResources().getColor(R.color.primary_dark))
		        .setDescription("Clicking here will toggle the episode order\nbetween Newest First and Oldest First")
		        .setGravity(Gravity.LEFT);
			
			// The overlay is fully transparent, so the list stays visible. A tap anywhere on it
			// dismisses the guide.
			Overlay overlay = new Overlay()
		        .setBackgroundColor(Color.parseColor("#00000000"))
		        .setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						guide.cleanUp();
					}
				});

			guide.with(TourGuide.Technique.Click)
				.motionType(TourGuide.MotionType.ClickOnly)
				.setToolTip(tip)
		        .setOverlay(overlay)
				.playOn(item.getActionView());		
		}		
	}
	
	public void defineEditMenu(Activity act, Menu menu, MenuInflater inflater, final ListMainFragment.OnActionToggledListener onActionToggledListener) {
		inflater.inflate(R.menu.list_edit, menu);

		MenuItem item = menu.findItem(R.id.list_edit);

		final ToggleButton toggleView = item.getActionView().findViewById(R.id.list_toggle_edit);
		// Turns off Android's automatic view-state restore for this toggle, so after the activity
		// is recreated the button starts unchecked instead of coming back checked.
		toggleView.setSaveEnabled(false);
		toggleView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		     @Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		    	 // Switches the fragment's edit mode first, then refreshes so the list redraws
		    	 // with or without its reorder and remove controls.
		    	 onActionToggledListener.onActionEditMode(isChecked);
		    	 onActionToggledListener.onActionRefresh();
		     }
		});

		// Shown once, like the episode guide, using its own preference key.
		if (!Utils.readBooleanPreference("LibsynReorderGuidePresented")) {			
			Utils.saveBooleanPreference(true, "LibsynReorderGuidePresented");
			
			final TourGuide guide = TourGuide.init(act);
			
			ToolTip tip = new ToolTip()
				.setTitle("Did you know?")
				.setBackgroundColor(act.getResources().getColor(R.color.primary_dark))
		        .setDescription("Clicking here will allow reordering and removal\nof episodes from the list")
		        .setGravity(Gravity.BOTTOM|Gravity.LEFT);
			
			Overlay overlay = new Overlay()
		        .setBackgroundColor(Color.parseColor("#00000000"))
		        .setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						guide.cleanUp();
					}
				});

			guide.with(TourGuide.Technique.Click)
				.motionType(TourGuide.MotionType.ClickOnly)
				.setToolTip(tip)
		        .setOverlay(overlay)
				.playOn(item.getActionView());
		}
	}

	@Override
	public void onOptionsItemSelected(Activity act, MenuItem item) {
	}
	
	/**
	 * Starred items are removed only after the user confirms; downloads are removed directly;
	 * playlist types pass mType - TYPE_PLAYLIST_DETAIL_OFFSET as the playlist id, e.g. type 1003 removes from playlist 3.
	 * Other types do nothing.
	 */
	public void requestItemRemove(final Context context, final Item item) {
		if (mType == TYPE_FAVORITES) {
			FavoritesManager.get().askToggle(context, true, item, new FavoritesManager.yesToggleListener() {
				@Override
				public void askToggleYes() {
					FavoritesManager.get().toggleFavorites(false, item);
				}
			});			
		} else if (mType == TYPE_DOWNLOADS) {
			DownloadsManager.get().toggleDownloads(context, true, item, null);
		} else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET) {
			PlaylistManager.get().removeFromPlaylist(context, item, mType - TYPE_PLAYLIST_DETAIL_OFFSET);
		}
	}
	
	public long getPlaylistId() {
		
		// With no destination, favorites and downloads use the playlist ids stored in preferences,
		// and playlist types derive the id from mType.
		if (mDestId == 0) {
			if (mType == TYPE_FAVORITES)
				return Utils.readLongPreference("LibsynStarPlaylist");
			else if (mType == TYPE_DOWNLOADS)
				return Utils.readLongPreference("LibsynDownloadPlaylist");
			// playlist types carry the playlist id as an offset from 1000
			else if (mType >= TYPE_PLAYLIST_DETAIL_OFFSET)
				return mType - TYPE_PLAYLIST_DETAIL_OFFSET;
		} else {
			// With a destination, only favorites and downloads are looked up per destination; any
			// other type, or a lookup that returns null, falls through to 0.
			if (mType == TYPE_FAVORITES) {
	        	Playlist favPl = PlaylistManager.get().getStarredPlaylist(mDestId);
	        	if (favPl != null)
					return favPl.getId();
	        } else if (mType == TYPE_DOWNLOADS) {
	        	Playlist dldPl = PlaylistManager.get().getDownloadedPlaylist(mDestId);
	        	if (dldPl != null)
					return dldPl.getId();
	        }
		}

		// 0 is the result when no playlist could be determined.
		return 0;
	}

	// mainMenu callback
	@Override
	public boolean isPageForDescriptor(Object obj) {
		// Matches on list type only. On a match this descriptor takes over the other's sort order,
		// search text, scope and last selected id, but keeps its own star, download and other
		// filters.
		if (obj instanceof ListDescriptor) {
			ListDescriptor ld = (ListDescriptor)obj;
			
			if (ld.getType() == mType) {
				// reset stateful items
				mIsAscending = ld.isAscending();
				mSearchText = ld.getSearchText();
				mScopeText = ld.getScopeText();
				mLastSelectedLibsynId = ld.getLastSelectedLibsynId();
				
				return true;
			}
		}
		
		return false;
	}	
}
