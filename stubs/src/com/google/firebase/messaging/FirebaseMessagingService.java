/*
 * Stand-in for FirebaseMessagingService (com.google.firebase:firebase-messaging), which no package registry serves,
 * with just the members the app's push entry (Firebase.LibsynMessageService) uses. It is a plain Service: an intent
 * with ACTION_MESSAGING_EVENT becomes a RemoteMessage (extras "title" and "body" form the notification block, every
 * other string extra is data) handed to onMessageReceived; an intent with ACTION_NEW_TOKEN hands its "token" extra to
 * onNewToken. Nothing is fetched from Google's servers.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction()))
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            else if (ACTION_NEW_TOKEN.equals(intent.getAction()))
                onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
