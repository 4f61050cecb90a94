package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result. The local Drive stand-in has its result at
 * once, so a(callback) hands it over straight away.
 */
public class PendingResult {
   private final f result;

   public PendingResult(f result) {
      this.result = result;
   }

   public void a(g callback) {
      callback.a(result);
   }
}
