/*
 * Tests the SMS receiver, the push listener, push-token refresh, contact-change syncing and
 * ConnectionService's network detection, mostly through the broadcasts and services Robolectric
 * records. Results are read from DataHelper's database with rows, from services started on the
 * shadow application, and from shown notifications. tearDown destroys a started monitor and clears
 * the static ChatConfig.ownChatEnabled so no test sees another's chat screen. The HeldContacts
 * counters are static, so aContactChangeReportedOnBothUrisStartsOneSync is the only test using
 * that provider.
 */
package com.elvalio.itelmobiledialer.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;
import com.elvalio.itelmobiledialer.ims.ChatConfig;
import com.elvalio.itelmobiledialer.util.NotificationHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import standin.IpInfoApi;


/** Incoming SMS, push, push token and the network monitor. */
@RunWith(RobolectricTestRunner.class)
public class PushSmsNetworkTest {
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * The "MobileDialer" preferences hold the push token the refresh test checks.
    */
   private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);
   private ConnectionService monitor;

   @After
   public void tearDown() {
      // Only the network test sets monitor.
      if (monitor != null)
         monitor.onDestroy();
      ChatConfig.ownChatEnabled = false;
   }

   private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** A push as the stand-in delivers it: the listener started with the message's keys as extras. */
   private void push(String... keys) {
      // Arguments alternate name and value, so keys must have an even length; "from" is always
      // set.
      Intent intent = new Intent(app, GCMMessageListenerService.class).putExtra("from", "1234567890");
      for (int i = 0; i < keys.length; i += 2)
         intent.putExtra(keys[i], keys[i + 1]);
      // create then startCommand, as the system starts a service, with start id 1.
      Robolectric.buildService(GCMMessageListenerService.class, intent).create().startCommand(0, 1);
   }

   private List<String> rows(String sql) {
      List<String> out = new ArrayList<>();
      // Each row joins its first two columns with "|", so every query must select at least two
      // columns.
      Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase().rawQuery(sql, null);
      while (c.moveToNext())
         out.add(c.getString(0) + "|" + c.getString(1));
      c.close();
      return out;
   }

   /** An SMS-DELIVER PDU from +971501234567 sent 2026-12-17 11:30:00 UTC, UCS-2 body. */
   private static byte[] pdu(String body) throws Exception {
      // UCS-2 uses two bytes a character, so "Hello there" gives 22 body bytes.
      byte[] text = body.getBytes("UTF-16BE");
      // The body length goes in the header's last byte, before the body that follows it.
      byte[] head = {0x00, 0x04, 0x0C, (byte) 0x91, 0x79, 0x51, 0x10, 0x32, 0x54, 0x76, 0x00, 0x08,
            0x62, 0x21, 0x71, 0x11, 0x03, 0x00, 0x00, (byte) text.length};
      byte[] pdu = new byte[head.length + text.length];
      System.arraycopy(head, 0, pdu, 0, head.length);
      System.arraycopy(text, 0, pdu, head.length, text.length);
      return pdu;
   }

   @Test
   public void incomingSmsIsCopiedIntoTheChatStoreOnce() throws Exception {
      // The same intent is broadcast twice; a single stored row shows the duplicate is dropped.
      Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu("Hello there")});
      app.sendBroadcast(sms);
      idle();
      app.sendBroadcast(sms);
      idle();
      assertEquals(List.of("971501234567|Hello there"), rows("select number, messagecontent from messages where messagetype = 4"));
   }

   @Test
   public void smsFromTheChatOnScreenIsStoredAsRead() throws Exception {
      // Marks a chat with the sender as the one on screen, so the message is stored with
      // notification 0.
      ChatConfig.ownNumber = "971501234567";
      ChatConfig.ownChatEnabled = true;
      app.sendBroadcast(new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[]{pdu("Seen")}));
      idle();
      assertEquals(List.of("Seen|0"), rows("select messagecontent, notification from messages"));
   }

   @Test
   public void pushesWithoutTypeOrTextAreDropped() {
      // One push lacks a type and the other lacks message text; neither may start a service or
      // store a row.
      push("number", "6581234567");
      push("type", "4", "CallID", "c-2");
      assertEquals(null, shadowOf(app).getNextStartedService());
      assertEquals(List.of(), rows("select number, messagecontent from messages"));
   }

   @Test
   public void callPushWakesTheService() {
      // Type 0 means an incoming call: DialerService is started with "got_push" under a wake lock
      // tagged "GCM".
      push("type", "0", "number", "6581234567");
      Intent started = shadowOf(app).getNextStartedService();
      assertEquals(DialerService.class.getName(), started.getComponent().getClassName());
      assertTrue(started.hasExtra("got_push"));
      assertEquals("GCM", shadowOf(ShadowPowerManager.getLatestWakeLock()).getTag());
   }

   @Test
   public void supportPushIsStoredNotifiedAndRefreshesTheBalance() {
      // Recording starts before the push so its balance-refresh broadcast is caught.
      List<Intent> gui = TestSupport.record("com.elvalio.itelmobiledialer.dialerguiintent");
      push("type", "4", "message", "You have received 5 credits", "CallID", "c-1");
      idle();
      assertEquals(List.of("Dialer Support|You have received 5 credits"), rows("select number, messagecontent from messages"));
      // The support message is posted under notification id 40008.
      Notification shown = shadowOf(NotificationHelper.getInstance(app).notificationManager).getNotification(40008);
      assertEquals("Dialer Support", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
      assertTrue(gui.get(0).hasExtra("UPDATE_BALANCE_PACKAGE"));
   }

   @Test
   public void tokenRefreshStoresANewPushToken() {
      // A "stale" token lets the test see that the refresh replaced it.
      prefs.edit().putString("gcm_registration_id", "stale").commit();
      Robolectric.buildService(GCMInstanceIDListenerService.class).create().startCommand(0, 1);
      Intent next = shadowOf(app).getNextStartedService();
      assertEquals(GCMRegistrationIntentService.class.getName(), next.getComponent().getClassName());
      // handleIntent runs the registration work on this thread, so the token is stored when it
      // returns.
      Robolectric.buildIntentService(GCMRegistrationIntentService.class, next).handleIntent();
      String token = prefs.getString("gcm_registration_id", "");
      assertNotEquals("stale", token);
      assertTrue(token.length() > 8);
   }

   /** The phone's contacts, whose phone list counts the syncs reading it and holds each until released. */
   public static class HeldContacts extends FakeContactsProvider {
      /**
       * Static, so the counter and latch persist across every instance the provider creation
       * makes.
       */
      static final AtomicInteger reads = new AtomicInteger();
      static final CountDownLatch release = new CountDownLatch(1);

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
         // Only the phone-list query counts and blocks, for at most 5 s, keeping the first sync
         // running while the second change arrives.
         if ("has_phone_number=1".equals(selection)) {
            reads.incrementAndGet();
            try {
               release.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
               throw new IllegalStateException(e);
            }
         }
         return super.query(uri, projection, selection, args, order);
      }
   }

   /** waits without running the main looper (whose delayed first sync would start one more) */
   private static void until(BooleanSupplier done) throws InterruptedException {
      // Checks every 10 ms for at most 300 tries, about 3 s, then asserts once more.
      for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
         Thread.sleep(10);
      assertTrue(done.getAsBoolean());
   }

   @Test
   public void aContactChangeReportedOnBothUrisStartsOneSync() throws Exception {
      // Registers the counting provider under the contacts authority the sync reads.
      Robolectric.setupContentProvider(HeldContacts.class, ContactsContract.AUTHORITY);
      ContactManagerService sync = Robolectric.buildService(ContactManagerService.class).create().get();
      // Two change notices for one edit, one per Uri; the single read asserted below shows they
      // start one sync.
      app.getContentResolver().notifyChange(ContactsContract.Contacts.CONTENT_URI, null);
      app.getContentResolver().notifyChange(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null);
      until(() -> HeldContacts.reads.get() > 0);
      HeldContacts.release.countDown();
      // Waits for the first sync to end so a queued second sync would have shown up as a second
      // read.
      until(() -> !sync.syncing);
      assertEquals(1, HeldContacts.reads.get());
   }

   private static void awaitNetwork(ConnectionService.NetworkType expected) {
      // Each idle runs the looper's ready tasks, up to 10 s of real time.
      for (long end = System.currentTimeMillis() + 10000; ConnectionService.networkType != expected && System.currentTimeMillis() < end; )
         idle();
      assertEquals(expected, ConnectionService.networkType);
   }

   @Test
   public void networkMonitorReportsWifiOrTheMobileOperator() {
      // The organisation string IpInfoApi reports for the address decides which Wi-Fi type is
      // detected.
      IpInfoApi.org = "AS5384 Emirates Telecommunications Corporation";
      ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
      shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      // Creating DialerService starts ConnectionService; the loop drains the started services and
      // keeps the last ConnectionService intent.
      ServiceController<DialerService> dialer = Robolectric.buildService(DialerService.class).create();
      Intent started = null;
      for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
         if (ConnectionService.class.getName().equals(i.getComponent().getClassName()))
            started = i;
      // The dialer is stopped and the monitor run alone from the intent the dialer sent.
      TestSupport.stop(dialer);
      monitor = Robolectric.buildService(ConnectionService.class, started).create().startCommand(0, 1).get();
      awaitNetwork(ConnectionService.NetworkType.ETISALAT_WIFI);

      shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
      shadowOf(app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("du");
      // A second start command, id 2, makes the monitor check again, now on mobile data with
      // operator name "du".
      monitor.onStartCommand(started, 0, 2);
      awaitNetwork(ConnectionService.NetworkType.DU);
   }
}
