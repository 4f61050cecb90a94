/*
 * Opens a new database file through DatabaseOpenHelper and checks that it reaches version 6 and
 * has the columns that later migration steps add.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {
   // held in a field: the helper closes its database when it is garbage-collected
   private DatabaseOpenHelper helper;

   @Test
   public void freshDatabaseRunsEveryMigrationStep() {
      helper = new DatabaseOpenHelper(RuntimeEnvironment.getApplication(), "test.db");
      SQLiteDatabase db = helper.getWritableDatabase();
      // A new file has no version yet, so reaching 6 means creation ran all the way to the current
      // version.
      assertEquals(6, db.getVersion());
      ContentValues values = new ContentValues();
      values.put("number", "5551234");
      values.put("type", 1);
      values.put("date", 1L);
      values.put("duration", 30);
      // insertOrThrow throws on failure, so a rejected row fails the test here.
      db.insertOrThrow("log", null, values);
      // columns added by later steps (2 and 6) are there with their defaults
      try (Cursor c = db.rawQuery("select processed_number from log", null)) {
         c.moveToFirst();
         // An empty string, not null, shows that processed_number was added with a default.
         assertEquals("", c.getString(0));
      }
      // The cross join has no rows; only the column count is checked, and preparing the query
      // fails if either column is missing.
      try (Cursor c = db.rawQuery("select is_deletable, package_type from messages, subscribed_packages", null)) {
         assertEquals(2, c.getColumnCount());
      }
   }
}
