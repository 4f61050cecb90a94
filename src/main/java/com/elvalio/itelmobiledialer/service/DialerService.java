/*
 * Runs as a long-lived Android background service that owns the SIP provider and connects the
 * app's screens to it. Screens send requests as local broadcasts keyed by one extra; guiReceiver
 * turns each into a call, chat, group, file-transfer or audio action, most of which run on a new
 * thread or on the handler thread created in onCreate. System events (connectivity changes, screen
 * on or off, native phone call state, contact edits and shutdown) restart, pause or refresh SIP
 * registration and contact subscriptions. After the screen goes off, an alarm pauses registration
 * three minutes later. Results go back out as local broadcasts, notifications and dialog
 * activities, and many static fields plus the instance field, set in onCreate and cleared in
 * onDestroy, share state with static helpers and other classes.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.hardware.display.DisplayManager;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.airteltalk.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileMessage;
import com.elvalio.itelmobiledialer.databaseentry.RecordData;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.filereceive.FileSenderQueue;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.helper.ProfilePhotoLoader;
import com.elvalio.itelmobiledialer.helper.UnseenImsNotifier;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import com.elvalio.itelmobiledialer.dialogues.AlertDialogActivity;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.IMPopupDialog;
import com.elvalio.itelmobiledialer.ims.ChatConfig;
import com.elvalio.itelmobiledialer.ims.GroupChatConfig;
import com.elvalio.itelmobiledialer.ims.MessageActivity;
import com.elvalio.itelmobiledialer.media.AudioRouter;
import com.elvalio.itelmobiledialer.media.VoiceEngine;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageManager;
import com.elvalio.itelmobiledialer.permissions.PermissionsUtil;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.profile.Purchase.WebPaymentActivity;
import com.elvalio.itelmobiledialer.profile.BitmapDecoder;
import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelListener;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelManager;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SmsSender;
import com.elvalio.itelmobiledialer.signalling.StunInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;
import com.elvalio.itelmobiledialer.util.ContactMap;
import com.elvalio.itelmobiledialer.util.ContactSync;
import com.elvalio.itelmobiledialer.util.DialNumberFormatter;
import com.elvalio.itelmobiledialer.util.FileNameUtil;
import com.elvalio.itelmobiledialer.util.ImageUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.NotificationHelper;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;
import com.elvalio.itelmobiledialer.util.RingtoneHelper;
import com.elvalio.itelmobiledialer.video.IncomingVideoCallAcitivity;
import com.elvalio.itelmobiledialer.video.OutgoingVideoCallerAcitivity;
import com.elvalio.itelmobiledialer.video.VideoSupport;

import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The implemented interfaces make this service the receiver of several callbacks: upload and
 * download progress and results from BitmapDecoder, package-list status from the bundle
 * subscription client, and results of the carrier check started in checkSingtelUser.
 */
