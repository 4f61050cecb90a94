package com.elvalio.itelmobiledialer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.RecordData;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import standin.SipSwitch;

/** Helpers the test classes share. */
public final class TestSupport {

   private TestSupport() {
   }

   /** idles the main looper 20 ms and sleeps 10 ms, at most the given number of times, until done holds */
   public static void waitFor(BooleanSupplier done, int tries) {
      for (int i = 0; i < tries && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      assertTrue("timed out", done.getAsBoolean());
   }

   /** a row of the app's call log: the number, its date and its type (0 outgoing, 1 incoming, 2 missed) */
   public static void logCall(Context context, String number, long date, int type) {
      RecordData call = new RecordData();
      call.label = number;
      call.timestamp = date;
      call.callType = (short) type;
      DataHelper.getInstance(context).insertCallLog(call);
   }

   /** every local broadcast of the action from now on, in the order sent */
   public static List<Intent> record(String action) {
      final List<Intent> sent = new ArrayList<>();
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            sent.add(intent);
         }
      }, new IntentFilter(action));
      return sent;
   }

   /** the dialer service of a user who entered operator code 4711, username and password, created */
   public static ServiceController<DialerService> signedIn(String user, String password) {
      PreferenceStore.putString("username", user);
      CountryCodeProvider.setPassword(password);
      RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
            .putString("op_code", "4711").commit();
      return Robolectric.buildService(DialerService.class).create();
   }

   /** stops the service's SIP client, if it has one, and destroys the service: the broadcast manager outlives the test,
    * and the service's receivers would otherwise hear the next test's requests */
   public static void stop(ServiceController<DialerService> service) {
      if (service != null) {
         if (service.get().sipProvider != null) {
            service.get().sipProvider.stop();
         }
         service.destroy();
      }
   }

   /** the next activity the program started that passes the test, waited for as the call tests wait (500 tries) */
   public static Intent startedActivity(Predicate<Intent> test) {
      final Intent[] found = new Intent[1];
      waitFor(() -> {
         for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            found[0] = test.test(next) ? next : null;
         }
         return found[0] != null;
      }, 500);
      return found[0];
   }

   /** the next screen of the class the program started, set up */
   public static <T extends Activity> ActivityController<T> opened(Class<T> screen) {
      Intent intent = startedActivity(i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
      return Robolectric.buildActivity(screen, intent).setup();
   }

   /** sends the SIP message from the socket to the stand-in switch */
   public static void sendSip(DatagramSocket socket, String text) throws Exception {
      byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      socket.send(new DatagramPacket(bytes, bytes.length, SipSwitch.start()));
   }

   /** the first SIP message at the socket that passes the test, waited for (500 tries) while the program runs */
   public static String receiveSip(DatagramSocket socket, Predicate<String> test) throws Exception {
      socket.setSoTimeout(20);
      final String[] found = new String[1];
      byte[] buffer = new byte[4096];
      waitFor(() -> {
         if (found[0] != null) {
            return true; // waitFor asks once more at the end: a match stays found
         }
         try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            found[0] = test.test(text) ? text : null;
         } catch (Exception e) {
            // nothing yet
         }
         return found[0] != null;
      }, 500);
      return found[0];
   }

   /** a caller at the socket INVITEs the user through the switch, offering the media lines (m= and a=) */
   public static void invite(DatagramSocket caller, String from, String to, String callId, String media) throws Exception {
      String at = "127.0.0.1:" + caller.getLocalPort();
      String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n" + media;
      sendSip(caller, "INVITE sip:" + to + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP " + at + ";branch=z9hG4bK" + callId
            + "\r\nMax-Forwards: 70\r\nFrom: <sip:" + from + "@127.0.0.1>;tag=" + callId + "\r\nTo: <sip:" + to
            + "@127.0.0.1>\r\nCall-ID: " + callId + "\r\nCSeq: 1 INVITE\r\nContact: <sip:" + from + "@" + at
            + ">\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp);
   }

   /** Registers the socket at the switch as the user (a user without an account is let in once challenged). */
   public static void register(DatagramSocket socket, String user) throws Exception {
      String request = "REGISTER sip:127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:" + socket.getLocalPort()
            + ";branch=z9hG4bKr\r\nFrom: <sip:" + user + "@127.0.0.1>;tag=r\r\nTo: <sip:" + user
            + "@127.0.0.1>\r\nCall-ID: reg" + user + "\r\nCSeq: 1 REGISTER\r\nExpires: 60\r\n";
      sendSip(socket, request + "Content-Length: 0\r\n\r\n");
      String challenge = receiveSip(socket, t -> t.startsWith("SIP/2.0 401"));
      String nonce = challenge.substring(challenge.indexOf("nonce=\"") + 7).split("\"")[0];
      sendSip(socket, request + "Authorization: Digest username=\"" + user + "\",nonce=\"" + nonce
            + "\",uri=\"sip:127.0.0.1\",response=\"-\"\r\nContent-Length: 0\r\n\r\n");
      waitFor(() -> SipSwitch.isRegistered(user), 500);
   }
}
