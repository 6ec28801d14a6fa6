/*
 * Contact entry that opens the contact's Facebook address inside the app's WebViewActivity.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ContactFacebook extends ContactItem
{
	public ContactFacebook( String title, BaseContactElem contactElem )
	{
		super( title, ContactItem.TYPE_FACEBOOK, contactElem );
	}


	void contactSelected( Activity act )
	{
		Intent intent = new Intent( act, WebViewActivity.class );
		// The Facebook value is parsed as a complete URL, not a user name, and becomes the intent
		// data that WebViewActivity loads.
		intent.setData( Uri.parse( mContactElem.getFacebook() ) );
		act.startActivity( intent );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_facebook_outline;
	}


	public String getDescription()
	{
		return "Facebook";
	}

}
