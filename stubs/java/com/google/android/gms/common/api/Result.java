package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' result type: what a pending call hands to its callback.
 */
public interface Result {
}
