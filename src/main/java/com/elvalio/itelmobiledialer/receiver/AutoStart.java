/*
 * Starts SplashScreenActivity as a launcher-style entry when a broadcast reaches this receiver,
 * but only if the boolean "autostart" in the "MobileDialer" preferences is true.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;

public class AutoStart extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Boolean autostart = false;
        // A stored value of another type throws ClassCastException, which leaves autostart false,
        // so nothing starts.
        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
            autostart = sharedPreferences.getBoolean("autostart", false);
        }
        catch (ClassCastException e) {

        }
        if (autostart) {
            Intent i = new Intent(context, SplashScreenActivity.class);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            // Required because the receiver's Context is not an Activity, and starting an activity
            // from such a Context needs a new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        }
    }
}
