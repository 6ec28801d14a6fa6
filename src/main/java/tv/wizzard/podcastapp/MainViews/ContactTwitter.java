/*
 * Contact entry that opens the contact's Twitter profile inside the app's WebViewActivity.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ContactTwitter extends ContactItem
{
	public ContactTwitter( String title, BaseContactElem contactElem )
	{
		super( title, ContactItem.TYPE_TWITTER, contactElem );
	}


	void contactSelected( Activity act )
	{
		Intent intent = new Intent( act, WebViewActivity.class );
		intent.setData( Uri.parse( "http://www.twitter.com/" + mContactElem.getTwitter() ) );
		act.startActivity( intent );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_twitter_outline;
	}


	public String getDescription()
	{
		return "Twitter";
	}
}
