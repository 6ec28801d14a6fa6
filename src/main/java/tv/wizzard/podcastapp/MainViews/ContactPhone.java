/*
 * Contact entry that opens the phone dialer with the contact's number filled in.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

public class ContactPhone extends ContactItem
{
	public ContactPhone( String title, BaseContactElem contactElem )
	{
		super( title, ContactItem.TYPE_PHONE, contactElem );
	}


	void contactSelected( Activity act )
	{
		// ACTION_DIAL only fills in the number; the user still places the call, so no call
		// permission is needed.
		Intent telIntent = new Intent( Intent.ACTION_DIAL );
		// The number is appended as it is, for example "5550100" becomes "tel:5550100".
		telIntent.setData( Uri.parse( "tel:" + mContactElem.getPhone() ) );
		act.startActivity( telIntent );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_phone_icon;
	}


	public String getDescription()
	{
		return "Dialing";
	}
}
