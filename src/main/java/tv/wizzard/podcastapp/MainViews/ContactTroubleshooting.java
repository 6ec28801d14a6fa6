/*
 * Opens a troubleshooting web page in WebViewActivity. buildTroubleshootURL appends a query string
 * to the contact's troubleshooting URL. The query describes the app id, app version, connection
 * type, destination or catalog id, OS level and device model.
 */
package tv.wizzard.podcastapp.MainViews;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import tv.wizzard.podcastapp.DB.Application;
import tv.wizzard.podcastapp.DB.BaseContactElem;
import tv.wizzard.podcastapp.DB.Show;
import tv.wizzard.podcastapp.R;
import tv.wizzard.podcastapp.Utils.Utils;
import tv.wizzard.podcastapp.Views.WebViewActivity;

public class ContactTroubleshooting extends ContactItem
{
    public ContactTroubleshooting( String title, BaseContactElem contactElem )
    {
        super( title, ContactItem.TYPE_TROUBLE, contactElem );
    }


    void contactSelected( Activity act )
    {
        startTroubleshootActivity( act );
    }


    public void startTroubleshootActivity( Activity act )
    {
        Intent intent = new Intent( act, WebViewActivity.class );
        intent.setData( Uri.parse( buildTroubleshootURL( act ) ) );
        act.startActivity( intent );
    }


    String buildTroubleshootURL( Activity act )
    {
        String prefix = "?";
        int app_version = 0;
        String destination_id = "";
        String catalog_id = "";
        String connection_type = "";
        String app_id = "";
        String os_version = "";
        String model = "";

        // Any exception is swallowed, leaving version 0 and an empty connection type. If the
        // package lookup throws, the connection type is never read.
        try {
            app_version = act.getPackageManager().getPackageInfo( act.getPackageName(), 0 ).versionCode;
            connection_type = Utils.networkConnectionType( act );
        } catch( Exception e ) {
        }

        // A Show supplies destination_id and app_id from itself, and an Application supplies
        // catalog_id and app_id from string resources. Any other element adds none of these three
        // keys.
        if( mContactElem instanceof Show ) {
            destination_id = "destination_id=" + ((Show)mContactElem).getDestId() + "&";
            app_id = "app_id=" + ((Show)mContactElem).getAppId() + "&";
        } else if( mContactElem instanceof Application ) {
            catalog_id = "catalog_id=" + act.getResources().getString( R.string.app_catalog_id ) + "&";
            app_id = "app_id=" + act.getResources().getString( R.string.app_id ) + "&";
        }

        // Each fragment but model ends in "&", so plain concatenation gives well-formed pairs with
        // model last.
        os_version = "os_version=" + Build.VERSION.SDK_INT + "&";
        model = "model=" + Build.BRAND + "," + Build.DEVICE + "," + Build.MANUFACTURER + "," + Build.MODEL + "," + Build.PRODUCT;

        // Example for a Show with dest 5 and app 7, version 12, connection "wifi" and SDK 30:
        // "?app_id=7&app_version=12&connection_type=wifi&destination_id=5&os_version=30&model=...".
        String url_params = prefix + app_id + "app_version=" + app_version + "&" + "connection_type=" + connection_type + "&" + destination_id + catalog_id + os_version + model;

        // The parameters begin with "?", so they start the query string of the base
        // troubleshooting URL.
        return mContactElem.getTroubleshootingUrl() + url_params;
    }


    int getImageResourceId()
    {
        return R.drawable.ic_icon_troubleshoot;
    }


    public String getDescription()
    {
        return "Troubleshooting";
    }
}
