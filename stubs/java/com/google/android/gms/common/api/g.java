package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result callback (obfuscated name `g`, as MessageActivity
 * calls it): a(result) receives the outcome of a pending call.
 */
public interface g {
   void a(f result);
}
