/*
 * Base type for a show's extra items, built like ContactItem but tied to a Show rather than a
 * contact element. Subclasses fix a TYPE_ code and supply an icon, a description and the action on
 * selection, while inflateAndConfigureView builds the row.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;

public abstract class Extra
{
	/**
	 * One code per extra kind; each subclass passes its own code to the constructor.
	 */
	public static final int TYPE_WALLPAPER = 0;
	public static final int TYPE_PDF = 1;
	public static final int TYPE_BONUS = 2;

	private final String mTitle;
	private int mType;
	protected Show mShow;

	public Extra( String title, int type, Show show )
	{
		mTitle = title;
		mType = type;
		mShow = show;
	}

	public String getTitle()
	{
		return mTitle;
	}


	public int getType()
	{
		return mType;
	}


	abstract void extraSelected( Activity act );

	abstract int getImageResourceId();

	public abstract String getDescription();

	protected View inflateAndConfigureView( LayoutInflater inflater )
	{
		// Inflated without a parent, so layout params declared on the layout's root are not
		// applied, and missing views are skipped below.
		View view = inflater.inflate( R.layout.extras_row_layout, null );
		TextView t = view.findViewById( android.R.id.text1 );
		if( t != null ) {
			t.setText( getTitle() );
		}

		ImageView imgview = view.findViewById( R.id.extrasIcon );
		if( imgview != null ) {
			imgview.setImageResource( getImageResourceId() );
		}

		return view;
	}
}
