package com.paypal.android.sdk.payments;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the PayPal SDK's background service (not served to this build): it holds no
 * connection and does nothing.
 */
public final class PayPalService extends Service {
   public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      return START_NOT_STICKY;
   }

   @Override
   public IBinder onBind(Intent intent) {
      return null;
   }
}
