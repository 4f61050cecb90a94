package com.paypal.android.sdk.payments;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the PayPal SDK's configuration (not served to this build): the environment and
 * client id a payment would use. The stand-in never reaches PayPal.
 */
public final class PayPalConfiguration implements Parcelable {
   public static final String ENVIRONMENT_PRODUCTION = "live";
   public static final String ENVIRONMENT_SANDBOX = "sandbox";
   public static final String ENVIRONMENT_NO_NETWORK = "mock";

   private String environment = ENVIRONMENT_PRODUCTION;
   private String clientId;

   public PayPalConfiguration() {
   }

   public PayPalConfiguration environment(String environment) {
      this.environment = environment;
      return this;
   }

   public PayPalConfiguration clientId(String clientId) {
      this.clientId = clientId;
      return this;
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      // Only the environment and the client id are parcelled. The PayPal SDK's configuration also
      // carries other settings, such as the merchant name and whether credit cards are accepted.
      out.writeString(environment);
      out.writeString(clientId);
   }

   public static final Creator<PayPalConfiguration> CREATOR = new Creator<PayPalConfiguration>() {
      @Override
      public PayPalConfiguration createFromParcel(Parcel in) {
         return new PayPalConfiguration().environment(in.readString()).clientId(in.readString());
      }

      @Override
      public PayPalConfiguration[] newArray(int size) {
         return new PayPalConfiguration[size];
      }
   };
}
