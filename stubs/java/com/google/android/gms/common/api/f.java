package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result type (obfuscated name `f`, as MessageActivity calls
 * it): what a pending call hands to its callback.
 */
public interface f {
}
