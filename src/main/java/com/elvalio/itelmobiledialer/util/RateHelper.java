package com.elvalio.itelmobiledialer.util;

/**
 * Kept by the dial pad, which creates one and uses none of it: the rate lookup runs in the dial
 * pad's own task.
 */
public final class RateHelper {

   public RateHelper() {
   }
}
