/*
 * Answers an instance-ID token refresh by starting GCMRegistrationIntentService, which fetches the
 * new token, stores it if it changed and broadcasts completion.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GCMInstanceIDListenerService extends InstanceIDListenerService {

    public GCMInstanceIDListenerService() {}

    @Override
    public void onTokenRefresh() {
        Log.i("InstanceIDListener", "GCM GCMInstanceIDListenerService.onTokenRefresh()");
        startService(new Intent(this, GCMRegistrationIntentService.class));
    }

}
