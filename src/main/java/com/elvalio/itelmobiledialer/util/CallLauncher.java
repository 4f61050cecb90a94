package com.elvalio.itelmobiledialer.util;

import android.content.Context;

/**
 * Places a voice call through DialerService. paid is true for a call to a phone number outside the
 * app (dial pad, a contact's cellular number, a paid call-log row) and false for an app-to-app call.
 */
public final class CallLauncher {

   public static void placeCall(Context context, String number, boolean paid) {
      if (paid) {
         IntentUtil.startPaidCall(context, number);
      } else {
         IntentUtil.startCall(context, number);
      }
   }
}
