/*
 * Tracks which network the device is on and publishes it in the static, volatile networkType,
 * which other code reads directly or through the three static helpers. onStartCommand starts a
 * Timer, replacing any earlier one, that runs NetworkCheckTimerTask at once and then every
 * intervalSeconds. That task classifies mobile data by operator name. For Wi-Fi it sets OTHER_WIFI
 * and launches NetworkCheckTask, which fetches IP-info JSON and may refine the type from its "org"
 * field. With no active network the type falls back to OTHER_MOBILE_DATA.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.util.HttpFetcher;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class ConnectionService extends Service {
    public static String TAG = ConnectionService.class.getSimpleName();
    public static String INTERVAL_EXTRA = "interval";
    public static String URL_PING_EXTRA = "url_ping";
    public static String ACTIVITY_NAME_EXTRA = "activity_name";
    private static String isp = null;
    /**
     * Volatile because it is written from the Timer thread and from onPostExecute on the main
     * thread, and read from other code. OTHER_MOBILE_DATA is also its value before the first
     * check.
     */
    public static volatile NetworkType networkType = NetworkType.OTHER_MOBILE_DATA;
    /**
     * True only for the listed constants; a constant added to NetworkType counts as known only
     * once it is added here as well.
     */
    public static boolean hasKnownNetwork() {
        return networkType == NetworkType.OTHER_WIFI || networkType == NetworkType.OTHER_MOBILE_DATA ||
                networkType == NetworkType.ETISALAT_WIFI || networkType == NetworkType.DU_WIFI ||
                networkType == NetworkType.ETISALAT_3G || networkType == NetworkType.DU_3G ||
                networkType == NetworkType.ETISALAT_SOCIAL || networkType == NetworkType.DU_SOCIAL ||
                networkType == NetworkType.ETISALAT_FREE || networkType == NetworkType.ETISALAT ||
                networkType == NetworkType.DU || networkType == NetworkType.DU_FREE
                ;
    }
    /**
     * Groups the DU variants; isEtisalatNetwork below does the same for the ETISALAT variants.
     */
    public static boolean isDuNetwork() {
        return networkType == NetworkType.DU_WIFI || networkType == NetworkType.DU
                || networkType == NetworkType.DU_3G || networkType == NetworkType.DU_SOCIAL || networkType == NetworkType.DU_FREE;
    }
    public static boolean isEtisalatNetwork() {
        return networkType == NetworkType.ETISALAT || networkType == NetworkType.ETISALAT_WIFI
                || networkType == NetworkType.ETISALAT_SOCIAL || networkType == NetworkType.ETISALAT_FREE
                || networkType == NetworkType.ETISALAT_3G;
    }
    private boolean isConnected = false;
    private boolean isRunning = false;
    TelephonyManager telephonyManager = null;
    private int intervalSeconds = 30;
    private String lastOperator = null;
    private String urlPing = null;
    private Timer timer = null;
    int pingPort = 80;
    private String activityName;
    public static void notifyNetworkChanged() {
    }
    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
    }
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    Handler handler = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // The interval is in seconds, default 30. A null intent, as on a system restart, keeps
            // the previous values.
            intervalSeconds = intent.getIntExtra(INTERVAL_EXTRA, 30);
            urlPing = intent.getStringExtra(URL_PING_EXTRA);
            activityName = intent.getStringExtra(ACTIVITY_NAME_EXTRA);
        }
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Cancelling the old timer first keeps a single polling loop per service, however many
        // start commands arrive. Example: an interval of 30 gives a first check immediately and
        // then one every 30000 ms.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timer = new Timer();
        timer.schedule(new NetworkCheckTimerTask(), 0, intervalSeconds * 1000);
        if (DialerService.debugLogging)
            Log.w(TAG, "Network checker started");
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }

    /**
     * Runs on the Timer's background thread, not the main thread.
     */
    final class NetworkCheckTimerTask extends TimerTask {
        @Override
        public final void run() {
            String operatorName;
            try {
                boolean isNetworkAvailable = false;
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                // A null active network means there is no connection.
                NetworkInfo net = cm.getActiveNetworkInfo();

                if (net != null) {

                    if ((net.getType() == ConnectivityManager.TYPE_WIFI)){
                        // Set at once so callers see Wi-Fi while the lookup runs. Every tick
                        // resets it to OTHER_WIFI and starts a new lookup, using the "ipinfo_url"
                        // preference or the built-in default URL.
                        networkType = NetworkType.OTHER_WIFI;

                        new NetworkCheckTask().execute(getSharedPreferences("MobileDialer", MODE_PRIVATE).getString("ipinfo_url", "http://ipinfo.io/json"));
                        isNetworkAvailable = true;
                    } else {
                        if (net.getType() == ConnectivityManager.TYPE_MOBILE) {
                            // "etisalat" is tested before "du", so a name containing both maps to
                            // ETISALAT; any other name containing "du" maps to DU.
                            operatorName = telephonyManager.getNetworkOperatorName().toUpperCase();
                            if (DialerService.debugLogging)
                                Log.i(TAG, "Operator Name: " + operatorName);
                            if (operatorName.toLowerCase().contains("etisalat")) {
                                networkType = NetworkType.ETISALAT;
                            } else if (operatorName.toLowerCase().contains("du")) {

                                networkType = NetworkType.DU;
                            } else {
                                networkType = NetworkType.OTHER_MOBILE_DATA;
                            }
                        }
                        // Any other connection type, such as Ethernet, counts as available and
                        // leaves networkType as it was.
                        isNetworkAvailable = true;
                    }
                }
                if (!isNetworkAvailable) {
                    if (DialerService.debugLogging)
                        Log.d(TAG, "Noconnection Taylor");
                    networkType = NetworkType.OTHER_MOBILE_DATA;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    final class NetworkCheckTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final String doInBackground(String... params) {
            // A null result is treated by onPostExecute as plain Wi-Fi.
            return HttpFetcher.fetch(params[0]);
        }

        @Override
        protected final void onPostExecute(String data) {
            super.onPostExecute(data);
            if (data != null) {
                try {
                    if (DialerService.debugLogging)
                        Log.d(TAG, "Server response " + data);
                    isp = new JSONObject(data).getString("org");
                    if (DialerService.debugLogging)
                        Log.d(TAG, "Wifi: " + isp);
                    // Keeps everything from the first space, so "AS123 Some Org" becomes " Some
                    // Org". An "org" value with no space makes substring(-1) throw, and the catch
                    // below falls back to OTHER_WIFI.
                    isp = isp.substring(isp.indexOf(" "));
                    if (DialerService.debugLogging)
                        Log.i(TAG, "ISP: " + isp);
                    // Matched case-insensitively against the two hard-coded company names; any
                    // other text gives OTHER_WIFI.
                    if (isp.toLowerCase().contains("emirates integrated telecommunications company")) {
                        networkType = NetworkType.DU_WIFI;
                        notifyNetworkChanged();
                        Log.i("Network", "ISP: DU");
                    } else if (isp.toLowerCase().contains("emirates telecommunications corporation")) {
                        networkType = NetworkType.ETISALAT_WIFI;
                        notifyNetworkChanged();
                        Log.i("Network", "ISP: ETISALAT");
                    } else {
                        networkType = NetworkType.OTHER_WIFI;
                        notifyNetworkChanged();
                        Log.i("Network", "OTHER_WIFI");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    networkType = NetworkType.OTHER_WIFI;
                    notifyNetworkChanged();
                    Log.i("Network", "OTHER_WIFI");
                }
            } else {
                if (DialerService.debugLogging)
                    Log.e(TAG, "Server response: Failed to get server response");

                networkType = NetworkType.OTHER_WIFI;
                notifyNetworkChanged();
                Log.i("Network", "OTHER_WIFI");
            }
        }
    }



    public static enum NetworkType {
        ETISALAT_WIFI, ETISALAT_3G, ETISALAT_SOCIAL, ETISALAT_FREE, ETISALAT, DU_WIFI, DU_3G, DU_SOCIAL, DU_FREE, DU, OTHER_MOBILE_DATA, OTHER_WIFI
    }


}
