/*
 * Keeps track of the list page last chosen from the main menu: it stores the chosen ListDescriptor
 * and its type, and carries both through a Parcel so the choice survives recreation.
 * isPageForDescriptor accepts any ListDescriptor, whatever its type.
 */
package tv.wizzard.podcastapp.Managers;

import android.os.Parcel;
import android.os.Parcelable;

public class ListPagerDescriptor implements Parcelable, MainMenuManager.pageDescriptorCallback {
	private ListDescriptor mListDescriptor;
	private int mLastSelectedListType;

	public ListPagerDescriptor() {
		// -1 means no list has been selected yet; the parcel constructor instead takes the stored
		// value.
		mLastSelectedListType = -1;
	}

	public ListPagerDescriptor(Parcel in) {
		readFromParcel(in);
	}

	public int getLastSelectedListType() {
		return mLastSelectedListType;
	}

	public void setLastSelectedListType(int lastSelectedListType) {
		this.mLastSelectedListType = lastSelectedListType;
	}

	public static final Creator CREATOR = new Creator() {
		@Override
		public ListPagerDescriptor createFromParcel(Parcel parcel) {
			return new ListPagerDescriptor(parcel);
		}

		@Override
		public ListPagerDescriptor[] newArray(int i) {
			return new ListPagerDescriptor[i];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The nested descriptor is written first and the type second; readFromParcel reads them
		// back in the same order.
		dest.writeParcelable(mListDescriptor, flags);
		dest.writeInt(mLastSelectedListType);
	}

	private void readFromParcel(Parcel in) {
		// Uses ListDescriptor's class loader so the nested parcelable can be rebuilt.
		mListDescriptor = in.readParcelable(ListDescriptor.class.getClassLoader());
		mLastSelectedListType = in.readInt();
	}

	// mainMenu callback
	@Override
	public boolean isPageForDescriptor(Object obj) {
		// Keeps a reference to the given descriptor itself, so later changes to that object show
		// up here, and records its type as the last selection.
		if (obj instanceof ListDescriptor) {
			mListDescriptor = (ListDescriptor)obj;
			mLastSelectedListType = mListDescriptor.getType();

			return true;
		}

		return false;
	}

	public ListDescriptor getListDescriptor() {
		return mListDescriptor;
	}

	public void setListDescriptor(ListDescriptor listDescriptor) {
		mListDescriptor = listDescriptor;
	}
}
