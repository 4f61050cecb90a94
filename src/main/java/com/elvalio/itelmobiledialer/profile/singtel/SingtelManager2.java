package com.elvalio.itelmobiledialer.profile.singtel;

/**
 * The Singtel carrier-billing endpoint, set by DialerService.setBaseUrl, and the reading of its
 * replies: the status is the digits of the first field (the text before the first "<br/>" or ","),
 * 0 meaning OK, and a failure text may follow after "<br/>".
 */
public final class SingtelManager2 {
   public static String singtelApiUrl;

   public static boolean isStatusOk(String reply) {
      return cleanStatus(reply).equals("0");
   }

   /**
    * The bare status digits, or "" for an empty or unreadable reply.
    */
   public static String cleanStatus(String reply) {
      if (reply == null) {
         return "";
      }
      return reply.split("<br/>|,")[0].replaceAll("[^0-9]", "");
   }

   public static boolean isZeroResponse(String reply) {
      return cleanStatus(reply).equals("0");
   }
}
