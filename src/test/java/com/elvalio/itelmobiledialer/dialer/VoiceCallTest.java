package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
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
      long t0 = System.currentTimeMillis();
      waitFor(() -> SipSwitch.isRegistered(user) && SIPProvider.registered);
      System.out.println("DBG registered after " + (System.currentTimeMillis() - t0));
      return controller.get();
   }

   /** The call screen DialerService opened, shown. */
   private CallFrameGUIActivity callScreen() {
      Intent started;
      do {
         started = shadowOf(app).getNextStartedActivity();
         System.out.println("DBG started " + started + (started == null ? "" : " " + started.getExtras()));
      } while (started != null && !CallFrameGUIActivity.class.getName().equals(started.getComponent().getClassName()));
      assertTrue("no call screen", started != null);
      return Robolectric.buildActivity(CallFrameGUIActivity.class, started).setup().get();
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
   }
}
