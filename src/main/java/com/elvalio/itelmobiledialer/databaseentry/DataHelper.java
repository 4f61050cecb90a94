package com.elvalio.itelmobiledialer.databaseentry;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.MissedCallCounter;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.home.ContactsFragment;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.service.CommonDataLoaderService;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data access helper for the dialer database
 */
public final class DataHelper {

    /**
     * These URIs serve as notification keys. Each write below passes one or more of them to
     * notifyChange, so that observers registered on the same URI hear about the change. No query
     * in this class resolves them.
     */
    public static final Uri LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/log");
    public static final Uri SMS_LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/sms_log");
    public static final Uri SUBSCRIBER_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/subscriber");
    public static final Uri MESSAGES_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/messages");
    public static final Uri MESSAGES_HISTORY_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/messages_history");
    public static final Uri TOPUP_LOG_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/topuplog");
    public static final Uri RECHARGE_TABLE_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/recharge_table");
    public static final Uri CONTACTS_URI = Uri.parse("sqlite://com.elvalio.itelmobiledialer/contacts");

    /**
     * Created on the first getInstance call and then reused. The field is public and not final, so
     * other code can read it or replace it directly.
     */
    public static DataHelper instance = null;
    /**
     * The application context, set once in the constructor. It is used for content resolver
     * notifications, startService, shared preferences and the direct openOrCreateDatabase calls.
     */
    public Context context;
    /**
     * This helper supplies the readable and writable handles for most methods here. It names the
     * same "mobiledialer.db" file that the openOrCreateDatabase calls open directly.
     */
    public DatabaseOpenHelper dbHelper;

    private DataHelper(Context context) {
        // Keeping the application context rather than the given one stops the singleton from
        // holding on to a shorter-lived context, such as an Activity.
        this.context = context.getApplicationContext();
        dbHelper = new DatabaseOpenHelper(context, "mobiledialer.db");
        // Runs once per instance, so every subscriber starts with presencestate 4 until some other
        // code updates its presence.
        resetSubscribers();
    }

    /**
     * @param context any context; its application context is kept
     * @return singleton instance of DataHelper
     */
    public static DataHelper getInstance(Context context) {
        // Only the first call's context is used. Every later call returns the existing instance
        // and ignores its argument.
        if (instance == null) {
            instance = new DataHelper(context);
        }
        return instance;
    }

    /**
     * Inserts a call record to the database
     * @param data Data object to be inserted
     */
    public void insertCallLog(RecordData data) {
        try
        {

            // RecordData fields are written to columns exactly as listed: label goes to number,
            // callType to type, timestamp to date, date to call_type, enabled to is_video_call and
            // rate to call_rate.
            ContentValues values = new ContentValues();
            values.put("number", data.label);
            values.put("type", data.callType);
            values.put("date", data.timestamp);
            values.put("duration", data.duration);
            values.put("call_type", data.date);
            values.put("is_video_call", data.enabled);
            values.put("call_rate", data.rate);
            // processed_number holds the label formatted with the current calling code.
            // searchCallLogs joins on this column as well as on the raw number, to match contacts
            // and subscribers.
            int countryCode = CountryCodeProvider.getCallingCode();
            String processedNumber = PhoneNumberFormatter.formatNumber(data.label, countryCode);
            values.put("processed_number", processedNumber);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLiteDatabase.insert returns -1 when the row is not written. The id > 0 check
            // therefore skips both the notification and the missed call counting on failure.
            long id = db.insert("log", null, values);
            if (id > 0) {
                context.getContentResolver().notifyChange(LOG_URI, null);
                // A type of 2 marks a missed call, which is the value getLastMissedCallNumber
                // filters on. The counter is raised and broadcast only while
                // ContactsFragment.isVisible is false.
                if (data.callType == 2) {
                    if (!ContactsFragment.isVisible) {
                        MissedCallCounter.incrementMissedCallCount();
                        MissedCallCounter.broadcastMissedCallCount();
                    }
                }
            }
        } catch (Exception e) {
            // Any failure is printed and swallowed, including one thrown while formatting the
            // number before the insert. In that case no row is written and no notification is
            // sent.
            e.printStackTrace();
        }
    }

