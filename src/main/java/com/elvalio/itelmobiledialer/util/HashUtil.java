package com.elvalio.itelmobiledialer.util;

/**
 * Hash of a user identifier, sent to analytics instead of the identifier itself.
 */
public final class HashUtil {

   /**
    * @return the SHA-256 of the UTF-8 bytes of value, as lower-case hex
    */
   public static String hash(String value) {
      return PhoneNumberFormatter.hash(value);
   }
}
