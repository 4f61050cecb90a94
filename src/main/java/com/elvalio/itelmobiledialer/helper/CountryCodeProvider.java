package com.elvalio.itelmobiledialer.helper;

import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

/**
 * Store of the account credentials. The secret is the one value that the switch and the API take
 * with the username: the password typed on the operator-code screen, or the PIN that a sign-up
 * verified. getCode and getPassword both read it. The calling code of the user's own number is
 * kept apart, in getCallingCode.
 */
public final class CountryCodeProvider {

   public static String getCode() {
      return getPassword();
   }

   public static String getPassword() {
      return PreferenceStore.getString("password", "");
   }

   public static void setPassword(String password) {
      PreferenceStore.putString("password", password);
   }

   /**
    * Stores the PIN that the switch accepted at sign-up. It becomes the account secret.
    */
   public static void setPin(String pin) {
      setPassword(pin);
   }

   /**
    * The calling code of the user's own number, e.g. 65. It is taken from "user_country_code",
    * which sign-up stores, or else from the username read as an international number. 0 when
    * neither is known.
    */
   public static int getCallingCode() {
      String code = PreferenceStore.getString("user_country_code", "");
      if (code.length() != 0) {
         try {
            return Integer.parseInt(code);
         } catch (NumberFormatException e) {
            return 0;
         }
      }
      String username = PreferenceStore.getString("username", "");
      if (username.length() == 0) {
         return 0;
      }
      String fromUsername = PhoneNumberFormatter.countryCodeOf(username);
      return fromUsername.length() == 0 ? 0 : Integer.parseInt(fromUsername);
   }
}
