/*
 * Turns incoming Firebase Cloud Messaging pushes into local notifications through
 * AlertNotificationHelper, and hands refreshed push tokens to SNSManager. A push is acted on only
 * when it has a notification part. Its data map then decides the kind of notification: a "url" key
 * wins over "item_id", and a push with no data gets a notification with only a title and body.
 */
package tv.wizzard.podcastapp.Firebase;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import tv.wizzard.podcastapp.Managers.SNSManager;
import tv.wizzard.podcastapp.Network.AlertNotificationHelper;
import tv.wizzard.podcastapp.Utils.Utils;

public class LibsynMessageService extends FirebaseMessagingService
{
    private static final String TAG = "LibsynFirebase";

    @Override
    public void onMessageReceived( RemoteMessage remoteMessage )
    {
        AlertNotificationHelper helper = new AlertNotificationHelper();

        // Data-only pushes, which have no notification block, are ignored here.
        if( remoteMessage.getNotification() != null ) {
            if( remoteMessage.getData().size() > 0 ) {

                Log.d( TAG, "Message data payload: " + remoteMessage.getData() );

                Map<String, String> payload = remoteMessage.getData();

                // If the data has neither "url" nor "item_id", no notification is created.
                if( !Utils.empty( payload ) && payload.containsKey( "url" ) ) {
                    String url = payload.get( "url" );
                    Log.d( TAG, "URL is " + url );
                    helper.createNotification( url, remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody() );
                } else if( !Utils.empty( payload ) && payload.containsKey( "item_id" ) ) {
                    String itemId = payload.get( "item_id" );
                    Log.d( TAG, "item id is " + itemId );
                    // Long.parseLong throws NumberFormatException when item_id is not a plain
                    // decimal number, such as "abc" or "".
                    helper.createNotification( Long.parseLong( itemId ), remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody() );
                }
            } else {
                helper.createNotification( remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody() );
            }
        }
    }

    @Override
    public void onNewToken( String token )
    {
        Log.d( TAG, "Refreshed token received" );
        Log.d( TAG, "Firebase New token received" );

        // The token is stored before registerWithSNS runs, so the registration call happens after
        // the new value is set.
        SNSManager.get().setRegistrationToken( token );
        SNSManager.get().registerWithSNS();
    }
}
