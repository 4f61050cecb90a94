/*
 * Routes each push through one of two paths: a call or message wake-up that only hands control to
 * DialerService, or a support text that becomes a Subscriber row written through DataHelper and
 * added to the static DialerService.pushMessages list. The notification is then built from that
 * whole list. The status of the row depends on the static ChatConfig and GroupChatConfig fields,
 * so it follows whatever chat or group is open at that moment.
 */
package com.elvalio.itelmobiledialer.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.ims.ChatConfig;
import com.elvalio.itelmobiledialer.ims.GroupChatConfig;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

import java.util.ArrayList;

/**
 * Handles GCM pushes. Type "4" stores and shows a support text message (one without text is
 * dropped). Any other non-null type wakes the device and starts DialerService with "got_push". A
 * missing type does nothing.
 */
public class GCMMessageListenerService extends GcmListenerService {

    public static String pushText = "push_text";
    public static String pushSender = "push_sender";
    public static String pushCallId = "push_callid";

    public GCMMessageListenerService() {}

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        // A sender starting with "/topics/" is only logged differently; both kinds of sender are
        // handled the same way below.
        if (from.startsWith("/topics/"))
            Log.d("GCMMessageListener", "GCM received message from some topics " + from);
        else
            Log.d("GCMMessageListener", "GCM received message normal downstream message");

        // A missing key gives null, so each of these fields may be null.
        String action = bundle.getString("type");
        String number = bundle.getString("number");
        String message = bundle.getString("message");
        String callid = bundle.getString("CallID");

        // For example, type "0" or "1" takes this branch, while "4" or a missing type falls to the
        // else branch.
        if (action != null && !action.equals("4")) {

            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = pm.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "GCM");
            // The partial lock with ACQUIRE_CAUSES_WAKEUP is held only while DialerService is
            // asked to start, and it is released in this same call.
            wakeLock.acquire();

            Log.d("GCMMessageListener", "GCM received message action " + ((action.equals("1")) ? "message" : "text") + " " + number + " " + message);

            if (action.equals("1"))
                Log.i("GCMMessageListener", "GCM Got Push notification for Text Message from " + number);
            else if (action.equals("0"))
                Log.i("GCMMessageListener", "GCM Got Push notification for audio call from: " + number);

            Intent service = new Intent(GCMMessageListenerService.this, DialerService.class);
            service.putExtra("got_push", "");
            startService(service);

            wakeLock.release();
        } else {
            if (action != null && action.equals("4") && message != null) {
                Subscriber entry = new Subscriber();
                entry.lookupKey = message;
                // A null or empty sender number shows as "Dialer Support".
                entry.name = (TextUtils.isEmpty(number)) ? "Dialer Support" : number;
                entry.priority = 3210;
                entry.lastOnlineTime = System.currentTimeMillis();
                entry.presenceState = 1;
                entry.rank = 0;
                // Status is 0 when the entry belongs to the chat or the group open on screen.
                // These checks tolerate null fields.
                if ((ChatConfig.ownChatEnabled && TextUtils.isEmpty(entry.number) && entry.name != null && entry.name.equalsIgnoreCase(ChatConfig.ownNumber)) ||
                        (GroupChatConfig.ownGroupEnabled && entry.number != null && entry.number.equalsIgnoreCase(GroupChatConfig.ownGroupId)))
                    entry.status = 0;
                else
                    entry.status = 1;
                entry.presenceNote = callid;
                // Number is cleared only after the status check above has used it, so the stored
                // row and the notification both get an empty number.
                entry.number = "";
                DataHelper.getInstance(GCMMessageListenerService.this).insertMessage(entry);

                // The list is shared static state, created here on first use. Each stored text is
                // appended, so the notification receives every text gathered so far, not only this
                // one.
                if (DialerService.pushMessages != null)
                    DialerService.pushMessages.add(entry.lookupKey);
                else {
                    DialerService.pushMessages = new ArrayList<>();
                    DialerService.pushMessages.add(entry.lookupKey);
                }

                NotificationHelper.getInstance(GCMMessageListenerService.this).show(entry.name, DialerService.pushMessages
                        , entry.number);

                // The match ignores case, so "You Have Received 5 credits" also triggers the
                // balance update.
                if (entry.lookupKey.toLowerCase().contains("you have received"))
                    IntentUtil.sendBalanceUpdate(GCMMessageListenerService.this);
            }
        }
    }
}
