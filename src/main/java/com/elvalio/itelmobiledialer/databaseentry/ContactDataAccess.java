/*
 * Static data-access helpers over the app's SQLite tables: nested classes delete message rows by
 * caller id, read lookup-key and number pairs, and list, delete or flag contacts. Every method
 * goes through the two shared static fields, which must be assigned before any call. Writes notify
 * observers of the message or contact URIs so that their cursors can refresh. Database failures
 * are caught and printed, and the method returns -1 or null instead.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

public final class ContactDataAccess {
   /**
    * Shared open helper behind every DAO method; it is null until assigned, so it must be set
    * before any method here runs.
    */
   public static DatabaseOpenHelper database;
   /**
    * Used only to send change notifications after writes, never to query.
    */
   public static ContentResolver contentResolver;

   public static final class GroupMessageDao {
      /**
       * Deletes every group message whose caller id is in the list and returns the number of rows
       * removed, or -1 if the delete throws.
       */
      public static long deleteGroupMessages(ArrayList<String> callerIds) {
         // Builds " IN (?,?,...) " with one placeholder per caller id.
         StringBuilder selection = new StringBuilder();
         selection.append(" IN (");

         for (String callerId : callerIds) {
            selection.append("?,");
         }

         // Drops the comma after the last placeholder, so three ids give " IN (?,?,?) ".
         selection.deleteCharAt(selection.length() - 1);
         selection.append(") ");
         // -1 stays the result when the delete throws, which separates a failure from zero rows
         // deleted.
         long deleted = -1L;

         try {
            // Ids are bound as selection arguments rather than spliced into the SQL, and their
            // order matches the placeholders one to one.
            deleted = database.getWritableDatabase().delete("group_messages", " callerid " + selection.toString(), callerIds.toArray(new String[0]));
            // Both message URIs are notified even when nothing was deleted, but not when the
            // delete threw.
            contentResolver.notifyChange(DataHelper.MESSAGES_URI, null);
            contentResolver.notifyChange(DataHelper.MESSAGES_HISTORY_URI, null);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return deleted;
      }
   }

   public static final class MessageDao {
      /**
       * Same placeholder building and result rules as deleteGroupMessages, applied to the
       * one-to-one messages table.
       */
      public static long deleteMessages(ArrayList<String> callerIds) {
         // Builds " IN (?,?,...) " with one placeholder per caller id.
         StringBuilder selection = new StringBuilder();
         selection.append(" IN (");

         for (String callerId : callerIds) {
            selection.append("?,");
         }

         selection.deleteCharAt(selection.length() - 1);
         selection.append(") ");
         long deleted = -1L;

         try {
            deleted = database.getWritableDatabase().delete("messages", " callerid " + selection.toString(), callerIds.toArray(new String[0]));
            contentResolver.notifyChange(DataHelper.MESSAGES_URI, null);
            contentResolver.notifyChange(DataHelper.MESSAGES_HISTORY_URI, null);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return deleted;
      }
   }

   public static final class LookupTableDao {
      public static Cursor queryLookupKeys() {
         Cursor cursor;
         try {
            cursor = database.getReadableDatabase().rawQuery("SELECT " + "lookup_key" + "," + "number" + " FROM " + "subscriber_lookup_table", null);
            // An empty result comes back as null rather than as an empty cursor, and a non-null
            // cursor is already on its first row, so a caller that loops with moveToNext from here
            // would skip that row.
            if (cursor == null || !cursor.moveToFirst()) {
               if (cursor != null) {
                  cursor.close();
               }
               cursor = null;
            }
         } catch (SQLiteException e) {
            e.printStackTrace();
            return null;
         }

         return cursor;
      }
   }

   public static final class ContactDao {
      /**
       * A result of zero or less sends no notification, so observers are not woken when nothing
       * changed.
       */
      private static void notifyContactsChanged(int changedRows) {
         if (changedRows > 0) {
            contentResolver.notifyChange(DataHelper.CONTACTS_URI, null);
         }

      }

      public static int deleteContact(String lookupKey) {
         int result = -1;
         try {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            String[] selectionArgs = new String[]{lookupKey};
            // The lookup key is not unique in contacts, so this can remove several rows; the count
            // is returned.
            result = writableDatabase.delete("contacts", "lookup_key = ?", selectionArgs);
            notifyContactsChanged(result);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return result;
      }

      /**
       * Clears the favourite flag on every contact row with this lookup key and returns how many
       * rows were updated.
       */
      public static int removeFavourite(String lookupKey) {
         int result = -1;
         try {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_favourite", 0);
            result = writableDatabase.update("contacts", values, "lookup_key=?", new String[]{lookupKey});
            notifyContactsChanged(result);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return result;
      }

      /**
       * Same null-on-empty and first-row positioning as queryLookupKeys, but any exception, not
       * only SQLite ones, turns into null.
       */
      public static Cursor queryContacts() {
         Cursor cursor;
         try {
            cursor = database.getReadableDatabase().rawQuery("SELECT * FROM " + "contacts", null);
            if (cursor == null || !cursor.moveToFirst()) {
               if (cursor != null) {
                  cursor.close();
               }
               cursor = null;
            }
         } catch (Exception e) {
            e.printStackTrace();
            return null;
         }

         return cursor;
      }

      /**
       * Counterpart of removeFavourite that sets is_favourite to 1, with the same row count and
       * notification rules.
       */
      public static int markFavourite(String lookupKey) {
         int result = -1;
         try {
            SQLiteDatabase writableDatabase = database.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("is_favourite", 1);
            result = writableDatabase.update("contacts", values, "lookup_key=?", new String[]{lookupKey});
            notifyContactsChanged(result);
         } catch (Exception e) {
            e.printStackTrace();
         }
         return result;
      }
   }
}
