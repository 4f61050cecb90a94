package com.elvalio.itelmobiledialer.profile.api;

/**
 * One Global Calling Credit amount that can be bought or shared, e.g. "4.99" (US $), as
 * PackageInfo.parseCredits reads it from the server.
 */
public final class CreditValue {
   public String amount;

   public CreditValue(String amount) {
      this.amount = amount;
   }
}
