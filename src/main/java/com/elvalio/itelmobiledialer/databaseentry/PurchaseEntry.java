package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A completed purchase as reported to analytics; amount is the paid sum as text, e.g. "9.99".
 */
public final class PurchaseEntry {
   public String amount;
}
