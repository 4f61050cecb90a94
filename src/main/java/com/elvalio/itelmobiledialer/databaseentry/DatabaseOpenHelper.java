/*
 * Opens the app's SQLite database at schema version 6 and builds its schema as a chain of numbered
 * migrations. A new install runs every step from 0, and an upgrade runs only the steps above the
 * stored version, so both paths end with the same tables. A static helper empties most tables
 * while keeping their schema, and the database name and the close on finalization are handled here
 * too.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

public final class DatabaseOpenHelper extends SQLiteOpenHelper {
   private String tag = "DataBaseOpenHelper";
   /**
    * Only feeds log messages and the migration target in onCreate; the constructor passes its own
    * literal 6, so the two must be raised together.
    */
   private int version = 6;
   private String databaseName;

   public DatabaseOpenHelper(Context context, String name) {
      // This version is what the framework compares with the stored one to decide whether to call
      // onUpgrade.
      super(context, name, null, 6);
      this.databaseName = name;
   }

   @Override
   public final void onCreate(SQLiteDatabase database) {
      Log.i(this.tag, "onCreate: newVersion: " + this.version);
      // A freshly created file reports version 0, so a new install replays every migration up to
      // the current version instead of keeping a separate create script.
      if (database.getVersion() == 0) {
         Log.i(this.tag, "onCreate user is using a very old version... he needs to upgrade to the latest version");
         this.onUpgrade(database, 0, this.version);
      }

   }

   // Applies each migration step in turn, from oldVersion + 1 up to newVersion.
   @Override
   public final void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
      Log.i(this.tag, "onUpgrade oldVersion: " + oldVersion + " newVersion: " + newVersion);
      // Equal or lower versions leave the schema untouched here.
      if (newVersion > oldVersion) {
         int current = oldVersion;

         while(current < newVersion) {
            // Each case holds only the change from the previous version, so going from 3 to 6 runs
            // cases 4, 5 and 6 in that order; a new version needs a new case at the end and a
            // higher version number.
            switch(current + 1) {
            case 1:
               Log.i(this.tag, "migrating to version 1");
               // The base tables; "if not exists" lets this step run even when some of the tables
               // are already there.
               database.execSQL("CREATE TABLE if not exists log (_id integer primary key autoincrement,number text not null,type integer not null,call_type integer default 0,call_rate real default 0.0,is_video_call integer default 0,date integer not null,duration integer not null)");
               database.execSQL("CREATE TABLE if not exists messages(callerid text primary key, _id integer default 100, filepath text default null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null, editcount integer default 0, futuresendtime integer default 0, seentime integer default 0)");
               database.execSQL("CREATE TABLE if not exists group_table(groupid text primary key, groupname text, number text not null, creator integer default 0, member integer default 1, creator_number text default '', group_type integer default 1)");
               database.execSQL("CREATE TABLE if not exists group_messages (callerid text primary key, _id integer default 100, filepath text default null, groupid text not null, number text not null, messagetype integer not null default 2, deliverystatus integer not null default 1, date integer not null, messagecontent text not null, notification integer, received integer not null, editcount integer default 0, futuresendtime integer default 0, seentime integer default 0)");
               database.execSQL("CREATE TABLE if not exists recharge_table( _id integer primary key autoincrement, amount text not null, currency_code text not null, transaction_id text not null, payment_method text not null, status integer not null, refund_text text )");
               database.execSQL("CREATE TABLE if not exists sms_log (_id integer primary key autoincrement,number text not null,date integer not null,content text not null,type integer not null)");
               database.execSQL("CREATE TABLE if not exists subscriber(_id integer, number text primary key not null, name text, lookup_key text not null, presencestate integer not null default 4, presencenote text, subscriberimagehash text, last_online_time integer default 0, isfavourite integer not null default 0)");
               database.execSQL("CREATE TABLE if not exists subscriber_lookup_table( _id integer primary key autoincrement, number text not null, lookup_key text unique )");
               database.execSQL("CREATE TABLE if not exists topuplog (_id integer primary key autoincrement,topupid integer not null,number text not null,amount text not null default 0,status integer not null,date integer not null)");
               break;
            case 2:
               Log.i(this.tag, "migrating to version 2");
               // contacts first appears at version 2, so code that reads it relies on this step
               // having run.
               database.execSQL("create table if not exists contacts(_id integer primary key autoincrement, number text not null, name text, lookup_key text not null, contact_id text not null, photo_uri text default null, processed_number text , is_favourite integer)");
               // Existing log rows get the empty-string default for the new column.
               database.execSQL("ALTER TABLE log ADD COLUMN processed_number text default '';");
               break;
            case 3:
               Log.i(this.tag, "migrating to version 3");
               database.execSQL("ALTER TABLE messages ADD COLUMN query_id text default null;");
               database.execSQL("ALTER TABLE group_messages ADD COLUMN query_id text default null;");
               break;
            case 4:
               Log.i(this.tag, "migrating to version 4");
               // Case 5 alters this table, so it has to be created here first; the loop's
               // ascending order guarantees that.
               database.execSQL("create table if not exists subscribed_packages(_id integer primary key autoincrement, package_id text , package_name text , package_value text, package_activation_time text, package_deactivation_time text, group_id text, thumbnail text, valid_till text, subtitle text , unused_balance text , available_minutes text)");
               break;
            case 5:
               Log.i(this.tag, "migrating to version 5");
               database.execSQL("ALTER TABLE subscribed_packages ADD COLUMN package_type text;");
               database.execSQL("ALTER TABLE subscribed_packages ADD COLUMN unused_minutes text;");
               break;
            case 6:
               Log.i(this.tag, "migrating to version 5");
               // Existing message rows get is_deletable set to 1 through the column default.
               database.execSQL("ALTER TABLE messages ADD COLUMN is_deletable integer default 1;");
               database.execSQL("ALTER TABLE group_messages ADD COLUMN is_deletable integer default 1;");
            }

            ++current;
         }
      }

   }

   /**
    * Deletes the rows of the listed tables but keeps their schema, and contacts is not among them.
    * The statements run one by one with no transaction, so a failure stops the ones after it, the
    * error is only printed, and the later tables keep their rows.
    */
   public static void clearAllTables(SQLiteDatabase database) {
      try {
         database.execSQL("DELETE FROM log where 1=1;");
         database.execSQL("DELETE FROM sms_log where 1=1;");
         database.execSQL("DELETE FROM subscriber where 1=1;");
         database.execSQL("DELETE FROM messages where 1=1;");
         database.execSQL("DELETE FROM group_messages where 1=1;");
         database.execSQL("DELETE FROM subscriber_lookup_table where 1=1;");
         database.execSQL("DELETE FROM group_table where 1=1;");
         database.execSQL("DELETE FROM topuplog where 1=1;");
         database.execSQL("DELETE FROM recharge_table where 1=1;");
         database.execSQL("DELETE FROM subscribed_packages where 1=1;");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   @Override
   @SuppressLint({"NewApi"})
   public final String getDatabaseName() {
      // API 14 and newer use the framework's own name, while older releases return the name the
      // constructor stored.
      return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? super.getDatabaseName() : this.databaseName;
   }

   @Override
   protected final void finalize() throws Throwable {
      // Closes any open database handle when the helper is garbage-collected, then lets the
      // superclass finalize.
      this.close();
      super.finalize();
   }
}
