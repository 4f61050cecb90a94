package com.elvalio.itelmobiledialer.profile.api;

/**
 * Endpoints of the package, recharge and history API. DialerService.setBaseUrl fills them from the
 * server's base URL; until then they are null and the clients send nothing.
 */
public final class BundleManager {
   public static String packageApiUrl;
   public static String rechargeUrl;
   public static String redeemUrl;
   public static String addFundUrl;
   public static String parentChangeUrl;
   public static String callHistoryUrl;
   public static String packageHistoryUrl;
   public static String packageShareHistoryUrl;
   public static String creditShareHistoryUrl;
   public static String rechargeHistoryUrl;
   public static String smsHistoryUrl;
   public static String allowedToRechargeUrl;

   /**
    * True when the digits of the reply's first field, the text before the first "<br/>" or ",",
    * are "0"; "errorCode=0<br/>…" is OK, "errorCode=241" or an empty reply is not.
    */
   public static boolean isStatusOk(String reply) {
      return PackageInfo.statusOf(reply).equals("0");
   }
}
