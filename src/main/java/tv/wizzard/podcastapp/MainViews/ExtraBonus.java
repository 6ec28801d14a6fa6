/*
 * Extra that opens a show's bonus media in ShowBonusActivity. It works out from the bonus URL's
 * file extension whether to mark the bonus as audio or video.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ShowBonusActivity;

public class ExtraBonus extends Extra
{
	private static final String TAG = "ExtraBonus";

	public static final int SUBTYPE_AUDIO = 0;
	public static final int SUBTYPE_VIDEO = 1;

	public ExtraBonus( String title, Show show )
	{
		super( title, Extra.TYPE_BONUS, show );
	}


	void extraSelected( Activity act )
	{
		String extension = "";
		String bonusUrl = mShow.getBonusUrl();
		// getBonusUrl must not return null here. When there is a query string, the extension dot
		// is searched for only before the "?".
		int p = bonusUrl.lastIndexOf( '.' );
		int q = bonusUrl.lastIndexOf( '?' );
		// The extension is the one before the query string.
		if( q > 0 ) {
			p = bonusUrl.lastIndexOf( '.', q );
		}

		// Is there a valid extension ?
		if( p > 0 && q < 0 ) {
			extension = bonusUrl.substring( p + 1 );
		} else if( p > 0 && q > p ) {
			extension = bonusUrl.substring( p + 1, q );
		}

		Intent i = new Intent( act, ShowBonusActivity.class );
		// The destination id tells ShowBonusActivity which show's bonus to open.
		i.putExtra( "tv.wizzard.podcastapp.list_show_id", mShow.getDestId() );
		i.putExtra( "tv.wizzard.podcastapp.bonus_type", Extra.TYPE_BONUS );
		// Only a lower-case "mp3" or "m4a" counts as audio; every other extension, including "",
		// is treated as video.
		if( extension.equals( "mp3" ) || extension.equals( "m4a" ) ) {
			i.putExtra( "tv.wizzard.podcastapp.bonus_subtype", SUBTYPE_AUDIO );
		} else  {
			i.putExtra( "tv.wizzard.podcastapp.bonus_subtype", SUBTYPE_VIDEO );
		}
		act.startActivity( i );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_media;
	}


	public String getDescription()
	{
		return "Bonus";
	}
}
