package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' Instance ID listener service (not served to this build).
 * Starting the subclass tells it the token must be fetched again: onStartCommand calls
 * onTokenRefresh.
 */
public abstract class InstanceIDListenerService extends Service {

   public void onTokenRefresh() {
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      onTokenRefresh();
      stopSelf(startId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
