/*
 * Parcelable result of a phone lookup that carries contact id, display name, number and lookup key
 * between Android components. The creator and writeToParcel mirror each other field by field.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class PhoneLookupResult implements Parcelable {
   public long contactId;
   public String displayName;
   /**
    * Private, so the class itself only sets it when it is rebuilt from a parcel.
    */
   private String number;
   public String lookupKey;

   /**
    * Reads in the same order writeToParcel writes: id, name, number, lookup key. Changing one
    * order without the other shifts every value into the wrong field.
    */
   public static final Creator<PhoneLookupResult> CREATOR = new Creator<PhoneLookupResult>() {
      @Override
      public final PhoneLookupResult createFromParcel(Parcel parcel) {
         PhoneLookupResult result = new PhoneLookupResult();
         result.contactId = parcel.readLong();
         result.displayName = parcel.readString();
         result.number = parcel.readString();
         result.lookupKey = parcel.readString();
         return result;
      }

      @Override
      public final PhoneLookupResult[] newArray(int size) {
         return new PhoneLookupResult[size];
      }
   };

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeLong(this.contactId);
      parcel.writeString(this.displayName);
      parcel.writeString(this.number);
      parcel.writeString(this.lookupKey);
   }
}
