package com.elvalio.itelmobiledialer.util;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash of a user identifier, sent to analytics instead of the identifier itself.
 */
public final class HashUtil {

   /**
    * @return the SHA-256 of the UTF-8 bytes of value, as lower-case hex
    */
   public static String hash(String value) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] bytes = digest.digest(value.getBytes(Charset.forName("UTF-8")));
         StringBuilder builder = new StringBuilder();
         for (byte b : bytes) {
            builder.append(String.format("%02x", b & 0xff));
         }
         return builder.toString();
      } catch (NoSuchAlgorithmException e) {
         return "";
      }
   }
}
