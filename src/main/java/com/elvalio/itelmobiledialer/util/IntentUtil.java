/*
 * Builds Intents and broadcasts them in-process through LocalBroadcastManager to request dialer
 * actions such as calls, messages, group changes, registration and exit. Most requests share the
 * action com.elvalio.itelmobiledialer.dialerguiintent and differ only in which extra key they set,
 * often with an empty string as a bare flag; two methods use other actions. The outer static
 * methods take a Context to get the manager, while BroadcastSender uses its static
 * broadcastManager field, which must be assigned before its methods run. sendWithKey turns an
 * IntentType into its extra name through extraKeys, filled once in the static initializer.
 */
package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.util.HashMap;

public final class IntentUtil {
    /**
     * Every IntentType constant gets an entry in the static initializer below, so a lookup with a
     * non-null type always finds an extra name.
     */
    private static HashMap<IntentType, String> extraKeys = new HashMap<>();
    public static final class BroadcastSender {

        public static LocalBroadcastManager broadcastManager;

        public static void sendWithKey(IntentType type, String key, String value) {
            Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // Key and value travel as a two-element String array under the mapped name, e.g.
            // LEAVE_GROUP with "id" and "42" sets extra leavegroup to {"id", "42"}.
            sendIntent.putExtra(extraKeys.get(type), new String[]{key, value});
            broadcastManager.sendBroadcast(sendIntent);
        }

        public static void sendSmsCompose(String number, String message) {
            Intent sendIntent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
            // The sendsms flag is the same extra name mapped for OUTGOING_SMS_MESSAGE; the
            // recipient goes in a one-element array under to1 and the text under compose.
            sendIntent.putExtra("sendsms","");
            sendIntent.putExtra("to1", new String[]{number});
            sendIntent.putExtra("compose", message);
            broadcastManager.sendBroadcast(sendIntent);
        }
    }

    static {
        extraKeys.put(IntentType.LEAVE_GROUP, "leavegroup");
        extraKeys.put(IntentType.ADD_MEMBER_TO_GROUP, "addgroupmember");
        extraKeys.put(IntentType.OUTGOING_MESSAGE, "outgoingmessage");
        extraKeys.put(IntentType.OUTGOING_FILE, "outgoingfile");
        extraKeys.put(IntentType.CHANGE_GROUP_NAME,
                "changegroupname");
        extraKeys.put(IntentType.OUTGOING_GROUP_MESSAGE,
                "outgoinggroupmessage");
        extraKeys.put(IntentType.REMOVE_MEMBER_FROM_GROUP,
                "removegroupmember");

        extraKeys.put(IntentType.OUTGOING_SMS_MESSAGE, "sendsms");
    }

    public enum IntentType {
        LEAVE_GROUP, ADD_MEMBER_TO_GROUP, REMOVE_MEMBER_FROM_GROUP,
        OUTGOING_MESSAGE, OUTGOING_FILE, CHANGE_GROUP_NAME, OUTGOING_GROUP_MESSAGE,
        OUTGOING_SMS_MESSAGE;
    }

    public static HashMap getExtraKeys() {
        // Returns the map itself, not a copy, so any change a caller makes alters what sendWithKey
        // sends.
        return IntentUtil.extraKeys;
    }

    public static void startCall(Context context, String recipient) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startcall", recipient);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startPaidCall(Context context, String recipient) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startpaidcall", recipient);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startVideoCall(Context context, String recipient) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startvideocall", recipient);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startIms(Context context, String buddy) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startims", buddy);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void startSms(Context context, String buddy) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("startsms", buddy);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendManualSubscription(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // The empty string is put only so that the key is present; the key itself names the
        // request, as with the other flag extras below.
        intent.putExtra("manual_subscription", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void notifyAsyncTaskLoaderDataChanged(Context context){
        // Uses its own action with no extras, so only receivers registered for that action see it.
        Intent intent = new Intent("async_task_loader_data_changed");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendBalanceUpdate(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("UPDATE_BALANCE_PACKAGE", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendRegistration(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("SEND_REGISTRATION", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public static void sendExit(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public static void sendLogOutRequest(Context context) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        // Unlike the flag-style requests, this one carries the kind of request as the value of
        // requesttype.
        intent.putExtra("requesttype", "log_out_request");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendExitIntent(Context context) {
        // Same exit extra as sendExit, but on a different action, so it reaches receivers of the
        // exit intent instead of the dialer GUI intent.
        Intent intent = new Intent("com.elvalio.itelmobiledialer.exitintent");
        intent.putExtra("exit", "");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendSubscribeForNumber(Context context, String dialerNumber) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("KEY_SEND_SUBSCRIBE_FOR_NUMBER", dialerNumber);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }


    public static void sendWakeup(Context context, String input, boolean isGroup) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("wakeup", input);
        intent.putExtra("isGroup", isGroup);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }
}
