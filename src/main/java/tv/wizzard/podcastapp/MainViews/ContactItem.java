/*
 * Base type for rows in a contact list. Each subclass fixes one TYPE_ code and supplies an icon, a
 * description and the action to run when the row is selected. inflateAndConfigureView builds the
 * row from the shared extras layout, using the title and icon.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.R;

public abstract class ContactItem
{
	/**
	 * The seven codes 0 to 6 each name one contact kind, and every subclass passes its own code to
	 * the constructor.
	 */
	public static final int TYPE_EMAIL = 0;
	public static final int TYPE_FACEBOOK = 1;
	public static final int TYPE_PHONE = 2;
	public static final int TYPE_TWITTER = 3;
	public static final int TYPE_WEBSITE = 4;
	public static final int TYPE_RATE = 5;
	public static final int TYPE_TROUBLE = 6;

	private final String mTitle;
	private int mType;
	protected BaseContactElem mContactElem;

	public ContactItem( String title, int type, BaseContactElem contactElem )
	{
		mTitle = title;
		mType = type;
		mContactElem = contactElem;
	}

	public String getTitle()
	{
		return mTitle;
	}


	public int getType()
	{
		return mType;
	}


	abstract void contactSelected( Activity act );

	abstract int getImageResourceId();

	public abstract String getDescription();


	protected View inflateAndConfigureView( LayoutInflater inflater )
	{
		// Inflated without a parent, so layout params declared on the layout's root are not
		// applied.
		View view = inflater.inflate( R.layout.extras_row_layout, null );
		TextView t = view.findViewById( android.R.id.text1 );
		// The null checks let a layout that lacks either view still produce a row.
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
