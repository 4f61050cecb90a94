package com.google.android.gms.common.internal;

/**
 * Stand-in for Google Play services' precondition helper (obfuscated name `c`, as
 * com.google.firebase.a.a calls it): a(ref) returns ref, or throws when it is null.
 */
public final class c {
   private c() {
   }

   public static <T> T a(T reference) {
      if (reference == null)
         throw new NullPointerException("null reference");
      return reference;
   }
}
