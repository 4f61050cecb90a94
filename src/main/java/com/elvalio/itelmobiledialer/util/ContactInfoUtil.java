package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import com.elvalio.itelmobiledialer.helper.ContactInfo;
import com.elvalio.itelmobiledialer.helper.ContactPhotoLoader;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;

/**
 * Looks numbers up in the phone's contacts. Every lookup goes through PhoneLookup, so a number
 * matches a contact however it was typed there; a number with no contact gives null (or -1 for
 * the id).
 */
public final class ContactInfoUtil {

   /**
    * One speed-dial tile: a contact's name, lookup key and id.
    */
   public static final class ContactEntry {
      public String displayName;
      public String lookupKey;
      public long contactId;

      public ContactEntry(String displayName, String lookupKey, long contactId) {
         this.displayName = displayName;
         this.lookupKey = lookupKey;
         this.contactId = contactId;
      }
   }

   private static Cursor lookup(Context context, String number, String[] projection) {
      Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
      return context.getContentResolver().query(uri, projection, null, null, null);
   }

   /**
    * @return the first contact holding the number, or null when none does
    */
   public static ContactInfo findContact(Context context, String number) {
      ContactInfo info = null;
      Cursor cursor = null;
      try {
         cursor = lookup(context, number, new String[]{PhoneLookup.LOOKUP_KEY, PhoneLookup.DISPLAY_NAME,
               PhoneLookup.NUMBER, PhoneLookup.TYPE, PhoneLookup.LABEL});
         if (cursor != null && cursor.moveToFirst()) {
            info = new ContactInfo();
            info.lookupKey = cursor.getString(cursor.getColumnIndex(PhoneLookup.LOOKUP_KEY));
            info.name = cursor.getString(cursor.getColumnIndex(PhoneLookup.DISPLAY_NAME));
            info.number = cursor.getString(cursor.getColumnIndex(PhoneLookup.NUMBER));
            info.label = cursor.getString(cursor.getColumnIndex(PhoneLookup.LABEL));
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return info;
   }

   private static String lookupString(Context context, String number, String column) {
      String value = null;
      Cursor cursor = null;
      try {
         cursor = lookup(context, number, new String[]{column});
         if (cursor != null && cursor.moveToFirst()) {
            value = cursor.getString(0);
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return value;
   }

   /**
    * @return the contact's display name, or null when the number is not in the contacts
    */
   public static String getDisplayName(Context context, String number) {
      return lookupString(context, number, PhoneLookup.DISPLAY_NAME);
   }

   /**
    * @return the contact's lookup key, or null when the number is not in the contacts
    */
   public static String getLookupKey(Context context, String number) {
      return lookupString(context, number, PhoneLookup.LOOKUP_KEY);
   }

   /**
    * @return the contact's id, or -1 when the number is not in the contacts
    */
   public static long getContactId(Context context, String number) {
      String id = lookupString(context, number, PhoneLookup._ID);
      return id == null ? -1 : Long.parseLong(id);
   }

   /**
    * @return the contact's thumbnail photo, or null when there is no contact or no photo
    */
   public static Bitmap getContactPhoto(Context context, String number) {
      long contactId = getContactId(context, number);
      if (contactId < 0) {
         return null;
      }
      Bitmap photo = null;
      try {
         InputStream stream = ContactPhotoLoader.openContactPhoto(context, contactId);
         if (stream != null) {
            photo = BitmapFactory.decodeStream(stream);
            stream.close();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return photo;
   }

   /**
    * The form the contacts sync writes to processed_number (DataHelper.reloadContactTable), which
    * the switch and the subscriber table use: international digits without "+", a number without
    * its own country code read as one of the user's country ("9144 0003" with 65 gives
    * "6591440003"); with no country code known, only the digits.
    */
   private static String cleanNumber(String number, int countryCode) {
      return countryCode > 0 ? PhoneNumberFormatter.formatNumber(number, countryCode) : number.replaceAll("\\D", "");
   }

   /**
    * @return one row per phone number in the contacts, in cursor order: the projection's values,
    * the number (first column) cleaned; numbers that clean to nothing are left out
    */
   private static ArrayList<String[]> readNumbers(Context context, String[] projection) {
      ArrayList<String[]> rows = new ArrayList<>();
      int countryCode = CountryCodeProvider.getCallingCode();
      Cursor cursor = null;
      try {
         cursor = context.getContentResolver().query(Phone.CONTENT_URI, projection, null, null, null);
         if (cursor != null && cursor.moveToFirst()) {
            do {
               String number = cursor.getString(0);
               String cleaned = number == null ? "" : cleanNumber(number, countryCode);
               if (cleaned.length() > 0) {
                  String[] row = new String[projection.length];
                  row[0] = cleaned;
                  for (int i = 1; i < row.length; i++) {
                     row[i] = cursor.getString(i);
                  }
                  rows.add(row);
               }
            } while (cursor.moveToNext());
         }
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return rows;
   }

   /**
    * @return every phone number in the contacts, in the form the contacts sync writes, each once
    */
   public static Collection<String> getContactNumbers(Context context) {
      LinkedHashSet<String> numbers = new LinkedHashSet<>();
      for (String[] row : readNumbers(context, new String[]{Phone.NUMBER})) {
         numbers.add(row[0]);
      }
      return numbers;
   }

   /**
    * @return number to display name for every phone number in the contacts, numbers cleaned as in
    * getContactNumbers; a number on several rows keeps the last row's name
    */
   public static ContactMap loadContactMap(Context context) {
      ContactMap map = new ContactMap();
      for (String[] row : readNumbers(context, new String[]{Phone.NUMBER, Phone.DISPLAY_NAME})) {
         map.put(row[0], row[1]);
      }
      return map;
   }
}
