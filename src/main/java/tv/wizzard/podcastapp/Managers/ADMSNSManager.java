/*
 * Registers the device with Amazon Device Messaging and supplies the SNS platform ARN prefix used
 * for ADM. doInit acts only when the app reports ADM available and the device supports it. It
 * starts registration only when no registration id exists yet.
 */
package tv.wizzard.podcastapp.Managers;

import android.content.Context;

import com.amazon.device.messaging.ADM;

import tv.wizzard.podcastapp.LibsynApp;
import tv.wizzard.podcastapp.R;

public class ADMSNSManager extends SNSManager{
    public ADMSNSManager() {}

    @Override
    public void doInit(Context ctx){
        if (LibsynApp.isADMAvailable()) {
            final ADM adm = new ADM(ctx);
            if (adm.isSupported()) {
                final String registrationId = adm.getRegistrationId();
                // A null id means the device has not registered. An existing id skips the new
                // registration.
                if (registrationId == null) {
                    adm.startRegister();
                }
            }
        }
    }

    @Override
    public String getPlatformArn() {
        // Builds the form arn:aws:sns:<region>:<account>:app/ADM/ from two string resources.
        return "arn:aws:sns:" + LibsynApp.getContext().getResources().getString(R.string.amazon_sns_region)
                + ":" + LibsynApp.getContext().getResources().getString(R.string.amazon_account_num) + ":app/ADM/";
    }
}
