/*
 * Stores incoming SMS in the app's messages table. The PDUs of one broadcast are joined into a
 * single body, with the sender and timestamp taken from the first part. A message already stored
 * with the same timestamp, sender and body is skipped. The row is written with
 * SQLiteDatabase.replace through DataHelper, and three DataHelper URIs are notified so observers
 * of messages, subscribers and message history reload.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.telephony.SmsMessage;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.ims.ChatConfig;

public class SMSReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            String processedNumber;
            DataHelper mDataHelper = DataHelper.getInstance(context);
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                // One byte array per SMS part; a long message arrives as several parts in one
                // broadcast.
                Object[] pdus = (Object[]) intent.getExtras().get("pdus");

                SmsMessage[] msgs = new SmsMessage[pdus.length];

                for (int i = 0; i < msgs.length; i++) {
                    msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
                }

                String senderNumber = msgs[0].getDisplayOriginatingAddress();
                int isNewMsg = 1;
                // Messages from the number whose chat is open on screen are stored with
                // notification = 0 rather than 1.
                if (ChatConfig.ownChatEnabled && senderNumber != null && senderNumber.replaceAll("[+]", "").equalsIgnoreCase(ChatConfig.ownNumber)) {
                    isNewMsg = 0;
                }
                // The display address serves only the open-chat check; the stored number comes
                // from getOriginatingAddress.
                String number = msgs[0].getOriginatingAddress();
                long dateTime = msgs[0].getTimestampMillis();

                StringBuffer messageBodyBuffer = new StringBuffer();

                for (SmsMessage msg : msgs) {
                    messageBodyBuffer.append(msg.getDisplayMessageBody());
                }

                // Example: "+971501234567" is stored as "971501234567", and a null address becomes
                // the literal "Unknown Number".
                processedNumber = number != null ? number.replaceAll("[+]", "")
                        : "Unknown Number";

                // A message with the same timestamp, sender and full body is stored only once. The
                // sender is compared in its stored form, without "+".
                if (mDataHelper.isMessageExists(dateTime, processedNumber, messageBodyBuffer.toString()))
                    return;

                try {

                    ContentValues values = new ContentValues();
                    values.put("number", processedNumber);
                    values.put("date", dateTime);
                    values.put("notification", isNewMsg);

                    // Built the same way as messageBodyBuffer, so the stored body equals the one
                    // checked for duplicates.
                    StringBuffer messageBodyBuffer1 = new StringBuffer();

                    for (SmsMessage msg : msgs) {
                        messageBodyBuffer1.append(msg.getDisplayMessageBody());
                    }

                    values.put("messagecontent", messageBodyBuffer1.toString());
                    values.put("messagetype", (short) 4);
                    // The raw address, with any "+", followed by the current time in milliseconds;
                    // a null address gives a value starting with "null".
                    values.put("callerid", number + System.currentTimeMillis());
                    values.put("deliverystatus", (short) 200);
                    values.put("received", System.currentTimeMillis());

                    SQLiteDatabase db = mDataHelper.dbHelper.getWritableDatabase();
                    // replace inserts the row, or overwrites a row that clashes on a unique key.
                    // It returns the new row id, or -1 on failure, which is only logged.
                    long inserted = db.replace("messages", null, values);
                    Log.d("message inserted", "" + inserted);
                    mDataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                    mDataHelper.context.getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
                    mDataHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_HISTORY_URI, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A missing action or "pdus" extra ends up here, and the message is dropped.
            e.printStackTrace();
        }
    }
}
