/*
 * Extra that opens a show's PDF URL inside the app's WebViewActivity.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ExtraPdf extends Extra
{

	private static final String TAG = "ExtraPdf";
	public ExtraPdf( String title, Show show )
	{
		super( title, Extra.TYPE_PDF, show );
	}


	void extraSelected( Activity act )
	{
		Intent intent = new Intent( act, WebViewActivity.class );
		// The show's PDF URL is parsed as-is into the intent data that WebViewActivity loads.
		intent.setData( Uri.parse( mShow.getPdfUrl() ) );
		act.startActivity( intent );
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_pdf;
	}


	public String getDescription()
	{
		return "PDFs";
	}
}
