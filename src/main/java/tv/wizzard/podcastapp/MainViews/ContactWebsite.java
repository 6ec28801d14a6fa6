/*
 * Contact entry that opens the contact's website inside the app's WebViewActivity.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ContactWebsite extends ContactItem
{
	public ContactWebsite( String title, BaseContactElem contactElem )
	{
		super( title, ContactItem.TYPE_WEBSITE, contactElem );
	}


	void contactSelected( Activity act )
	{
		Intent intent = new Intent( act, WebViewActivity.class );
		// The website value must be a complete URL; it becomes the intent data that
		// WebViewActivity loads.
		intent.setData( Uri.parse( mContactElem.getWebsite() ) );
		act.startActivity( intent );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_website;
	}


	public String getDescription()
	{
		return "Website";
	}
}
