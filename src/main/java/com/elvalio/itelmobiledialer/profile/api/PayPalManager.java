package com.elvalio.itelmobiledialer.profile.api;

import android.app.Activity;
import android.content.Intent;

import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;

import java.math.BigDecimal;

/**
 * Opens PayPal's payment screen for one package. Its result comes back to the activity under
 * request code 1, carrying the payment confirmation when paid.
 */
public final class PayPalManager {
   /** No merchant account is configured in this build. */
   private static final String CLIENT_ID = "";
   private final Activity activity;
   private final String packageName;

   public PayPalManager(Activity activity, String packageName, String packageId, String amount) {
      this.activity = activity;
      this.packageName = packageName;
   }

   /**
    * amount is the plain price in US dollars, e.g. "9.99"; it is the one charged, whatever the
    * constructor got.
    */
   public void startPayment(String amount) {
      PayPalConfiguration config = new PayPalConfiguration()
            .environment(PayPalConfiguration.ENVIRONMENT_SANDBOX)
            .clientId(CLIENT_ID);
      PayPalPayment payment = new PayPalPayment(new BigDecimal(amount), "USD", packageName, PayPalPayment.PAYMENT_INTENT_SALE);
      Intent intent = new Intent(activity, PaymentActivity.class);
      intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, config);
      intent.putExtra(PaymentActivity.EXTRA_PAYMENT, payment);
      activity.startActivityForResult(intent, 1);
   }
}
