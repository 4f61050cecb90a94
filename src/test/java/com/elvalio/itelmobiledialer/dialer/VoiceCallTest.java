/*
 * Robolectric tests of voice calls against SipSwitch, with a DialerService signed in through
 * TestSupport. Calls are placed from DialpadActivity, and incoming INVITEs are sent from local UDP
 * sockets the test owns. Progress is read from SIPProvider's static fields (registered, callState,
 * the config), from the CallFrameGUIActivity views, from SIP text received on the sockets and from
 * RTP packets. Signalling and audio run off the test thread, so every check polls through waitFor.
 * Each test uses its own user number and call IDs, and the service controller kept in a field is
 * stopped after every test.
 */
package com.elvalio.itelmobiledialer.dialer;

import static com.elvalio.itelmobiledialer.TestSupport.opened;
import static com.elvalio.itelmobiledialer.TestSupport.receiveSip;
import static com.elvalio.itelmobiledialer.TestSupport.register;
import static com.elvalio.itelmobiledialer.TestSupport.sendSip;
import static com.elvalio.itelmobiledialer.TestSupport.startedActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.provider.Settings;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialogues.DialogActivity;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.function.BooleanSupplier;

import standin.SipSwitch;

/** Voice calls through the stand-in switch, placed from the dial pad and answered on the call screen. */
@RunWith(RobolectricTestRunner.class)
public class VoiceCallTest {
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Set by registered and handed to TestSupport.stop after each test.
    */
   private ServiceController<DialerService> controller;

