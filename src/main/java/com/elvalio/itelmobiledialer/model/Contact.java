package com.elvalio.itelmobiledialer.model;

/**
 * A contact picked in a selection list: display name, one phone number and the photo URI (null
 * when the contact has no photo). Two contacts are equal when their numbers are.
 */
public class Contact {
   public String name;
   public String phoneNumber;
   public String imageUri;

   public Contact(String name, String phoneNumber, String imageUri) {
      this.name = name;
      this.phoneNumber = phoneNumber;
      this.imageUri = imageUri;
   }

   @Override
   public boolean equals(Object other) {
      if (!(other instanceof Contact))
         return false;
      String number = ((Contact) other).phoneNumber;
      return phoneNumber == null ? number == null : phoneNumber.equals(number);
   }

   @Override
   public int hashCode() {
      return phoneNumber == null ? 0 : phoneNumber.hashCode();
   }
}
