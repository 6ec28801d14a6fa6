/*
 * Stand-in for RemoteMessage (com.google.firebase:firebase-messaging), which no package registry serves, with just
 * the members the app's push entry reads: the notification block (title and body) and the data payload. A message is
 * made from a Bundle: "title" and "body" form the notification (none when both are absent), and every other string
 * entry is data.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Notification mNotification;
    private final Map<String, String> mData = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        String title = null, body = null;
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                Object value = bundle.get(key);
                if (!(value instanceof String))
                    continue;
                if ("title".equals(key))
                    title = (String) value;
                else if ("body".equals(key))
                    body = (String) value;
                else
                    mData.put(key, (String) value);
            }
        }
        mNotification = (title == null && body == null) ? null : new Notification(title, body);
    }

    public Notification getNotification() {
        return mNotification;
    }

    public Map<String, String> getData() {
        return mData;
    }

    public static class Notification {
        private final String mTitle;
        private final String mBody;

        Notification(String title, String body) {
            mTitle = title;
            mBody = body;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getBody() {
            return mBody;
        }
    }
}
