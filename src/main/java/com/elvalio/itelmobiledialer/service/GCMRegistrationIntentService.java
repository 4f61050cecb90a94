/*
 * Fetches the instance-ID token on the IntentService worker thread and saves it in the private
 * "MobileDialer" preferences under "gcm_registration_id". It then sends a local
 * "registrationComplete" broadcast.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;

public class GCMRegistrationIntentService extends IntentService {

    private static final String[] topics = { "global" };

    public GCMRegistrationIntentService() {
        super("GCMRegIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);

            String token = instanceID.getToken("YOUR_GCM_SENDER_ID", "GCM");
            Log.i("GCMRegIntentService", "GCM Registration Token received");

            String storedToken = this.getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("gcm_registration_id", "");

            // Writes only when the token differs from the saved one, with an empty string standing
            // for none; commit() writes synchronously.
            if (!token.equals(storedToken))
                this.getSharedPreferences("MobileDialer", MODE_PRIVATE).edit().putString("gcm_registration_id", token).commit();

        } catch (Exception e) {
            // Any failure, including a null token, ends up here, and the broadcast below is sent
            // either way, so receivers cannot tell success from failure.
            Log.d("GCMRegIntentService", "Failed to complete token refresh", e);
        }
        // Notify that registration has completed.
        Intent registrationComplete = new Intent("registrationComplete");
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

}
