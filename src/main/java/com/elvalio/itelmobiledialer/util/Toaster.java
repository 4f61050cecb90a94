package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

/**
 * Short toasts without a Context at the call site. The application context is set once at start
 * with init; the toast is posted to the main thread, so show may be called from any thread.
 */
public final class Toaster {
   private static Context context;

   public static void init(Context appContext) {
      context = appContext.getApplicationContext();
   }

   public static void show(final String text) {
      new Handler(Looper.getMainLooper()).post(new Runnable() {
         @Override
         public void run() {
            Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
         }
      });
   }

   public static void log(String text) {
      Log.d("Toaster", text);
   }
}
