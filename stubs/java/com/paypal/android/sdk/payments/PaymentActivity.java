package com.paypal.android.sdk.payments;

import android.app.Activity;
import android.os.Bundle;

/**
 * Stand-in for the PayPal SDK's payment screen (not served to this build). Billing answers
 * unpaid: it returns RESULT_CANCELED at once, with no confirmation.
 */
public final class PaymentActivity extends Activity {
   public static final String EXTRA_PAYMENT = "com.paypal.android.sdk.payment";
   public static final String EXTRA_PAYPAL_CONFIGURATION = "com.paypal.android.sdk.paypalConfiguration";
   public static final String EXTRA_RESULT_CONFIRMATION = "com.paypal.android.sdk.paymentConfirmation";
   public static final int RESULT_EXTRAS_INVALID = 2;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setResult(RESULT_CANCELED);
      finish();
   }
}
