package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

/**
 * Stand-in for Google Play services' GCM listener service (not served to this build).
 * A push is delivered by starting the subclass with the message's keys as extras; the sender
 * goes in the extra "from" (a topic starts with "/topics/"). onStartCommand hands the sender and
 * the remaining keys to onMessageReceived and stops this start.
 */
public abstract class GcmListenerService extends Service {

   public void onMessageReceived(String from, Bundle data) {
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      Bundle data = (intent != null && intent.getExtras() != null) ? new Bundle(intent.getExtras()) : new Bundle();
      String from = data.getString("from");
      data.remove("from");
      onMessageReceived(from != null ? from : "", data);
      stopSelf(startId);
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