   /** The device's default ringtone, which an incoming call plays. */
   @Before
   public void ringtone() {
      // Registers media info for the default ringtone URI, with a duration of 1000 ms and no
      // preparation delay, so the shadow player can play the ringtone an incoming call starts.
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Settings.System.DEFAULT_RINGTONE_URI),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
   }

   @After
   public void tearDown() {
      TestSupport.stop(controller);
   }

   /**
    * The wait used for each asynchronous check in this class; it always passes the same 500 to
    * TestSupport.waitFor.
    */
   static void waitFor(BooleanSupplier done) {
      TestSupport.waitFor(done, 500);
   }

   /** The service of a signed-in user, registered with the switch. */
   private DialerService registered(String user) {
      // The password is derived from the user, e.g. "pw6591220001".
      controller = TestSupport.signedIn(user, "pw" + user);
      // Both sides must agree before calls are placed: the switch holds the registration and the
      // app's static flag is set.
      waitFor(() -> SipSwitch.isRegistered(user) && SIPProvider.registered);
      return controller.get();
   }

   private static void dial(String number) {
      DialpadActivity pad = Robolectric.setupActivity(DialpadActivity.class);
      pad.setDialedNumber(number);
      // The number is set on the pad directly, then the call button is clicked as a user would.
      pad.findViewById(R.id.imageButtonCall).performClick();
   }

   private static String text(Activity screen, int id) {
      return ((TextView) screen.findViewById(id)).getText().toString();
   }

   @Test
   public void dialledNumberIsCalledShownEndedAndLogged() {
      registered("6591220001");
      dial("4420555111");
      CallFrameGUIActivity screen = opened(CallFrameGUIActivity.class).get();
      assertEquals("4420555111", text(screen, R.id.call_name));
      // Connected is not enough on its own: the switch must also have echoed more than five
      // packets, and the duration must read "00:0…", i.e. under ten seconds.
      waitFor(() -> app.getString(R.string.connected).equals(text(screen, R.id.call_status)) && SipSwitch.echoedPackets() > 5
            && text(screen, R.id.call_duration).startsWith("00:0"));
      screen.findViewById(R.id.call_end).performClick();
      // Ending finishes the screen at once, while the SIP side clears callState later, hence the
      // wait.
      assertTrue(screen.isFinishing());
      waitFor(() -> SIPProvider.callState == null);
      // The ended call becomes the last entry in the app's call log.
      assertEquals("4420555111", DataHelper.getInstance(app).getLastCallNumber());
   }

   private static void connectAndEnd(String number) {
      dial(number);
      CallFrameGUIActivity screen = opened(CallFrameGUIActivity.class).get();
      // The call is ended only after 200 OK, so it counts as connected, which is the case that
      // shows the rating prompt.
      waitFor(() -> SIPProvider.callState == CallState._200_OK);
      screen.findViewById(R.id.call_end).performClick();
      waitFor(() -> SIPProvider.callState == null);
   }

   @Test
   public void aConnectedCallEndsWithTheRatingPromptUntilItIsStopped() {
      registered("6591220006");
      connectAndEnd("4420555666");
      RateCallActivity rate = opened(RateCallActivity.class).get();
      // The prompt receives the called number as the "number" extra.
      assertEquals("4420555666", rate.getIntent().getStringExtra("number"));
      ((CheckBox) rate.findViewById(R.id.stop_showing_checkbox)).setChecked(true);
      connectAndEnd("4420555666");
      // Drains every queued start after the second call, and none may be the rating prompt once
      // "stop showing" was ticked.
      for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
         assertNotEquals(RateCallActivity.class.getName(), next.getComponent().getClassName());
      }
   }

   @Test
   public void callThroughHandsTheNumberToThePhoneDialer() {
      // Set before registering, so that the app's config reports CALLTHROUGH once registration is
      // done.
      System.setProperty("switch.callthrough", "true");
      registered("6591220003");
      waitFor(() -> SIPProvider.getConfig().CALLTHROUGH);
      // Stores the call-through radio id under "gon".
      app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putInt("gon", R.id.g_on_call_through).commit();
      dial("00442079460555");
      // The call leaves the app as an ACTION_CALL intent to the phone's dialer.
      Intent dialled = startedActivity(i -> Intent.ACTION_CALL.equals(i.getAction()));
      System.clearProperty("switch.callthrough");
      // The property and the static flags are reset before the assertion, so a failure cannot
      // leave call-through on for later tests in the same JVM.
      SIPProvider.getConfig().CALLTHROUGH = false;
      DialerService.callThroughActive = false;
      // The leading "00" becomes "+": "00442079460555" is dialled as "tel:+442079460555".
      assertEquals("tel:+442079460555", dialled.getDataString());
   }

   /** A caller at the test's socket INVITEs the user through the switch, offering audio at the rtp socket. */
   private static void invite(DatagramSocket caller, DatagramSocket rtp, String user, String callId) throws Exception {
      // The caller is 6591229999; the SDP offers payload types 0 and 101 on the rtp socket's port,
      // with 0 mapped to PCMU at 8000 Hz.
      TestSupport.invite(caller, "6591229999", user, callId,
            "m=audio " + rtp.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n");
   }

   /** The final answer (code >= 200) the caller got for its INVITE. */
   private static int answer(DatagramSocket caller, String callId) throws Exception {
      // Matches a response for this Call-ID whose CSeq method is INVITE; char 8 is the first digit
      // of the status after "SIP/2.0 ", so 1xx provisional replies are skipped.
      String reply = receiveSip(caller, t -> t.startsWith("SIP/2.0 ") && t.contains("Call-ID: " + callId)
            && t.contains(" INVITE\r\n") && t.charAt(8) >= '2');
      // Characters 8 to 10 are the status code, e.g. "SIP/2.0 486 Busy Here" gives 486.
      return Integer.parseInt(reply.substring(8, 11));
   }

   @Test
   public void incomingCallIsAnsweredOnAcceptAndRefusedOnReject() throws Exception {
      registered("6591220004");
      try (DatagramSocket caller = new DatagramSocket(0, InetAddress.getLoopbackAddress());
           DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         invite(caller, rtp, "6591220004", "in1");
         CallFrameGUIActivity screen = opened(CallFrameGUIActivity.class).get();
         assertEquals("6591229999", text(screen, R.id.call_name));
         // Before answering, the screen shows the accept/reject controls; after answering it shows
         // the in-call controls.
         assertEquals(View.VISIBLE, screen.findViewById(R.id.incoming_controls).getVisibility());
         screen.findViewById(R.id.call_accept).performClick();
         assertEquals(200, answer(caller, "in1"));
         waitFor(() -> app.getString(R.string.connected).equals(text(screen, R.id.call_status)));
         assertEquals(View.VISIBLE, screen.findViewById(R.id.incall_controls).getVisibility());
         screen.findViewById(R.id.call_end).performClick();
         waitFor(() -> SIPProvider.callState == null);

         // The same sockets carry a second call, which is rejected and answered 486.
         invite(caller, rtp, "6591220004", "in2");
         opened(CallFrameGUIActivity.class).get().findViewById(R.id.call_reject).performClick();
         assertEquals(486, answer(caller, "in2"));
         waitFor(() -> SIPProvider.callState == null);
      }
      Cursor log = DataHelper.getInstance(app).searchCallLogs("6591229999");
      assertEquals(2, log.getCount());
      log.moveToFirst();
      // The two calls are logged with different type values, in the order searchCallLogs returns
      // them.
      assertEquals(2, log.getInt(log.getColumnIndex("type")));
      log.moveToNext();
      assertEquals(1, log.getInt(log.getColumnIndex("type")));
   }

   @Test
   public void speakerMuteHoldAndAKeypadDigitDuringACall() throws Exception {
      SIPProvider sip = registered("6591220002").sipProvider;
      try (DatagramSocket caller = new DatagramSocket(0, InetAddress.getLoopbackAddress());
           DatagramSocket rtp = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         invite(caller, rtp, "6591220002", "in3");
         CallFrameGUIActivity screen = opened(CallFrameGUIActivity.class).get();
         screen.findViewById(R.id.call_accept).performClick();
         // audioControl must exist before the mute flag in it can be read.
         waitFor(() -> SIPProvider.callState == CallState._200_OK && sip.audioControl != null);
         AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
         // Speaker, mute, hold and keypad are clicked in that order; the keypad opens the in-call
         // dial pad.
         for (int id : new int[]{R.id.call_speaker, R.id.call_mute, R.id.call_hold, R.id.call_keypad}) {
            screen.findViewById(id).performClick();
         }
         ((LinearLayout) ((LinearLayout) screen.findViewById(R.id.call_dialpad)).getChildAt(1)).getChildAt(1).performClick();
         waitFor(() -> audio.isSpeakerphoneOn() && sip.audioControl.muted && sip.onHold);
         assertEquals("5", text(screen, R.id.call_dtmf_digits));
         // A short timeout keeps each receive in the waits from blocking; a timeout counts as no
         // match.
         rtp.setSoTimeout(20);
         byte[] packet = new byte[512];
         waitFor(() -> {
            try {
               rtp.receive(new DatagramPacket(packet, packet.length));
               // In the RTP header, byte 1 without its top (marker) bit is the payload type, and
               // byte 12 is the first payload byte, here the pressed digit.
               return (packet[1] & 0x7f) == 101 && packet[12] == 5;
            } catch (Exception e) {
               return false;
            }
         });
         // on hold the peer gets a re-INVITE and no more audio; a resume asks for audio both ways again
         receiveSip(caller, t -> t.startsWith("INVITE ") && t.contains("Call-ID: in3") && t.contains("a=sendonly"));
         // Packets already in flight are drained for 100 ms, then no voice may arrive for 300 ms.
         audioPackets(rtp, 100);
         assertEquals(0, audioPackets(rtp, 300));
         screen.findViewById(R.id.call_mute).performClick();
         screen.findViewById(R.id.call_hold).performClick();
         // Resuming sends a re-INVITE with a=sendrecv, and voice flows again once mute is off.
         receiveSip(caller, t -> t.startsWith("INVITE ") && t.contains("Call-ID: in3") && t.contains("a=sendrecv"));
         waitFor(() -> !sip.audioControl.muted && audioPackets(rtp, 100) > 0);
         screen.findViewById(R.id.call_end).performClick();
         waitFor(() -> SIPProvider.callState == null);
      }
   }

   /** The voice packets (payload 0) the socket gets within the time. */
   private static int audioPackets(DatagramSocket rtp, long millis) {
      int count = 0;
      byte[] packet = new byte[512];
      // Runs until the deadline; its caller set a 20 ms socket timeout first, so each receive
      // returns or throws often enough for the loop to stop on time.
      for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
         try {
            rtp.receive(new DatagramPacket(packet, packet.length));
            // Counts only payload type 0; other packets, such as payload 101, are read but not
            // counted.
            count += (packet[1] & 0x7f) == 0 ? 1 : 0;
         } catch (Exception e) {
            // nothing yet
         }
      }
      return count;
   }

   /** The callee at the socket answers the next INVITE with the code and the reason the switch gives. */
   private static void refuse(DatagramSocket callee, String code, String reason) throws Exception {
      // Waits for the INVITE the switch forwards to the registered callee.
      String invite = receiveSip(callee, t -> t.startsWith("INVITE "));
      StringBuilder reply = new StringBuilder("SIP/2.0 " + code + " " + reason + "\r\n");
      // Copies the headers that tie the reply to the request from the header block, which ends at
      // the first blank line; To gets ";tag=callee" as the callee's tag.
      for (String header : invite.substring(0, invite.indexOf("\r\n\r\n")).split("\r\n")) {
         if (header.matches("(Via|From|Call-ID|CSeq|To):.*")) {
            reply.append(header).append(header.startsWith("To:") ? ";tag=callee\r\n" : "\r\n");
         }
      }
      // For 486 this appends Reason: SIP;cause=486;text="Busy Here".
      sendSip(callee, reply + "Reason: SIP;cause=" + code + ";text=\"" + reason + "\"\r\nContent-Length: 0\r\n\r\n");
   }

   @Test
   public void callsRefusedByTheSwitchAreAcknowledgedAndShowTheirDialog() throws Exception {
      registered("6591220005");
      try (DatagramSocket callee = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         // Registering the callee number makes the switch forward the dialled calls to this
         // socket.
         register(callee, "6591228888");
         // Each row holds a code, a reason and the expected dialog text; the two 403 rows differ
         // only in reason, which chooses between the recharge message and the reason shown as is.
         String[][] refusals = {{"486", "Busy Here", app.getString(R.string.dialed_number_busy)},
               {"403", "Client Does not have sufficient balance to make call",
                     app.getString(R.string.you_dont_seem_to_have_much_balance_recharge_now)},
               {"403", "Forbidden", "Forbidden"}};
         for (String[] refusal : refusals) {
            dial("6591228888");
            refuse(callee, refusal[0], refusal[1]);
            // The app must ACK each final refusal.
            receiveSip(callee, t -> t.startsWith("ACK "));
            String message = text(opened(DialogActivity.class).get(), R.id.dialog_message);
            assertTrue(message, message.contains(refusal[2]));
            // The previous call must clear before the next dial.
            waitFor(() -> SIPProvider.callState == null);
         }
      }
   }
}
