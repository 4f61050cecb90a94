/*
 * Keeps the missed-call count in PreferenceStore under KEY_MISSED_CALL_COUNT and broadcasts it
 * locally on the dashboard intent action. PreferenceStore.init must run before any method here,
 * and init must run before broadcastMissedCallCount, whose broadcaster is null until then.
 */
package com.elvalio.itelmobiledialer.helper;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

public final class MissedCallCounter {

    private static LocalBroadcastManager broadcaster = null;

    public static void init(Context context) {
        broadcaster = LocalBroadcastManager.getInstance(context);
    }

    public static void incrementMissedCallCount() {
        // An absent key reads as 0, so the first missed call stores 1.
        int count = PreferenceStore.getInt("KEY_MISSED_CALL_COUNT") + 1;
        PreferenceStore.putInt("KEY_MISSED_CALL_COUNT", count);
    }

    public static void broadcastMissedCallCount() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_MISSED_CALL_COUNT_SIGNAL", PreferenceStore.getInt("KEY_MISSED_CALL_COUNT"));
        broadcaster.sendBroadcast(intent);
    }

    public static void resetMissedCallCount() {
        PreferenceStore.putInt("KEY_MISSED_CALL_COUNT", 0);

    }

    public static int getMissedCallCount() {
        return PreferenceStore.getInt("KEY_MISSED_CALL_COUNT");
    }
}
