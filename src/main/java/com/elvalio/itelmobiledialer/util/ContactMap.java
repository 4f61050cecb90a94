package com.elvalio.itelmobiledialer.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

/**
 * Number to display-name cache of the phone's contacts. It is shared between the service handler
 * and the loader thread, so every call is synchronized and keys() hands out a copy.
 */
public final class ContactMap {
   private final HashMap<String, String> names = new HashMap<>();

   public synchronized Collection<String> keys() {
      return new ArrayList<>(names.keySet());
   }

   public synchronized void put(String number, String name) {
      names.put(number, name);
   }

   public synchronized void remove(String number) {
      names.remove(number);
   }

   public synchronized void clear() {
      names.clear();
   }
}
