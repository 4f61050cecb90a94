package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' pending result. The local Drive stand-in has its result at
 * once, so setResultCallback(callback) hands it over straight away.
 */
public class PendingResult<R extends Result> {
   private final R result;

   public PendingResult(R result) {
      this.result = result;
   }

   public void setResultCallback(ResultCallback<? super R> callback) {
      callback.onResult(result);
   }
}
