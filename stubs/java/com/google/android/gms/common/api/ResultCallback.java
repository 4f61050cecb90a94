package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result callback: onResult(result) receives the outcome of a
 * pending call.
 */
public interface ResultCallback<R extends Result> {
   void onResult(R result);
}
