package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

/**
 * Stand-in for the PayPal SDK's payment (not served to this build): amount, currency, a short
 * description and the intent (sale).
 */
public final class PayPalPayment implements Parcelable {
   public static final String PAYMENT_INTENT_SALE = "sale";

   /**
    * Only these four values are kept, put in JSON and parcelled. The PayPal SDK's payment also
    * holds extras such as items, payment details and an invoice number.
    */
   private final BigDecimal amount;
   private final String currencyCode;
   private final String shortDescription;
   private final String paymentIntent;

   public PayPalPayment(BigDecimal amount, String currencyCode, String shortDescription, String paymentIntent) {
      this.amount = amount;
      this.currencyCode = currencyCode;
      this.shortDescription = shortDescription;
      this.paymentIntent = paymentIntent;
   }

   public JSONObject toJSONObject() {
      JSONObject json = new JSONObject();
      try {
         json.put("amount", amount == null ? null : amount.toPlainString());
         json.put("currency_code", currencyCode);
         json.put("short_description", shortDescription);
         json.put("intent", paymentIntent);
      } catch (JSONException e) {
         // keys are constant and values plain, so this cannot happen
      }
      return json;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(amount == null ? null : amount.toPlainString());
      out.writeString(currencyCode);
      out.writeString(shortDescription);
      out.writeString(paymentIntent);
   }

   public static final Creator<PayPalPayment> CREATOR = new Creator<PayPalPayment>() {
      @Override
      public PayPalPayment createFromParcel(Parcel in) {
         String amount = in.readString();
         return new PayPalPayment(amount == null ? null : new BigDecimal(amount), in.readString(), in.readString(), in.readString());
      }

      @Override
      public PayPalPayment[] newArray(int size) {
         return new PayPalPayment[size];
      }
   };
}
