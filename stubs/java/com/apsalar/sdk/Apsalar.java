package com.apsalar.sdk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Apsalar analytics SDK (not served to this build). event(name, key, value, ...)
 * records the event in memory (readable through events) and sends nothing.
 */
public final class Apsalar {
   /** Each entry is the event name followed by its key/value arguments. */
   public static final List<List<Object>> events = Collections.synchronizedList(new ArrayList<List<Object>>());

   private Apsalar() {
   }

   public static void event(String eventName, Object... args) {
      List<Object> entry = new ArrayList<>();
      entry.add(eventName);
      entry.addAll(Arrays.asList(args));
      events.add(entry);
   }
}
