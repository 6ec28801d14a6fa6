/*
 * Stand-in for ADM (Amazon Device Messaging, com.amazon.device.messaging), which no package registry serves, with
 * just the calls the app makes. It says it is supported only on a device whose manufacturer is Amazon; there,
 * startRegister gives the device a registration id, kept in memory for the life of the process, which
 * getRegistrationId then returns (null before). No Amazon service is reached.
 */
package com.amazon.device.messaging;

import android.content.Context;
import android.os.Build;

import java.util.UUID;

public class ADM {
    private static String sRegistrationId;

    public ADM(Context context) {
    }

    public boolean isSupported() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public String getRegistrationId() {
        return sRegistrationId;
    }

    public void startRegister() {
        if (isSupported() && sRegistrationId == null)
            sRegistrationId = "adm-" + UUID.randomUUID();
    }
}
