/*
 * Mirrors the Contacts provider's phone rows into the app's local contact table through
 * DataHelper.reloadContactTable. A sync runs on a new thread 100 ms after onCreate, 1000 ms after
 * a start command carrying "reload_contacts", and on changes reported for the Phone or Contacts
 * URIs. Each sync queries phone rows with HAS_PHONE_NUMBER=1 and hands the cursor to DataHelper,
 * and the syncing flag makes triggers skip while one runs. onDestroy and onTaskRemoved schedule a
 * restart through AlarmManager 100 ms later, and onStartCommand returns START_STICKY.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.database.Cursor;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

public class ContactManagerService extends Service {
    /**
     * Volatile because it is read on the main and observer threads, set there before a sync thread
     * starts and cleared by that thread. A new sync is skipped while it is true.
     */
    volatile boolean syncing = false;
    /**
     * Created in onCreate on the main thread, so the delayed runnables below run there; only the
     * query and the table reload go to a worker thread.
     */
    private Handler handler;
    private long lastChangeTime = Long.MIN_VALUE;

    @Override
    public void onCreate() {
        super.onCreate();

        Log.d("ContactManagerService", "onCreate()");
        handler = new Handler();
        // register content observer
        getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, true, contactObserver);
        // Both registrations include descendant URIs and share one observer, so a single contact
        // edit can call onChange more than once; calls that arrive during a running sync are
        // dropped by the syncing check.
        getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, true, contactObserver);

        // The first sync runs 100 ms later, after onCreate has returned.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!syncing) {
                    Thread tContact = new Thread(new Runnable() {

                        public void run() {
                            Log.d("ContactManagerService", "loadContactDataInLocalDB()");

                            try {
                                long time = System.currentTimeMillis();
                                String[] projection;
                                // PHOTO_URI exists only from API 11. Older devices get PHOTO_ID
                                // instead, so reloadContactTable has to accept either column.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
                                } else {
                                    projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};
                                }

                                Log.d("ContactManagerService", "Data load started");
                                // The Phone URI yields one row per phone number, so a contact with
                                // two numbers gives two rows; no sort order is requested.
                                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, null);
                                if (cursor != null) {
                                    Log.w("ContactManagerService", "Contact loading time: " + (System.currentTimeMillis() - time) + " readCount: " + cursor.getCount());
                                    time = System.currentTimeMillis();
                                    // The cursor goes to reloadContactTable as is, and the count
                                    // it returns is only logged.
                                    int inserted = DataHelper.getInstance(ContactManagerService.this).reloadContactTable(cursor);
                                    Log.d("ContactManagerService", "Data load finished");
                                    Log.w("ContactManagerService", "Contact saving time: " + (System.currentTimeMillis() - time) + " inserted: " + inserted);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Cleared after the catch, so a failed query or reload does not block
                            // later syncs.
                            syncing = false;
                        }

                    });
                    // Set before start, so the flag is already true when the thread that clears it
                    // begins.
                    syncing = true;
                    tContact.start();
                }
            }
        }, 100);
    }

    @Override
    public void onDestroy() {
        Log.d("ContactManagerService", "onDestroy()");
        // unregister content observer
        getContentResolver().unregisterContentObserver(contactObserver);
            // The restart targets this service by explicit class and package. ELAPSED_REALTIME
            // does not wake the device, so on a sleeping device the restart waits until it wakes.
            // onTaskRemoved builds an equal intent with request code 1, so both describe the same
            // PendingIntent, and a second set call replaces the earlier alarm. The restart intent
            // has no "reload_contacts" extra, so a restart syncs only through onCreate of a new
            // instance.
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());
            Log.d("ContactManagerService", "onDestroy() restarting service");
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePendingIntent);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // run when service is started or restarted by itself
        Log.d("ContactManagerService", "onStartCommand()");
        // Only the key's presence matters, not its value; a null intent, as after a system
        // restart, starts no sync here.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("reload_contacts")) {
            // Checked before posting and again when the runnable fires 1000 ms later, since
            // another trigger may have started a sync in between.
            if (!syncing) {
                Log.d("ContactManagerService", "loading data from onStartCommand()");
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!syncing) {
                            Thread tContact = new Thread(new Runnable() {

                                public void run() {
                                    Log.d("ContactManagerService", "loadContactDataInLocalDB()");

                                    try {
                                        long time = System.currentTimeMillis();
                                        String[] projection;
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                            projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
                                        } else {
                                            projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};
                                        }

                                        Log.d("ContactManagerService", "Data load started");
                                        Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, null);
                                        if (cursor != null) {

                                            Log.w("ContactManagerService", "Contact loading time: " + (System.currentTimeMillis() - time) + " readCount: " + cursor.getCount());
                                            time = System.currentTimeMillis();
                                            int inserted = DataHelper.getInstance(ContactManagerService.this).reloadContactTable(cursor);
                                            Log.d("ContactManagerService", "Data load finished");


                                            Log.w("ContactManagerService", "Contact saving time: " + (System.currentTimeMillis() - time) + " inserted: " + inserted);

                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    syncing = false;
                                }

                            });

                            syncing = true;
                            tContact.start();
                        }
                    }
                }, 1000);
            }
        }
        // Asks the system to recreate the service after its process is killed; onStartCommand may
        // then receive a null intent.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Called when the user removes the app's task, for example from the recent-apps screen, and
     * schedules the same 100 ms restart as onDestroy.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        Log.d("ContactManagerService", "onTaskRemoved()");
            Intent restartServiceIntent = new Intent(getApplicationContext(), this.getClass());
            restartServiceIntent.setPackage(getPackageName());

            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, restartServicePendingIntent);
        super.onTaskRemoved(rootIntent);
    }

    /**
     * A null Handler makes onChange run on a binder thread, not the main thread.
     */
    final private ContentObserver contactObserver = new ContentObserver(null) {

        @Override
        public boolean deliverSelfNotifications() {
            // Also delivers changes reported by this app's own process.
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            Log.i("ContactManagerService", "in on change");
            super.onChange(selfChange);
            // A change during a running sync is not queued, so edits made while syncing reach the
            // table only with a later trigger.
            if (!syncing) {
                lastChangeTime = System.currentTimeMillis();
                if (!syncing) {
                    Thread tContact = new Thread(new Runnable() {

                        public void run() {
                            Log.d("ContactManagerService", "loadContactDataInLocalDB()");

                            try {
                                long time = System.currentTimeMillis();
                                String[] projection;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                    projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_URI};
                                } else {
                                    projection = new String[]{ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.Contacts.STARRED, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_ID};
                                }

                                Log.d("ContactManagerService", "Data load started");
                                Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=1", null, null);
                                if (cursor != null) {
                                    Log.w("ContactManagerService", "Contact loading time: " + (System.currentTimeMillis() - time) + " readCount: " + cursor.getCount());
                                    time = System.currentTimeMillis();
                                    int inserted = DataHelper.getInstance(ContactManagerService.this).reloadContactTable(cursor);
                                    Log.d("ContactManagerService", "Data load finished");

                                    Log.w("ContactManagerService", "Contact saving time: " + (System.currentTimeMillis() - time) + " inserted: " + inserted);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            syncing = false;
                        }

                    });
                    syncing = true;
                    tContact.start();
                }
            }
        }

    };
}
