package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;

public class ContactRate extends ContactItem
{
	/**
	 * 432000 = 5 × 86400.
	 */
	private static int RATE_TIMEOUT = 432000;     // five days, in seconds

	
	public ContactRate( String title, BaseContactElem contactElem )
	{
		super( title, ContactItem.TYPE_RATE, contactElem );
	}

	
	/**
	 * Rating is offered only when the app came from a known installer and is not marked private.
	 */
	public static boolean rateValid()
	{
		// Hide rating completely if there is no package installer
		if( Utils.empty( Utils.getPackageInstaller() ) ) {
			return false;
		}

        // Only show the rate it button for apps that are not private.
		if( LibsynApp.getContext().getResources().getString( R.string.is_private ).equals( "1" ) ) {
            return false;
       	}

		return true;
	}


	void contactSelected( Activity act )
	{
		openStore( act );
	}


	private static void openStore( Activity act )
	{
		// Installer names containing "amazon" go to the Amazon store; all others go to the Play
		// store scheme.
		if( Utils.getPackageInstaller().contains( "amazon" ) ) {
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( "amzn://apps/android?p=" + Utils.getPackageName() ) );
			act.startActivity( intent );
		} else {
			Intent intent = new Intent( Intent.ACTION_VIEW );
			intent.setData( Uri.parse( "market://details?id=" + Utils.getPackageName() ) );
			act.startActivity( intent );
		}
	}


	/**
	 * Prompts only when more than five days have passed since the last prompt or, if never
	 * prompted, since the APK update.
	 */
	public static void checkRate( final Activity act, String appName )
	{
		long updateTime = getLastUpdateOrAskTime();
		// A result of 0, as when the update time is unknown, never exceeds the timeout, so no
		// prompt appears.
		if( !rateValid() || updateTime <= RATE_TIMEOUT ) {
			return;
		}

		new AlertDialog.Builder( act )
				.setTitle( "Rate " + appName )
				.setMessage( "If you enjoy using " + appName + ", would you mind taking a moment to rate it? It won\u2019t take more than a minute. Thanks for your support!" )
				.setPositiveButton( "Rate It Now", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						openStore( act );
						// Don't ask again for a year
						Utils.saveLongPreference( System.currentTimeMillis() / 1000 + 365 * 86400, "LibsynLastRatePromptTime" );
					}
				} )
				.setNegativeButton( "No, Thanks", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						// Don't ask again for a year
						Utils.saveLongPreference( System.currentTimeMillis() / 1000 + 365 * 86400, "LibsynLastRatePromptTime" );
					}
				} )
				.setNeutralButton( "Remind Me Later", new DialogInterface.OnClickListener() {
					public void onClick( DialogInterface dialog, int whichButton ) {
						//Save the current time in Shared Preferences
						Utils.saveLongPreference( System.currentTimeMillis() / 1000, "LibsynLastRatePromptTime" );
					}
				} )
				.show();
	}


	/**
	 * Returns seconds elapsed since the last prompt, or since the APK update if never prompted. A
	 * future "next prompt" time gives a negative result, suppressing prompts until it passes.
	 */
	private static long getLastUpdateOrAskTime()
	{
		if( Utils.apkUpdateTime() == 0 ) {
			return 0;
		}

		long timeWhenRateLastPrompted = Utils.readLongPreference( "LibsynLastRatePromptTime" );
		// Converted to seconds to match the stored preference values.
		long apkLastModified = Utils.apkUpdateTime() / 1000;
		long currentTime = System.currentTimeMillis() / 1000;
		long timeSinceLastUpdate = currentTime - apkLastModified;
		long differenceTime = 0;

		// If timeSinceLastUpdate is less than timeout, and timeWhenRateLastPrompted lies in the future, reset
		// timeWhenRateLastPrompted to now (allows things to work if the clock is changed from the future back to the current)
		if( timeWhenRateLastPrompted > currentTime && timeSinceLastUpdate < RATE_TIMEOUT ) {
			timeWhenRateLastPrompted = currentTime;
			Utils.saveLongPreference( timeWhenRateLastPrompted, "LibsynLastRatePromptTime" );
		}

		// A stored 0 means no prompt has ever been answered.
		if( timeWhenRateLastPrompted != 0 ) {
			differenceTime = currentTime - timeWhenRateLastPrompted;
		} else {
			differenceTime = timeSinceLastUpdate;
		}

		return differenceTime;
	}


	int getImageResourceId()
	{
		return R.drawable.ic_icon_rate;
	}


	public String getDescription()
	{
		return "Rate the App";
	}
}
