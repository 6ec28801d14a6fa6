/*
 * A show extra that, when selected, starts ShowBonusActivity with the show's dest id and the
 * wallpaper bonus type, and gives its row the wallpaper icon and the label "Wallpaper".
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.ShowBonusActivity;

/**
 * Opens a show's wallpaper, which can be saved to the gallery from there.
 */
public class ExtraWallpaper extends Extra
{
	public ExtraWallpaper( String title, Show show )
	{
		super( title, Extra.TYPE_WALLPAPER, show );
	}


	void extraSelected( Activity act )
	{
		Intent i = new Intent( act, ShowBonusActivity.class );
		i.putExtra( "tv.wizzard.podcastapp.list_show_id", mShow.getDestId() );
		i.putExtra( "tv.wizzard.podcastapp.bonus_type", Extra.TYPE_WALLPAPER );
		act.startActivity( i );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_wallpaper;
	}


	public String getDescription()
	{
		return "Wallpaper";
	}
}