    public void updateSmsDeliveryStatus(String callerId, int status) {

        // Maps the incoming status onto the stored deliverystatus. A status of 1 becomes 404, 0
        // becomes 200, and 2 or any other value becomes 100. For example, status 7 is stored as
        // 100.
        int deliveryStatus;
        if (status == 2)
            deliveryStatus = 100;
        else if (status == 1)
            deliveryStatus = 404;
        else if (status == 0)
            deliveryStatus = 200;
        else
            deliveryStatus = 100;

        try {
            ContentValues args = new ContentValues();

            args.put("deliverystatus", deliveryStatus);

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Updates every messages row that carries this callerid. String.valueOf turns a null
            // callerId into the text "null", so a null argument matches only rows whose callerid
            // is literally "null".
            int id = db.update("messages", args, "callerid=?", new String[]{String.valueOf(callerId)});
            // Both URIs are notified only when at least one row changed.
            if (id > 0) {
                context.getContentResolver().notifyChange(SMS_LOG_URI, null);
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public MessageRecord getMessageByCallerId(String callerId) {
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Reads the first messages row with this callerid. It returns its content, number and
            // callerid, or null when there is no row, the cursor is null, or the query throws.
            Cursor c = db.query("messages", null, "callerid=?", new String[]{String.valueOf(callerId)}, null, null, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    MessageRecord message = new MessageRecord();
                    message.messageContent = c.getString(c.getColumnIndex("messagecontent"));
                    message.number = c.getString(c.getColumnIndex("number"));
                    message.callerId = c.getString(c.getColumnIndex("callerid"));
                    c.close();
                    return message;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void insertMessage(Subscriber subscriber) {

        // The duplicate check runs against the messages table, using callerid, number and
        // messagecontent taken from presenceNote, name and lookupKey.
        if (isMessageDuplicate(subscriber))
            return;

        try {
            // Subscriber fields are reused as message fields: name goes to number, lastOnlineTime
            // to date, status to notification, lookupKey to messagecontent, presenceState to
            // messagetype, presenceNote to callerid and priority to deliverystatus.
            ContentValues values = new ContentValues();
            values.put("number", subscriber.name);
            values.put("date", subscriber.lastOnlineTime);
            values.put("notification", subscriber.status);
            values.put("messagecontent", subscriber.lookupKey);
            values.put("messagetype", subscriber.presenceState);
            values.put("callerid", subscriber.presenceNote);
            values.put("deliverystatus", subscriber.priority);
            // received records when this row was stored, while date is the time the caller
            // supplied. getMessagesByNumber sorts on received.
            values.put("received", System.currentTimeMillis());

            // is_deletable is written only when rank is 0. Any other rank leaves the column at the
            // table's default. canDeleteMessages counts the rows that have 0 here.
            if (subscriber.rank == 0)
                values.put("is_deletable", subscriber.rank);
            // filepath is set only for a non-empty imageHash. A null or empty hash leaves the
            // column unset.
            if (!TextUtils.isEmpty(subscriber.imageHash))
                values.put("filepath", subscriber.imageHash);

            // replace runs INSERT OR REPLACE. A row that conflicts on a unique constraint is
            // removed and this one is inserted in its place.
            long id = dbHelper.getWritableDatabase().replace("messages", null, values);

            Log.d("message inserted", "" + id);

            // All three URIs are notified without checking the replace result, so observers hear
            // about the change even when replace returned -1.
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches subscribers from database
     * @return cursor with subscribers ordered by presence state and name
     */
    public Cursor getSubscribers() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns one row per subscriber. Rows are sorted by presencestate ascending, then by
            // name ignoring case, so lower presence values come first.
            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber ORDER BY presencestate ASC, name COLLATE NOCASE ASC";

            cursor = db.rawQuery(sql, null);

            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null comes back when the query throws. Otherwise the caller owns the returned cursor and
        // must close it.
        return cursor;
    }

    /**
     * Searches for subscribers from database
     * @param filter text that used for filtering subscribes
     * @return cursor with subscribers that matches filter value
     */
    public Cursor searchSubscribers(String filter) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Both LIKE arguments wrap the filter in % on each side, so it matches any part of the
            // number or the name. A % or _ inside the filter still acts as a wildcard.
            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote, subscriberimagehash from subscriber where subscriber.number like ? OR subscriber.name like ? ORDER BY presencestate ASC, name COLLATE NOCASE ASC";

            // Java string concatenation turns a null filter into "%null%", so a null filter
            // matches only text that contains "null".
            cursor = db.rawQuery(sql, new String[]{"%" + filter + "%", "%" + filter + "%"});

            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns all subscriber lookups
     * @return cursor contains subscriber information
     */
    public Cursor getSubscriberLookups() {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Reads the rows that createSubscriber adds to subscriber_lookup_table: one number per
            // contact lookup key.
            String sql = "SELECT _id,  number,  lookup_key from subscriber_lookup_table";

            cursor = db.rawQuery(sql, null);

            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public void refreshSubscriberContacts() {
        // Walks every subscriber and refreshes its name, lookup key and _id from the phone
        // contacts, matching on the subscriber's stored number.
        Cursor cursor = getSubscribers();
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String number = cursor.getString(cursor.getColumnIndex("number"));
                    String name = cursor.getString(cursor.getColumnIndex("name"));
                    String actualName = ContactInfoUtil.getDisplayName(context, number);
                    if (name != null) {
                        name.equalsIgnoreCase(actualName);
                    }
                    try {
                        ContentValues values = new ContentValues();
                        // The subscriber's _id is overwritten with the id of the matching phone
                        // contact, so the _id column follows the contact rather than the insertion
                        // order.
                        values.put("_id", ContactInfoUtil.getContactId(context, number));
                        String displayName = ContactInfoUtil.getDisplayName(context, number);
                        // A number with no contact name is stored with an empty name rather than
                        // null.
                        if (displayName == null) {
                            displayName = "";
                        }
                        values.put("name", displayName);
                        values.put("lookup_key", ContactInfoUtil.getLookupKey(context, number));
                        SQLiteDatabase db = dbHelper.getWritableDatabase();
                        db.update("subscriber", values, "number=?", new String[]{String.valueOf(number)});
                        // The notifications go out once per subscriber row inside the loop, not
                        // once at the end.
                        context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
                        context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);

                    } catch (Exception e) {
                        // A failure on one subscriber is printed and the loop goes on with the
                        // next row.
                        e.printStackTrace();
                    }
                } while (cursor.moveToNext());
            }
        }
    }

    public ArrayList<String> getSubscriberNumbers() {
        ArrayList<String> subscribersList = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            // Returns every stored subscriber number in table order. The list is empty when there
            // are no rows or when the query fails.
            db = dbHelper.getWritableDatabase();
            String selectQuery = "SELECT _id, number from subscriber";
            cursor = db.rawQuery(selectQuery, null);

            if (cursor.getCount() > 0 && cursor.moveToFirst()) {
                do {
                    // Index 1 is the number column, because the query selects _id first and number
                    // second.
                    String subscriberNumber = cursor.getString(1);
                    subscribersList.add(subscriberNumber);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", "getSubsciberNumbers: " + e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return subscribersList;
    }

    /**
     * Creates new subscriber in the database
     * @param number number of subscriber
     * @return true, if operation finished successfully
     */
    public boolean createSubscriber(String number) {
        try {
            // When PhoneNumberFormatter.isEnabled() returns false, CommonDataLoaderService is
            // started before anything is written.
            if (!PhoneNumberFormatter.isEnabled()) {
                Intent intent = new Intent(context, CommonDataLoaderService.class);
                context.startService(intent);
            }

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // PhoneLookup.CONTENT_FILTER_URI with the encoded number returns every phone contact
            // whose number matches this one. Each match may add a lookup row.
            Uri contactUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            String[] projection = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.LOOKUP_KEY};

            Cursor lookupCursor = context.getContentResolver().query(contactUri, projection, null, null, null);
            if (lookupCursor != null) {
                if (lookupCursor.moveToFirst()) {
                    do {
                        try {
                            String lookupKey = lookupCursor.getString(lookupCursor.getColumnIndex(ContactsContract.PhoneLookup.LOOKUP_KEY));
                            //Create Subscriber Lookup Here
                            if (!hasSubscriberLookup(lookupKey)) {
                                // A lookup row is added only when its key is not already in the
                                // table. If several numbers resolve to one contact, the first
                                // number stored keeps that key.
                                ContentValues values = new ContentValues();
                                values.put("number", number);
                                values.put("lookup_key", lookupKey);
                                db.insert("subscriber_lookup_table", null, values);
                                context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
                                Log.i("datahelper", "createSubscriberLookup subsciber added " + number);
                            }
                        } catch (Exception e) {
                            // A failure on one lookup row is printed and the next contact match is
                            // tried.
                            e.printStackTrace();
                        }
                    } while (lookupCursor.moveToNext());
                }
            }
            if (lookupCursor != null)
                lookupCursor.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        // The existence check runs after the lookup rows are written. A number that is already a
        // subscriber therefore returns false, but any new lookup rows stay. isSubscriber compares
        // the normalized form of the number.
        if (isSubscriber(number))
            return false;

        try {
            ContentValues values = new ContentValues();
            values.put("number", number);
            // As in refreshSubscriberContacts, _id comes from the matching phone contact and the
            // name falls back to an empty string.
            values.put("_id", ContactInfoUtil.getContactId(context, number));
            String actualName = ContactInfoUtil.getDisplayName(context, number);
            if (actualName == null) {
                actualName = "";
            }
            values.put("name", actualName);
            // presencenote starts as a single space rather than null.
            values.put("presencenote", " ");
            values.put("lookup_key", ContactInfoUtil.getLookupKey(context, number));

            SQLiteDatabase db = dbHelper.getWritableDatabase();
            long id = db.insert("subscriber", null, values);

            // true is returned whenever no exception occurs, even when insert returned -1. Only
            // the notifications depend on a positive row id.
            if (id > 0) {
                context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
                context.getContentResolver().notifyChange(CONTACTS_URI, null);
            }
            Log.i("datahelper", "subsciber added " + number);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", "createSubscriber: " + e.getMessage());
            return false;
        }
    }

    public void createGroup(String groupID, String groupName, String number,
                            String creatorNumber, int creator, String groupType) {
        Log.v("mLatitude", "createGroup");
        // An empty name is replaced with "Group". This check runs before the try, so a null
        // groupName throws NullPointerException to the caller.
        if (groupName.length() == 0) {
            groupName = "Group";
        }
        try {
            ContentValues values = new ContentValues();
            // number holds the group's member numbers in one text value. getGroupNumbers later
            // splits it on ';'.
            values.put("number", number);
            values.put("groupid", groupID);
            values.put("groupname", groupName);
            values.put("creator", creator);
            // member starts as 1. removeGroupMember sets it to 0, and getGroupMemberCount reads it
            // back.
            values.put("member", 1);
            if (!TextUtils.isEmpty(creatorNumber))
                values.put("creator_number", creatorNumber);
            if (groupType != null && groupType.length() > 0) {
                values.put("group_type", groupType);
            }
            // replace runs INSERT OR REPLACE, so creating a group that conflicts with an existing
            // row on a unique constraint overwrites that row.
            dbHelper.getWritableDatabase().replace("group_table", null, values);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
            Log.i("datahelper", "group added " + groupName);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean hasSubscriberLookup(String lookupKey) {
        Cursor lookupCursor = null;
        try {
            String[] projection = new String[]{"lookup_key"};
            String selection = "lookup_key =?";
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            // Returns true when any row already has this lookup key. It returns false when none
            // does or when the query throws.
            lookupCursor = db.query("subscriber_lookup_table", projection, selection, new String[]{String.valueOf(lookupKey)}, null, null, null);
            if (lookupCursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (lookupCursor != null)
                lookupCursor.close();
        }
        return false;
    }

    public void insertSystemMessage(String key, String to, String msg) {
        // A system message is stored in group_messages with "system" as its number, the target
        // group as groupid, the text as content and its own key (the Call-ID of the group request
        // that made it) as callerid, so that no line replaces another. It uses messagetype 2,
        // which deleteGroupMessagesExceptSystem keeps and getLastSystemMessageDate reads.
        Subscriber system = new Subscriber();
        // status 0 becomes notification 0, so the system line adds nothing to the unread sums in
        // getCombinedMessageLogs and getUnseenMessageCount.
        system.name = "system";
        system.number = to;
        system.presenceState = 2;
        system.lastOnlineTime = System.currentTimeMillis();
        system.lookupKey = msg;
        system.presenceNote = key;
        system.status = 0;
        // The row goes through insertGroupMessage, including its duplicate check. That check looks
        // in the messages table, not in group_messages.
        insertGroupMessage(system);
    }

    public void removeGroupMember(String groupId) {
        SQLiteDatabase db = null;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            // Clears the member flag on every group_table row with this groupid.
            // getGroupMemberCount returns 0 for the group afterwards.
            values.put("member", 0);

            // Opens its own handle on the database file instead of using dbHelper, and closes only
            // that handle in finally.
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            db.update("group_table", values, "groupid = ?", new String[]{groupId});

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    public int updateGroupMember(String groupId, String numbers) {
        SQLiteDatabase db = null;
        int affectedRow = 0;
        try {
            ContentValues values = new ContentValues();
            values.put("groupid", groupId);
            // Overwrites the whole stored member list with the given text, which getGroupNumbers
            // splits on ';'. The method returns the number of rows changed, and 0 on error or for
            // an unknown group.
            values.put("number", numbers);

            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            affectedRow = db.update("group_table", values, "groupid = ?", new String[]{groupId});

            // Both URIs are notified even when no row matched.
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        return affectedRow;
    }

    public String getGroupName(String id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns the groupname of the first matching row, or null when the group has no row.
            cursor = db.rawQuery("SELECT groupname FROM group_table where groupid = ?", new String[]{String.valueOf(id)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count > 0) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /*
     * Returns 1 when the group has no row.
     */
    public int getGroupCreator(String id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT creator FROM group_table where groupid = ?", new String[]{String.valueOf(id)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count == 0) {
                return 1;
            }
            // Returns the creator column of the first matching row. The value is 0 when the query
            // throws.
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    public int getGroupMemberCount(String id) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns the member column of the first matching row, or 0 when there is none. In
            // this class that column is only ever written as 1 by createGroup or 0 by
            // removeGroupMember.
            cursor = db.rawQuery("SELECT member FROM group_table where groupid = ?", new String[]{String.valueOf(id)});
            int count = 0;
            if (cursor != null) {
                count = cursor.getCount();
            }
            cursor.moveToFirst();
            if (count == 0) {
                return 0;
            }
            return cursor.getInt(0);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /*
     * Group numbers are stored separated by ';'.
     */
    public String[] getGroupNumbers(String id) {
        Cursor cursor = null;
        String[] numbers = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery("SELECT number FROM group_table where groupid = ?", new String[]{String.valueOf(id)});
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();

                // Splits the stored text on ';'. For example "a;b;c" gives three entries and
                // "a;b;" gives two, because String.split drops trailing empty strings. A null
                // column throws inside the try, and the method returns null.
                numbers = cursor.getString(0).split(";");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return numbers;
    }

    public void insertGroupMessage(Subscriber subscriber) {

        // Duplicate detection queries the messages table with the same callerid, number and
        // content fields, not group_messages.
        if (isMessageDuplicate(subscriber))
            return;

        try {
            ContentValues values = new ContentValues();
            values.put("number", subscriber.name);
            values.put("date", subscriber.lastOnlineTime);
            values.put("notification", subscriber.status);
            values.put("messagecontent", subscriber.lookupKey);
            values.put("messagetype", subscriber.presenceState);
            // Uses the same field mapping as insertMessage, except that Subscriber.number carries
            // the group id. There is no is_deletable handling.
            values.put("groupid", subscriber.number);
            values.put("callerid", subscriber.presenceNote);
            values.put("deliverystatus", subscriber.priority);
            values.put("received", System.currentTimeMillis());

            if (!TextUtils.isEmpty(subscriber.imageHash))
                values.put("filepath", subscriber.imageHash);

            long id = dbHelper.getWritableDatabase().replace("group_messages", null, values);

            Log.d("message inserted", "" + id);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @return latest message per number and per group, newest first
     */
    public Cursor getCombinedMessageLogs() {
        Cursor cursor = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String whereClause = "";
            // Unless the "integratewithsms" preference is true, rows with messagetype 4 are left
            // out of the one-to-one part. The group part is never filtered by type.
            if (!settings.getBoolean("integratewithsms", false)) {
                whereClause = "where messagetype != 4";
            }
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Each arm collapses to one row per number or per group. unread_count sums
            // notification and message_count counts non-null contents. For example, three messages
            // with notification 1, 1 and 0 give unread_count 2 and message_count 3. The null
            // groupid marks the one-to-one rows. ORDER BY sorts the combined UNION by date, newest
            // first.
            String sql = "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, deliverystatus, " +
                    "Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count " +
                    "FROM messages " + whereClause + " GROUP BY number HAVING messages.date = max(messages.date) " +
                    "UNION " +
                    "SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, deliverystatus, " +
                    "Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count " +
                    "FROM group_messages GROUP BY groupid HAVING group_messages.date = max(group_messages.date) " +
                    "ORDER BY date DESC";
            Log.d("DataHelper", "getCombinedMessageLogs: Query: " + sql);
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Null comes back on a query error. Otherwise the caller owns the cursor and must
            // close it.
            return cursor;
        }
        if (cursor != null && !cursor.isClosed()) {
            Log.v("DataHelper", "Combined messages count: " + cursor.getCount());
        }
        return cursor;
    }

    public String getUnseenMessageCount() {
        Cursor cursor = null;
        String unseenMessageCount = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String whereClause = "";
            if (!settings.getBoolean("integratewithsms", false)) {
                whereClause = "where messagetype != 4";
            }
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // UNION ALL keeps repeated notification values, so every row counts. For example,
            // messages with 1, 1 and 0 plus one group row with 1 give "3". SUM over no rows yields
            // SQL NULL, so empty tables give a null String.
            String sql = "SELECT SUM(notification) as unseen_message_count" +
                    " FROM( SELECT notification FROM messages " + whereClause + " " +
                    "UNION ALL " +
                    "SELECT notification FROM group_messages" +
                    ")";
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
            return unseenMessageCount;
        }
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                unseenMessageCount = cursor.getString(cursor.getColumnIndex("unseen_message_count"));
                cursor.close();
            }
        }
        return unseenMessageCount;
    }

    public Cursor searchImsSmsAndGroupMessages(String filter) {

        Cursor cursor = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String whereClause = "";
            if (!settings.getBoolean("integratewithsms", false)) {
                // The clause starts with " and" because it is appended after the parenthesised
                // WHERE condition in the messages arm.
                whereClause = " and messagetype != 4";
            }

            // This has the same per-number and per-group aggregation as getCombinedMessageLogs,
            // but each arm first keeps only rows whose number or content contains the filter.
            // There is no ORDER BY, so rows come back in whatever order SQLite produces.
            String sql = "SELECT Max(_id) as _id, null as groupid, number, messagecontent, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count "
                    + "FROM  messages WHERE (number like ? OR messagecontent like ?)" + whereClause + " GROUP BY number HAVING messages.date = max(messages.date) "
                    + "UNION SELECT Max(_id) as _id, groupid, number, messagecontent, messagetype, deliverystatus, Max(date) as date, SUM(notification) as unread_count, COUNT(messagecontent) as message_count "
                    + "FROM group_messages WHERE (number like ? OR messagecontent like ?) GROUP BY groupid HAVING group_messages.date = max(group_messages.date)";
            Log.i("DataHelper", "SearchImsSmsAndGroupMessages query: " + sql);
            String pattern = "%" + filter + "%";
            SQLiteDatabase db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // One pattern is bound four times, two for each arm of the UNION, in placeholder
            // order.
            cursor = db.rawQuery(sql, new String[]{pattern, pattern, pattern, pattern});

            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getGroupMessages(String groupId, int limit)
    {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The inner query takes the newest limit rows by date, and the outer query puts them
            // oldest first by received. For example, limit 20 on 50 rows returns the 20 newest.
            // limit is concatenated as an int, and SQLite treats a negative LIMIT as no limit.
            String sql = "select * from (select * from group_messages where groupid=? order by date desc limit "+ limit +") as t order by received asc";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(groupId)});
            if(cursor == null)
                return cursor;
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /** The number of the newest missed call (log type 2), or null when there is none. */
    public String getLastMissedCallNumber() {
        // Exceptions are not caught here, so a database error reaches the caller. The finally
        // block still closes the cursor.
        Cursor cursor = dbHelper.getReadableDatabase().query("log", new String[]{"number"}, "type = ?", new String[]{"2"}, null, null, "date desc", "1");
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    public String getLastCallNumber() {
        // An empty string is the fallback when the log has no rows.
        final String LAST_DIALED_NUMBER = "";
        String number = "";
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try
        {
            db = dbHelper.getWritableDatabase();
            // The "limit 1" clause rides inside the orderBy argument, so it is appended to the SQL
            // after ORDER BY date desc and only the newest log row is read.
            cursor = db.query(
                    "log",
                    new String[]{"number"},
                    null,
                    null,
                    null,
                    null,
                    "date desc limit 1");

            if (cursor == null) {
                return LAST_DIALED_NUMBER;
            }
            if (cursor.getCount() <= 0) {
                return LAST_DIALED_NUMBER;
            }

            if (cursor.moveToFirst()) {
                number = cursor.getString(0);
                return number;
            }
        }
        finally
        {
            if (cursor != null)
                cursor.close();

        }
        // There is no catch block, so query errors propagate to the caller after the finally block
        // closes the cursor.
        return LAST_DIALED_NUMBER;
    }

    private boolean isMessageDuplicate(Subscriber subscriber) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"_id"};
            // Used by insertMessage, insertGroupMessage and insertFileMessage. A row is treated as
            // a duplicate when callerid, number and messagecontent all match exactly.
            String selection = "callerid =? and number =? and messagecontent =?";
            // String.valueOf turns null fields into "null", so a null field matches only stored
            // text "null". The method returns false when the query throws.
            String[] selectionArgs = new String[]{String.valueOf(subscriber.presenceNote),
                    String.valueOf(subscriber.name), String.valueOf(subscriber.lookupKey)};

            cursor = db.query("messages", projection, selection, selectionArgs, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean isMessageExists(long time, String number, String message) {

        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[] { "_id" };
            // time is concatenated into the selection as a number literal, while number and
            // message are bound. Only an exact date match counts.
            String selection = "date = " + time + " and number = ? and messagecontent = ?";

            cursor = db.query("messages", projection, selection, new String[] { number, message }, null, null, null);
            if (cursor.getCount() > 0)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Checks if phone belongs to app subscriber with the matching contact lookup key
     * @param phone - phone number
     * @return true if the number is a subscriber and false otherwise
     */
    public boolean isSubscribedContact(String phone) {
        Cursor cursor = null;
        // The lookup key is resolved from the normalized number, for example "+15550100" becomes
        // "15550100".
        String lookup = ContactInfoUtil.getLookupKey(context, normalizeNumber(phone));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"_id"};
            String selection = "lookup_key =? and number like ?";

            // Two conditions must hold: lookup_key equals the contact's key, and the stored number
            // ends with the normalized phone. For example "15550100" matches stored "15550100" and
            // "115550100". A null lookup key is bound as the text "null".
            cursor = db.query("subscriber", projection, selection,
                    new String[]{String.valueOf(lookup), "%" + normalizeNumber(phone)}, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean hasSubscriberNumber(String phone) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"_id"};
            String selection = "number like ?";

            // A suffix-only match with no lookup key condition. Any subscriber number ending with
            // the normalized phone counts.
            cursor = db.query("subscriber", projection, selection, new String[]{"%" + normalizeNumber(phone)}, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean isSubscriberInContacts(String phone) {
        Cursor cursor = null;
        String lookup = ContactInfoUtil.getLookupKey(context, normalizeNumber(phone));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"_id"};
            String selection = "lookup_key =? and number like ?";

            // Runs the same lookup key plus suffix query as isSubscribedContact and gives the same
            // result.
            cursor = db.query("subscriber", projection, selection,
                    new String[]{String.valueOf(lookup), "%" + normalizeNumber(phone)}, null, null, null);
            if (cursor.getCount() > 0)
                return true;

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * Checks if phone number belongs to app subscriber
     * @param number - phone number
     * @param countryCode - country code used to format the number
     * @return true if the number or its formatted form is a subscriber
     */
    public boolean isNumberSubscribed(String number, int countryCode) {
        Cursor cursor = null;
        String sql = "SELECT * FROM subscriber WHERE number = ? OR number = ?";
        // Formatting happens outside the try, so an exception from PhoneNumberFormatter reaches
        // the caller. The query matches the raw or the formatted number exactly.
        String[] selectionArgs = new String[]{String.valueOf(number),
                String.valueOf(PhoneNumberFormatter.formatNumber(number, countryCode))};
        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.rawQuery(sql, selectionArgs);
            // moveToFirst already fails on an empty cursor, so the count check adds nothing to the
            // result.
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Returns app subscriber number
     * @param phone - phone number
     * @return subscriber number from database, or the normalized number when none matches
     */
    public String getSubscriberNumber(String phone) {
        Cursor cursor = null;
        String result = null;
        // The lookup key comes from the normalized phone, but the LIKE pattern below is built from
        // phone as passed in.
        String lookup = ContactInfoUtil.getLookupKey(context, normalizeNumber(phone));
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"_id", "number"};
            String selection = "lookup_key =? and number like ?";
            cursor = db.query("subscriber", projection, selection,
                    new String[]{String.valueOf(lookup), "%" + phone}, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex("number"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // When no subscriber row matches, or the query throws, the normalized phone is returned
        // instead. For example "0044" gives "44".
        if (result == null) {
            result = normalizeNumber(phone);
        }
        return result;
    }

    public boolean hasGroup(String groupId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"groupid"};
            String selection = "groupid =?";

            // Returns true when group_table has any row with this groupid, and false when it has
            // none or the query throws.
            cursor = db.query("group_table", projection, selection, new String[]{String.valueOf(groupId)}, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public boolean isSubscriber(String phone) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String[] projection = new String[]{"_id"};
            String selection = "number =?";

            // An exact match on the normalized number, so "+15550100" and "0015550100" both look
            // for "15550100".
            cursor = db.query("subscriber", projection, selection, new String[]{normalizeNumber(phone)}, null, null, null);
            if (cursor.getCount() > 0) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    public String getSubscriberImageHash(String number) {
        Cursor cursor;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Returns the first matching row's subscriberimagehash. It returns null when there is
            // no row, when the column is null, or when the query throws.
            cursor = db.query("subscriber", new String[]{"subscriberimagehash"}, "number=?", new String[]{String.valueOf(number)}, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        String imageHash = null;
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
            imageHash = cursor.getString(cursor.getColumnIndex("subscriberimagehash"));
        }
        if (cursor != null) {
            cursor.close();
        }
        return imageHash;
    }

    /**
     * Marks every subscriber with presence state 4
     */
    public synchronized void resetSubscribers() {
        // synchronized on the instance, so two resets cannot run at once on the same helper. The
        // "1=1" condition updates every subscriber row.
        long startTime = System.currentTimeMillis();
        Log.i("DataHelper", "in resetSubscriber time:" + System.currentTimeMillis());
        try {
            ContentValues values = new ContentValues();
            values.put("presencestate", 4);
            int rowCount = dbHelper.getWritableDatabase().update("subscriber", values, "1=1", null);
            Log.i("DataHelper", "resetSubscriber. Updated rows: " + rowCount + " time: "
                    + (System.currentTimeMillis() - startTime));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void deleteSubscriber(String number) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // CommonDataLoaderService is started before any rows are deleted.
            context.startService(new Intent(context, CommonDataLoaderService.class));
            // The lookup rows are deleted inside their own try, so a failure there does not stop
            // the subscriber row from being deleted. Only SUBSCRIBER_URI is notified.
            try {
                db.delete("subscriber_lookup_table", "number = ?", new String[]{String.valueOf(number)});
            } catch (Exception e) {
                e.printStackTrace();
            }
            db.delete("subscriber", "number = ?", new String[]{String.valueOf(number)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearMessageNotifications(String number) {
        try {
            ContentValues values = new ContentValues();
            // Zeroing notification for every row of this number sets the number's unread_count in
            // getCombinedMessageLogs to 0.
            values.put("notification", (short) 0);
            dbHelper.getWritableDatabase().update("messages", values, "number=?", new String[]{String.valueOf(number)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void insertSubscribedPackages(ArrayList<PackageInfo> packageInfoArrayList) {
        Log.d("DataHelper", "Creating Subscribed Logs");
        try {
            // Each package is appended as a new row. Nothing here removes earlier rows;
            // clearSubscribedPackages does that. A failure stops the loop, but rows already
            // inserted stay.
            for (int count = 0; count < packageInfoArrayList.size(); count++) {
                PackageInfo packageInfo = packageInfoArrayList.get(count);
                ContentValues values = new ContentValues();
                // PackageInfo fields map to columns exactly as written. getSubscribedPackage and
                // getSubscribedPackages read them back with the reverse mapping.
                values.put("package_id", packageInfo.serial);
                values.put("package_name", packageInfo.name);
                values.put("package_value", packageInfo.type);
                values.put("package_activation_time", packageInfo.validity);
                values.put("package_deactivation_time", packageInfo.amount);
                values.put("group_id", packageInfo.bonus);
                values.put("thumbnail", packageInfo.expiry);
                values.put("valid_till", packageInfo.usage);
                values.put("subtitle", packageInfo.description);
                values.put("unused_balance", packageInfo.quota);
                values.put("available_minutes", packageInfo.remark);
                values.put("package_type", packageInfo.duration);
                values.put("unused_minutes", packageInfo.extra);
                Log.d("DataHelper", "Creating Subscribed Logs: " +
                        "unused_minutes: " + packageInfo.extra);
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                db.insert("subscribed_packages", null, values);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void clearGroupMessageNotifications(String groupId) {
        try {
            ContentValues values = new ContentValues();
            values.put("notification", (short) 0);
            // Zeroes notification for every message of the group, which sets the group's
            // unread_count in the combined log to 0.
            dbHelper.getWritableDatabase().update("group_messages", values, "groupid=?", new String[]{String.valueOf(groupId)});
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateGroupMessageStatus(String callerId, int status) {
        Log.v("fileTransfer", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues values = new ContentValues();
            // The status is stored as given, with no mapping like the one in
            // updateSmsDeliveryStatus. All group_messages rows with this callerid are updated.
            values.put("deliverystatus", status);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("group_messages", values,
                    "callerid=?",
                    new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateMessageStatus(String callerId, int status) {
        Log.v("fileTransfer", "updateGroupMessageDeliveryStatus");
        try {
            ContentValues values = new ContentValues();
            // Same as updateGroupMessageStatus, but for the messages table. Only MESSAGES_URI is
            // notified.
            values.put("deliverystatus", status);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("messages", values,
                    "callerid=?",
                    new String[]{callerId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Searches contacts that belong to subscribers
     * @param filter text for filtering
     * @return cursor with contact information
     */
    public Cursor searchContacts(String filter) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // These conditions test contacts columns, so subscribers with no matching contact drop
            // out even though the join is a LEFT JOIN.
            String whereClause = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND "
                    + "contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
            // Joins each subscriber to the contacts whose processed_number equals the subscriber
            // number. GROUP BY keeps one row per subscriber, and LOCALIZED is Android's
            // locale-aware collation. Only SQLException is caught.
            String query = "SELECT "
                    + "contacts.name AS name, "
                    + "contacts.processed_number AS processed_number, "
                    + "contacts.lookup_key AS lookup_key, "
                    + "contacts.photo_uri AS photo_uri"
                    + " from subscriber LEFT JOIN contacts"
                    + " ON "
                    + "subscriber.number = contacts.processed_number"
                    + whereClause
                    + " GROUP BY subscriber.number"
                    + " ORDER BY contacts.name COLLATE LOCALIZED ASC";

            cursor = db.rawQuery(query, new String[]{"%" + filter + "%", "%" + filter + "%"});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor searchContactsExcluding(String filter, String[] numbers) {
        Cursor cursor = null;
        StringBuilder placeholders = new StringBuilder();
        String parameter = "";
        ArrayList<String> excludedNumbers = new ArrayList<>();
        if (numbers != null && numbers.length > 0) {
            // For three numbers this builds " NOT IN (?,?,?) ". deleteCharAt removes the trailing
            // comma. A null or empty array adds no clause.
            placeholders.append(" NOT IN (");
            for (int i = 0; i < numbers.length; i++) {
                placeholders.append("?,");
                excludedNumbers.add(String.valueOf(numbers[i]));
            }
            placeholders.deleteCharAt((placeholders.length()) - 1);
            placeholders.append(") ");
            parameter = " AND contacts.processed_number" + placeholders.toString();
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND "
                    + "contacts.name IS NOT null AND contacts.lookup_key IS NOT null" + parameter;
            String query = "SELECT "
                    + "contacts.name AS name, "
                    + "contacts.processed_number AS processed_number, "
                    + "contacts.lookup_key AS lookup_key, "
                    + "contacts.photo_uri AS photo_uri"
                    + " from subscriber LEFT JOIN contacts"
                    + " ON subscriber.number = contacts.processed_number"
                    + whereClause
                    + " GROUP BY subscriber.number"
                    + " ORDER BY contacts.name COLLATE LOCALIZED ASC";
            // Arguments must follow placeholder order: the two filter patterns first, then each
            // excluded number in the order of the NOT IN list.
            ArrayList<String> selectionArgs = new ArrayList<>();
            selectionArgs.add("%" + filter + "%");
            selectionArgs.add("%" + filter + "%");
            selectionArgs.addAll(excludedNumbers);
            cursor = db.rawQuery(query, selectionArgs.toArray(new String[0]));
        } catch (SQLException e) {
            e.printStackTrace();
            cursor = null;
        }
        return cursor;
    }

    public Cursor searchNonSubscriberContacts(String filter) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String whereClause = " WHERE (contacts.name LIKE ? OR contacts.number LIKE ?) AND contacts.name IS NOT null AND contacts.lookup_key IS NOT null";
            // Keeps only contacts whose processed_number is not any stored subscriber number,
            // which is the complement of searchContacts.
            String whereNotClause = " AND processed_number NOT IN ( SELECT number from subscriber)";
            String query = "SELECT contacts.name"
                    + " AS name, contacts."
                    + "processed_number AS "
                    + "processed_number, "
                    + "contacts."
                    + "lookup_key AS lookup_key, "
                    + "contacts."
                    + "photo_uri AS photo_uri from "
                    + "contacts"
                    + whereClause + whereNotClause + " ORDER BY "
                    + "contacts."
                    + "name COLLATE LOCALIZED ASC";

            cursor = db.rawQuery(query, new String[]{"%" + filter + "%", "%" + filter + "%"});
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public void deleteGroupMessagesByCaller(String caller) {

        try {
            SQLiteDatabase db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // Deletes every group_messages row with this callerid. Only MESSAGES_URI is notified.
            db.delete("group_messages", "callerid = ?", new String[]{String.valueOf(caller)});

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor getTopCalledNumbers() {
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Returns the ten numbers that appear most often in the log, with their counts, most
            // frequent first. Each _id comes from one of that number's rows.
            String sql = "SELECT _id,  number, count(number) as cnt from log group by number ORDER BY cnt DESC limit 10";

            cursor = db.rawQuery(sql, null);
            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor searchCallLogs(String name) {
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = dbHelper.getWritableDatabase();
            // Each log row is joined to contacts and subscribers on either its raw or its
            // processed number. GROUP BY temp._id folds several matches back into one row per log
            // entry. subscribed_number is null for a number that is not a subscriber.
            String sql = "SELECT * from (SELECT l._id as _id, l.number as number, l.type as type, " +
                    "l.call_type as call_type, is_video_call, call_rate, l.date as date," +
                    " l.duration as duration, c.name as name, " +
                    "c.photo_uri as photo_uri, s.number as subscribed_number, c.lookup_key as lookup_key " +
                    " FROM log l LEFT JOIN contacts c ON (l.number = c.processed_number OR l.processed_number=c.processed_number) " +
                    "LEFT JOIN subscriber s " +
                    "ON s.number = l.number OR s.number = l.processed_number) temp " +
                    "WHERE temp.name LIKE ? OR temp.number LIKE ? " +
                    "GROUP BY temp._id " +
                    "ORDER BY temp.date desc ";

            // The filter is matched against the contact name or the log number, wrapped in % as in
            // the other searches. Results are ordered newest first.
            cursor = db.rawQuery(sql, new String[]{"%" + name + "%", "%" + name + "%"});
            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getSubscribersByNumbers(String[] arrayParams) {
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            StringBuilder placeholders = new StringBuilder();
            String[] selectionArgs = new String[arrayParams.length];
            placeholders.append("(");
            // Each number is bound into the IN list; an empty array gives an empty list.
            for (int i = 0; i < arrayParams.length; i++) {
                placeholders.append(i == 0 ? "?" : ",?");
                selectionArgs[i] = String.valueOf(arrayParams[i]);
            }
            placeholders.append(")");
            // Unlike getSubscribers, this query also returns last_online_time. The name sort is
            // not case-insensitive here.
            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote,last_online_time"
                    + " from subscriber WHERE number IN " + placeholders.toString()
                    + " ORDER BY presencestate ASC, name ASC";

            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getSubscribersExcluding(String[] arrayParams) {
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = dbHelper.getReadableDatabase();
            StringBuilder placeholders = new StringBuilder();
            String[] selectionArgs = new String[arrayParams.length];
            placeholders.append("(");
            // Builds one placeholder per number. For example, three numbers give "(?, ?, ?)" and
            // bind to the three arguments in the same order.
            for (int i = 0; i < arrayParams.length; i++) {
                if (i == 0) {
                    placeholders.append("?");
                } else {
                    placeholders.append(", ?");
                }
                selectionArgs[i] = String.valueOf(arrayParams[i]);
            }
            placeholders.append(")");

            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote"
                    + " from subscriber WHERE number NOT IN " + placeholders.toString()
                    + " ORDER BY presencestate ASC, name ASC";

            cursor = db.rawQuery(sql, selectionArgs);
            if (cursor == null) {
                return cursor;
            }
            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Returns the given numbers' subscriber rows, plus offline placeholder rows for numbers that are not subscribers
     */
    public Cursor getSubscribersMerged(String[] arrayParams) {
        SQLiteDatabase db;
        Cursor cursor = null;
        MatrixCursor mxCursor;
        Cursor subscribers = null;
        try {
            ArrayList<String> unmatchedNumbers = new ArrayList<String>();
            db = dbHelper.getReadableDatabase();
            StringBuilder placeholders = new StringBuilder();
            String[] selectionArgs = new String[arrayParams.length];
            placeholders.append("(");
            for (int i = 0; i < arrayParams.length; i++) {
                // Every requested number starts out unmatched and is crossed off when a subscriber
                // row for it appears.
                unmatchedNumbers.add(arrayParams[i]);
                if (i == 0) {
                    placeholders.append("?");
                } else {
                    placeholders.append(", ?");
                }
                selectionArgs[i] = String.valueOf(arrayParams[i]);
            }
            placeholders.append(")");
            String sql = "SELECT _id,  number, name, lookup_key,  presencestate, presencenote"
                    + " from subscriber WHERE number IN " + placeholders.toString()
                    + " ORDER BY presencestate ASC, name ASC";

            subscribers = db.rawQuery(sql, selectionArgs);

            // The placeholder cursor has an extra leading s_id column, so its columns are not in
            // the same order as the subscriber cursor's.
            mxCursor = new MatrixCursor(new String[] {"s_id", "_id", "number",
                    "name",
                    "lookup_key",
                    "presencestate",
                    "presencenote"});
            // Every placeholder row gets 1001 as both s_id and _id, so placeholder rows share one
            // id.
            int BASEID = 1001;
            if (subscribers != null) {

                if (subscribers.moveToFirst()) {
                    // Each number found in the subscriber table is removed from unmatchedNumbers, so
                    // only numbers with no stored row get a placeholder.
                    do {
                        String number = subscribers.getString(subscribers.getColumnIndex("number"));
                        if (unmatchedNumbers.contains(number)) {
                            unmatchedNumbers.remove(number);
                        }
                    } while (subscribers.moveToNext());
                }
                // Each placeholder has the number as both number and lookup_key, an empty name and
                // presencenote, and presencestate 4.
                for (String param : unmatchedNumbers)
                    mxCursor.addRow(new Object[] { BASEID, BASEID, param, "",
                            param,
                            4, "" });
                // Stored subscriber rows come first, then the placeholders. For example, with
                // input A, B, C where only B is stored, the result is B's row followed by
                // placeholders for A and C.
                cursor = new MergeCursor(new Cursor[]{subscribers, mxCursor});
            } else {

                for (String param : unmatchedNumbers)
                    mxCursor.addRow(new Object[] { BASEID, BASEID, param, "",
                            param,
                            4, "" });
                cursor = new MergeCursor(new Cursor[]{mxCursor});
            }

            // runs the query before the cursor is handed out
            cursor.getCount();
            return cursor;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void deleteMessagesByNumber(String number) {

        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // Deletes the whole conversation with this number, including any rows that
            // canDeleteMessages would report as not deletable.
            db.delete("messages", "number = ?", new String[]{String.valueOf(number)});

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Deletes a group's messages except those of type 2
     */
    public boolean deleteGroupMessagesExceptSystem(String groupId) {

        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Deletes every message of the group except the messagetype 2 rows that
            // insertSystemMessage writes. The method returns true unless a SQLException is thrown.
            db.execSQL("DELETE FROM group_messages WHERE groupid = ?"
                    + " AND messagetype <> 2", new Object[]{String.valueOf(groupId)});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
            result = true;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return result;
    }

    public void deleteGroupMessages(String groupId) {

        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // Deletes every message of the group, including the type 2 system lines.
            db.delete("group_messages", "groupid = ?", new String[]{groupId});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    public void deleteMessagesByCaller(String caller) {

        try {
            SQLiteDatabase db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            // Deletes every messages row with this callerid and notifies both message URIs.
            db.delete("messages", "callerid = ?", new String[]{String.valueOf(caller)});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes call log rows
     * @param id comma separated row ids
     */
    public void deleteCallLogs(String id) {
        // Splits the argument on commas and deletes each id in turn. For example "3,7,12" runs
        // three deletes, then sends one notification. A null argument throws before the try.
        List<String> idList = Arrays.asList(id.split(","));
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            for (int i = 0; i < idList.size(); i++) {
                db.delete("log", "_id = ?", new String[]{idList.get(i)});
            }
            context.getContentResolver().notifyChange(LOG_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    public Cursor getMessagesByNumber(String number) {
        Cursor cursor = null;
        try {
            SharedPreferences settings = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String sql = "";
            // The two statements differ only in the messagetype != 4 filter. Both rename
            // messagecontent and messagetype to content and type, add a constant sms column of 0,
            // and sort by received.
            if (settings.getBoolean("integratewithsms", false)) {
                sql = "SELECT _id , callerid, number, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath FROM messages where number =? ORDER BY received";
            } else {
                sql = "SELECT _id , callerid, number, received, date, messagecontent as content, messagetype as type, deliverystatus, 0 as sms, filepath FROM messages where number =? and messagetype != 4 ORDER BY received";
            }
            SQLiteDatabase db = context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery(sql, new String[]{String.valueOf(number)});

        } catch (Exception e) {
            e.printStackTrace();
            Log.e("DataHelper", e.getMessage());
        }
        return cursor;
    }

    /**
     * Normalizes number
     * @param phone - text representation of number
     * @return number without its leading "+", "00", "011" or "0"
     */
    private static String normalizeNumber(String phone)
    {
        // A null phone becomes an empty string.
        if(phone == null)
        {
            phone = "";
        }
        else
        {
            // Only the first matching prefix is removed, and the order of checks matters: "+4412"
            // gives "4412", "0044" gives "44", "01144" gives "44", "0123" gives "123", and "+0012"
            // gives "0012".
            if(phone.startsWith("+"))
            {
                phone = phone.substring(1);
            }
            else if(phone.startsWith("00"))
            {
                phone = phone.substring(2);
            }
            else if(phone.startsWith("011"))
            {
                phone = phone.substring(3);
            }
            else if(phone.startsWith("0"))
            {
                phone = phone.substring(1);
            }
        }
        return phone;
    }

    public void insertFileMessage(Subscriber subscriber) {

        // Uses the same messages duplicate check as insertMessage.
        if (isMessageDuplicate(subscriber))
            return;

        try {
            ContentValues values = new ContentValues();
            values.put("number", subscriber.name);
            values.put("date", subscriber.lastOnlineTime);
            values.put("notification", subscriber.status);
            values.put("messagecontent", subscriber.lookupKey);
            values.put("messagetype", subscriber.presenceState);
            values.put("callerid", subscriber.presenceNote);
            values.put("deliverystatus", subscriber.priority);
            // Unlike insertMessage, received is the caller's time rather than the insert time. A
            // non-null imageHash, even an empty one, is stored as filepath. is_deletable is not
            // written.
            values.put("received", subscriber.lastOnlineTime);
            if (subscriber.imageHash != null)
                values.put("filepath", subscriber.imageHash);

            long id = dbHelper.getWritableDatabase().replace("messages", null, values);

            Log.d("File Log inserted", "" + id);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateFileMessage(String number, String callerId, int deliveryStatus, String messageContent) {
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", deliveryStatus);
            // messagecontent is overwritten with the given text.
            values.put("messagecontent", messageContent);

            // Updates only the row that matches both the number and the callerid.
            dbHelper.getWritableDatabase().update("messages", values, "number=? and callerid = ?",
                    new String[]{String.valueOf(number), String.valueOf(callerId)});

            Log.d("File Log updated", "Number: " + number + " CallerID: " + callerId + " status: " + deliveryStatus);

            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the row of a file whose receiving failed.
     */
    public void deleteFileMessage(String number, String callerId) {
        try {
            // Deletes only the row that matches both the number and the callerid.
            dbHelper.getWritableDatabase().delete("messages", "number=? and callerid = ?",
                    new String[]{String.valueOf(number), String.valueOf(callerId)});
            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores an outgoing file before it is queued for sending. A file for a group goes to
     * group_messages under its group id, any other file to messages.
     */
    public void insertOutgoingFile(FileMessage file) {
        try {
            ContentValues values = new ContentValues();
            values.put("number", file.number);
            values.put("date", file.time);
            // readFlag is stored as notification, so it feeds the unread sums. There is no
            // duplicate check before the replace.
            values.put("notification", file.readFlag);
            values.put("messagecontent", file.content);
            values.put("messagetype", file.messageType);
            values.put("callerid", file.callId);
            values.put("deliverystatus", file.deliveryStatus);
            values.put("received", System.currentTimeMillis());
            values.put("filepath", file.filePath);
            String table = "messages";
            // A non-empty groupId sends the row to group_messages with its groupid set. A null or
            // empty groupId keeps it in messages.
            if (!TextUtils.isEmpty(file.groupId)) {
                values.put("groupid", file.groupId);
                table = "group_messages";
            }
            dbHelper.getWritableDatabase().replace(table, null, values);

            context.getContentResolver().notifyChange(MESSAGES_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor getFileMessagesByNumber(String number) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Selects this number's rows with deliverystatus 200 and messagetype 1 whose filepath
            // is null or empty.
            String sql = "SELECT * from messages WHERE number = ? AND deliverystatus=200 AND messagetype=1 " +
                    "AND (filepath is null OR filepath = '')";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(number)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor getGroupFileMessages(String groupId) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // The same selection as getFileMessagesByNumber, but over one group's messages.
            String sql = "SELECT * from group_messages WHERE groupid = ? AND deliverystatus=200 AND messagetype=1 " +
                    "AND (filepath is null OR filepath = '')";
            cursor = db.rawQuery(sql, new String[]{String.valueOf(groupId)});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public void markMessageSeen(String callerId) {
        Log.v("mLatitude", "updateMessageSeenStatus");
        try {
            ContentValues values = new ContentValues();
            // Every messages row with this callerid gets deliverystatus 3210 and the current time
            // as seentime. Only MESSAGES_URI is notified, and only when a row changed.
            values.put("deliverystatus", 3210);
            values.put("seentime", System.currentTimeMillis());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rowCount = db.update("messages", values, "callerid = ?", new String[]{callerId});
            if (rowCount > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
            Log.v("DataHelper", "updateMessageSeenStatus: " + callerId + " has been updated to seen");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void markGroupMessageSeen(String callerId) {
        Log.v("mLatitude", "updateGroupMessageSeenStatus");
        try {
            ContentValues values = new ContentValues();
            // The same seen update as markMessageSeen, applied to group_messages.
            values.put("deliverystatus", 3210);
            values.put("seentime", System.currentTimeMillis());
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            int rowCount = db.update("group_messages", values, "callerid = ?", new String[]{callerId});
            if (rowCount > 0) {
                context.getContentResolver().notifyChange(MESSAGES_URI, null);
            }
            Log.v("DataHelper", "updateGroupMessageSeenStatus: " + callerId + " has been updated to seen");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Subscriber getMessageOrGroupByCallerId(String callerId) {
        Subscriber result;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Looks in messages first and falls back to group_messages, so a callerid present in
            // both returns the one-to-one row.
            Cursor cursor = db.query("messages", null,
                    "callerid = ?", new String[]{callerId},
                    null, null, null);
            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                result = new Subscriber();
                result.presenceNote = callerId;
                // Maps the row back onto Subscriber: deliverystatus to priority, messagetype to
                // presenceState, content to lookupKey and date to lastOnlineTime. Number and
                // groupid are not filled.
                result.priority = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                result.presenceState = cursor.getShort(cursor.getColumnIndex("messagetype"));
                result.lookupKey = cursor.getString(cursor.getColumnIndex("messagecontent"));
                result.lastOnlineTime = cursor.getLong(cursor.getColumnIndex("date"));
                cursor.close();
                return result;
            }
            Cursor groupCursor = db.query("group_messages", null,
                    "callerid = ?", new String[]{callerId},
                    null, null, null);
            if (groupCursor != null && groupCursor.getCount() > 0 && groupCursor.moveToFirst()) {
                result = new Subscriber();
                result.presenceNote = callerId;
                result.priority = groupCursor.getShort(groupCursor.getColumnIndex("deliverystatus"));
                result.presenceState = groupCursor.getShort(groupCursor.getColumnIndex("messagetype"));
                result.lookupKey = groupCursor.getString(groupCursor.getColumnIndex("messagecontent"));
                result.lastOnlineTime = groupCursor.getLong(groupCursor.getColumnIndex("date"));
                groupCursor.close();
                return result;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public ArrayList<Subscriber> getUnsentMessages() {
        ArrayList<Subscriber> result = new ArrayList<Subscriber>();

        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // Selects rows with messagetype 0 and deliverystatus -1 from messages first, then from
            // group_messages. All one-to-one rows come before all group rows in the list.
            Cursor cursor = db.query("messages", null,
                    "messagetype = ? and deliverystatus = ?"
                    , new String[]{"0", "-1"}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Subscriber record = new Subscriber();
                        record.presenceNote = cursor.getString(cursor.getColumnIndex("callerid"));
                        record.priority = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                        record.presenceState = cursor.getShort(cursor.getColumnIndex("messagetype"));
                        record.lookupKey = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        record.lastOnlineTime = cursor.getLong(cursor.getColumnIndex("date"));
                        record.name = cursor.getString(cursor.getColumnIndex("number"));
                        // editcount is copied into id. favourite marks the source table: false for
                        // messages rows here, and true for group_messages rows below, where number
                        // also carries the groupid.
                        record.id = cursor.getInt(cursor.getColumnIndex("editcount"));
                        record.favourite = false;
                        result.add(record);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }

            cursor = db.query("group_messages", null,
                    "messagetype = ? and deliverystatus = ?"
                    , new String[]{"0", "-1"}, null, null, null);

            if (cursor != null && cursor.getCount() > 0) {
                if (cursor.moveToFirst()) {
                    do {
                        Subscriber record = new Subscriber();
                        record.presenceNote = cursor.getString(cursor.getColumnIndex("callerid"));
                        record.priority = cursor.getShort(cursor.getColumnIndex("deliverystatus"));
                        record.presenceState = cursor.getShort(cursor.getColumnIndex("messagetype"));
                        record.lookupKey = cursor.getString(cursor.getColumnIndex("messagecontent"));
                        record.lastOnlineTime = cursor.getLong(cursor.getColumnIndex("date"));
                        record.name = cursor.getString(cursor.getColumnIndex("number"));
                        record.id = cursor.getInt(cursor.getColumnIndex("editcount"));
                        record.number = cursor.getString(cursor.getColumnIndex("groupid"));
                        record.favourite = true;
                        result.add(record);
                    } while (cursor.moveToNext());
                }
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the contacts table with the rows of the given phone contacts cursor
     * @param cursor phone contacts cursor, closed when done
     * @return number of rows processed
     */
    public int reloadContactTable(Cursor cursor) {
        int count = 0;
        PreferenceStore.getString("username", "");
        int countryCode = CountryCodeProvider.getCallingCode();
        try {
            long startTime = System.currentTimeMillis();
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // The delete and every insert run in one transaction, so observers see either the old
            // table or the full new one.
            db.beginTransaction();
            db.execSQL("DELETE FROM contacts WHERE 1=1");
            // One compiled statement is reused for every row. clearBindings resets it after each
            // execute.
            SQLiteStatement statement = db.compileStatement("INSERT INTO contacts (number, name, lookup_key, contact_id, photo_uri, is_favourite, processed_number) VALUES (?, ?, ?, ?, ?, ?, ?)");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    try {
                        // These are the column names used by ContactsContract phone data rows:
                        // data1 is the number, lookup the lookup key, and starred the favourite
                        // flag.
                        String number = cursor.getString(cursor.getColumnIndex("data1"));
                        String name = cursor.getString(cursor.getColumnIndex("display_name"));
                        String lookupKey = cursor.getString(cursor.getColumnIndex("lookup"));
                        String contactId = cursor.getString(cursor.getColumnIndex("contact_id"));
                        int starred = cursor.getInt(cursor.getColumnIndex("starred"));
                        Uri photoUri = null;
                        // Above API 10 the stored photo_uri column is used. On older versions the
                        // URI is built from photo_id appended to
                        // ContactsContract.Data.CONTENT_URI.
                        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                            String photo = cursor.getString(cursor.getColumnIndex("photo_uri"));
                            if (photo != null) {
                                photoUri = Uri.parse(photo);
                            }
                        } else {
                            String photoId = cursor.getString(cursor.getColumnIndex("photo_id"));
                            if (photoId != null) {
                                photoUri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI,
                                        Long.parseLong(photoId));
                            }
                        }
                        // bindString throws IllegalArgumentException for a null value. A row with
                        // a null number, name, lookup key or contact id is printed and skipped by
                        // the catch below.
                        statement.bindString(1, number);
                        statement.bindString(2, name);
                        statement.bindString(3, lookupKey);
                        statement.bindString(4, contactId);
                        if (photoUri == null) {
                            statement.bindString(5, "");
                        } else {
                            statement.bindString(5, photoUri.toString());
                        }
                        statement.bindLong(6, starred);
                        // With a positive calling code the number is formatted. Otherwise only
                        // digits are kept, so "+1 (555) 010-0" is stored as "15550100".
                        if (countryCode > 0) {
                            statement.bindString(7, PhoneNumberFormatter.formatNumber(number, countryCode));
                        } else {
                            statement.bindString(7, number.replaceAll("\\D", ""));
                        }
                        statement.execute();
                        statement.clearBindings();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // count goes up for every cursor row, including rows skipped because of a
                    // failed insert.
                    count++;
                } while (cursor.moveToNext());
            }
            Log.i("DataHelper", "reloadContactTable-> Data insertion time: "
                    + (System.currentTimeMillis() - startTime));
            long commitStartTime = System.currentTimeMillis();
            statement.close();
            // Marking the transaction successful before ending it commits the delete and the
            // inserts together.
            db.setTransactionSuccessful();
            db.endTransaction();
            Log.i("DataHelper", "reloadContactTable-> DataBase Commit time: "
                    + (System.currentTimeMillis() - commitStartTime));
            long notifyStartTime = System.currentTimeMillis();
            // After the commit, CommonDataLoaderService is started with RELOAD_COMMON_DATA set to
            // true, and four URIs are notified.
            Intent intent = new Intent(context, CommonDataLoaderService.class);
            intent.putExtra("RELOAD_COMMON_DATA", true);
            context.startService(intent);
            context.getContentResolver().notifyChange(CONTACTS_URI, null);
            context.getContentResolver().notifyChange(LOG_URI, null);
            context.getContentResolver().notifyChange(MESSAGES_HISTORY_URI, null);
            context.getContentResolver().notifyChange(SUBSCRIBER_URI, null);
            Log.i("DataHelper", "reloadContactTable-> DataBase time to notifyChange: "
                    + (System.currentTimeMillis() - notifyStartTime));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The caller's cursor is closed here whether the reload succeeded or not.
            if (cursor != null) {
                cursor.close();
            }
        }
        return count;
    }

    /**
     * @return contacts whose processed number is in the given list, or null when none
     */
    public Cursor getContactsByProcessedNumbers(String[] numbers) {
        StringBuilder builder = new StringBuilder();
        String[] selectionArgs = new String[numbers.length];
        builder.append(" IN (");
        // Builds the IN list. For example, two numbers give " IN (?,? )", with the trailing comma
        // removed by deleteCharAt.
        for (int i = 0; i < numbers.length; i++) {
            builder.append("?");
            builder.append(",");
            selectionArgs[i] = String.valueOf(numbers[i]);
        }
        builder.deleteCharAt(builder.length() - 1);
        String sql = "SELECT * FROM contacts WHERE processed_number " + builder.append(" )").toString()
                + " GROUP BY processed_number";
        Cursor cursor = dbHelper.getReadableDatabase().rawQuery(sql, selectionArgs);
        // A non-null cursor is already positioned on its first row and must be closed by the
        // caller. GROUP BY keeps one row per processed number.
        return !cursor.moveToFirst() ? null : cursor;
    }

    /**
     * @return contacts whose name or processed number contains the filter, or null when none
     */
    public Cursor searchContactsByNameOrNumber(String filter) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String whereClause = " name like ? OR processed_number like ? ";
        // GROUP BY contact_id keeps one row per contact even when several of its numbers match.
        // There is no catch, so query errors reach the caller.
        Cursor cursor = db.rawQuery("SELECT * FROM contacts where" + whereClause
                + " group by contact_id  ORDER BY contacts.name COLLATE LOCALIZED ASC",
                new String[]{"%" + filter + "%", "%" + filter + "%"});
        return !cursor.moveToFirst() ? null : cursor;
    }

    /**
     * @return date of the group's latest message of type 2, or -1 when none
     */
    public long getLastSystemMessageDate(String groupId) {
        long date;
        try {
            // Reads the newest messagetype 2 row of the group, which is the kind of row
            // insertSystemMessage writes.
            Cursor cursor = dbHelper.getReadableDatabase().rawQuery("SELECT date FROM group_messages WHERE groupid=?"
                    + " AND messagetype = 2 ORDER BY date DESC LIMIT 1", new String[]{String.valueOf(groupId)});
            if (cursor.moveToFirst() && cursor.getCount() > 0) {
                date = cursor.getLong(cursor.getColumnIndex("date"));
                cursor.close();
            } else {
                cursor.close();
                // -1 means the group has no such row, or that the query threw a SQLException.
                date = -1L;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            date = -1L;
        }
        return date;
    }

    public PackageInfo getSubscribedPackage(String packageId) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String selection = "package_id=?";
        String[] selectionArgs = {packageId};
        String[] projection = {
                "_id",
                "package_id",
                "package_name",
                "package_value",
                "package_activation_time",
                "package_deactivation_time",
                "group_id",
                "thumbnail",
                "valid_till",
                "subtitle",
                "unused_balance",
                "available_minutes",
                "package_type",
                "unused_minutes",
        };

        try {
            db = dbHelper.getWritableDatabase();
            // Reads rows with this package_id. Only the first is mapped, using the reverse of
            // insertSubscribedPackages' field mapping. null comes back when there is none.
            cursor = db.query("subscribed_packages",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
            if (cursor != null)
                cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        PackageInfo packageInfo = null;
        if (cursor != null && cursor.moveToFirst()) {
            packageInfo = new PackageInfo();
            packageInfo.serial = cursor.getString(cursor.getColumnIndex("package_id"));
            packageInfo.name = cursor.getString(cursor.getColumnIndex("package_name"));
            packageInfo.type = cursor.getString(cursor.getColumnIndex("package_value"));
            packageInfo.validity = cursor.getString(cursor.getColumnIndex("package_activation_time"));
            packageInfo.amount = cursor.getString(cursor.getColumnIndex("package_deactivation_time"));
            packageInfo.bonus = cursor.getString(cursor.getColumnIndex("group_id"));
            packageInfo.expiry = cursor.getString(cursor.getColumnIndex("thumbnail"));
            packageInfo.usage = cursor.getString(cursor.getColumnIndex("valid_till"));
            packageInfo.description = cursor.getString(cursor.getColumnIndex("subtitle"));
            packageInfo.quota = cursor.getString(cursor.getColumnIndex("unused_balance"));
            packageInfo.remark = cursor.getString(cursor.getColumnIndex("available_minutes"));
            packageInfo.duration = cursor.getString(cursor.getColumnIndex("package_type"));
            packageInfo.extra = cursor.getString(cursor.getColumnIndex("unused_minutes"));
            cursor.close();
        }
        return packageInfo;
    }

    public ArrayList<PackageInfo> getSubscribedPackages() {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        // "1=1" selects every row. The list is empty when the table has no rows or the query
        // fails.
        String selection = "1=1";
        String[] selectionArgs = null;
        String[] projection = {
                "_id",
                "package_id",
                "package_name",
                "package_value",
                "package_activation_time",
                "package_deactivation_time",
                "group_id",
                "thumbnail",
                "valid_till",
                "subtitle",
                "unused_balance",
                "available_minutes",
                "package_type",
                "unused_minutes",
        };

        try {
            db = dbHelper.getWritableDatabase();
            cursor = db.query("subscribed_packages",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null);
            if (cursor != null)
                cursor.getCount();
        } catch (Exception e) {
            e.printStackTrace();
            cursor = null;
        }
        ArrayList<PackageInfo> packageInfoArrayList = new ArrayList<>();
        if (cursor != null && cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    PackageInfo packageInfo = new PackageInfo();
                    packageInfo.serial = cursor.getString(cursor.getColumnIndex("package_id"));
                    packageInfo.name = cursor.getString(cursor.getColumnIndex("package_name"));
                    packageInfo.type = cursor.getString(cursor.getColumnIndex("package_value"));
                    packageInfo.validity = cursor.getString(cursor.getColumnIndex("package_activation_time"));
                    packageInfo.amount = cursor.getString(cursor.getColumnIndex("package_deactivation_time"));
                    packageInfo.bonus = cursor.getString(cursor.getColumnIndex("group_id"));
                    packageInfo.expiry = cursor.getString(cursor.getColumnIndex("thumbnail"));
                    packageInfo.usage = cursor.getString(cursor.getColumnIndex("valid_till"));
                    packageInfo.description = cursor.getString(cursor.getColumnIndex("subtitle"));
                    packageInfo.quota = cursor.getString(cursor.getColumnIndex("unused_balance"));
                    packageInfo.remark = cursor.getString(cursor.getColumnIndex("available_minutes"));
                    packageInfo.duration = cursor.getString(cursor.getColumnIndex("package_type"));
                    packageInfo.extra = cursor.getString(cursor.getColumnIndex("unused_minutes"));
                    packageInfoArrayList.add(packageInfo);
                } while (cursor.moveToNext());
            }
            cursor.close();
        }
        return packageInfoArrayList;
    }

    public void clearSubscribedPackages() {
        Log.d("DataHelper", "Deleting Subscribed Logs");
        // A null where clause deletes every row. There is no catch and no notification.
        dbHelper.getWritableDatabase().delete("subscribed_packages", null, null);
    }

    /* Checks whether at least five calls of type 0 lasted longer than 45 seconds */
    public boolean hasEnoughLongCalls() {
        //seconds in exact 45s to ms ==> 45*1000 = 45,000
        Cursor cursor = null;
        final int normalCallType = 0;
        final int eligibleCallCount = 5;
        final long callDuration = 45000;
        boolean result = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Counts log rows of type 0 whose duration is strictly greater than 45000. A call of
            // exactly 45000 does not count.
            String sql = "SELECT count(*) as cnt from log where " +
                    "duration > " + callDuration + " and type = " + normalCallType;
            cursor = db.rawQuery(sql, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("cnt"));
            // For example, five qualifying calls give true and four give false. The result is also
            // false when the query fails.
            result = count >= eligibleCallCount ? true : false;
            cursor.close();
        }
        return result;
    }

    /* Returns false when the number has any message marked as not deletable */
    public boolean canDeleteMessages(String subscriberNumber) {
        Cursor cursor = null;
        boolean result = true;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Counts this number's rows with is_deletable 0, which insertMessage writes when rank
            // is 0.
            String sql = "SELECT count(*) as cnt from messages where " +
                    "is_deletable = 0 and " +
                    "number=?";
            cursor = db.rawQuery(sql, new String[]{subscriberNumber});
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (cursor != null && cursor.moveToFirst()) {
            int count = cursor.getInt(cursor.getColumnIndex("cnt"));
            // true when no such row exists. It is also true when the query fails, because result
            // starts as true.
            result = count <= 0 ? true : false;
            cursor.close();
        }
        return result;
    }
}
