package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.RecordData;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Helpers the test classes share. */
public final class TestSupport {

   private TestSupport() {
   }

   /** idles the main looper 20 ms and sleeps 10 ms, at most the given number of times, until done holds */
   public static void waitFor(BooleanSupplier done, int tries) {
      for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      assertTrue("timed out", done.getAsBoolean());
   }

   /** a row of the app's call log: the number, its date and its type (0 outgoing, 1 incoming, 2 missed) */
   public static void logCall(Context context, String number, long date, int type) {
      RecordData call = new RecordData();
      call.label = number;
      call.timestamp = date;
      call.callType = (short) type;
      DataHelper.getInstance(context).insertCallLog(call);
   }
}
