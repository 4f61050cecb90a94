package com.google.android.gms.internal;

/**
 * Stand-in for the measurement client (obfuscated name `gh`) that com.google.firebase.a.a
 * wraps. Nothing calls any member of it.
 */
public class gh {
}
