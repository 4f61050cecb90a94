/*
 * Runs the app from its launcher under Robolectric and answers each screen as a user would. After
 * the splash is set up, next() drains started services, creating DialerService once, and sets up
 * the next started activity. Each screen is printed as a text dump of its visible views and then
 * handled by its class: onboarding, operator code, sign-up, or any other screen, where it only
 * waits for SIP registration. The run ends on the first pass that leaves no newly started
 * activity.
 */
package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.OnboardingActivity;
import com.elvalio.itelmobiledialer.signup.OpenOPCodeActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.SipSwitch;

/**
 * The start command (README), not a test: runs the launcher under Robolectric, with the stand-in servers on 127.0.0.1
 * (TestDialerApplication), and prints each screen it reaches, from the splash to the dashboard. On the operator-code
 * screen it types the values of -Dopcode, -Dusername and -Dpassword (defaults below). With -Dsignup=NUMBER an operator
 * code counts as entered before, so it signs up with that number and the PIN the switch stand-in sent.
 */
@RunWith(RobolectricTestRunner.class)
public class StartProgram {

   /**
    * Set the first time a DialerService start intent is seen; while it is non-null, later start
    * intents for the service are drained from the queue but not built again.
    */
   private DialerService service;

   @Test
   public void start() throws InterruptedException {
      // The empty default means no sign-up: the operator code is not seeded, and if the sign-up
      // screen is reached anyway an empty number is typed.
      String signupNumber = System.getProperty("signup", "");
      if (signupNumber.length() != 0) {
         // an operator code entered before: "Get started" then opens the sign-up screen
         RuntimeEnvironment.getApplication().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
               .putString("op_code", System.getProperty("opcode", "1234")).commit();
      }
      // setupActivity takes the splash through create, start and resume, so whatever it starts is
      // already queued when next() reads it.
      Activity screen = Robolectric.setupActivity(SplashScreenActivity.class);
      print(screen);
      // Each pass shows the newest screen and acts on it; a screen whose actions start nothing new
      // leaves next() with null and ends the run.
      while ((screen = next()) != null) {
         print(screen);
         if (screen instanceof OnboardingActivity) {
            System.out.println("screen> [tap] Get started");
            ((OnboardingActivity) screen).signup(null);
         } else if (screen instanceof OpenOPCodeActivity) {
            // The defaults apply when the property is absent: opcode 1234, username 6581234567,
            // password 1234.
            type(screen, R.id.opcode, System.getProperty("opcode", "1234"));
            type(screen, R.id.username, System.getProperty("username", "6581234567"));
            type(screen, R.id.password, System.getProperty("password", "1234"));
            System.out.println("screen> [tap] OK");
            ((OpenOPCodeActivity) screen).onOk(null);
         } else if (screen instanceof SignupActivity) {
            type(screen, R.id.signup_phone, signupNumber);
            System.out.println("screen> [tap] Send");
            ((SignupActivity) screen).onSignup(null);
            // pinOf stays null until the switch has issued a PIN for the username the program
            // saved in its preferences.
            String user = PreferenceStore.getString("username", "");
            // At most 100 idles of about 100 ms each, so roughly 10 s; no PIN in that time does
            // not stop the run, and the missing PIN is typed as text.
            for (int i = 0; i < 100 && SipSwitch.pinOf(user) == null; i++) {
               idle();
            }
            // One more idle lets work posted after the PIN appeared run before the screen is
            // printed again.
            idle();
            print(screen);
            System.out.println("screen> [sms] PIN from the switch stand-in: " + SipSwitch.pinOf(user));
            type(screen, R.id.signup_pin, String.valueOf(SipSwitch.pinOf(user)));
            System.out.println("screen> [tap] Verify");
            ((SignupActivity) screen).onVerifyPin(null);
            // Waits, again at most 100 idles, for the verification to finish the sign-up screen.
            for (int i = 0; i < 100 && !screen.isFinishing(); i++) {
               idle();
            }
            print(screen);
         } else {
            // Any other screen waits up to 20 idles, about 2 s, for the saved user to register
            // with SipSwitch; the outcome is only printed and never ends the run.
            for (int i = 0; i < 20 && !SipSwitch.isRegistered(PreferenceStore.getString("username", "")); i++) {
               idle();
            }
            System.out.println("screen> (switch stand-in: " + PreferenceStore.getString("username", "")
                  + (SipSwitch.isRegistered(PreferenceStore.getString("username", "")) ? " registered)" : " not registered)"));
         }
      }
   }

   /**
    * Runs everything queued on the main looper, then sleeps 100 ms so background threads can post
    * their results before the next check.
    */
   private static void idle() throws InterruptedException {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(100);
   }

   /** The next screen the program opened, shown; the dialer service is created when the program starts it. */
   private Activity next() {
      // Idling first makes sure intents started by the last action are queued before they are
      // read.
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      // Drains every started-service intent; only the first one for DialerService builds it, with
      // startCommand flags 0 and start id 1. Any other service intent is dropped unstarted.
      while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
         if (service == null && DialerService.class.getName().equals(started.getComponent().getClassName())) {
            service = Robolectric.buildService(DialerService.class, started).create().startCommand(0, 1).get();
         }
      }
      // Only one activity intent is taken per call; any others stay queued for later calls.
      Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
      if (intent == null) {
         return null;
      }
      try {
         // The component's class is loaded by name and set up with the intent the program sent, so
         // its extras reach the new screen.
         return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class),
               intent).setup().get();
      } catch (ClassNotFoundException e) {
         throw new IllegalStateException(e);
      }
   }

   /**
    * setText replaces the field's whole text at once; the printed label is the view id's resource
    * entry name, such as opcode.
    */
   private static void type(Activity screen, int id, String text) {
      ((EditText) screen.findViewById(id)).setText(text);
      System.out.println("screen> [type] " + screen.getResources().getResourceEntryName(id) + ": " + text);
   }

   private static void print(Activity screen) {
      // A header with the screen's simple class name, followed by its visible view tree from the
      // window's decor view.
      System.out.println("screen> == " + screen.getClass().getSimpleName());
      print(screen.getWindow().getDecorView());
   }

   /**
    * Depth-first walk; returning on a non-visible view skips its whole subtree.
    */
   private static void print(View view) {
      if (view.getVisibility() != View.VISIBLE) {
         return;
      }
      // TabLayout is a ViewGroup, so it is tested first; its tab titles are printed and its child
      // views are not walked.
      if (view instanceof TabLayout) {
         TabLayout tabs = (TabLayout) view;
         for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("screen>    tab: " + tabs.getTabAt(i).getText());
         }
      } else if (view instanceof TextView) {
         // Also matches subclasses such as EditText and Button. Empty text falls back to the hint
         // in parentheses, so an empty field with hint Password prints "(Password)", and a view
         // with neither text nor hint prints nothing.
         TextView text = (TextView) view;
         String shown = text.getText().length() != 0 ? text.getText().toString()
               : text.getHint() != null ? "(" + text.getHint() + ")" : "";
         if (shown.length() != 0) {
            // Newlines are flattened so each view stays on one output line.
            System.out.println("screen>    " + shown.replace("\n", " "));
         }
      } else if (view instanceof ViewGroup) {
         ViewGroup group = (ViewGroup) view;
         for (int i = 0; i < group.getChildCount(); i++) {
            print(group.getChildAt(i));
         }
      }
   }
}
