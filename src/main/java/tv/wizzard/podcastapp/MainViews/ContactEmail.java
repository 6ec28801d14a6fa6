/*
 * Contact entry that opens an email composer addressed to the contact's email, with a subject
 * built from the contact's title.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

public class ContactEmail extends ContactItem
{
	public ContactEmail( String title, BaseContactElem contactElem )
	{
		super( title, ContactItem.TYPE_EMAIL, contactElem );
	}


	void contactSelected( Activity act )
	{
		Intent emailIntent = new Intent( Intent.ACTION_SENDTO, Uri.fromParts( "mailto", mContactElem.getEmail(), null ) );
		emailIntent.putExtra( Intent.EXTRA_SUBJECT, mContactElem.getTitle() + ": I have something to say..." );
		act.startActivity( emailIntent );

	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_email_outline;
	}


	public String getDescription()
	{
		return "Email";
	}
}
