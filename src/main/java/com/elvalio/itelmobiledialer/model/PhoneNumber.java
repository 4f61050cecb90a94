package com.elvalio.itelmobiledialer.model;

import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * One number of a phone-book contact with the label of its type ("Mobile", "Home", ...). Two
 * numbers are equal when their digits (and a leading "+") are, so "+1 555-0100" equals
 * "+15550100" whatever their types.
 */
public class PhoneNumber {
   public String number;
   public String type;

   public PhoneNumber(String number, int type) {
      this.number = number;
      this.type = typeLabel(type);
   }

   private static String typeLabel(int type) {
      switch (type) {
         case Phone.TYPE_HOME:
            return "Home";
         case Phone.TYPE_MOBILE:
            return "Mobile";
         case Phone.TYPE_WORK:
            return "Work";
         case Phone.TYPE_FAX_WORK:
            return "Work fax";
         case Phone.TYPE_FAX_HOME:
            return "Home fax";
         case Phone.TYPE_PAGER:
            return "Pager";
         case Phone.TYPE_MAIN:
            return "Main";
         default:
            return "Other";
      }
   }

   private String digits() {
      return number == null ? "" : number.replaceAll("[^0-9+]", "");
   }

   @Override
   public boolean equals(Object other) {
      return other instanceof PhoneNumber && digits().equals(((PhoneNumber) other).digits());
   }

   @Override
   public int hashCode() {
      return digits().hashCode();
   }

   @Override
   public String toString() {
      return number + " (" + type + ")";
   }
}
