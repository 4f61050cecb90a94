package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import standin.SipSwitch;

/** Issue 8: voice calls through the stand-in switch, placed from the dial pad and answered on the call screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
   private final Application app = RuntimeEnvironment.getApplication();
   private ServiceController<DialerService> controller;

   @After
   public void tearDown() {
      if (controller != null && controller.get().sipProvider != null) {
         controller.get().sipProvider.stop();
      }
      if (controller != null) {
         controller.destroy();
      }
   }

   static void waitFor(BooleanSupplier done) {
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      assertTrue("timed out", done.getAsBoolean());
   }

   /** The service of a signed-in user, registered with the switch. */
   private DialerService registered(String user) {
      PreferenceStore.putString("username", user);
      CountryCodeProvider.setPassword("pw" + user);
      app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("op_code", "4711").commit();
      controller = Robolectric.buildService(DialerService.class).create();
      waitFor(() -> SipSwitch.isRegistered(user) && SIPProvider.registered);
      return controller.get();
   }

   /** The call screen DialerService opened, shown. */
   private CallFrameGUIActivity callScreen() {
      final Intent[] started = new Intent[1];
      waitFor(() -> {
         for (Intent next; started[0] == null && (next = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (CallFrameGUIActivity.class.getName().equals(next.getComponent().getClassName())) {
               started[0] = next;
            }
         }
         return started[0] != null;
      });
      return Robolectric.buildActivity(CallFrameGUIActivity.class, started[0]).setup().get();
   }

   private CallFrameGUIActivity dial(String number) {
      DialpadActivity pad = Robolectric.setupActivity(DialpadActivity.class);
      pad.setDialedNumber(number);
      pad.findViewById(R.id.imageButtonCall).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      final CallFrameGUIActivity screen = callScreen();
      assertEquals(number, ((TextView) screen.findViewById(R.id.call_name)).getText().toString());
      return screen;
   }

   private static String text(CallFrameGUIActivity screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   @Test
   public void dialledNumberIsCalledShownEndedAndLogged() {
      registered("6591220001");
      final CallFrameGUIActivity screen = dial("4420555111");
      waitFor(() -> app.getString(R.string.connected).equals(text(screen, R.id.call_status)));
      waitFor(() -> SipSwitch.echoedPackets() > 5);
      screen.findViewById(R.id.call_end).performClick();
      assertTrue(screen.isFinishing());
      waitFor(() -> SIPProvider.callState == null);
      assertEquals("4420555111", DataHelper.getInstance(app).getLastCallNumber());
   }

   @Test
   public void speakerMuteHoldAndAKeypadDigitDuringACall() {
      DialerService service = registered("6591220002");
      final CallFrameGUIActivity screen = dial("4420555222");
      waitFor(() -> SIPProvider.callState == CallState._200_OK && service.sipProvider.audioControl != null);
      AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
      screen.findViewById(R.id.call_speaker).performClick();
      screen.findViewById(R.id.call_mute).performClick();
      screen.findViewById(R.id.call_hold).performClick();
      screen.findViewById(R.id.call_keypad).performClick();
      LinearLayout pad = screen.findViewById(R.id.call_dialpad);
      ((LinearLayout) pad.getChildAt(1)).getChildAt(1).performClick();
      waitFor(() -> audio.isSpeakerphoneOn() && service.sipProvider.audioControl.muted && service.sipProvider.onHold);
      assertEquals("5", text(screen, R.id.call_dtmf_digits));
      screen.findViewById(R.id.call_mute).performClick();
      screen.findViewById(R.id.call_hold).performClick();
      waitFor(() -> !service.sipProvider.audioControl.muted && !service.sipProvider.onHold);
      screen.findViewById(R.id.call_end).performClick();
      waitFor(() -> SIPProvider.callState == null);
   }

   @Test
   public void callThroughHandsTheNumberToThePhoneDialer() {
      registered("6591220003");
      SIPProvider.getConfig().CALLTHROUGH = true;
      app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("gon", R.id.g_on_call_through).commit();
      DialpadActivity pad = Robolectric.setupActivity(DialpadActivity.class);
      pad.setDialedNumber("+4420555333");
      pad.findViewById(R.id.imageButtonCall).performClick();
      final Intent[] dialled = new Intent[1];
      waitFor(() -> {
         Intent next = shadowOf(app).getNextStartedActivity();
         if (next != null && Intent.ACTION_CALL.equals(next.getAction())) {
            dialled[0] = next;
         }
         return dialled[0] != null;
      });
      SIPProvider.getConfig().CALLTHROUGH = false;
      assertEquals("tel:+4420555333", dialled[0].getDataString());
      assertTrue(DialerService.callThroughActive);
      DialerService.callThroughActive = false;
   }

   /** A caller at the test's socket sends an INVITE through the switch to the user. */
   private static void invite(DatagramSocket caller, String user, String callId) throws Exception {
      String at = "127.0.0.1:" + caller.getLocalPort();
      String sdp = "v=0\r\no=- 1 1 IN IP4 127.0.0.1\r\ns=call\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\n"
            + "m=audio " + caller.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n";
      String invite = "INVITE sip:" + user + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP " + at + ";branch=z9hG4bK" + callId
            + "\r\nMax-Forwards: 70\r\nFrom: <sip:6591229999@127.0.0.1>;tag=" + callId + "\r\nTo: <sip:" + user
            + "@127.0.0.1>\r\nCall-ID: " + callId + "\r\nCSeq: 1 INVITE\r\nContact: <sip:6591229999@" + at
            + ">\r\nContent-Type: application/sdp\r\nContent-Length: " + sdp.length() + "\r\n\r\n" + sdp;
      byte[] bytes = invite.getBytes(StandardCharsets.UTF_8);
      caller.send(new DatagramPacket(bytes, bytes.length, SipSwitch.start()));
   }

   /** The final answer (code >= 200) the caller got for its INVITE. */
   private static int answer(DatagramSocket caller, String callId) throws Exception {
      caller.setSoTimeout(20);
      final int[] code = new int[1];
      byte[] buffer = new byte[4096];
      waitFor(() -> {
         try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            caller.receive(packet);
            String text = new String(buffer, 0, packet.getLength(), StandardCharsets.UTF_8);
            if (text.startsWith("SIP/2.0 ") && text.contains("Call-ID: " + callId) && text.contains(" INVITE\r\n")) {
               code[0] = Math.max(code[0], Integer.parseInt(text.substring(8, 11)) >= 200 ? Integer.parseInt(text.substring(8, 11)) : 0);
            }
         } catch (Exception e) {
            // nothing yet
         }
         return code[0] != 0;
      });
      return code[0];
   }

   @Test
   public void incomingCallIsAnsweredOnAcceptAndRefusedOnReject() throws Exception {
      registered("6591220004");
      try (DatagramSocket caller = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         invite(caller, "6591220004", "in1");
         final CallFrameGUIActivity screen = callScreen();
         assertEquals("6591229999", text(screen, R.id.call_name));
         assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_controls).getVisibility());
         screen.findViewById(R.id.call_accept).performClick();
         assertEquals(200, answer(caller, "in1"));
         waitFor(() -> app.getString(R.string.connected).equals(text(screen, R.id.call_status)));
         assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_controls).getVisibility());
         screen.findViewById(R.id.call_end).performClick();
         waitFor(() -> SIPProvider.callState == null);

         invite(caller, "6591220004", "in2");
         callScreen().findViewById(R.id.call_reject).performClick();
         assertEquals(486, answer(caller, "in2"));
         waitFor(() -> SIPProvider.callState == null);
      }
      Cursor log = DataHelper.getInstance(app).searchCallLogs("6591229999");
      assertEquals(2, log.getCount());
      log.moveToFirst();
      assertEquals(2, log.getInt(log.getColumnIndex("type")));
      log.moveToNext();
      assertEquals(1, log.getInt(log.getColumnIndex("type")));
   }
}