public class DialerService extends Service implements BitmapDecoder.DownloadResultListener,
        BitmapDecoder.StatusListener, BitmapDecoder.UploadResultListener, BitmapDecoder.UploadCallback, ProfileListener, SingtelListener {

    /**
     * A compile-time constant, so the static initializer below always takes its PRODUCTION branch
     * unless this value is edited.
     */
    public static final BuildType buildType = BuildType.PRODUCTION;
    /**
     * When true, the connectivity receiver logs the mobile operator name it reads.
     */
    public static boolean debugLogging = false;
    public static boolean flagC = false;
    public static boolean flagD = true;
    public static boolean flagE = true;
    public static boolean flagF = false;
    /**
     * Gates showDebugToast and the toast in onStunResponse; both post their toast to the handler
     * thread only when this is true.
     */
    public static boolean debugToasts = false;

    /**
     * Both branches of the static initializer assign APP_SPECIFIC, so the build type does not
     * change this value.
     */
    public static DialerType dialerType = DialerType.APP_SPECIFIC;
    /**
     * Filled by the static initializer from buildType. setBaseUrl is a separate path that derives
     * every endpoint from a URL passed to it.
     */
    public static String baseUrl = "";


    static {
        // Only the base URL differs between the two build types; the dialer type is the same in
        // both branches.
        if (buildType == BuildType.PRODUCTION) {
            baseUrl = "http://billing.example/service";
            dialerType = DialerType.APP_SPECIFIC;
        } else {
            baseUrl = "http://203.0.113.18/stageserver";
            dialerType = DialerType.APP_SPECIFIC;
        }
    }

    /**
     * onSingtelResult compares BrandConfig.brand with two of these values and only acts for those
     * two brands.
     */
    public enum DialerBrand {
        AIRTELTALK,
        TOLKFREE,
        SAIF2GLOBAL
    }

    public enum DialerType {
        EXPRESS_GOLD,
        EXPRESS_PLATINUM,
        PLUS_GOLD,
        PLUS_PLATINUM,
        APP_SPECIFIC,
        TEST,
    }

    /**
     * Read only by the static initializer to choose baseUrl.
     */
    public enum BuildType {
        PRODUCTION,
        STAGING
    }

    /**
     * Starts true, is set true again in onCreate and false in onDestroy. restartSipProvider only
     * broadcasts the no-network message when this is false and no network is available.
     */
    public static volatile boolean serviceRunning = true;
    /**
     * Set in onCreate once the permission check passes and cleared at the end of onDestroy.
     * ServiceHandler, LocalBinder, refreshNotifications and ContactLoadTask reach the running
     * service through it, and each of them sees null after destruction.
     */
    private static DialerService instance = null;
    public static volatile boolean networkAvailable = true;
    public static volatile boolean flagM = false;
    /**
     * Passed to BundleSubscriptionClient in loadProfile. onStatus2 copies its contents into the
     * database when it receives status 41.
     */
    static ArrayList<PackageInfo> packageInfos = new ArrayList<PackageInfo>();
    public static Object lock = new Object();
    /**
     * The presence text sent by statusRunnable. onCreate sets "available", and the changestatus
     * request replaces it with the "presence_status" preference, which also defaults to
     * "available".
     */
    public static String callStatus = "";
    /**
     * statusRunnable sends this as its second argument unless it is empty, in which case
     * callStatus is sent in both places.
     */
    public static String dialedNumber = "";
    /**
     * Read from the "first_launch" preference in onCreate before onCreate writes false there, so
     * it is true only for the first start after install or data reset.
     */
    public static boolean firstLaunch = true;
    /**
     * Reset to false in each onCreate and set by onStunProcessed, so the stop-registration branch
     * there runs at most once per service start.
     */
    public static boolean stunRequested = false;
    /**
     * Written only by PhoneStateHandler: false for CALL_STATE_IDLE and true for both ringing and
     * off-hook.
     */
    public static boolean phoneCallActive = false;
    private static boolean outgoingCallFlag = false;
    /**
     * Set true by startCallThrough when a native call replaces a VoIP call.
     */
    public static boolean callThroughActive = false;
    /**
     * Numbers currently subscribed for presence. ContactLoadTask loads them from LAST_CONTACT.txt,
     * contactObserver adds and removes entries as phone contacts change, and resubscribeContacts
     * empties the list and sets it to null before reloading.
     */
    public static volatile List<String> subscribedContacts;
    /**
     * Number-to-display-name map built by ContactLoadTask. contactObserver diffs its keys against
     * the phone contacts, and resubscribeContacts clears it and sets it to null before a reload.
     */
    public static volatile ContactMap contactCache;
    /**
     * ContactLoadTask calls notify on this lock after contactCache and subscribedContacts are set,
     * which wakes any thread waiting for the contact data.
     */
    public static final Object contactLock = new Object();
    /**
     * Bound to the background HandlerThread started in onCreate, so posted runnables run one at a
     * time off the main thread. It stays null when onCreate stops at the permission check, and
     * onDestroy uses that null to skip unregistering receivers.
     */
    public ServiceHandler handler = null;
    /**
     * onBind returns this binder. Its static getService hands out instance, which is null outside
     * the service's life.
     */
    private final IBinder binder = new LocalBinder();
    private ContentResolver contentResolver;

    /**
     * Created lazily by SipProviderStarter and reused after that. Most callers in this class check
     * it for null because requests can arrive before the starter thread has run.
     */
    public SIPProvider sipProvider;

    /**
     * Reassigned from NotificationHelper.getInstance before each use in this class, so a fresh
     * service picks up the helper on its first notification.
     */
    public NotificationHelper notificationHelper;
    /**
     * Cleared by onStartCommand for every intent that lacks the "got_push" extra.
     */
    public boolean gotPush;
    /**
     * The "MobileDialer" private preferences, opened in onCreate before any code below reads them.
     */
    public SharedPreferences prefs;
    private RingtoneHelper ringtoneHelper;

    /**
     * Acquired in onCreate together with cpuWakeLock, released by pauseRegistration and onDestroy,
     * and acquired again on screen-on or a push. Each acquire and release is guarded by isHeld.
     */
    private WifiManager.WifiLock wifiLock;
    private PowerManager.WakeLock cpuWakeLock;

    /**
     * Set to the SIP configuration in onStunProcessed. contactObserver treats null as permission
     * to refresh, and after that it also needs the IM flag to be true.
     */
    private StunInfo stunInfo;

    public DataHelper dbHelper;
    /**
     * Set by setWebsite.
     */
    public String websiteUrl;
    /**
     * True when startVoipCall starts a call and false when startCallThrough hands the call to the
     * native dialer.
     */
    public static boolean allowCallUi = true;
    /**
     * Message texts shown together in one notification. NotificationTask keeps at most ten entries
     * and clears the list when the conversation is open, and onDestroy clears it as well.
     */
    public static ArrayList<String> notificationMessages = new ArrayList<String>();
    /** Support texts received by push (GCMMessageListenerService), shown in one notification. */
    public static ArrayList<String> pushMessages = null;
    /** Whether the next native international call is intercepted and offered as an app call. */
    public static boolean interceptOutgoingCalls = true;

    /**
     * Registered for call-state changes in onCreate and unregistered in onDestroy with
     * LISTEN_NONE.
     */
    private PhoneStateHandler phoneListener = new PhoneStateHandler();
    /**
     * A single shared starter. Its run method is synchronized, so two threads started by
     * restartSipProvider at the same time create and start the provider one after the other.
     */
    private SipProviderStarter sipStarter = new SipProviderStarter();
    private ArrayList<String> pendingPicDownloadsUnused = null;

    /**
     * Used to schedule and cancel pauseIntent. It stays null if onCreate stopped early, and every
     * use checks for that.
     */
    private AlarmManager alarmManager = null;
    /**
     * Delivers this service's own intent carrying "stop_registration_and_unpublish" when the alarm
     * fires. schedulePauseRegistration arms it, and screen-on, pushes and onDestroy cancel it.
     */
    private PendingIntent pauseIntent = null;
    Intent serviceIntent = null;
    private boolean foregroundActive = false;

    /**
     * Registered for the app's own "outgoingcall" broadcast, which startCallThrough sends just
     * before it launches the native call.
     */
    BroadcastReceiver outgoingCallReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            markOutgoingCall();
        }
    };

    /**
     * Reacts to connectivity changes by classifying the new network, re-registering with the
     * switch when the local IP address changes, and reloading the profile when a network is
     * available.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                // Only CONNECTIVITY_CHANGE is handled. The IntentFilter in onCreate registers only
                // that action anyway.
                if (action.equals("android.net.conn.CONNECTIVITY_CHANGE")) {
                    // The provider work runs on its own thread so that it stays off the main
                    // thread, where broadcast receivers run.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // A missing provider is started here. The start itself happens on
                                // another thread through restartSipProvider.
                                if (sipProvider == null) {
                                    restartSipProvider();
                                }
                                TelephonyManager manager = (TelephonyManager) DialerService.this.getSystemService(Context.TELEPHONY_SERVICE);
                                ConnectivityManager cManager = (ConnectivityManager) DialerService.this.getSystemService(Context.CONNECTIVITY_SERVICE);
                                NetworkInfo nInfo = cManager.getActiveNetworkInfo();
                                // With no active network, networkType keeps its previous value.
                                if (nInfo != null) {
                                    if (nInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                                        ConnectionService.networkType = ConnectionService.NetworkType.OTHER_WIFI;
                                    } else if (nInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                                        // The operator name is matched by substring on its
                                        // lower-cased form and the branches are tested in order,
                                        // so a name that contains both strings takes the first
                                        // branch. Any other mobile operator becomes
                                        // OTHER_MOBILE_DATA.
                                        String carrOpName = manager.getNetworkOperatorName().toUpperCase();
                                        if (DialerService.debugLogging) {
                                            Log.w("DialerService", "Operator Name: " + carrOpName);
                                        }
                                        if (carrOpName.toLowerCase().contains("etisalat")) {
                                            ConnectionService.networkType = ConnectionService.NetworkType.ETISALAT;
                                        } else if (carrOpName.toLowerCase().contains("du")) {
                                            ConnectionService.networkType = ConnectionService.NetworkType.DU;
                                        } else {
                                            ConnectionService.networkType = ConnectionService.NetworkType.OTHER_MOBILE_DATA;
                                        }
                                    }
                                }

                                // update local IP
                                SIPProvider provider = sipProvider;
                                // Address checks and re-registration happen only while the
                                // provider reports that it is running.
                                if (provider.running) {
                                    provider.log("In updateLocalIp()");
                                    // Wraps the current local address so that it can be compared
                                    // with the address stored on the provider.
                                    ByteArray localIp = new ByteArray(PhoneNumberFormatter.getLocalIpAddress());
                                    // Without a network, the dashboard shows status text 3 (the
                                    // unregistered string), the registered flag is cleared and the
                                    // attempt counter goes back to zero, and the address check
                                    // below still runs.
                                    if (!PhoneNumberFormatter.isNetworkAvailable(provider.service)) {
                                        provider.service.updateRegistrationImage(false);
                                        provider.service.broadcastDisplayStatus(provider.service.getCallStatusText(3));
                                        SIPProvider.registered = false;
                                        provider.registrationAttempts = 0;
                                    }
                                    provider.log("In updateLocalIp Connection checked");
                                    // Re-registration happens only when the address differs from
                                    // the stored one or none was stored yet. For example, a switch
                                    // from Wi-Fi to mobile data changes the address and runs the
                                    // block, while a repeated broadcast with the same address does
                                    // nothing.
                                    if (provider.localIp == null || !provider.localIp.equals(localIp)) {
                                        provider.localIp = localIp;
                                        // For Wi-Fi and the two matched operators, and only when
                                        // both credentials are set, the provider goes through a
                                        // full reset: registration stops, the connection is reset,
                                        // signup is sent and registration resumes, in that order.
                                        if ((ConnectionService.networkType == ConnectionService.NetworkType.OTHER_WIFI
                                                || ConnectionService.networkType == ConnectionService.NetworkType.ETISALAT
                                                || ConnectionService.networkType == ConnectionService.NetworkType.DU)
                                                && !provider.username.isEmpty() && !provider.password.isEmpty()) {
                                            provider.stopRegistration();
                                            provider.resetConnection(2);
                                            provider.sendSignup();
                                            provider.resumeRegistration();
                                        }
                                        provider.log("In updateLocalIp sendStunRequest checking ");
                                        // After any address change, a STUN request and a fresh
                                        // registration follow. A paused registration loop is
                                        // resumed first.
                                        provider.sendStunRequest(1);
                                        if (provider.isRegistering()) {
                                            provider.resumeRegistration();
                                        }
                                        provider.sendRegistration(60);
                                        // TLS is restarted when it is configured and the provider
                                        // is not in TCP mode. TCP is restarted when it is
                                        // configured and TCP mode is on. Otherwise neither is
                                        // restarted.
                                        if (SIPProvider.getConfig().useTLSforSignaling && !SIPProvider.tcpMode) {
                                            provider.startTlsConnection(true);
                                        } else if (SIPProvider.getConfig().useTCPforSignaling && SIPProvider.tcpMode) {
                                            provider.startTcpConnection(true);
                                        }
                                        provider.log("In updateLocalIp finished");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    // This runs on the receiver thread right after the worker starts. loadProfile
                    // clears and reloads the stored packages whenever a network is present.
                    if (PhoneNumberFormatter.isNetworkAvailable(DialerService.this)) {
                        loadProfile();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Posted to the handler thread for the SEND_STUN_REQUEST request and by startVoipCall when the
     * switch address is not configured yet.
     */
    Runnable signupRunnable = new Runnable() {
        @Override
        public void run() {
            showDebugToast("Sending signup request from Dialer service");
            // signupRunnable is the only command runnable here that checks the provider for null
            // before using it.
            if (sipProvider != null) {
                sipProvider.sendSignup();
            }
        }
    };

    /**
     * registerRunnable, pinVerifyRunnable, callRunnable and logoutRunnable each turn one
     * "requesttype" value from guiReceiver into a sendCommand call with its own code, run on the
     * handler thread.
     */
    Runnable registerRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendCommand(100, null);
        }
    };

    Runnable pinVerifyRunnable = new Runnable() {
        @Override
        public void run() {
            // Sends the PIN the signup screen stored as "TEMP_PIN", or an empty string if none is
            // stored. onSignupSuccess later saves the same value through
            // CountryCodeProvider.setPin.
            sipProvider.sendCommand(101, prefs.getString("TEMP_PIN", ""));
        }
    };

    Runnable callRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendCommand(102, null);
        }
    };

    Runnable logoutRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendCommand(103, "");
        }
    };

    /**
     * Posted only while the provider is registered, when the user changes presence.
     */
    Runnable statusRunnable = new Runnable() {
        @Override
        public void run() {
            sipProvider.sendStatus(callStatus, dialedNumber.length() == 0 ? callStatus : dialedNumber);
        }
    };

    /**
     * Keeps SIP registration alive while the screen is on and arms the delayed pause when it turns
     * off.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                // The locks released by pauseRegistration are taken again so the CPU and Wi-Fi
                // stay awake while the screen is on.
                if (wifiLock != null && !wifiLock.isHeld()) {
                    wifiLock.acquire();
                }
                if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
                    cpuWakeLock.acquire();
                }
                Log.d("DialerService", "Screen is ON: " + Intent.ACTION_SCREEN_ON);

                // Cancelling the pending alarm stops a pause that was scheduled while the screen
                // was off from firing after the screen has come back on.
                if (alarmManager != null) {
                    alarmManager.cancel(pauseIntent);
                }

                // A provider that is active and in its registration loop is only resumed. A
                // missing or inactive provider is restarted. An active provider that is not
                // registering is left as it is.
                if (sipProvider != null && sipProvider.isRegistering() && sipProvider.isSipActive()) {
                    sipProvider.resumeRegistration();
                } else {
                    if (sipProvider == null || !sipProvider.isSipActive()) {
                        restartSipProvider();
                    }
                }
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.d("DialerService", "Screen is OFF: " + Intent.ACTION_SCREEN_OFF);
                // The screen going off does not pause registration at once. It arms the alarm,
                // which fires three minutes later unless the screen comes on first.
                schedulePauseRegistration();
            }
        }
    };

    /**
     * Dispatches every local broadcast sent with the "dialerguiintent" action. Each request is
     * identified by one extra key, and the keys are tested in the order below, so only the first
     * key present in the bundle is handled. Any exception thrown by a handler is caught and
     * dropped at the bottom.
     */
    private BroadcastReceiver guiReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {

                    if (bundle.containsKey("requesttype")) {
                        String type = bundle.getString("requesttype");
                        Log.d("DialerService", "Got signup request: " + type);
                        // A null request type returns without posting anything, and an
                        // unrecognised type matches no branch below.
                        if (type == null) {
                            return;
                        }
                        if (type.equalsIgnoreCase("signup")) {
                            handler.post(registerRunnable);
                        } else if (type.equalsIgnoreCase("voicecall")) {
                            handler.post(callRunnable);
                        } else if (type.equalsIgnoreCase("pinverification")) {
                            handler.post(pinVerifyRunnable);
                        } else if (type.equalsIgnoreCase("log_out_request")) {
                            handler.post(logoutRunnable);
                        }
                    } else if (bundle.containsKey("shownumber")) {
                        String number = bundle.getString("shownumber");
                        // Passes the number to the dashboard through a local broadcast.
                        broadcastNumber(number);
                    } else if (bundle.containsKey("startcall")) {
                        String number = bundle.getString("startcall");
                        // Call type 0 is voice and 1 is video, and the last argument marks a paid
                        // voice call. All three call requests go through startCallRouted, which
                        // chooses between VoIP and call-through.
                        startCallRouted(DialerService.this, number, 0, false);
                    } else if (bundle.containsKey("startvideocall")) {
                        String number = bundle.getString("startvideocall");
                        startCallRouted(DialerService.this, number, 1, false);
                    } else if (bundle.containsKey("startpaidcall")) {
                        String number = bundle.getString("startpaidcall");
                        startCallRouted(DialerService.this, number, 0, true);
                    } else if (bundle.containsKey("callivr")) {
                        // The IVR call starts only when an IVR extension is configured, and the
                        // extension is dialled like any other number.
                        if (SIPProvider.getConfig().IVR_EXTENSION.length != 0) {
                            String number = SIPProvider.getConfig().IVR_EXTENSION.toString();
                            startCallRouted(DialerService.this, number, 0, false);
                        }
                    } else if (bundle.containsKey("acceptcall")) {
                        // Accepting answers the ringing incoming call.
                        acceptCall(DialerService.this);
                    } else if (bundle.containsKey("rejectcall")) {
                        // Rejection is delayed by 100 ms on a background thread inside rejectCall.
                        rejectCall(DialerService.this);
                    } else if (bundle.containsKey("sendsms")) {
                        // Screens can send recipients as the "to1" array with the text under
                        // "compose". The pair layout below is used only when "to1" is absent.
                        String[] to = bundle.getStringArray("to1");
                        String body = bundle.getString("compose");
                        // sendWithKey(OUTGOING_SMS_MESSAGE) puts {to, text} under "sendsms" itself.
                        String[] pair = bundle.getStringArray("sendsms");
                        if (to == null && pair != null) {
                            to = new String[]{pair[0]};
                            body = pair[1];
                        }
                        // Each recipient gets its own SendTask thread, but they all share the
                        // provider's SmsSender. A null body makes the length check throw, and the
                        // outer catch drops the whole request.
                        if (sipProvider != null && to != null) {
                            for (String t : to) {
                                SIPProvider provider = sipProvider;
                                String toNumber = normalizeNumber(t);
                                // Double quotes are removed from the display name, and the text is
                                // cut to its first 1000 characters. A 1500-character body is sent
                                // as its first 1000.
                                String displayName = provider.displayName.toString().replaceAll("\"", "");
                                String text = body.length() > 1000 ? body.substring(0, 1000) : body;
                                SmsSender smsSender = provider.smsSender;
                                ByteArray domain = provider.domain;
                                ByteArray username = provider.username;
                                ByteArray toArray = new ByteArray(toNumber);
                                ByteArray password = provider.password;
                                ByteArray nameArray = new ByteArray(displayName);
                                ByteArray textArray = new ByteArray(text);
                                // A recipient that normalizes to an empty string is skipped.
                                if (toArray.length != 0) {
                                    // The Call-ID joins the normalized number, the current time in
                                    // milliseconds and a random number, so two sends to the same
                                    // recipient still get different IDs.
                                    ByteArray callId = new ByteArray().append(toArray).append(System.currentTimeMillis())
                                            .append(PhoneNumberFormatter.randomNumber());
                                    // The sender's pending buffer is reset before each task is
                                    // created, so every task starts from an empty buffer.
                                    smsSender.pending.reset();
                                    smsSender.new SendTask(domain, username, toArray, password, nameArray, textArray, callId).start();
                                }
                            }
                        }
                    } else if (bundle.containsKey("startsms")) {
                        String number = bundle.getString("startsms");
                        openSmsActivity(DialerService.this, normalizeNumber(number));
                    } else if (bundle.containsKey("creategroup")) {
                        // Element 0 is a semicolon-separated member list and element 1 is the
                        // group name. For "111;222;333", the first member "111" becomes the first
                        // argument of the group-create request, and the full list is sent as the
                        // members.
                        String groupInfo[] = bundle.getStringArray("creategroup");
                        SIPProvider provider = sipProvider;
                        String members = groupInfo[0];
                        String groupName = groupInfo[1];
                        String[] memberList = members.split(";");
                        provider.messageManager.sendGroupRequest(memberList[0], groupName, "", members, "1",
                                Message.MessageStatus.IM_GROUP_CREATE, Message.MessageType.IM_GROUP_SUBSCRIBE_SEND);
                    } else if (bundle.containsKey("startims")) {
                        String number = bundle.getString("startims");
                        openMessageActivity(DialerService.this, normalizeNumber(number));
                    } else if (bundle.containsKey("startgroupims")) {
                        String number = bundle.getString("startgroupims");
                        openGroupMessageActivity(DialerService.this, number);
                    } else if (bundle.containsKey("outgoingmessage")) {
                        String msgInfo[] = bundle.getStringArray("outgoingmessage");
                        if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0) {
                            // Messages to the user's own number are refused with a toast. The
                            // recipient is normalized before it is compared with the stored
                            // username, so "+4412" and "4412" both count as the user's own number
                            // when the username is "4412".
                            if (!normalizeNumber(msgInfo[0]).equals(getUsername())) {
                                sipProvider.sendChatMessage(normalizeNumber(msgInfo[0]), msgInfo[1], false);
                            } else {
                                Toast.makeText(DialerService.this, R.string.you_shall_not_be_able_send_message_to_yourself, Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else if (bundle.containsKey("outgoingfile")) {
                        String msgInfo[] = bundle.getStringArray("outgoingfile");
                        // The recipient must be longer than one character, and the file must
                        // exist, be readable and be non-empty, or the user sees an "invalid file"
                        // toast.
                        if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() > 1) {
                            File file = new File(msgInfo[1]);
                            if (file.exists() && file.canRead() && file.length() > 0) {
                                FileSenderQueue fileQueue = sipProvider.fileSenderQueue;
                                String number = msgInfo[0];
                                String filePath = msgInfo[1];
                                // The row is inserted with delivery status -1 before it is queued,
                                // so the chat shows the file as sending at once. onCreate later
                                // marks rows still at -1 as failed.
                                FileMessage entry = new FileMessage();
                                entry.filePath = filePath;
                                entry.time = System.currentTimeMillis();
                                entry.number = number;
                                entry.groupId = "";
                                entry.messageType = 0;
                                entry.content = fileQueue.provider.service.getString(R.string.sending_a_file);
                                entry.readFlag = 0;
                                // The Call-ID combines the number, the current time, a random
                                // number and the hash of the path, which keeps it distinct even
                                // for two files sent to the same recipient within the same
                                // millisecond.
                                entry.callId = number + System.currentTimeMillis() + PhoneNumberFormatter.randomNumber() + filePath.hashCode();
                                entry.deliveryStatus = -1;
                                fileQueue.dataHelper.insertOutgoingFile(entry);
                                fileQueue.queue.add(entry);
                                Log.i("FileSenderQueue", "file added: " + entry.number + " " + entry.filePath + " " + entry.callId);
                                try {
                                    // A new sender thread is started only when none exists or the
                                    // previous one has ended, so a single thread at most drains
                                    // the queue.
                                    if (fileQueue.senderThread == null || !fileQueue.senderThread.isAlive()) {
                                        fileQueue.senderThread = fileQueue.new SenderThread();
                                        fileQueue.senderThread.start();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // notify must be called while holding the queue's monitor. It
                                // wakes a sender thread that is waiting on the queue object.
                                synchronized (fileQueue) {
                                    fileQueue.notify();
                                }
                            } else {
                                Toast.makeText(DialerService.this, "Invalid file. Can not send.", Toast.LENGTH_LONG).show();
                            }
                        }
                    } else if (bundle.containsKey("outgoinggroupmessage")) {
                        // Unlike one-to-one messages, group messages are not normalized or checked
                        // against the user's own number, and the last argument marks the message
                        // as a group message.
                        String msgInfo[] = bundle.getStringArray("outgoinggroupmessage");
                        if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0) {
                            sipProvider.sendChatMessage(msgInfo[0], msgInfo[1], true);
                        }
                    } else if (bundle.containsKey("changegroupname")) {
                        String msgInfo[] = bundle.getStringArray("changegroupname");
                        if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0) {
                            SIPProvider provider = sipProvider;
                            String groupId = msgInfo[0];
                            String groupName = msgInfo[1];
                            // The group ID is passed both as the first argument and as the group
                            // argument, and the member list is empty because only the subject
                            // changes.
                            provider.messageManager.sendGroupRequest(groupId, groupName, groupId, "", "1",
                                    Message.MessageStatus.IM_GROUP_UPDATE_SUBJECT_CHANGE, Message.MessageType.IM_GROUP_UPDATE_SEND);
                        }
                    } else if (bundle.containsKey("addgroupmember")) {
                        String msgInfo[] = bundle.getStringArray("addgroupmember");
                        if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0) {
                            SIPProvider provider = sipProvider;
                            String groupId = msgInfo[0];
                            String members = msgInfo[1];
                            // Here the member list from element 1 is sent, and the group name
                            // stays empty.
                            provider.messageManager.sendGroupRequest(groupId, "", groupId, members, "1",
                                    Message.MessageStatus.IM_GROUP_UPDATE_ADD, Message.MessageType.IM_GROUP_UPDATE_SEND);
                        }
                    } else if (bundle.containsKey("removegroupmember")) {
                        String msgInfo[] = bundle.getStringArray("removegroupmember");
                        if (msgInfo != null && msgInfo[0] != null && msgInfo[0].length() != 0) {
                            sipProvider.removeGroupMember(msgInfo[0], msgInfo[1], "1");
                        }
                    } else if (bundle.containsKey("leavegroup")) {
                        // Leaving a group is sent as removing the user's own username. A missing
                        // array throws, and the outer catch drops the request.
                        String groupId = bundle.getStringArray("leavegroup")[0];
                        sipProvider.removeGroupMember(groupId, getUsername(), "1");
                    } else if (bundle.containsKey("fileupload")) {
                        Log.d("Sam", "File Transfer in DialerService");
                        String msgInfo[] = bundle.getStringArray("fileupload");
                        String toUser = null;
                        String toGroup = null;
                        String fileName = null;
                        String callerId = null;

                        // Four entries are expected: recipient, group, file path (optionally
                        // with caption) and Call-ID. A shorter array shows the path error toast
                        // instead.
                        if (msgInfo != null && msgInfo.length >= 4) {
                            if (msgInfo[0] != null) {
                                toUser = msgInfo[0];
                            }
                            if (msgInfo[1] != null) {
                                toGroup = msgInfo[1];
                            }
                            if (msgInfo[2] != null) {
                                fileName = msgInfo[2];
                            }
                            if (msgInfo[3] != null) {
                                callerId = msgInfo[3];
                            }

                            String uName = getUsername();
                            String userKey = getUserKey();

                            // The upload starts only when all four fields are non-null. Empty
                            // strings pass this check, and an empty group means a one-to-one
                            // transfer.
                            if (toUser != null && toGroup != null && fileName != null && callerId != null) {
                                Log.d("SamHTTPFileMessage: ", fileName);
                                String caption = "";

                                // The path and caption are split on ":::::". For "a.jpg:::::hi",
                                // the path becomes "a.jpg" and the caption "hi". With nothing
                                // after the separator, split drops the trailing empty string, the
                                // index read throws and the outer catch drops the request.
                                if (fileName.contains(":::::")) {
                                    String[] pathAndCaption = fileName.split(":::::");
                                    caption = pathAndCaption[1];
                                    fileName = pathAndCaption[0];
                                }

                                Log.d("SamHTTPFileMessage: ", "caption: " + caption + "  filepath:" + fileName);
                                // The service passes itself as both trailing listeners, so
                                // progress reaches onUploadProgress and the result reaches
                                // onUploadFinished, which sends the file link or marks the row as
                                // failed.
                                new BitmapDecoder(DialerService.this).uploadProfileInfo(BitmapDecoder.uploadDownloadUrl, uName, userKey, toUser, toGroup,
                                        fileName, caption, callerId, DialerService.this, DialerService.this);
                            }
                        } else {
                            Toast.makeText(DialerService.this, R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
                        }
                    } else if (bundle.containsKey("fileuploadretry")) {
                        String msgInfo[] = bundle.getStringArray("fileuploadretry");
                        String toUser = null;
                        String toGroup = null;
                        String fileName = null;
                        String callerId = null;

                        // The retry uses the same four-element layout as "fileupload".
                        if (msgInfo != null && msgInfo.length >= 4) {
                            if (msgInfo[0] != null) {
                                toUser = msgInfo[0];
                            }
                            if (msgInfo[1] != null) {
                                toGroup = msgInfo[1];
                            }
                            if (msgInfo[2] != null) {
                                fileName = msgInfo[2];
                            }
                            if (msgInfo[3] != null) {
                                callerId = msgInfo[3];
                            }

                            String uName = getUsername();
                            String userKey = getUserKey();

                            if (toUser != null && toGroup != null && fileName != null && callerId != null) {
                                String caption = "";

                                if (fileName.contains(":::::")) {
                                    String[] pathAndCaption = fileName.split(":::::");
                                    caption = pathAndCaption[1];
                                    fileName = pathAndCaption[0];
                                }

                                Log.d("SamHTTPFileMessage: ", "caption: " + caption + "  filepath:" + fileName + " callerID: " + callerId + " groupID: " + toGroup);

                                // A non-empty toGroup selects the group message table, an empty
                                // one the one-to-one table. The message keyed by callerId is
                                // set back to -1 (sending) before the upload
                                // restarts.
                                if (toGroup != null && toGroup.length() != 0) {
                                    dbHelper.updateGroupMessageStatus(callerId, -1);
                                } else {
                                    dbHelper.updateMessageStatus(callerId, -1);
                                }

                                new BitmapDecoder(DialerService.this).uploadProfileInfo(BitmapDecoder.uploadDownloadUrl, uName, userKey, toUser, toGroup,
                                        fileName, caption, callerId, DialerService.this, DialerService.this);
                            }
                        } else {
                            Toast.makeText(DialerService.this, R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
                            // A short or missing array shows the error toast, and the
                            // group-message status update is made with a null key.
                            dbHelper.updateGroupMessageStatus(null, 404);
                        }
                    } else if (bundle.containsKey("filedownloadretry")) {
                        String msgInfo[] = bundle.getStringArray("filedownloadretry");
                        String localPath = null;
                        String callerId = null;

                        if (msgInfo != null && msgInfo.length >= 5) {
                            // Layout read here: [0] number, [1] group id, [2] local path with
                            // optional caption, [3] message key, [4] server path used to name the
                            // local file.
                            String number = msgInfo[0] != null ? msgInfo[0] : null;
                            String groupId;
                            if (msgInfo[1] != null) {
                                groupId = msgInfo[1];
                            } else {
                                groupId = null;
                            }
                            if (msgInfo[2] != null) {
                                localPath = msgInfo[2];
                            }
                            if (msgInfo[3] != null) {
                                callerId = msgInfo[3];
                            }
                            String serverPath = msgInfo[4] != null ? msgInfo[4] : null;

                            String uName = getUsername();
                            String userKey = getUserKey();

                            // The download restarts only when number, group ID, local path and
                            // message key are all non-null. The server path is not part of this
                            // check.
                            if (number != null && groupId != null && localPath != null && callerId != null) {
                                String caption;
                                if (localPath.contains(":::::")) {
                                    String[] pathAndCaption = localPath.split(":::::");
                                    caption = pathAndCaption[1];
                                    localPath = pathAndCaption[0];
                                } else {
                                    caption = "";
                                }

                                // Status 2 marks a transfer in progress on the receiving side, and
                                // onCreate turns rows still at 2 into 404 after a restart.
                                if (groupId != null && groupId.length() != 0) {
                                    dbHelper.updateGroupMessageStatus(callerId, 2);
                                } else {
                                    dbHelper.updateMessageStatus(callerId, 2);
                                }

                                String serverName = FileNameUtil.extractFileName(serverPath);
                                // The local file is named after the lower-cased server file name
                                // inside the received-files directory, so "IMG_01.JPG" is saved as
                                // "img_01.jpg".
                                File file = new File(BitmapDecoder.getReceivedDir(), serverName.toLowerCase());
                                new BitmapDecoder(DialerService.this).downloadFileAsync(BitmapDecoder.uploadDownloadUrl, uName, userKey, serverName, file, callerId,
                                        !TextUtils.isEmpty(groupId), DialerService.this, DialerService.this);

                                dbHelper.updateGroupMessageStatus(callerId, 2);
                                Log.d("SamHTTPFileMessage: ", "caption: " + caption + " Local filepath:" + localPath + "  Server filepath:" + serverName + " callerID: " + callerId + " groupID: " + groupId);
                            }
                        } else {
                            Toast.makeText(DialerService.this, R.string.error_file_path_not_resolved, Toast.LENGTH_LONG).show();
                            dbHelper.updateGroupMessageStatus(null, 404);
                        }
                    } else if (bundle.containsKey("changestatus")) {
                        // Presence comes from the "presence_status" preference, or "available"
                        // when it is unset. The dashboard is told to refresh, and the SIP status
                        // is sent only while registered.
                        callStatus = prefs.getString("presence_status", "available");
                        sendDashboardBroadcast("changestatus", "");
                        if (sipProvider != null && SIPProvider.registered) {
                            handler.post(statusRunnable);
                        }
                    } else if (bundle.containsKey("get_rate_duration")) {
                        final String operator = bundle.getString("get_rate_duration");
                        if (operator != null) {
                            // The rate and duration request is posted to the handler thread only
                            // when rating is enabled, and nothing happens otherwise.
                            if (SIPProvider.rateEnabled) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (sipProvider != null) {
                                            sipProvider.requestRateAndDuration(operator);
                                        }
                                    }
                                });
                            }
                        }
                    } else if (bundle.containsKey("from_call")) {
                        String command = bundle.getString("from_call");
                        // A null command throws here and is dropped by the outer catch.
                        if (command.equals("accept")) {
                            acceptCall(DialerService.this);
                        } else if (command.equals("reject")) {
                            rejectCall(DialerService.this);
                        } else if (command.equals("start_speaker")) {
                            if (sipProvider != null && sipProvider.audio != null) {
                                sipProvider.audio.startSpeaker();
                            }
                        } else if (command.equals("stop_speaker")) {
                            if (sipProvider != null && sipProvider.audio != null) {
                                sipProvider.audio.router.audioManager.setSpeakerphoneOn(false);
                            }
                        } else if (command.equals("start_bluetooth")) {
                            // Bluetooth SCO is started before it is switched on, and switched off
                            // before it is stopped, so the two calls run in reverse order for the
                            // stop command.
                            if (sipProvider != null && sipProvider.audio != null) {
                                AudioRouter router = sipProvider.audio.router;
                                router.audioManager.startBluetoothSco();
                                router.audioManager.setBluetoothScoOn(true);
                            }
                        } else if (command.equals("stop_bluetooth")) {
                            if (sipProvider != null && sipProvider.audio != null) {
                                AudioRouter router = sipProvider.audio.router;
                                router.audioManager.setBluetoothScoOn(false);
                                router.audioManager.stopBluetoothSco();
                            }
                        } else if (command.equals("start_hold")) {
                            if (sipProvider != null) {
                                // Hold and mute only set flags on the provider and its audio
                                // control, and the call audio code reads those flags.
                                sipProvider.onHold = true;
                            }
                        } else if (command.equals("stop_hold")) {
                            if (sipProvider != null) {
                                sipProvider.onHold = false;
                            }
                        } else if (command.equals("start_mute")) {
                            if (sipProvider != null && sipProvider.audioControl != null) {
                                sipProvider.audioControl.muted = true;
                            }
                        } else if (command.equals("stop_mute")) {
                            if (sipProvider != null && sipProvider.audioControl != null) {
                                sipProvider.audioControl.muted = false;
                            }
                        } else if (command.equals("start_sound")) {
                            // sound commands are accepted but have no effect
                        } else if (command.equals("stop_sound")) {
                        }
                    } else if (bundle.containsKey("send_dtmf")) {
                        // Only the first character is sent. '*' becomes 10, '#' becomes 11, and a
                        // digit becomes its value by subtracting '0', so '7' (code 55) minus '0'
                        // (code 48) gives 7. An empty string throws and is dropped.
                        String number = bundle.getString("send_dtmf");
                        Log.d("DTMF", "number " + number);
                        VoiceEngine audioControl = sipProvider.audioControl;

                        if (number.charAt(0) == '*') {
                            audioControl.sendDtmf(10);
                        } else if (number.charAt(0) == '#') {
                            audioControl.sendDtmf(11);
                        } else {
                            audioControl.sendDtmf(number.charAt(0) - '0');
                        }
                    } else if (bundle.containsKey("restart_sip_provider")) {
                        restartSipProvider();
                    } else if (bundle.containsKey("start_registration")) {
                        startRegistration(DialerService.this);
                    } else if (bundle.containsKey("manual_subscription")) {
                        resubscribeContacts(DialerService.this);
                    } else if (bundle.containsKey("exit")) {
                        Log.w("DialerService", "Constants.EXIT");
                        // The exit request is ignored while the provider is marked persistent.
                        if (!SIPProvider.persistent) {
                            exitService(DialerService.this);
                        }
                    } else if (bundle.containsKey("KEY_SEND_SUBSCRIBE_FOR_NUMBER")) {
                        final String number = bundle.getString("KEY_SEND_SUBSCRIBE_FOR_NUMBER");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (sipProvider != null) {
                                    // Argument 0 is the value contactObserver uses to subscribe to
                                    // a newly added contact; 1 is its unsubscribe value.
                                    sipProvider.sendSubscription(number, 0);
                                }
                            }
                        }).start();
                    } else if (bundle.containsKey("wakeup")) {
                        final String number = bundle.getString("wakeup");
                        final String []additional_numbers = bundle.getStringArray("additional_to_numbers");
                        final boolean isGroup = bundle.getBoolean("isGroup", false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // For a group, the recipient list is read from the database on
                                // this thread, and the slot holding the user's own username is set
                                // to null so that WakeUpPush leaves it out. With members
                                // "111;222;333" and username "222", the recipients are ["111",
                                // null, "333"].
                                if(isGroup) {
                                    String[] members;
                                    String[] numbers = dbHelper.getGroupNumbers(number);
                                    String list = numbers == null ? null : TextUtils.join(";", numbers);
                                    if (list != null && list.length() != 0) {
                                        members = list.split(";");
                                        String myUsername = getUsername();
                                        String recipients[] = new String[members.length];

                                        int removeIndex = -1;
                                        for (int i = 0; i < members.length; i++) {
                                            if (myUsername.equals(members[i])) {
                                                removeIndex = i;
                                            }

                                            recipients[i] = members[i];
                                        }

                                        if (removeIndex != -1) {
                                            recipients[removeIndex] = null;
                                        }

                                        // WakeUpPush.run is called directly, so the SIP request is
                                        // built and sent on this new thread.
                                        new WakeUpPush(DialerService.this, number, recipients, true).run();
                                    }
                                } else {
                                    // For one-to-one chats, the extra recipients are passed on
                                    // unchanged. A null array just leaves out the
                                    // additional-recipient header.
                                    new WakeUpPush(DialerService.this, number, additional_numbers, false).run();
                                }
                            }
                        }).start();
                    } else if (bundle.containsKey("typing")) {
                        final String number = bundle.getString("typing");
                        final boolean isGroup = bundle.getBoolean("isGroup", false);
                        final String myNumber = getUsername();
                        // TypingUpdate sends at most one typing notice every 900 ms, however often
                        // this request arrives.
                        new Thread(new TypingUpdate(DialerService.this, myNumber, number, isGroup)).start();
                    } else if(bundle.containsKey("seen")) {
                        final String target = bundle.getString("seen");
                        final String callID = bundle.getString("callID");
                        final boolean isGroup = bundle.getBoolean("isGroup", false);
                        if (sipProvider != null) {
                            MessageManager messageManager = sipProvider.messageManager;
                            Message.MessageType type = Message.MessageType.IM_SEEN_SEND;
                            Message.MessageStatus status = Message.MessageStatus.IM_SEND_SEEN;
                            // The message manager's shared sequence counter is incremented before
                            // it is used, so each seen notice gets the next number.
                            int sequence = ++messageManager.sequence;
                            Message message = new Message();
                            message.setCallID(callID);
                            message.setFromUser(messageManager.provider.username.toString());
                            // The from-tag is the Call-ID's hash code as text with its first
                            // character removed. A hash of -1234 gives "1234", and a hash of 5678
                            // gives "678".
                            message.setFromTag(("" + callID.hashCode()).substring(1));
                            if (status != null) {
                                message.setMsgStatus(status);
                            }
                            if (type != null) {
                                message.setMsgType(type);
                            }
                            message.setSequenceNumber(sequence);
                            message.setTimeStamp(System.currentTimeMillis());
                            message.setToTag(messageManager.provider.localTag.toString());
                            message.setUser(target);
                            // For a group, the target is the group ID and is stored both as the
                            // user and as the group.
                            if (isGroup) {
                                message.setGroupId(target);
                            }
                            ByteArray branch = new ByteArray();
                            branch.append("z9hG4bK21584");
                            SIPProvider.appendBranchSuffix(branch);
                            message.setBranch(branch.toString());
                            // The message is queued and the queue is processed at once, so the
                            // seen notice goes out on the receiver's thread.
                            messageManager.addToQueue(message);
                            messageManager.processQueue();
                        }
                    } else if (bundle.containsKey("UPDATE_BALANCE_PACKAGE")) {
                        // refreshProfile sends a new registration and reloads the subscribed
                        // packages.
                        refreshProfile();
                    } else if (bundle.containsKey("check_signtel")) {
                        checkSingtelUser();
                    } else if (bundle.containsKey("SEND_REGISTRATION")) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (sipProvider != null) {
                                    // The argument 60 is the same one the other fresh
                                    // registrations in this class use.
                                    sipProvider.sendRegistration(60);
                                }
                            }
                        }).start();
                    } else if (bundle.containsKey("SEND_STUN_REQUEST")) {
                        // Posts signupRunnable, which calls sendSignup on the provider.
                        handler.post(signupRunnable);
                    }
                }
            } catch (Exception e) {

            }
        }
    };

    /**
     * Call log entry for call-through calls. startCallThrough fills its label, time and type 3.
     */
    private RecordData callLog = new RecordData();

    /**
     * Together with lastRefreshTime and refreshInterval, this throttles contactObserver so that
     * the contact diff runs at most once per 2000 ms of change events.
     */
    long lastContactTime = 0;
    long lastRefreshTime = 0;
    long refreshInterval = 2000;

    /**
     * Keeps presence subscriptions in step with the phone's contacts. It is registered without a
     * Handler, so the diff itself is posted to the service handler thread.
     */
    private final ContentObserver contactObserver = new ContentObserver(null) {
        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // The observer acts only while IM is allowed (no configuration yet, or IM enabled) and
            // the provider is registered. Changes at other times are ignored and are not applied
            // later.
            if ((stunInfo == null || stunInfo.IM) && sipProvider != null && SIPProvider.registered) {
                lastContactTime = System.currentTimeMillis();
                // lastRefreshTime starts at 0, so the first change always triggers a diff. For
                // example, with a diff run at time t, a change at t+1500 ms is skipped and one at
                // t+2500 ms runs a new diff.
                if (lastContactTime - lastRefreshTime > refreshInterval) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                ArrayList<String> newContact = new ArrayList<String>(ContactInfoUtil.getContactNumbers(instance));
                                ArrayList<String> oldContact = new ArrayList<String>(DialerService.contactCache.keys());
                                // Numbers that are in the cache but no longer among the phone
                                // contacts are unsubscribed (argument 1) and their subscriber rows
                                // are deleted. With cache {A, B} and contacts {B, C}, A is removed
                                // here.
                                oldContact.removeAll(newContact);
                                int i = 0;
                                for (i = 0; i < oldContact.size(); i++) {
                                    DialerService.contactCache.remove(oldContact.get(i));
                                    DialerService.subscribedContacts.remove(oldContact.get(i));
                                    sipProvider.sendSubscription(oldContact.get(i), 1);
                                    if (dbHelper.isSubscriber(oldContact.get(i))) {
                                        dbHelper.deleteSubscriber(oldContact.get(i));
                                        Log.i("Lee", "Lee testing sending unsubsribe" + oldContact.get(i));
                                    }
                                }

                                // Phone numbers not yet in the cache are added with their display
                                // name and subscribed (argument 0). In the same example, C is
                                // added here.
                                newContact.removeAll(DialerService.contactCache.keys());
                                for (i = 0; i < newContact.size(); i++) {
                                    DialerService.contactCache.put(newContact.get(i), ContactInfoUtil.getDisplayName(DialerService.this, newContact.get(i)));
                                    DialerService.subscribedContacts.add(newContact.get(i));
                                    sipProvider.sendSubscription(newContact.get(i), 0);
                                    Log.i("Lee", "Lee testing sending subscribe" + newContact.get(i));
                                }

                                dbHelper.refreshSubscriberContacts();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    lastRefreshTime = System.currentTimeMillis();
                }

                // Every gated change notifies all the app's list URIs, even when the diff was
                // throttled, so open lists query their data again.
                getContentResolver().notifyChange(DataHelper.LOG_URI, null);
                getContentResolver().notifyChange(DataHelper.SMS_LOG_URI, null);
                getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
                getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
                getContentResolver().notifyChange(DataHelper.TOPUP_LOG_URI, null);
                getContentResolver().notifyChange(DataHelper.RECHARGE_TABLE_URI, null);
            }
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    };

    /**
     * Stops the service on device shutdown. Any exception from exitService is ignored.
     */
    private BroadcastReceiver shutdownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Log.e("DialerServide", " exit deviceShutdowReceiver");
                exitService(DialerService.this);
            } catch (Exception e) {
            }
        }
    };

    /**
     * One reusable task: setData fills its fields, and the handler runs it afterwards with
     * whatever values were stored last.
     */
    public NotificationTask notificationTask = new NotificationTask();
    /**
     * onCallFinished uses this to skip the post-call refresh when the same number ends two calls
     * in a row.
     */
    String lastNotifiedNumber = "";
    /**
     * Numbers whose profile picture download has started but not finished. downloadProfilePicture
     * keys its own entry by the username, and ContactPictureDownload removes a contact's number
     * once the image is saved.
     */
    public ArrayList<String> pendingPicDownloads = new ArrayList<String>();
    AlertDialog dialog = null;
    String pendingDialogText = "";

    /**
     * Runs on the handler thread when the pause alarm fires. The order is: the re-registration
     * loop stops, a registration with argument 0 is sent, presence is unpublished and the UI shows
     * unregistered with an empty balance. After a 500 ms wait, the shared flags are cleared and
     * both locks are released so the device can sleep.
     */
    static void pauseRegistration(DialerService service) {
        if (service.sipProvider != null) {
            Log.d("DialerService", "Pausing registration...");
            service.sipProvider.stopRegistration();
            service.sipProvider.sendRegistration(0);
            service.sipProvider.unpublish();
            service.updateRegistrationImage(false);
            service.broadcastDisplayStatus(service.getCallStatusText(3));
            service.broadcastBalance("");
            try {
                Thread.sleep(500L);
            } catch (Exception e) {
                e.printStackTrace();
            }
            SIPProvider.registered = false;
            SIPProvider.published = false;
            if (service.wifiLock != null && service.wifiLock.isHeld()) {
                service.wifiLock.release();
            }
            if (service.cpuWakeLock != null && service.cpuWakeLock.isHeld()) {
                service.cpuWakeLock.release();
            }
        }
    }

    /**
     * Bypasses call routing and always starts an unpaid VoIP call.
     */
    static void startFreeCall(DialerService service, String number) {
        service.startVoipCall(number, false);
    }

    /**
     * Entry point for the user starting a call. Type 0 is voice and 1 is video. With an active
     * call, the request instead ends that call two seconds later and starts nothing. Otherwise
     * busy call states, the mobile-data preference and the call-through configuration decide
     * between a dialog, a toast, VoIP or a native call.
     */
    public static void startCallRouted(final DialerService service, final String number, int type, boolean isPaidVoice) {
        try {
            boolean wasActive = false;
            if (service.sipProvider != null) {
                if (service.sipProvider.activeCall != null) {
                    wasActive = true;
                }
                // The call type is stored on the provider first because startVoipCall reads it
                // back from there to choose the video screens and to refuse paid video calls.
                service.sipProvider.callType = type;
            }
            // A video call without camera and audio permissions on Android 6+ opens the permission
            // screen instead. An ongoing call is still ended after two seconds.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && type == 1
                    && PermissionsUtil.getMissingVideoPermissions(service).length > 0) {
                Intent intent = new Intent(service, VideoPermissionRequestActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                service.startActivity(intent);
                if (wasActive) {
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                sleep(2000);
                                if (service.sipProvider != null) {
                                    service.sipProvider.endCall();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }.start();
                }
            } else {
                switch (wasActive ? 1 : 0) {
                    case 0: {
                        // If the shared call state shows a call being set up, ringing, connected
                        // or incoming, only the call-limit dialog is shown.
                        if (SIPProvider.callState == CallState.TRYING
                                || SIPProvider.callState == CallState._180_RING
                                || SIPProvider.callState == CallState._183_PROGRESS
                                || SIPProvider.callState == CallState._200_OK
                                || SIPProvider.callState == CallState.INCOMING
                                || SIPProvider.callState == CallState.INVITE) {
                            Intent intent = new Intent();
                            intent.setClass(service, DialogActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
                            service.startActivity(intent);
                        } else if (PhoneNumberFormatter.isMobileDataConnected(service)
                                && !service.prefs.getBoolean("use_mobile_data", true)) {
                            service.handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(service,
                                            "Mobile data usage is turned off", Toast.LENGTH_LONG).show();
                                }
                            });
                        } else if (!SIPProvider.getConfig().CALLTHROUGH && SIPProvider.getConfig().VOIP) {
                            service.startVoipCall(number, isPaidVoice);
                        } else if (SIPProvider.getConfig().CALLTHROUGH) {
                            // In call-through mode, the call goes through the native dialer when a
                            // provider exists but is unregistered, or when there is no network.
                            // Otherwise the Wi-Fi preference applies on Wi-Fi and the mobile
                            // preference on mobile data. Both default to VoIP, so on Wi-Fi with
                            // the preference unset the call uses VoIP. If neither network matches,
                            // no call starts.
                            if ((service.sipProvider != null && !SIPProvider.registered)
                                    || !PhoneNumberFormatter.isNetworkAvailable(service)) {
                                service.startCallThrough(number);
                            } else if (PhoneNumberFormatter.isWifiConnected(service)
                                    && service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_voip) {
                                service.startVoipCall(number, isPaidVoice);
                            } else if (PhoneNumberFormatter.isWifiConnected(service)
                                    && service.prefs.getInt("wifion", R.id.wifi_on_voip) == R.id.wifi_on_call_through) {
                                service.startCallThrough(number);
                            } else if (PhoneNumberFormatter.isMobileDataConnected(service)
                                    && service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_voip) {
                                service.startVoipCall(number, isPaidVoice);
                            } else if (PhoneNumberFormatter.isMobileDataConnected(service)
                                    && service.prefs.getInt("gon", R.id.g_on_voip) == R.id.g_on_call_through) {
                                service.startCallThrough(number);
                            }
                        }
                        break;
                    }
                    case 1:
                        // With a call already active, the new request ends that call after two
                        // seconds and does not place a new one.
                        new Thread() {
                            @Override
                            public void run() {
                                try {
                                    sleep(2000);
                                    if (service.sipProvider != null) {
                                        service.sipProvider.endCall();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }.start();
                        break;
                    default:
                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static void openMessageActivity(DialerService service, String number) {
        Intent in = new Intent(service, MessageActivity.class);
        // The number is normalized again here, and a number that is already normalized passes
        // through unchanged.
        in.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", service.normalizeNumber(number));
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(in);
    }

    static void openGroupMessageActivity(DialerService service, String groupId) {
        Intent in = new Intent(service, MessageActivity.class);
        in.putExtra("group_id", groupId);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(in);
    }

    static void openSmsActivity(DialerService service, String number) {
        Intent in = new Intent(service, MessageActivity.class);
        in.putExtra("com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber", service.normalizeNumber(number));
        // Opens the same message screen as openMessageActivity, with a flag that selects SMS mode.
        in.putExtra("KEY_SMS_SIGNAL", true);
        in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        service.startActivity(in);
    }

    static void acceptCall(final DialerService service) {
        // The provider's accept runs on a new thread so that callers on the main thread are not
        // blocked.
        new Thread() {
            @Override
            public void run() {
                if (service.sipProvider != null) {
                    service.sipProvider.acceptCall();
                }
            }
        }.start();
    }

    static void rejectCall(final DialerService service) {
        new Thread() {
            @Override
            public void run() {
                try {
                    // Rejection waits 100 ms on its own thread before reaching the provider.
                    sleep(100);
                    if (service.sipProvider != null) {
                        service.sipProvider.rejectCall();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    static void startRegistration(DialerService service) {
        // The balance display is cleared before the provider refreshes its registration.
        service.broadcastBalance("");

        if (service.sipProvider != null) {
            service.sipProvider.refreshRegistration();
        }
    }

    /**
     * The provider is stopped on its own thread while this thread at once resets subscribers,
     * closes the database and clears the DataHelper singleton, so that the next getInstance builds
     * a new helper. The exit intent is sent and stopSelf leads to onDestroy.
     */
    static void exitService(final DialerService service) {
        Log.w("DialerService", "Dialer service exit()");
        new Thread() {
            @Override
            public void run() {
                if (service.sipProvider != null) {
                    service.sipProvider.stop();
                }
            }
        }.start();

        DataHelper.getInstance(service).resetSubscribers();
        DataHelper.getInstance(service).dbHelper.close();
        DataHelper.instance = null;

        IntentUtil.sendExitIntent(service);
        service.stopSelf();
    }

    static void resubscribeContacts(DialerService service) {
        Log.w("DialerService", "Sending manual subscription");
        try {
            // Deleting the saved list makes ContactLoadTask start from an empty subscription list.
            File file = service.getFileStreamPath("LAST_CONTACT.txt");
            if (file.exists()) {
                file.delete();
            }

            if (DialerService.subscribedContacts != null) {
                DialerService.subscribedContacts.clear();
                DialerService.subscribedContacts = null;
            }

            if (DialerService.contactCache != null) {
                DialerService.contactCache.clear();
                DialerService.contactCache = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        Log.w("DialerService", "Deleting old contact data");
        // The reload runs asynchronously. Until it finishes, both static contact fields stay null.
        service.new ContactLoadTask().execute();
        Log.w("DialerService", "Populating contact directory");

        if (service.sipProvider != null && SIPProvider.registered) {
            SIPProvider provider = service.sipProvider;
            // A contact refresh is requested only when a sync is pending and none is running.
            // Contacts are pushed whenever the provider is registered.
            if (provider.contactSync != null && !provider.contactSync.syncing && provider.contactSync.pending) {
                service.sipProvider.refreshContacts();
            }

            service.sipProvider.pushContacts();
        }
    }

    static void broadcastProfilePictureChanged(DialerService service) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
        intent.putExtra("TYPE_SOMEONE_HAS_CHANGED_PROFILE_PICTURE", true);
        LocalBroadcastManager.getInstance(service).sendBroadcast(intent);
    }

    /**
     * Always returns true. The flag it sets is only ever set here, never read or cleared.
     */
    static boolean markOutgoingCall() {
        outgoingCallFlag = true;
        return true;
    }

    @Override
    public final void onStatus2(int commandId) {
        // Status 41 replaces the stored subscribed packages with packageInfos. Every status,
        // including 41, then tells the screens' loaders that their data changed.
        switch (commandId) {
            case 41:
                DataHelper.getInstance(this).clearSubscribedPackages();
                DataHelper.getInstance(this).insertSubscribedPackages(packageInfos);
                break;
            default:
                break;
        }
        IntentUtil.notifyAsyncTaskLoaderDataChanged(this);
    }

    /**
     * Text status messages from the package client are ignored.
     */
    @Override
    public final void onStatusMessage2(int commandId, String message) {

    }

    /**
     * Upload and download progress share one broadcast keyed by the message's Call-ID, so a screen
     * can update the matching row for either direction.
     */
    @Override
    public final void onUploadProgress(String callerId, String percentage) {
        Log.d("HTTPFileTransfer", "Upload CallerID: Percentage: " + percentage);
        broadcastProgress(callerId, percentage);
    }

    @Override
    public final void onDownloadProgress(String callerId, String percentage) {
        Log.d("HTTPFileTransfer", "Download CallerID: Percentage: " + percentage);
        broadcastProgress(callerId, percentage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Sets up everything in a fixed order: the permission check, companion services, preferences
     * and the instance field, then the handler thread, the pause alarm, contact loading, receivers
     * and observers, the SIP provider, push and carrier checks, locks and video support. It ends
     * by marking transfers that were interrupted earlier as failed.
     */
    @Override
    public void onCreate() {
        // Without startup permissions on Android 6+, the service opens the permission screen and
        // stops itself before any field is set. handler then stays null, which onDestroy checks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionsUtil.getMissingStartupPermissions(this).length > 0) {
            Log.i("SplashScreenActivity", "Required permissions not granted. Requesting permissions.");
            Intent intent = new Intent(this, StartupPermissionsActivity.class);
            intent.putExtra("activity_opened_from", DialerService.class.getCanonicalName());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            stopSelf();
            return;
        }
        // Marked running again in case an earlier instance of this service cleared the flag in
        // onDestroy.
        serviceRunning = true;
        startService(new Intent(this, ContactManagerService.class));
        serviceIntent = new Intent(this, ConnectionService.class);
        startService(serviceIntent);

        // Preferences are opened before firstLaunch, VideoSupport and the routing code read them.
        prefs = getSharedPreferences("MobileDialer", MODE_PRIVATE);

        firstLaunch = prefs.getBoolean("first_launch", true);
        ringtoneHelper = new RingtoneHelper(this);

        stunRequested = false;

        // instance is set before ContactLoadTask runs, because loadContacts reads the contact map
        // through it.
        instance = this;
        dbHelper = DataHelper.getInstance(instance);

        // Background priority keeps the posted SIP and contact work from competing with the UI
        // thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        handler = new ServiceHandler(thread.getLooper());

        alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

        Intent intent = new Intent(this, DialerService.class);
        // The alarm delivers this intent to onStartCommand, which pauses registration when it sees
        // the extra.
        intent.putExtra("stop_registration_and_unpublish", "");

        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same request code, so
        // only this service instance's intent is armed and cancelled.
        pauseIntent = PendingIntent.getService(this, 9478, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        new ContactLoadTask().execute();

        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        manager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        IntentFilter guiFilter = new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent");
        // GUI requests arrive only through the in-process LocalBroadcastManager. The
        // outgoing-call, shutdown and screen receivers are registered with the system instead.
        LocalBroadcastManager.getInstance(this).registerReceiver(guiReceiver, guiFilter);
        registerReceiver(outgoingCallReceiver, new IntentFilter("com.elvalio.itelmobiledialer.outgoingcall"));
        registerReceiver(shutdownReceiver, new IntentFilter("android.intent.action.ACTION_SHUTDOWN"));

        IntentFilter screenFitler = new IntentFilter(Intent.ACTION_SCREEN_ON);
        screenFitler.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenReceiver, screenFitler);

        // Passing true also watches descendant URIs, so an edit to a single contact triggers
        // contactObserver.
        getApplicationContext().getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI,
                true, contactObserver);

        // Starts the provider, or asks the splash screen for an operator code first when none is
        // stored.
        restartSipProvider();

        contentResolver = getContentResolver();

        Log.d("DialerService", "gcm starting gcm registration service");
        Intent gcmRegIntent = new Intent(this, GCMRegistrationIntentService.class);
        startService(gcmRegIntent);

        checkSingtelUser();

        IntentFilter internetFilter = new IntentFilter();
        internetFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        // CONNECTIVITY_ACTION is a sticky broadcast, so registering delivers the current state
        // right away and connectivityReceiver runs once at startup.
        this.registerReceiver(this.connectivityReceiver, internetFilter);

        PowerManager mgr = (PowerManager) getSystemService(POWER_SERVICE);
        try {
            // A partial wake lock keeps the CPU running with the screen off, and the full Wi-Fi
            // lock below keeps the Wi-Fi radio active. pauseRegistration releases both.
            cpuWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MobileDialer");
            cpuWakeLock.acquire();
        } catch (Exception ex) {
            Log.e("MobileDialer", "CpuLock: ", ex);
        }


        try {
            WifiManager wm = (WifiManager) getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL,
                    "MobileDialer");
            wifiLock.acquire();
        } catch (Exception se) {
            Log.e("MobileDialer", "WifiLock: ", se);
        }

        callStatus = "available";

        // Posts an empty runnable that runs after five seconds and does nothing.
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
            }
        }, 5000);

        // On devices without video support, the user gets a toast and video stays disabled.
        if (VideoSupport.isSupported()) {
            VideoSupport.enabled = true;
            VideoSupport.init(prefs);
        } else {
            VideoSupport.enabled = false;
            Toast.makeText(this, "Video calling not supported in this device", Toast.LENGTH_LONG).show();
        }

        // If the service starts while the screen is already off, no screen-off broadcast will
        // arrive, so the pause alarm is armed here.
        if (!isScreenOn()) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");

            schedulePauseRegistration();
        }

        // Written only after firstLaunch was read earlier in onCreate.
        prefs.edit().putBoolean("first_launch", false).apply();
        // Created for the work its constructor does, and the reference is not kept.
        new ContactSync(this);

        // file transfers interrupted by a previous run are marked as failed
        DataHelper receivingHelper = DataHelper.getInstance(this);
        // Each of the four updates has its own try, so a failure in one table still lets the
        // others run. All four go through the same DataHelper singleton and notify MESSAGES_URI,
        // including the two group updates.
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", (short) 404);
            receivingHelper.dbHelper.getWritableDatabase()
                    .update("messages", values, "filepath not null and deliverystatus = 2", null);
            receivingHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataHelper sendingHelper = DataHelper.getInstance(this);
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", (short) 404);
            sendingHelper.dbHelper.getWritableDatabase()
                    .update("messages", values, "filepath not null and deliverystatus = -1", null);
            sendingHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataHelper groupReceivingHelper = DataHelper.getInstance(this);
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", (short) 404);
            groupReceivingHelper.dbHelper.getWritableDatabase()
                    .update("group_messages", values, "filepath not null and deliverystatus = 2", null);
            groupReceivingHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        DataHelper groupSendingHelper = DataHelper.getInstance(this);
        try {
            ContentValues values = new ContentValues();
            values.put("deliverystatus", (short) 404);
            groupSendingHelper.dbHelper.getWritableDatabase()
                    .update("group_messages", values, "filepath not null and deliverystatus = -1", null);
            groupSendingHelper.context.getContentResolver().notifyChange(DataHelper.MESSAGES_URI, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a restart by the system, and only the screen check below runs for
        // it.
        if (intent != null) {
            // The pause runs on the handler thread, and the alarm is cancelled afterwards so it
            // does not fire again for the same pause.
            if (intent.hasExtra("stop_registration_and_unpublish")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Log.i("DialerService", "PauseRegistration pausing registration now...");
                            pauseRegistration(DialerService.this);
                            if (alarmManager != null) {
                                alarmManager.cancel(pauseIntent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // A push wakes the stack: both locks are taken, any pending pause is cancelled and a
            // fresh registration is sent when the switch configuration is valid. A live
            // registration loop is then resumed. Otherwise, a missing or inactive provider is
            // restarted.
            if (intent.hasExtra("got_push")) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (wifiLock != null && !wifiLock.isHeld()) {
                                wifiLock.acquire();
                            }
                            if (cpuWakeLock != null && !cpuWakeLock.isHeld()) {
                                cpuWakeLock.acquire();
                            }
                            if (alarmManager != null) {
                                alarmManager.cancel(pauseIntent);
                            }
                            // The registration is sent only when the configured switch address and
                            // port are valid.
                            if (sipProvider != null && !SIPProvider.getConfig().invalidSwitchIpAndPort()) {
                                Log.i("DialerService", "GOT_PUSH sending registration");
                                sipProvider.sendRegistration(60);
                            }
                            if (sipProvider != null) {
                                SIPProvider provider = sipProvider;
                                if (provider.registerThread != null && provider.registerThread.isAlive()
                                        && sipProvider.isRegistering()) {
                                    Log.i("DialerService", "GOT_PUSH resuming registration");
                                    sipProvider.resumeRegistration();
                                    return;
                                }
                            }
                            if (sipProvider == null || !sipProvider.isSipActive()) {
                                Log.i("DialerService", "GOT_PUSH restarting SIPProvider");
                                restartSipProvider();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                gotPush = false;
            }
        }
        // Every start command with the screen off cancels and re-arms the pause alarm, so the
        // three-minute delay counts from the latest command.
        if (!isScreenOn()) {
            Log.d("DialerService", "Screen is off. scheduling PauseRegistration");
            schedulePauseRegistration();
        }
        // With START_STICKY the system may recreate the service and call this method
        // again with a null intent, which is why the extras are read only after the null check.
        return START_STICKY;
    }

    /**
     * Undoes what onCreate set up, ending with instance set to null so that static helpers stop
     * reaching this service.
     */
    @Override
    public void onDestroy() {
        Log.w("DialerService", "onDestroy");
        serviceRunning = false;
        if (serviceIntent != null) {
            stopService(serviceIntent);
        }
        if (notificationHelper != null) {
            NotificationHelper helper = notificationHelper;
            // Pending notification texts are cleared together with all of the app's notifications.
            if (notificationMessages != null) {
                notificationMessages.clear();
            }
            helper.notificationManager.cancelAll();
        }
        stopForeground(true);
        ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(guiReceiver);
        // The receivers are registered only when onCreate got past the permission check.
        if (handler != null) {
            unregisterReceiver(connectivityReceiver);
            unregisterReceiver(shutdownReceiver);
            unregisterReceiver(outgoingCallReceiver);
            unregisterReceiver(screenReceiver);
        }
        // The contact observer is unregistered whether or not onCreate got past its permission
        // check.
        getApplicationContext().getContentResolver().unregisterContentObserver(contactObserver);
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        if (cpuWakeLock != null && cpuWakeLock.isHeld()) {
            cpuWakeLock.release();
        }
        if (alarmManager != null) {
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }
        if (foregroundActive) {
            stopForeground(true);
        }
        instance = null;
        Log.w("DialerService", "Dialer service destroyed");
        super.onDestroy();
    }

    /**
     * Chooses an error dialog from the SIP response code and the reason text in the response. When
     * the response contains "Reason: SIP", up to 300 characters after "text=" become the reason.
     * Text matches are tested before codes: 403 with "Service Unavailable" becomes INVALID_NUMBER,
     * 486 with no known text becomes BUSY, and any code not listed becomes ERROR_REASON with the
     * reason text, which may be empty.
     */
    public final void showCallErrorDialog(int messageId, String text) {
        int dialogId;

        ByteArray response = new ByteArray(text);
        ByteArray errorText = new ByteArray(300);
        // Without the "Reason: SIP" marker, the reason stays empty, so only the raw-text
        // concurrency check and the code checks can match.
        if (response.iTelStrstr("Reason: SIP") >= 0) {
            response.getStrValueUptoSlashR("text=", errorText, 300);
        }

        if (errorText.toString().contains("Originating client not found")) {
            dialogId = 404;
        } else if (messageId == 403 && errorText.toString().contains("Service Unavailable")) {
            dialogId = 404;
        } else if (text.contains("crossed max allowed concurrent number of call")) {
            dialogId = 809;
        } else if (errorText.toString().contains("Call Limit Exceeded")) {
            dialogId = 809;
        } else if (errorText.toString().contains("Client  balance is Zero or Negative")) {
            dialogId = 1003;
        } else if (errorText.toString().contains("Client Does not have sufficient balance to make call")) {
            dialogId = 1003;
        } else if (errorText.toString().contains("Client Does Not Have Rate For")) {
            dialogId = 1001;
        } else if (messageId == 4004 || messageId == 486 || messageId == 408 || messageId == 503
                || messageId == 404 || messageId == 480) {
            dialogId = messageId;
        } else {
            dialogId = 1000;
        }

        Intent intent = new Intent();
        intent.setClass(DialerService.this, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        switch (dialogId) {
            case 403:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.FORBIDDEN);
                startActivity(intent);
                break;
            case 404:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INVALID_NUMBER);
                startActivity(intent);
                break;
            case 408:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.TIME_OUT);
                startActivity(intent);
                break;
            case 480:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.TEMPORARILY_NOT_AVAILABLE);
                startActivity(intent);
                break;
            case 486:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.BUSY);
                startActivity(intent);
                break;
            case 503:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.SERVICE_UNAVAILABLE);
                startActivity(intent);
                break;
            case 809:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.CALL_LIMIT_EXCEED);
                startActivity(intent);
                break;
            case 1000:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.ERROR_REASON);
                intent.putExtra("KEY_DIALOG_MESSAGE", errorText.toString());
                startActivity(intent);
                break;
            case 1001:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.DESTINATION_NOT_ALLOWED);
                startActivity(intent);
                break;
            case 1003:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.INSUFFICIENT_BALANCE);
                startActivity(intent);
                break;
            case 4004:
                intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.LIMITED_CONNECTIVITY);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    @Override
    public final void onMessageSent(String msgID, Boolean success, boolean isGrop) {
        // Delivery status 200 means sent and 404 means failed. The flag chooses between the group
        // and one-to-one tables.
        if (success) {
            if (isGrop) {
                dbHelper.updateGroupMessageStatus(msgID, 200);
            } else {
                dbHelper.updateMessageStatus(msgID, 200);
            }
        } else {
            if (isGrop) {
                dbHelper.updateGroupMessageStatus(msgID, 404);
            } else {
                dbHelper.updateMessageStatus(msgID, 404);
            }
        }
    }

    /**
     * Called when a file upload finishes; on success the file link is sent to the
     * recipient (or group) over SIP, otherwise the message is marked as failed.
     */
    @Override
    public final void onUploadFinished(String user, String groupId, String fileName, String fileInfo, String caption,
                                       String callerId, boolean isSuccess) {
        Log.d("Sam", " HTTPFile Transfer File upload finished: User: " + user + " GroupId: " + groupId + " FileName: " + fileName + " Caption: " + caption + " CallerID: " + callerId + "  IsUploadSuccesful: " + isSuccess);
        // A non-empty group ID selects the group path. On success, the pending row for the Call-ID
        // is deleted and the link is sent as a chat message.
        if (groupId.length() != 0) {
            if (isSuccess) {
                dbHelper.deleteGroupMessagesByCaller(callerId);
                if (caption.trim().length() != 0) {
                    // The body has the form "sendFILE:{{{name:::::caption}}}", for example
                    // "sendFILE:{{{a.jpg:::::hi}}}". Without a caption the separator is removed,
                    // giving "sendFILE:{{{a.jpg}}}". NotificationTask recognises this prefix and
                    // suffix and shows the received-file text.
                    sipProvider.sendFileMessage(groupId, "sendFILE:{{{" + fileName + ":::::" + caption + "}}}", true, fileInfo);
                } else {
                    sipProvider.sendFileMessage(groupId, "sendFILE:{{{" + fileName.replace(":::::", "") + "}}}", true, fileInfo);
                }
            } else {
                dbHelper.updateGroupMessageStatus(callerId, 404);
                Toast.makeText(this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
            }
        } else if (isSuccess) {
            dbHelper.deleteMessagesByCaller(callerId);
            // The one-to-one path checks the caption's length without trimming, so a caption of
            // spaces is still sent here, while the group path drops it.
            if (caption.length() != 0) {
                sipProvider.sendFileMessage(user, "sendFILE:{{{" + fileName + ":::::" + caption + "}}}", false, fileInfo);
            } else {
                sipProvider.sendFileMessage(user, "sendFILE:{{{" + fileName.replace(":::::", "") + "}}}", false, fileInfo);
            }
        } else {
            dbHelper.updateMessageStatus(callerId, 404);
            Toast.makeText(this, R.string.sorry_file_sending_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Synchronized so that overlapping callers decide one at a time. A new thread is started for
     * each call, and SipProviderStarter's own lock serializes the actual starts.
     */
    private synchronized void restartSipProvider() {
        // The no-network message goes to the splash screen only when the service is not running
        // and there is no network. In every other case the operator code decides what happens
        // next.
        if (!serviceRunning && !PhoneNumberFormatter.isNetworkAvailable(this)) {
            broadcastSplash("newtork_unavialble", "");
        } else {
            // Without a stored operator code, the splash screen is asked for one instead of
            // starting the provider.
            if (getOpCode().length() == 0) {
                requestOperatorCode();
            } else {
                new Thread(sipStarter).start();
            }
        }
    }

    public final void schedulePauseRegistration() {
        // Any earlier alarm is cancelled first, so repeated calls leave only one pause pending.
        if (alarmManager != null) {
            alarmManager.cancel(pauseIntent);
            Log.d("AlarmManager", "Registration cancelled");
        }

        if (alarmManager != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                // The alarm fires 180000 ms, that is three minutes, after the current elapsed time
                // and wakes the device. From KitKat on, set is inexact, so setExact is used to
                // keep the three-minute delay.
                alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, pauseIntent);
            } else {
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 180000L, pauseIntent);
            }

            Log.d("DialerService", "PauseRegistration scheduled");
        }
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        Log.w("DialerService", "onTaskRemoved called");
        super.onTaskRemoved(intent);
    }

    private boolean isScreenOn() {

        // From API 20 on, the screen counts as on when any display is in a state other than
        // STATE_OFF. Older versions use PowerManager.isScreenOn.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT_WATCH) {

            DisplayManager dm = (DisplayManager) this.getSystemService(Context.DISPLAY_SERVICE);
            for (Display display : dm.getDisplays()) {
                if (display.getState() != Display.STATE_OFF) {
                    return true;
                }
            }

            return false;

        } else {

            PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
            return pm.isScreenOn();
        }
    }

    /**
     * Turns a dialled or stored number into the international form without a prefix. A leading "+"
     * is removed first, then one of "00", "011" or a single leading "0" is handled, in that order.
     * For example, "+0044123" gives "44123", "011441234" gives "441234", and "0123" with country
     * code "44" gives "44123". A null number throws.
     */
    public final String normalizeNumber(String number) {
        Log.i("MobileDialer", "Number to call: " + number);
        if (number.startsWith("+")) {
            Log.i("MobileDialer", "Number to call starts with: +");
            number = number.substring(1);
        }

        if (number.startsWith("00")) {
            Log.i("MobileDialer", "Number to call starts with: 00");
            number = number.substring(2);
        } else if (number.startsWith("011")) {
            Log.i("MobileDialer", "Number to call starts with: 011");
            number = number.substring(3);
        } else if (number.startsWith("0")) {
            // The country code comes from the "user_country_code" preference. When that is unset,
            // it is the country code of the stored username.
            Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + prefs.getString("user_country_code", PhoneNumberFormatter.countryCodeOf(PreferenceStore.getString("username", ""))));
            number = prefs.getString("user_country_code", PhoneNumberFormatter.countryCodeOf(PreferenceStore.getString("username", ""))) + number.substring(1);                  // replace starting zero with the country code
        }

        return number;
    }

    /**
     * Starts a VoIP call. The shown flow runs in this order: connectivity and registration checks,
     * a switch-configuration check, number cleanup, an optional permission detour for video,
     * provider setup on a background thread, the call screen, and an analytics event.
     */
    private void startVoipCall(String number, boolean isPaidVoice) {
        // With no network or no registration, the limited-connectivity dialog is shown and no call
        // starts.
        if (!PhoneNumberFormatter.isNetworkAvailable(DialerService.this) || !SIPProvider.registered) {
            showCallErrorDialog(4004, "");
            return;
        }
        // A missing switch address or port triggers a signup request and an alert instead of a
        // call.
        if (SIPProvider.getConfig().SWITCH_IP.isEmpty() || SIPProvider.getConfig().SWITCH_PORT == 0) {
            handler.post(signupRunnable);
            String message = getString(R.string.error_no_data_connection);
            Intent intent = new Intent(DialerService.this, AlertDialogActivity.class);
            intent.putExtra("message", message);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            return;
        }

        // All non-digits are removed, then a leading "00". For example, "+44 (20) 7946" gives
        // "44207946", and "0044-1" gives "441".
        String processedNumber = number.replaceAll("\\D", "");
        if (processedNumber.startsWith("00")) {
            processedNumber = processedNumber.substring(2);
        }

        allowCallUi = true;

        boolean doingPaidCall = isPaidVoice;
        // Video calls are never charged as paid calls.
        if (sipProvider.callType == 1) {
            doingPaidCall = false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && sipProvider.callType == 1 && PermissionsUtil.getMissingVideoPermissions(this).length > 0) {
            Intent intent = new Intent(this, VideoPermissionRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
        } else {
            Log.i("MobileDialer", "Number to call processed: " + processedNumber);
            final String numberToDial = processedNumber;
            final boolean paid = doingPaidCall;
            // The provider state is set up on a background thread while the call screen opens
            // right away on the calling thread. The thread checks the switch configuration again
            // and, if it is missing by then, shows the connectivity dialog and finishes the call.
            new Thread() {
                @Override
                public void run() {
                    if (sipProvider != null && !SIPProvider.getConfig().SWITCH_IP.isEmpty() && SIPProvider.getConfig().SWITCH_PORT > 0) {
                        SIPProvider provider = sipProvider;
                        ByteArray dialed = new ByteArray(numberToDial);
                        SIPProvider.sentPacketCount = 0;
                        SIPProvider.receivedPacketCount = 0;
                        // An empty cleaned number skips the setup, but the call screen below still
                        // opens.
                        if (!dialed.isEmpty()) {
                            if (SIPProvider.getConfig().invalidSwitchIpAndPort() && !provider.configLoading) {
                                provider.loadConfiguration();
                            }
                            SIPProvider.paidCall = paid;
                            SIPProvider.lastInvite.reset();
                            SIPProvider.lastAck.reset();
                            SIPProvider.lastBye.reset();
                            Log.i("SIPProvider", "Lee here");
                            // Per-call buffers and counters are reset. The invite sequence
                            // increases by one and is copied to activeInviteSequence, which marks
                            // this invite as the current one.
                            provider.callIdBuffer.reset();
                            provider.callDurationSeconds = 0;
                            provider.inviteSequence++;
                            provider.callCounter++;
                            provider.remoteTag.reset();
                            provider.remoteContact.reset();
                            provider.remoteRecordRoute.reset();
                            provider.outgoingCall = true;
                            provider.setDialedNumber(dialed);
                            if (provider.currentCallLog == null) {
                                provider.currentCallLog = new RecordData();
                            }
                            provider.currentCallLog.label = dialed.toString();
                            provider.currentCallLog.timestamp = System.currentTimeMillis();
                            provider.currentCallLog.callType = 0;
                            // The log entry stores 1 in date for paid calls and 0 otherwise, and
                            // enabled is true for video calls.
                            provider.currentCallLog.date = SIPProvider.paidCall ? 1L : 0L;
                            provider.currentCallLog.enabled = provider.callType == 1;
                            provider.activeInviteSequence = provider.inviteSequence;
                            // Setting INVITE here is what startCallRouted's busy check later sees,
                            // so a second call request shows the call-limit dialog.
                            SIPProvider.callState = CallState.INVITE;
                            // Dialling the configured IVR extension marks the call as an IVR call.
                            if (dialed.toString().equals(SIPProvider.getConfig().IVR_EXTENSION.toString())) {
                                provider.ivrCall = true;
                            } else {
                                provider.ivrCall = false;
                            }
                            provider.service.broadcastUpdateInfo("");
                        }
                    } else {
                        showCallErrorDialog(4004, "");
                        onCallFinished("");
                    }
                }
            }.start();

            if (sipProvider.callType == 0) {
                showCallScreen("outgoing", processedNumber);
            } else {
                // For video calls, the current SIP sequence number is passed to the outgoing
                // screen, converted to text, as the codec type.
                showVideoCallScreen("outgoing", processedNumber, "" + SIPProvider.sequenceNumber());
            }

            // One analytics event is logged per call, typed video, free or paid, with a hash of
            // the username rather than the username itself.
            if (sipProvider.callType == 1)
                Answers.getInstance().logCustom(new CustomEvent("Call")
                        .putCustomAttribute("Type", "call_video")
                        .putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
            else if (!doingPaidCall) {
                Answers.getInstance().logCustom(new CustomEvent("Call")
                        .putCustomAttribute("Type", "call_free")
                        .putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
            } else {
                Answers.getInstance().logCustom(new CustomEvent("Call")
                        .putCustomAttribute("Type", "call_paid")
                        .putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
            }
        }
    }

    /**
     * The toast is posted to the handler thread and shown only when debug toasts are enabled.
     */
    public final void showDebugToast(final String text) {
        if (debugToasts) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DialerService.this, text, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    private void startCallThrough(String number) {
        // Nothing happens unless call-through is enabled in the configuration.
        if (SIPProvider.getConfig().CALLTHROUGH) {
            // The call-through entry is logged with type 3, and the call UI is disabled because
            // the native dialer shows the call.
            callLog.label = number;
            callLog.timestamp = System.currentTimeMillis();
            callLog.callType = 3;
            callThroughActive = true;
            allowCallUi = false;

            final Intent callIntent = new Intent(Intent.ACTION_CALL);
            // the number the VoIP path would call: digits only, without a leading "00"
            number = number.replaceAll("\\D", "").replaceFirst("^00", "");
            // The tel: URI holds the number after DialNumberFormatter has applied the preferences
            // to it.
            Uri uri = Uri.parse("tel:" + DialNumberFormatter.format(number, prefs));
            // Sends the broadcast that outgoingCallReceiver listens for before the native call
            // starts.
            sendBroadcast(new Intent("com.elvalio.itelmobiledialer.outgoingcall"));
            callIntent.setData(uri);
            callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The native call activity starts 300 ms later, from the handler thread.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    DialerService.this.startActivity(callIntent);
                }
            }, 300);
            // Every call-through call is logged as a paid call.
            Answers.getInstance().logCustom(new CustomEvent("Call")
                    .putCustomAttribute("Type", "call_paid")
                    .putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
        }
    }

    public final void showCallScreen(String fromWhere, String number) {

        // When the call frame is already on screen, the incoming notification is built with
        // shouldNotify false.
        boolean shouldNotify = true;
        if (CallFrameGUIActivity.callFrameVisible) {
            shouldNotify = false;
        }

        Intent i = new Intent(DialerService.this, CallFrameGUIActivity.class);
        i.putExtra("from_dialer", fromWhere);
        i.putExtra("number", number);
        i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // commit writes the preference synchronously, so the call screen reads false when it
        // starts.
        prefs.edit().putBoolean("homekeyexit", false).commit();
        startActivity(i);

        // Type 101 is passed on so that the notifications for this voice screen can be told apart
        // from the video ones, which use 102.
        if (fromWhere.equals("incoming")) {
            showIncomingCall(number, shouldNotify, 101);
        } else {
            showCallNotification(number, "outgoing", 101);
        }
    }

    public final void showVideoCallScreen(String fromWhere, String number, String codec_type) {

        boolean shouldNotify = false;

        // Without video permissions on Android 6+, the permission screen opens instead of a call
        // screen. For an incoming call, the video is still prepared on a background thread while
        // permissions are requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionsUtil.getMissingVideoPermissions(this).length > 0) {
            Intent intent = new Intent(this, VideoPermissionRequestActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            this.startActivity(intent);
            if(fromWhere == "incoming" && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionsUtil.getMissingVideoPermissions(this).length > 0){
                new Thread(){
                    @Override
                    public void run() {
                        try {
                            if (DialerService.this.sipProvider != null) {
                                DialerService.this.sipProvider.prepareVideo();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }.start();
            }
        } else if (fromWhere == "incoming") {
            // The incoming video notification is built with notify true only when the call frame
            // is not visible, because shouldNotify is always false here.
            boolean notify = !CallFrameGUIActivity.callFrameVisible ? true : shouldNotify;
            Intent i = new Intent(DialerService.this, IncomingVideoCallAcitivity.class);
            i.putExtra("from_dialer", fromWhere);
            i.putExtra("number", number);
            i.putExtra("codec_type", codec_type);
            i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            showIncomingCall(number, notify, 102);
        } else {
            Intent i = new Intent(DialerService.this, OutgoingVideoCallerAcitivity.class);
            i.putExtra("from_dialer", fromWhere);
            i.putExtra("number", number);
            i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            prefs.edit().putBoolean("homekeyexit", false).commit();
            startActivity(i);
            showCallNotification(number, "outgoing", 102);
        }
    }

    public final void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /**
     * Dashboard broadcasts all use the "dialpad_intent_filter" action, and the key names the kind
     * of update, with the data as its value.
     */
    public final void broadcastUpdateInfo(String dataToAppend) {
        sendDashboardBroadcast("com.elvalio.itelmobiledialer.message.update_info", dataToAppend);
    }

    public final void broadcastDisplayStatus(String dataToAppend) {
        sendDashboardBroadcast("com.elvalio.itelmobiledialer.message.update_display_status", dataToAppend);
    }

    /**
     * Sent on the same dashboard action as the other updates, with a boolean extra instead of a
     * string.
     */
    public final void updateRegistrationImage(boolean registered) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra("com.elvalio.itelmobiledialer.message.update_registration_image", registered);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The static playing flag makes this a no-op while the ringtone is already playing. The
     * current audio mode is saved before ringtone mode is set, so stopRingtone can restore it.
     */
    public final void startRingtone() {
        RingtoneHelper helper = this.ringtoneHelper;
        if (!RingtoneHelper.playing) {
            RingtoneHelper.playing = true;
            helper.audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
            helper.ringtone = RingtoneManager.getRingtone(helper.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
            helper.savedMode = helper.audioManager.getMode();
            helper.audioManager.setMode(AudioManager.MODE_RINGTONE);
            helper.ringtone.play();
            // Vibration runs only if the ringer settings ask for it. Repeat index 0 loops the
            // pattern from its start until stopRingtone cancels it.
            if (helper.audioManager.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                helper.vibrator.vibrate(RingtoneHelper.vibratePattern, 0);
            }
            helper.audioManager.setSpeakerphoneOn(true);
        }
    }

    /**
     * When the call was answered (off-hook), the audio moves to communication mode. Otherwise the
     * mode saved by startRingtone comes back.
     */
    public final void stopRingtone(boolean offhook) {
        RingtoneHelper helper = this.ringtoneHelper;
        helper.audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
        if (offhook) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && helper.audioManager.getMode() != AudioManager.MODE_IN_COMMUNICATION) {
                helper.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        } else {
            helper.audioManager.setMode(helper.savedMode);
        }
        RingtoneHelper.playing = false;
        // The speakerphone forced on for ringing is turned off unless the user switched the
        // speaker on in the call screen.
        if (!CallFrameGUIActivity.speakerOn) {
            helper.audioManager.setSpeakerphoneOn(false);
        }
        helper.vibrator.cancel();
        // The ringtone is stopped and dropped, so the next startRingtone creates a new one.
        if (helper.ringtone != null) {
            helper.ringtone.stop();
            helper.ringtone = null;
        }
    }

    public final void broadcastBalance(String balance) {
        sendDashboardBroadcast("com.elvalio.itelmobiledialer.message.update_balance", balance);
    }

    public final void broadcastNumber(String number) {
        sendDashboardBroadcast("com.elvalio.itelmobiledialer.message.update_number", number);
    }

    public final void setWebsite(String website) {
        websiteUrl = website;
    }

    public final void broadcastOperatorWebsite() {
        sendDashboardBroadcast("com.elvalio.itelmobiledialer.message.update_operator_website", "");
    }

    /**
     * restartSipProvider calls this when no operator code is stored, and the splash screen
     * receives the request.
     */
    public final void requestOperatorCode() {
        broadcastSplash("get_operator", "");
    }

    public final void sendDashboardBroadcast(String key, String toAppend) {
        Intent intent = new Intent("com.elvalio.dialer.dialpad_intent_filter");
        intent.putExtra(key, toAppend);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Uses a separate action from sendDashboardBroadcast, so call-related updates reach the
     * screens listening on "broadcastfromdialer".
     */
    public final void sendDialerBroadcast(String key, String toAppend) {
        Intent intent = new Intent("com.elvalio.dialer.broadcastfromdialer");
        intent.putExtra(key, toAppend);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void sendImNotification(String number) {
        // A subscriber row is created only for a non-empty number that is not the user's own, and
        // only while IM is enabled.
        if (number.length() > 0 && !number.equals(PreferenceStore.getString("username", "")) && SIPProvider.getConfig().IM) {
            dbHelper.createSubscriber(number);
        }
    }

    public static void releaseResources() {
    }

    /**
     * Called when a received file is stored or dropped: the unseen-message count shown by the
     * screens is sent again.
     */
    public static void refreshNotifications() {
        // Nothing is sent while no service instance exists.
        if (instance != null) {
            UnseenImsNotifier.broadcastUnseenImsCount();
        }
    }

    /**
     * CALLER_ID matches the message key used for the transfer, so a screen can update the right
     * row.
     */
    private void broadcastProgress(String callerID, String progress) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.progressintent");
        intent.putExtra("CALLER_ID", callerID);
        intent.putExtra("PROGRESS", progress);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void broadcastMessage(String key, String dataToAppend) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.messageintent");
        intent.putExtra(key, dataToAppend);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public final void onSignupSuccess() {
        // The PIN from "TEMP_PIN" is stored through CountryCodeProvider before the success
        // broadcast goes out, so the screens it reaches can read the stored value.
        CountryCodeProvider.setPin(prefs.getString("TEMP_PIN", ""));
        broadcastSignup("requesttype", "success");
    }

    public final void onSignupFailed(String message) {
        broadcastSignup("failed", message);
    }

    public final void onSmsAck() {
        broadcastSignup("requesttype", "sms_ack");
    }

    public final void broadcastSignup(String key, String dataToAppend) {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.signupintent");
        intent.putExtra(key, dataToAppend);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastSplash(String key, String dataToAppend) {
        Intent intent = new Intent("splash_intent");
        intent.putExtra(key, dataToAppend);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Clears both call notifications and tells the call screens that the call ended. For a new
     * non-empty number, it refreshes the profile 500 ms later and, once enough long calls are
     * recorded, shows the rate-app dialog a single time.
     */
    public final void onCallFinished(String number) {
        notificationHelper = NotificationHelper.getInstance(this);

        if (notificationHelper != null) {
            notificationHelper.cancelCallNotification();
            notificationHelper.cancelIncoming();
        }

        sendDialerBroadcast("call_finish", "");
        // An empty number, or the same number as the previous call, skips the delayed refresh. Two
        // calls in a row to one number refresh only after the first.
        if (!TextUtils.isEmpty(number) && !number.equals(lastNotifiedNumber)) {
            lastNotifiedNumber = number;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshProfile();

                    if (dbHelper.hasEnoughLongCalls() && prefs.getBoolean("SHOW_RATE_APP_DIALOG", true)) {
                        Intent intent = new Intent();
                        intent.setClass(DialerService.this, DialogActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("KEY_DIALOG_TYPE", DialogActivity.DialogType.RATE_APP);
                        DialerService.this.startActivity(intent);
                        // The flag is written false with commit, so the rate dialog is never
                        // offered again.
                        prefs.edit().putBoolean("SHOW_RATE_APP_DIALOG", false).commit();
                    }
                }
            }, 500);
        }
    }

    /**
     * Re-registration runs on its own thread while the package reload starts on the calling
     * thread.
     */
    public final void refreshProfile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (sipProvider != null) {
                    sipProvider.sendRegistration(60);
                }
            }
        }).start();
        loadProfile();
    }

    private void loadProfile() {
        // Stored packages are cleared before the load. The list fills again only when onStatus2
        // receives 41.
        DataHelper.getInstance(this).clearSubscribedPackages();
        String number = PreferenceStore.getString("username", "");
        String code = CountryCodeProvider.getPassword();
        // The client posts its callbacks through a main-looper Handler, and this service receives
        // them as the listener in the last argument.
        new BundleSubscriptionClient(this, new Handler(Looper.getMainLooper()), number, code, packageInfos, this)
                .loadSubscribedPackages();
    }

    public final void broadcastDuration(String duration) {
        sendDialerBroadcast("display_duration", duration);
    }

    public final void broadcastRate(String rate) {
        sendDialerBroadcast("display_rate_during_call", rate);
    }

    public final void broadcastPackage(String packageName) {
        sendDialerBroadcast("display_package_during_call", packageName);
    }

    public final void broadcastStatus(String status) {
        sendDialerBroadcast("display_status", status);
    }

    public static String getUsername() {
        return PreferenceStore.getString("username", "");
    }

    /**
     * The user key is the password held by CountryCodeProvider.
     */
    public static String getUserKey() {
        return CountryCodeProvider.getPassword();
    }

    public static String getPhone() {
        return PreferenceStore.getString("phone", "");
    }

    private String getAccess() {
        return prefs.getString("access", "");
    }

    public final String getOpCode() {
        return prefs.getString("op_code", "");
    }

    /**
     * Returns false when no carrier-check result is stored.
     */
    public static boolean isSingtelUser() {
        return PreferenceStore.getBoolean("is_singtel_user", false);
    }

    public final void onStunProcessed() {
        String number = getUsername();
        String password = CountryCodeProvider.getPassword();
        // The access value is read here, but its result is not used.
        getAccess();

        // Storing the configuration here lets contactObserver honour its IM flag from now on.
        stunInfo = SIPProvider.getConfig();
        boolean firstTime = !stunRequested;
        // Registration is stopped on the first processed configuration when username or password
        // is missing. stunRequested makes this happen once per start.
        if (firstTime && (number == null || number.length() == 0 || password.length() == 0)) {
            stunRequested = true;
            sipProvider.stopRegistration();
        }

        sendDialerBroadcast("broadcast_message_stun_processed", "");
    }

    /**
     * Builds the ongoing incoming-call notification with decline and answer actions. The title
     * falls back to the number when no contact name is found, and the image falls back to the
     * default icon before it is rounded. Type 101 targets the voice call screen and any other
     * value the incoming video screen.
     */
    private void showIncomingCall(String number, boolean shouldNotify, int callType) {
        notificationHelper = NotificationHelper.getInstance(this);
        NotificationHelper helper = notificationHelper;
        String name = ContactInfoUtil.getDisplayName(helper.context, number);
        Bitmap photo = ProfilePhotoLoader.loadProfileBitmap(helper.context, number);
        helper.prepare(name != null ? name : number, ImageUtil.toRoundBitmap(photo == null ? helper.defaultIcon : photo),
                callType == 101 ? helper.context.getString(R.string.incoming_call)
                        : helper.context.getString(R.string.incoming_video_call));
        NotificationManager manager = helper.notificationManager;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(helper.context);
        Intent dismissIntent;
        Intent acceptIntent;
        if (callType == 101) {
            dismissIntent = new Intent(helper.context, CallFrameGUIActivity.class);
            acceptIntent = new Intent(helper.context, CallFrameGUIActivity.class);
        } else {
            dismissIntent = new Intent(helper.context, IncomingVideoCallAcitivity.class);
            acceptIntent = new Intent(helper.context, IncomingVideoCallAcitivity.class);
        }
        dismissIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        dismissIntent.putExtra("app.intent.incoming_call", "dismiss");
        // The two PendingIntents use different request codes (1005 and 1004) so the system keeps
        // them apart even though their intents differ only in an extra.
        PendingIntent dismissPending = PendingIntent.getActivity(helper.context, 1005, dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        acceptIntent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        acceptIntent.putExtra("app.intent.incoming_call", "accept");
        PendingIntent acceptPending = PendingIntent.getActivity(helper.context, 1004, acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        if (helper.largeIcon != null) {
            builder.setLargeIcon(helper.largeIcon);
        }
        builder.setSmallIcon(helper.smallIcon).setContentTitle(helper.title).setContentText(helper.text)
                .addAction(R.drawable.content_remove,
                        helper.context.getString(R.string.button_cancel), dismissPending)
                .addAction(R.drawable.device_access_call,
                        helper.context.getString(R.string.answer_button), acceptPending).setOngoing(true).setDefaults(Notification.DEFAULT_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (shouldNotify) {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            } else {
                builder.setPriority(NotificationCompat.PRIORITY_LOW);
            }
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setCategory(NotificationCompat.CATEGORY_CALL);
        }
        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle(helper.title);
        style.bigText(helper.text);
        builder.setStyle(style);
        Notification notification = builder.build();
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed ID means each new incoming call replaces the previous incoming notification
        // instead of adding one.
        manager.notify(40006, notification);
    }

    private void showCallNotification(String number, String direction, int callType) {
        notificationHelper = NotificationHelper.getInstance(this);
        notificationHelper.showCallNotification(number, direction, callType);
    }

    public final String getGcmRegistrationId() {
        return prefs.getString("gcm_registration_id", "");
    }

    /**
     * The access value is stored only once. Later calls leave the first value in place.
     */
    public final void saveAccess(String access) {
        if (getAccess().length() == 0) {
            prefs.edit().putString("access", access).commit();
        }
    }

    /**
     * hash is server filepath
     */
    public final void downloadProfilePicture(final String hash) {
        // The download is skipped when the hash matches "mypichash" or a download for the user's
        // own picture is already pending. The new hash is stored only after the image is saved, so
        // a download that never saves is attempted again on a later call.
        if (!hash.equals(prefs.getString("mypichash", "")) && !pendingPicDownloads.contains(getUsername())) {
            Log.i("DialerService", "in downloading pro pic");
            pendingPicDownloads.add(getUsername());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    new BitmapDecoder(DialerService.this).downloadImage(BitmapDecoder.getProfilePictureFile(DialerService.this, null),
                            BitmapDecoder.pictureHandlerUrl, getUsername(), getUserKey(), getUsername(),
                            new BitmapDecoder.ImageSavedCallback() {
                        @Override
                        public void onImageSaved() {
                            pendingPicDownloads.remove(getUsername());
                            try {
                                prefs.edit().putString("mypichash", hash).apply();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            });
        }
    }

    public final void broadcastGroupMembers(String dataToAppend) {
        broadcastMessage("update_group_members", dataToAppend);
    }

    public final void broadcastGroupLeft(String dataToAppend) {
        broadcastMessage("group_left", dataToAppend);
    }

    public static void pauseAll() {
    }

    public static void resumeAll() {
    }

    public static void clearPending() {
    }

    public static void setBaseUrl(String url) {
        // Each endpoint is the given base followed by a fixed path, so for a base "X" the picture
        // handler becomes "X/profilePictureHandler.do". This must run before the clients read
        // these static fields.
        BitmapDecoder.pictureHandlerUrl = url + "/profilePictureHandler.do";
        BitmapDecoder.uploadDownloadUrl = url + "/UploadDownloadFile.do";
        BitmapDecoder.countryListUrl = url + "/api/signupPin.jsp?type=country";
        BitmapDecoder.countryUrl = url + "/api/country.jsp";
        BundleManager.packageApiUrl = url + "/api/packageApi.jsp";
        BundleManager.rechargeUrl = url + "/api/rechargeByAPI.jsp?";
        BundleManager.redeemUrl = url + "/api/rechargeByAPI.jsp?";
        BundleManager.addFundUrl = url + "/api/addFundAPI.jsp?";
        BundleManager.parentChangeUrl = url + "/api/parentChangeAPI.jsp?";
        BundleManager.callHistoryUrl = url + "/api/callHistoryApi.jsp?";
        BundleManager.callHistoryUrl = url + "/api/callHistoryApi.jsp?";
        BundleManager.packageHistoryUrl = url + "/api/packageHistoryAPI.jsp?";
        BundleManager.packageShareHistoryUrl = url + "/api/packageShareHistoryAPI.jsp?";
        BundleManager.creditShareHistoryUrl = url + "/api/creditShareHistoryAPI.jsp?";
        BundleManager.rechargeHistoryUrl = url + "/api/rechargeHistoryAPI.jsp?";
        BundleManager.smsHistoryUrl = url + "/api/smsHistoryAPI.jsp?";
        BundleManager.allowedToRechargeUrl = url + "/api/isAllowedToRecharge.jsp?";
        SingtelManager.singtelApiUrl = url + "/api/singtelAPI.jsp?";
        WebPaymentActivity.paymentUrl = url + "/api/payWithECMobile.jsp";
    }

    private void checkSingtelUser() {
        String number = getUsername();
        String password = CountryCodeProvider.getPassword();

        // The check runs only once both username and password are known.
        if (!TextUtils.isEmpty(number) && !TextUtils.isEmpty(password)) {
            // new Handler() binds to the calling thread's looper, which is the main thread for
            // onCreate and guiReceiver.
            new SingtelManager(this, new Handler(), number, password, this).checkSingtel();
        }
    }

    /**
     * Text results of the carrier check are ignored.
     */
    @Override
    public final void onStatusMessage(int statusCode, String authToken) {

    }

    @Override
    public final void onStatus(int statusCode) {
        switch (statusCode) {
            // Status 4 and 5 are only logged.
            case 4:
                Log.d("SingtelManager", "Socket Timed Out");
                break;
            case 5:
                Log.d("SingtelManager", "Second Request Failed");
                break;
            case 61:
                Log.d("SingtelManager", "user: A Singtel User");
                // Status 61 yields true and 71 false. Errors and timeouts leave the stored
                // result as it is.
                onSingtelResult(true);
                return;
            case 71:
                Log.d("SingtelManager", "user: Not a Singtel User");
                onSingtelResult(false);
                break;
            default:
                break;
        }
    }

    /**
     * Applies a carrier-check result, but only for the two brands tested. The result is stored, IM
     * is turned off when the check is positive, and the changed configuration is written to
     * STUN_INFO.txt. When positive, all subscriber data is deleted as well. The dashboard is then
     * told to update its tabs.
     */
    public final void onSingtelResult(boolean isSingtel) {
        if (BrandConfig.brand == DialerBrand.AIRTELTALK ||
                BrandConfig.brand == DialerBrand.SAIF2GLOBAL) {
            try {
                if (sipProvider != null) {
                    sipProvider.refreshContacts();
                }
                prefs.edit().putBoolean("is_singtel_user", isSingtel).commit();
                SIPProvider.getConfig().IM = !isSingtel;

                try {
                    ObjectOutputStream outputStream = new ObjectOutputStream(openFileOutput("STUN_INFO.txt", MODE_PRIVATE));
                    outputStream.writeObject(SIPProvider.getConfig());
                    outputStream.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // A positive result empties both subscriber tables so that no IM contacts remain
                // listed while IM is off.
                if (isSingtel) {
                    DataHelper helper = dbHelper;
                    try {
                        SQLiteDatabase writableDatabase = helper.dbHelper.getWritableDatabase();
                        writableDatabase.delete("subscriber_lookup_table", "1=1", null);
                        writableDatabase.delete("subscriber", "1=1", null);
                        helper.context.getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                Intent intent = new Intent("com.elvalio.itelmobiledialer.dashboardintent");
                intent.putExtra("update_tabs", isSingtel);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The signup screens receive "GOT_STUN_RESPONSE" whether or not the debug toast is shown.
     */
    public final void onStunResponse() {
        if (debugToasts) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(DialerService.this, "Got Provisionig Reponse", Toast.LENGTH_LONG)
                            .show();
                }
            });
        }
        broadcastSignup("GOT_STUN_RESPONSE", "");
    }

    /**
     * Maps status codes 1 to 33 to localized texts, and any other code gives an empty string.
     * pauseRegistration and the connectivity receiver use 3, the unregistered text.
     */
    public final String getCallStatusText(int code) {
        String message;

        switch (code) {
            case 1:
                message = getString(R.string.call_disconnected);
                break;
            case 2:
                message = getString(R.string.registering);
                break;
            case 3:
                message = getString(R.string.unregistered);
                break;
            case 4:
                message = getString(R.string.registered);
                break;
            case 5:
                message = getString(R.string.connected);
                break;
            case 6:
                message = getString(R.string.invalid_code);
                break;
            case 7:
                message = getString(R.string.incoming_call);
                break;
            case 8:
                message = getString(R.string.call_disconnected_from_other_side);
                break;
            case 9:
                message = getString(R.string.call_cancelled);
                break;
            case 10:
                message = getString(R.string.invalid_login);
                break;
            case 11:
                message = getString(R.string.call_was_not_answered);
                break;
            case 12:
                message = getString(R.string.call_rejected_by_server);
                break;
            case 13:
                message = getString(R.string.dialed_no_could_not_be_found);
                break;
            case 14:
                message = getString(R.string.request_timed_out_by_server);
                break;
            case 15:
                message = getString(R.string.requested_no_is_not_available);
                break;
            case 16:
                message = getString(R.string.callee_unavailable);
                break;
            case 17:
                message = getString(R.string.dialed_number_busy);
                break;
            case 18:
                message = getString(R.string.server_unable_to_process_call);
                break;
            case 19:
                message = getString(R.string.call_progressing);
                break;
            case 20:
                message = getString(R.string.opcode);
                break;
            case 21:
                message = getString(R.string.balance_colon);
                break;
            case 22:
                message = getString(R.string.group_has_been_created);
                break;
            case 23:
                message = getString(R.string.someone_has_added_you_to_this_group);
                break;
            case 24:
                message = getString(R.string.you_have_left_the_group);
                break;
            case 25:
                message = getString(R.string.someone_has_added_someone_to_group);
                break;
            case 26:
                message = getString(R.string.you_have_changed_group_name);
                break;
            case 27:
                message = getString(R.string.someone_has_changed_group_name);
                break;
            case 28:
                message = getString(R.string.you_have_added_someone_to_this_group);
                break;
            case 29:
                message = getString(R.string.someone_has_removed_you_from_the_group);
                break;
            case 30:
                message = getString(R.string.you_left_the_group);
                break;
            case 31:
                message = getString(R.string.someone_left_group);
                break;
            case 32:
                message = getString(R.string.you_have_removed_someone_from_group);
                break;
            case 33:
                message = getString(R.string.someone_has_removed_someone_from_the_group);
                break;
            default:
                message = "";
                break;
        }
        return message;
    }

    /**
     * Shows or clears the message notification for one incoming chat message, run on the handler
     * thread after setData has filled its fields.
     */
    public final class NotificationTask implements Runnable {
        String number;
        String message;
        String groupId;
        String time;

        NotificationTask() {
        }

        /**
         * Although declared inside the inner class, it only copies the four values into the task
         * passed in. The caller posts the task afterwards.
         */
        public static void setData(NotificationTask data, String number, String message, String group_id, String time) {
            data.number = number;
            data.message = message;
            data.groupId = group_id;
            data.time = time;
        }

        @Override
        public void run() {
            DialerService service = DialerService.this;
            String number = this.number;
            String message = this.message;
            String groupId = this.groupId;
            String time = this.time;
            // A message for the conversation named by ChatConfig.ownNumber, or the group named by
            // GroupChatConfig.ownGroupId, clears the buffer instead of showing a notification.
            if ((ChatConfig.ownChatEnabled && groupId.length() == 0 && number.equalsIgnoreCase(ChatConfig.ownNumber))
                    || (GroupChatConfig.ownGroupEnabled && groupId.equalsIgnoreCase(GroupChatConfig.ownGroupId))) {
                notificationMessages.clear();
            } else {
                // The oldest text is dropped before adding, so the list keeps the ten most recent
                // messages. With ten stored, the eleventh message removes the first one.
                if (notificationMessages.size() >= 10) {
                    notificationMessages.remove(0);
                }
                // Sticker, location, file and contact messages carry markers in their text. Their
                // notification shows a fixed text instead of the raw body.
                if (message.startsWith("sticker:{{") && message.endsWith("}}")) {
                    message = "You have received a sticker";
                } else if (message.startsWith("location:{{") && message.endsWith("}}")) {
                    message = service.getString(R.string.you_have_received_location_tap_to_see_it);
                } else if (message.startsWith("sendFILE:{{{") && message.endsWith("}}}")) {
                    message = service.getString(R.string.you_have_received_file_tap_to_see_it);
                } else if (message.startsWith("contact:{{") && message.endsWith("}}")) {
                    message = service.getString(R.string.contactInfoReceived);
                }
                notificationMessages.add(message);
                Log.d("DialerService", "ShowNotification - number: " + number + " message: " + message);
                service.notificationHelper = NotificationHelper.getInstance(service);
                service.notificationHelper.showMessageNotification(number, notificationMessages, groupId);
                UnseenImsNotifier.broadcastUnseenImsCount();
                // The popup dialog opens only when the "im_popup" preference is true, which it is
                // not by default. A group ID is added to the popup only for group messages.
                if (service.prefs != null && service.prefs.getBoolean("im_popup", false)) {
                    Intent intent = new Intent(service, IMPopupDialog.class);
                    intent.putExtra("number", number);
                    intent.putExtra("message", message);
                    intent.putExtra("time", time);
                    if (groupId.length() > 0)
                        intent.putExtra("groupid", groupId);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    service.startActivity(intent);
                }
            }
        }
    }

    /**
     * Loads contact data on a background thread for onCreate and resubscribeContacts.
     */
    private final class ContactLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            return loadContacts();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @SuppressWarnings("unchecked")
        private Void loadContacts() {
            // The contact map is built from the phone's contacts through the running service
            // instance.
            contactCache = ContactInfoUtil.loadContactMap(instance);

            try {
                ObjectInputStream inputStream = new ObjectInputStream(openFileInput(
                        "LAST_CONTACT.txt"));
                // Any failure to read the saved list, including a missing file after
                // resubscribeContacts deleted it, keeps the current list or creates an empty one.
                DialerService.subscribedContacts = (List<String>) inputStream
                        .readObject();
                inputStream.close();
            } catch (Exception e) {
                if (DialerService.subscribedContacts == null) {
                    DialerService.subscribedContacts = new ArrayList<String>();
                }
            }

            try {
                // Waiting threads are woken only after both static fields have been set.
                synchronized (contactLock) {
                    contactLock.notify();
                }
            } catch (Exception e1) {
            }
            return null;
        }
    }

    public final class SipProviderStarter implements Runnable {
        @Override
        public synchronized void run() {
            // An existing provider is reused and started again, so repeated restarts do not create
            // a second SIPProvider, also when two starter threads run at once.
            if (sipProvider == null) {
                sipProvider = new SIPProvider(DialerService.this);
            }
            sipProvider.start();
        }
    }

    /**
     * Tracks native phone calls and puts an active VoIP call on hold while a native call is
     * off-hook.
     */
    private final class PhoneStateHandler extends PhoneStateListener {

        private PhoneStateHandler() {
        }

        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            super.onCallStateChanged(state, incomingNumber);
            if (state == TelephonyManager.CALL_STATE_IDLE) {
                phoneCallActive = false;
            } else {
                phoneCallActive = true;
            }

            // Going off-hook during a connected VoIP call sets hold and returns. Returning to idle
            // clears hold. Ringing changes only phoneCallActive.
            if (state == TelephonyManager.CALL_STATE_OFFHOOK && sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                sipProvider.onHold = true;
                return;
            }
            if (state == TelephonyManager.CALL_STATE_IDLE && sipProvider != null && SIPProvider.callState == CallState._200_OK) {
                sipProvider.onHold = false;
            }
        }
    }

    /**
     * Runs the numbered requests posted to the service handler. Each case acts only while a
     * service instance exists, code 12 does nothing, and unknown codes go to the default Handler
     * behaviour.
     */
    public static final class ServiceHandler extends Handler {

        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(android.os.Message message) {
            switch (message.what) {
                case 1:
                    // Message code 1 starts a routed voice call and code 15 a routed video call,
                    // while code 13 skips routing and always uses free VoIP.
                    if (instance != null) {
                        startCallRouted(instance, (String) message.obj, 0, false);
                    }
                    break;
                case 2:
                    if (instance != null) {
                        openSmsActivity(instance, (String) message.obj);
                    }
                    break;
                case 3:
                    if (instance != null) {
                        openMessageActivity(instance, (String) message.obj);
                    }
                    break;
                case 7: {
                    Log.w("DialerService", "ActionConstants.STOP_SERVICE");
                    if (instance != null) {
                        exitService(instance);
                        Log.w("DialerService", "service stopped");
                    }
                    break;
                }
                case 10:
                    if (instance != null) {
                        rejectCall(instance);
                    }
                    break;
                case 11:
                    if (instance != null) {
                        startRegistration(instance);
                    }
                    break;
                case 12:
                    break;
                case 13:
                    if (instance != null) {
                        startFreeCall(instance, (String) message.obj);
                    }
                    break;
                case 14:
                    if (instance != null) {
                        instance.startCallThrough((String) message.obj);
                    }
                    break;
                case 15:
                    if (instance != null) {
                        startCallRouted(instance, (String) message.obj, 1, false);
                    }
                    break;
                case 20:
                    if (instance != null) {
                        openGroupMessageActivity(instance, (String) message.obj);
                    }
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }
        }
    }

    /**
     * getService returns the static instance, which is null before onCreate completes and after
     * onDestroy.
     */
    public final class LocalBinder extends Binder {
        static DialerService getService() {
            return instance;
        }
    }

    static final class MobileDataOffToast implements Runnable {

        MobileDataOffToast(DialerService service) {
            this.service = service;
        }

        public final void run() {
            Toast.makeText(service, "Please enable Mobile Data Usage from settings page", Toast.LENGTH_LONG).show();
        }

        final DialerService service;
    }

    /**
     * Runs the provider's register call on its own thread and logs any exception.
     */
    static final class RegisterThread extends Thread {

        RegisterThread(DialerService service) {
            this.service = service;
        }

        public final void run() {
            try {
                if (service.sipProvider != null) {
                    service.sipProvider.register();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        final DialerService service;
    }

    static final class CancelCallThread extends Thread {

        CancelCallThread(DialerService service) {
            this.service = service;
        }

        public final void run() {
            try {
                // Acts only when a pending call exists. After cancelling it, the shared call state
                // is set to _200_OK, the session is reset and an empty status is broadcast, in
                // that order.
                if (service.sipProvider != null && service.sipProvider.pendingCall != null) {
                    service.sipProvider.cancelCall(service.sipProvider.pendingCall);
                    SIPProvider.callState = CallState._200_OK;
                    service.sipProvider.resetSession();
                    service.sipProvider.statusBroadcaster.notifyStatus("");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        final DialerService service;
    }

    static final class DisconnectThread extends Thread {

        DisconnectThread(DialerService service) {
            this.service = service;
        }

        public final void run() {
            if (service.sipProvider != null) {
                service.sipProvider.disconnect();
            }
        }

        final DialerService service;
    }

    static final class UnregisterThread extends Thread {

        UnregisterThread(DialerService service) {
            this.service = service;
        }

        public final void run() {
            try {
                if (service.sipProvider != null) {
                    service.sipProvider.unregister(false);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        final DialerService service;
    }

    /**
     * Adds a support message to the message table and shows a notification for it. The name
     * defaults to "Dialer Support" when none is given, and the lookup key is passed to the
     * notification as its message text.
     */
    static final class SupportMessageTask implements Runnable {

        SupportMessageTask(DialerService service, String lookupKey, String name) {
            this.service = service;
            this.lookupKey = lookupKey;
            this.name = name;
        }

        public final void run() {
            Subscriber subscriber = new Subscriber();
            subscriber.lookupKey = lookupKey;
            if (TextUtils.isEmpty(name)) {
                subscriber.name = "Dialer Support";
            } else {
                subscriber.name = name;
            }
            subscriber.priority = 3210;
            subscriber.lastOnlineTime = System.currentTimeMillis();
            subscriber.presenceState = 1;
            // Status is 0 when the entry belongs to the one-to-one chat or the group open on
            // screen, otherwise 1.
            if (ChatConfig.ownChatEnabled && subscriber.number.length() == 0 && subscriber.name.equalsIgnoreCase(ChatConfig.ownNumber)
                || GroupChatConfig.ownGroupEnabled && subscriber.number.equalsIgnoreCase(GroupChatConfig.ownGroupId)) {
                subscriber.status = 0;
            } else {
                subscriber.status = 1;
            }
            // The presence note is the name's hash code followed by the username, for example
            // "-1234" plus "4412" gives "-12344412".
            subscriber.presenceNote = subscriber.name.hashCode() + DialerService.getUsername();
            subscriber.number = "";
            subscriber.rank = 0;
            service.dbHelper.insertMessage(subscriber);
            // The notification time is the current time formatted as "HH:mm", such as "14:05".
            String lastSeen = new SimpleDateFormat("HH:mm").format(subscriber.lastOnlineTime);
            // The shared task gets the subscriber name as its number and the lookup key as its
            // message. The number field, already set to "", becomes the group ID, so the
            // notification is treated as a one-to-one chat.
            DialerService.NotificationTask.setData(service.notificationTask, subscriber.name, subscriber.lookupKey, subscriber.number, lastSeen);
            service.handler.post(service.notificationTask);
        }

        final DialerService service;
        final String name;
        final String lookupKey;
    }

    static final class BalanceToast implements Runnable {

        BalanceToast(DialerService service, String number, int minutes, double cost) {
            this.service = service;
            this.number = number;
            this.minutes = minutes;
            this.cost = cost;
        }

        /**
         * With a type "2" package or no package at all, the toast shows the minutes left. Type "1"
         * shows the quota minus the cost. Type "3" shows nothing.
         */
        public final void run() {
            PackageInfo pkg = service.dbHelper.getSubscribedPackage(number);
            if (pkg != null) {
                if (pkg.duration.equals("2")) {
                    Toast.makeText(service.getApplicationContext(), String.format("%d mins left", minutes), Toast.LENGTH_SHORT).show();
                } else if (pkg.duration.equals("1")) {
                    double quota = 0.00D;
                    try {
                        // An unparsable quota counts as 0, so the credit shown is minus the cost.
                        quota = Double.parseDouble(pkg.quota);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    quota -= cost;
                    // "##.##" keeps up to two decimals and drops trailing zeros. A quota of 10.5
                    // minus 2.25 shows "8.25", and 10.5 minus 2.5 shows "8".
                    DecimalFormat df = new DecimalFormat("##.##");
                    String chargeStr = df.format(quota);
                    Toast.makeText(service.getApplicationContext(), chargeStr + " credits left", Toast.LENGTH_SHORT).show();
                } else if (pkg.duration.equals("3")) {
                }
            } else {
                Toast.makeText(service.getApplicationContext(), String.format("%d mins left", minutes), Toast.LENGTH_SHORT).show();
            }
        }

        final DialerService service;
        final String number;
        final int minutes;
        final double cost;
    }

    static final class DialedNumberInfo implements Runnable {

        DialedNumberInfo(DialerService service, String dialedNumber) {
            this.service = service;
            this.dialedNumber = dialedNumber;
        }

        /**
         * Builds a SIP INFO request to the user's own address on the switch and sends it over the
         * provider's socket, with the dialled number as its plain-text body.
         */
        public final void run() {
            SIPProvider provider = service.sipProvider;
            ByteArray msgBody = new ByteArray(dialedNumber.length() + 100);
            ByteArray msg = new ByteArray(dialedNumber.length() + 1400);
            msg.append("INFO sip:")
                .append(provider.userId).append("@").append(SIPProvider.getConfig().SWITCH_IP).append(":")
                .append(SIPProvider.getConfig().SWITCH_PORT).append(" SIP/2.0\r\n");
            msg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(":").append(provider.localPort)
                .append(";rport;branch=").append("andrd-G4bKPj");
            SIPProvider.appendParam(msg);
            msg.append("\r\n");
            msg.append("Max-Forwards: 70\r\n");
            msg.append("From: ").append("<sip:").append(provider.userId).append("@");
            SIPProvider.appendHost(msg);
            msg.append(">;tag=").append("111");
            SIPProvider.appendParam(msg);
            msg.append("\r\n");
            msg.append("To: <sip:")
                .append(provider.userId).append("@");
            SIPProvider.appendHost(msg);
            msg.append(">\r\n");
            msg.append("Call-ID: ").append(provider.callId);
            SIPProvider.appendParam(msg);
            msg.append("@").append(provider.localIp).append("\r\n");
            // The provider's CSeq is read and then incremented, so each INFO uses the next value.
            msg.append("CSeq: ").append(provider.cseq++).append(" INFO\r\n");
            msg.append("Content-Type: text/plain\r\n");
            msg.append("Content-Length:");
            msgBody.append("iTelSwitchPlus:DialedNumber: ").append(dialedNumber);
            // Content-Length is the body's byte count. For dialled number "123", the body
            // "iTelSwitchPlus:DialedNumber: 123" is 32 bytes.
            msg.append(msgBody.length).append("\r\n\r\n").append(msgBody).append("\r\n");
            provider.send(provider.socket, msg, provider.serverAddress);
        }

        final DialerService service;
        final String dialedNumber;

    }

    /**
     * Downloads one contact's profile picture and, once it is saved, records the new hash in that
     * contact's subscriber row.
     */
    static final class ContactPictureDownload implements Runnable {

        ContactPictureDownload(DialerService service,
                                String number, String hash) {
            this.service = service;
            this.number = number;
            this.hash = hash;
        }

        @Override
        public void run() {
            new BitmapDecoder(service).downloadImage(BitmapDecoder.getProfilePictureFile(service, number), BitmapDecoder.pictureHandlerUrl,
                    DialerService.getUsername(), DialerService.getUserKey(), number, new BitmapDecoder.ImageSavedCallback() {
                        @Override
                        public void onImageSaved() {
                            try {
                                // The number leaves the pending set first, so a later change to
                                // the picture can start a new download.
                                service.pendingPicDownloads.remove(number);
                                Log.i("DialerService", "Updating image hash for " + number + " CurrentHash: " + hash);
                                DataHelper dbHelper = DataHelper.getInstance(service);
                                SQLiteDatabase db = null;
                                try {
                                    ContentValues values = new ContentValues();
                                    values.put("number", number);
                                    values.put("_id", ContactInfoUtil.getContactId(dbHelper.context, number));
                                    // The row is updated with the number, contact ID, a
                                    // single-space presence note, lookup key and image hash. Only
                                    // rows whose number matches are changed.
                                    values.put("presencenote", " ");
                                    values.put("lookup_key", ContactInfoUtil.getLookupKey(dbHelper.context, number));
                                    values.put("subscriberimagehash", hash);
                                    // A separate database handle is opened for this update, and
                                    // the finally block closes it even when the update throws.
                                    db = dbHelper.context.openOrCreateDatabase("mobiledialer.db", Context.MODE_PRIVATE, null);
                                    int rowsAffected = db.update("subscriber", values, "number = ?", new String[]{number});
                                    dbHelper.context.getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
                                    dbHelper.context.getContentResolver().notifyChange(DataHelper.CONTACTS_URI, null);
                                    Log.i("SubscriberUpdate", "subscriber updated " + number + " rows affected " + rowsAffected);
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                } finally {
                                    if (db != null) {
                                        db.close();
                                    }
                                }
                                // Screens learn of the new picture after the row is updated and
                                // its change notifications have been sent.
                                broadcastProfilePictureChanged(service);
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        }
                    });

        }

        final DialerService service;
        final String number;
        final String hash;
    }

    static final class TypingUpdate implements Runnable {

        TypingUpdate(DialerService service, String fromUser, String target, boolean isGroup) {
            this.service = service;
            this.fromUser = fromUser;
            this.target = target;
            this.isGroup = isGroup;
        }

        /**
         * Sends a SIP UPDATE with "X-Status: typing" to a contact or group. Sends are limited by
         * the provider's shared timestamp to one every 900 ms: a notice at time t blocks one at
         * t+500 ms, while one at t+950 ms goes out.
         */
        public final void run() {
            if (service.sipProvider != null) {
                SIPProvider provider = service.sipProvider;
                // The Call-ID joins target, time and a generated ID, so each typing notice is a
                // separate exchange.
                String callId = target + System.currentTimeMillis() + PhoneNumberFormatter.generateId();
                long currentTimestamp = System.currentTimeMillis();
                if (currentTimestamp - provider.lastUpdateTime >= 900L) {
                    provider.lastUpdateTime = currentTimestamp;
                    provider.updateCseq++;
                    ByteArray msg = new ByteArray(1500);
                    msg.append("UPDATE sip:").append(target).append("@");
                    SIPProvider.appendHost(msg);
                    msg.append(" SIP/2.0\r\n");
                    msg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(':').append(provider.localPort)
                            .append(";rport;branch=").append("andrd-d4bKWMS21584");
                    SIPProvider.appendParam(msg);
                    msg.append("\r\n");
                    msg.append("From: ").append("<sip:").append(fromUser).append("@");
                    SIPProvider.appendHost(msg);
                    msg.append(">;tag=").append("111");
                    SIPProvider.appendParam(msg);
                    msg.append("\r\n");
                    msg.append("To: <sip:").append(target);
                    msg.append("@");
                    SIPProvider.appendHost(msg);
                    msg.append(">\r\n");
                    msg.append("Call-ID: ").append(callId).append("\r\n");
                    msg.append("CSeq: ").append(provider.updateCseq).append(" UPDATE\r\n");

                    msg.append("Timestamp: ").append(currentTimestamp).append("\r\n");
                    msg.append("Contact: ").append("<sip:").append(fromUser).append("@").append(provider.localIp).append(':').append(provider.localPort)
                            .append(">;expires=").append(60).append("\r\n");
                    msg.append("Max-Forwards: 70\r\n");
                    msg.append("Event: IM\r\n");
                    msg.append("X-Status: typing\r\n");
                    // For a group, the target is also sent as the group ID header.
                    if (isGroup) {
                        msg.append("X-GroupID: ").append(target).append("\r\n");
                    }
                    msg.append("Content-Length: 0\r\n\r\n");
                    // The request is built and its CSeq advanced even while SIP sending is
                    // disabled. It is only sent when enabled.
                    if (SIPProvider.enabled) {
                        provider.send(provider.socket, msg);
                    }
                }
            }
        }

        final DialerService service;
        final String fromUser;
        final String target;
        final boolean isGroup;
    }

    static final class WakeUpPush implements Runnable {

        WakeUpPush(DialerService service, String target, String[] additionalRecipients, boolean isGroup) {
            this.service = service;
            this.target = target;
            this.additionalRecipients = additionalRecipients;
            this.isGroup = isGroup;
        }

        /**
         * Sends a SIP UPDATE with "Event: WakeUp" to the target. For groups, an X-GroupID header
         * is added, and extra recipients go in a semicolon-separated header.
         */
        public final void run() {
            if (service.sipProvider != null) {
                SIPProvider provider = service.sipProvider;
                long currentTimestamp = System.currentTimeMillis();
                // The wake-up counter is separate from the typing counter, so each kind of UPDATE
                // keeps its own CSeq sequence.
                provider.wakeupCseq++;
                ByteArray msg = new ByteArray(1500);
                msg.append("UPDATE sip:").append(target).append("@");
                SIPProvider.appendHost(msg);
                msg.append(" SIP/2.0\r\n");
                msg.append("Via: SIP/2.0/UDP ").append(provider.localIp).append(':').append(provider.localPort).append(";rport;branch=").append("andrd-4bKWMS21584");
                SIPProvider.appendParam(msg);
                msg.append("\r\n");
                msg.append("From: ").append("<sip:").append(provider.userId.toString()).append("@");
                SIPProvider.appendHost(msg);
                msg.append(">;tag=").append("111");
                SIPProvider.appendParam(msg);
                msg.append("\r\n");
                msg.append("To: <sip:").append(target);
                msg.append("@");
                SIPProvider.appendHost(msg);
                msg.append(">\r\n");
                String callId = System.currentTimeMillis() + target + PhoneNumberFormatter.generateId();
                msg.append("Call-ID: ").append(callId).append("\r\n");
                msg.append("CSeq: ").append(provider.wakeupCseq).append(" UPDATE\r\n");

                msg.append("Timestamp: ").append(currentTimestamp).append("\r\n");
                msg.append("Contact: ").append("<sip:").append(provider.userId.toString()).append("@").append(provider.localIp).append(':').append(provider.localPort)
                        .append(">;expires=").append(60).append("\r\n");
                msg.append("Max-Forwards: 70\r\n");
                msg.append("Event: WakeUp\r\n");
                if (isGroup) {
                    msg.append("X-GroupID: ").append(target).append("\r\n");
                }
                // Null entries are skipped and the trailing ";" is removed by shortening the
                // buffer by one. Recipients ["111", null, "333"] give "111;333".
                if (additionalRecipients != null && additionalRecipients.length > 0) {
                    ByteArray additionalTo = new ByteArray(500);
                    // Null slots (the own number in a group list) are skipped.
                    for (String additionalRecipient : additionalRecipients) {
                        if (additionalRecipient != null) {
                            additionalTo.append(additionalRecipient).append(";");
                        }
                    }
                    // If every entry was null, the buffer stays empty and the header is still
                    // added with an empty value.
                    if (additionalTo.length > 0) {
                        additionalTo.length--;
                    }
                    msg.append("X-iTelSwitchPlusAdditionalToList: ").append(additionalTo).append("\r\n");
                }
                msg.append("Content-Length: 0\r\n");
                // Like the typing notice, the request is sent only while SIP sending is enabled.
                if (SIPProvider.enabled) {
                    provider.send(provider.socket, msg);
                }
            }
        }

        final DialerService service;
        final String[] additionalRecipients;
        final String target;
        final boolean isGroup;
    }
}
