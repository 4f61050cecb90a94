package com.elvalio.itelmobiledialer.profile.singtel;

import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

/**
 * The Singtel carrier-billing endpoint, set by DialerService.setBaseUrl, and the reading of its
 * replies: the status is the digits of the first field (the text before the first "<br/>" or ","),
 * 0 meaning OK, and a failure text may follow after "<br/>".
 */
public final class SingtelManager2 {
   public static String singtelApiUrl;

   public static boolean isStatusOk(String reply) {
      return BundleManager.isStatusOk(reply);
   }

   /**
    * The bare status digits, or "" for an empty or unreadable reply.
    */
   public static String cleanStatus(String reply) {
      return PackageInfo.statusOf(reply);
   }

   public static boolean isZeroResponse(String reply) {
      return BundleManager.isStatusOk(reply);
   }
}
