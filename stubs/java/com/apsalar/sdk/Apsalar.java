package com.apsalar.sdk;

/**
 * Stand-in for the Apsalar analytics SDK (not served to this build). event(name, key, value, ...)
 * takes the event and sends nothing.
 */
public final class Apsalar {
   private Apsalar() {
   }

   public static void event(String eventName, Object... args) {
   }
}
