package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the PayPal SDK's payment confirmation (not served to this build): the payment
 * and PayPal's answer ("response" with the payment "id"). The stand-in's PaymentActivity never
 * confirms a payment, so nothing makes one in this build.
 */
public final class PaymentConfirmation implements Parcelable {
   private final PayPalPayment payment;
   private final JSONObject confirmation;

   public PaymentConfirmation(PayPalPayment payment, JSONObject confirmation) {
      this.payment = payment;
      this.confirmation = confirmation;
   }

   public PayPalPayment getPayment() {
      return payment;
   }

   public JSONObject toJSONObject() {
      return confirmation;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeParcelable(payment, flags);
      out.writeString(confirmation.toString());
   }

   public static final Creator<PaymentConfirmation> CREATOR = new Creator<PaymentConfirmation>() {
      @Override
      public PaymentConfirmation createFromParcel(Parcel in) {
         PayPalPayment payment = in.readParcelable(PayPalPayment.class.getClassLoader());
         try {
            return new PaymentConfirmation(payment, new JSONObject(in.readString()));
         } catch (JSONException e) {
            throw new IllegalStateException(e);
         }
      }

      @Override
      public PaymentConfirmation[] newArray(int size) {
         return new PaymentConfirmation[size];
      }
   };
}
