/*
 * Static wrapper over the private SharedPreferences file "MobileDialer". init must run once before
 * any getter or setter, because preferences is null until then. Each put commits through apply, so
 * the value can be read back at once while the disk write finishes in the background.
 */
package com.elvalio.itelmobiledialer.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

public final class PreferenceStore {

    private static SharedPreferences preferences = null;
    /**
     * Read from PhoneNumberFormatter during init and logged only when DialerService.debugLogging
     * is set.
     */
    static String deviceId = null;

    public static void init(Context context) {
        preferences = context.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
        deviceId = PhoneNumberFormatter.getDeviceId(context);
        if(DialerService.debugLogging) { Log.w("DEVICE_ID", deviceId + ""); }
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putFloat(String key, float value) {
        preferences.edit().putFloat(key, value).apply();
    }

    public static boolean getBoolean(String key, boolean def) {
        return preferences.getBoolean(key, def);
    }

    public static String getString(String key, String def) {
        return preferences.getString(key, def);
    }

    /**
     * Unlike the other getters it takes no default: a missing key returns 0.
     */
    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static float getFloat(String key, float def) {
        return preferences.getFloat(key, def);
    }
}
