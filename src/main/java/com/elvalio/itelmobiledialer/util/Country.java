/*
 * A picker country carried between activities in a Parcel: writeToParcel writes the flag id and
 * then the name, dial code and ISO code, and CREATOR rebuilds the instance through the private
 * constructor, which reads them back in that same order.
 */
package com.elvalio.itelmobiledialer.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One country of the country picker: its name, calling code (digits, no "+"), ISO region code and
 * flag. Handed back from CountrySelectionActivity as the Parcelable extra "KEY_COUNTRY".
 */
public final class Country implements Parcelable {
   public int flagResId;
   public String countryName;
   public String dialCode;
   public String isoCode;

   public Country(String isoCode, String countryName, String dialCode, int flagResId) {
      this.isoCode = isoCode;
      this.countryName = countryName;
      this.dialCode = dialCode;
      this.flagResId = flagResId;
   }

   /**
    * Reads in exactly the order writeToParcel writes (int, name, dial code, ISO code); changing
    * the order on one side only would swap the strings when the country is read back.
    */
   private Country(Parcel in) {
      flagResId = in.readInt();
      countryName = in.readString();
      dialCode = in.readString();
      isoCode = in.readString();
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel dest, int flags) {
      dest.writeInt(flagResId);
      dest.writeString(countryName);
      dest.writeString(dialCode);
      dest.writeString(isoCode);
   }

   @Override
   public String toString() {
      // This is the row text the picker's ArrayAdapter shows, e.g. "Singapore (+65)", and the text
      // its filter matches typed input against.
      return countryName + " (+" + dialCode + ")";
   }

   public static final Creator<Country> CREATOR = new Creator<Country>() {
      @Override
      public Country createFromParcel(Parcel in) {
         return new Country(in);
      }

      @Override
      public Country[] newArray(int size) {
         return new Country[size];
      }
   };
}
