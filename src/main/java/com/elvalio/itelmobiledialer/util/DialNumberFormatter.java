package com.elvalio.itelmobiledialer.util;

import android.content.SharedPreferences;

/**
 * The number the phone's own dialer gets for a call-through. The number comes normalised (digits
 * with the country code). When the switch gave an access number (pref "access"), the access number
 * is dialed and the destination follows after a pause; otherwise the number is dialed directly in
 * international form.
 */
public final class DialNumberFormatter {

   public static String format(String number, SharedPreferences prefs) {
      String digits = number.replaceAll("\\D", "");
      String access = prefs.getString("access", "").replaceAll("[^0-9+]", "");
      if (access.length() == 0) {
         return "+" + digits;
      }
      return access + "," + digits;
   }
}
