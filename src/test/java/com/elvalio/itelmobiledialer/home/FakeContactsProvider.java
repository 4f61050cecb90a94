/*
 * Stores contacts and phones in SQLite tables and serves them through two views. query, update and
 * delete map the URI through target to a table or view plus an optional condition, AND it with the
 * caller's selection, and put the URI's value ahead of the caller's arguments. insert adds a
 * digits-only norm to each phone and a generated lookup key to each contact. Phone inserts,
 * updates and deletes notify observers of both contact and phone URIs.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.util.List;

/**
 * The phone's contacts provider for tests: contacts (one row per person) and phones (one row per number) in an
 * in-memory database, answering the URIs the program uses: contacts, contacts/<id>, contacts/lookup/<key>,
 * data/phones and phone_lookup/<number> (matched on the trailing digits).
 */
public class FakeContactsProvider extends ContentProvider {
   /**
    * Created in onCreate and held only in memory, so the data lasts as long as the provider
    * instance.
    */
   private SQLiteDatabase db;

   /** a phone contact with one number, added through the resolver; returns its contact id */
   public static long addContact(ContentResolver resolver, String name, String number, boolean starred) {
      ContentValues values = new ContentValues();
      values.put("display_name", name);
      values.put("starred", starred ? 1 : 0);
      Uri uri = resolver.insert(ContactsContract.Contacts.CONTENT_URI, values);
      values = new ContentValues();
      // The contact id is read back from the last path segment of the URI the insert returned.
      values.put(Phone.CONTACT_ID, Long.parseLong(uri.getLastPathSegment()));
      values.put(Phone.NUMBER, number);
      // Inserting the number is what notifies observers.
      resolver.insert(Phone.CONTENT_URI, values);
      return Long.parseLong(uri.getLastPathSegment());
   }

   @Override
   public boolean onCreate() {
      // A null path gives an in-memory database.
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, display_name TEXT, starred INTEGER DEFAULT 0,"
            + " has_phone_number INTEGER DEFAULT 1, photo_uri TEXT)");
      // data1 holds the number and data2 the type, defaulting to 2 (Phone.TYPE_MOBILE); norm is
      // filled by insert.
      db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER DEFAULT 2, norm TEXT)");
      // Each phone row carries its contact's columns, which is what data URIs return.
      db.execSQL("CREATE VIEW phone_view AS SELECT phones._id AS _id, contact_id, data1, data2, norm, lookup, display_name,"
            + " starred, has_phone_number, photo_uri FROM phones JOIN contacts ON contacts._id = contact_id");
      // Renames the columns for phone_lookup queries: the contact id as _id, number, type and an
      // empty label.
      db.execSQL("CREATE VIEW lookup_view AS SELECT contact_id AS _id, lookup, display_name, data1 AS number, data2 AS type,"
            + " '' AS label, photo_uri, starred, norm FROM phone_view");
      return true;
   }

   /** table, and a where clause with its argument for the row the path names (or null) */
   private String[] target(Uri uri) {
      List<String> p = uri.getPathSegments();
      // Any data/... path reads the joined view with no extra condition.
      if (p.get(0).equals("data")) return new String[]{"phone_view", null, null};
      if (p.get(0).equals("phone_lookup")) {
         // Non-digits are stripped, e.g. "+44 20-555" becomes "4420555".
         String digits = p.get(1).replaceAll("\\D", "");
         // Matches on trailing digits either way: "4420555111" finds a stored norm "20555111", and
         // a shorter query finds a longer number ending in it.
         return new String[]{"lookup_view", "(? LIKE '%' || norm OR norm LIKE '%' || ?)", digits};
      }
      // contacts/lookup/<key> matches on the lookup key.
      if (p.size() >= 3 && p.get(1).equals("lookup")) return new String[]{"contacts", "lookup = ?", p.get(2)};
      if (p.size() == 2) return new String[]{"contacts", "_id = ?", p.get(1)};
      // Longer paths that are not lookups match nothing, and query returns null for them.
      if (p.size() > 2) return null;
      return new String[]{"contacts", null, null};
   }

   private static String and(String a, String b) {
      // Parentheses keep the OR in the lookup clause from binding with the caller's selection.
      return a == null ? b : b == null ? a : "(" + a + ") AND (" + b + ")";
   }

   private static String[] args(String[] given, String[] t) {
      if (t[1] == null) return given;
      // The lookup clause has two placeholders, so the digits are repeated: given {"1"} becomes
      // {digits, digits, "1"}.
      int n = t[0].equals("lookup_view") ? 2 : 1;
      String[] all = new String[n + (given == null ? 0 : given.length)];
      // URI values come first because the URI's clause comes first in the combined selection.
      for (int i = 0; i < n; i++) all[i] = t[2];
      if (given != null) System.arraycopy(given, 0, all, n, given.length);
      return all;
   }

   @Override
   public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
      String[] t = target(uri);
      if (t == null) return null;
      return db.query(t[0], projection, and(t[1], selection), args(selectionArgs, t), null, null, sortOrder);
   }

   @Override
   public Uri insert(Uri uri, ContentValues values) {
      long id;
      if (uri.getPathSegments().get(0).equals("data")) {
         // The digits-only copy of data1 used by phone_lookup.
         values.put("norm", values.getAsString("data1").replaceAll("\\D", ""));
         id = db.insert("phones", null, values);
         // a contact is saved once its number is: observers hear of it then
         changed();
      } else {
         id = db.insert("contacts", null, values);
         // Without a supplied key, the lookup key is "lk" followed by the row id, e.g. "lk3".
         if (!values.containsKey("lookup")) db.execSQL("UPDATE contacts SET lookup = 'lk' || _id WHERE _id = " + id);
      }
      // The returned URI ends with the new row id, which addContact parses.
      return Uri.withAppendedPath(uri, String.valueOf(id));
   }

   @Override
   public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
      String[] t = target(uri);
      int n = db.update(t[0], values, and(t[1], selection), args(selectionArgs, t));
      changed();
      return n;
   }

   @Override
   public int delete(Uri uri, String selection, String[] selectionArgs) {
      String[] t = target(uri);
      int n = db.delete(t[0], and(t[1], selection), args(selectionArgs, t));
      // Phones whose contact is gone are removed after every delete, so deleting a contact also
      // drops its numbers.
      db.execSQL("DELETE FROM phones WHERE contact_id NOT IN (SELECT _id FROM contacts)");
      changed();
      return n;
   }

   private void changed() {
      getContext().getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
      getContext().getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
   }

   @Override
   public String getType(Uri uri) {
      // No MIME types are given for any URI.
      return null;
   }
}
