/*
 * Sends a local broadcast on the dashboard intent action with TYPE_UNSEEN_IMS_COUNT_SIGNAL set to
 * true; no count is carried, only the flag. init must run first, otherwise the broadcaster is
 * null.
 */
package com.elvalio.itelmobiledialer.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class UnseenImsNotifier {

    private static LocalBroadcastManager broadcaster = null;

    public static void init(Context context) {
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    public static void broadcastUnseenImsCount() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL", true);
        broadcaster.sendBroadcast(intent);
    }
}
