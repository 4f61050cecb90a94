/*
 * Robolectric tests that follow the app from the launcher. Each step sets up a screen and drains
 * the main looper. The test then takes the next started-activity intent from the application's
 * queue and sets up that activity from the same intent, so successive calls to next consume the
 * starts in order. The tests cover the service start, the operator-code and sign-up screens,
 * permission prompting, the legal and support pages, exit, a PIN sign-up through SipSwitch,
 * settings and the boot broadcast. Outcomes are checked through views, toasts and the
 * "MobileDialer" preferences that the screens write.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.OnboardingActivity;
import com.elvalio.itelmobiledialer.signup.OpenOPCodeActivity;
import com.elvalio.itelmobiledialer.signup.SignupActivity;
import com.elvalio.itelmobiledialer.signup.TermsAndConditionsEulaPrivacyPolicyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.SipSwitch;

/** The start, from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * The same private preferences file the screens use; tests seed it (op_code, username,
    * password, autostart) to choose a path and read it back to check what a screen stored.
    */
   private final SharedPreferences prefs = app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

   /**
    * Runs what is queued on the main looper, so work the screens post, such as starting the next
    * activity or showing a dialog, has happened before the test looks for it.
    */
   private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** The screen the last one started, shown. */
   private <T extends Activity> T next(Class<T> expected) {
      // Drained first, since the start being checked may still be queued on the looper.
      idle();
      // Taking the intent removes it from the shadow's queue, so two calls check two successive
      // starts; if nothing was started this is null and the next line fails with a
      // NullPointerException rather than an assertion message.
      Intent intent = shadowOf(app).getNextStartedActivity();
      assertEquals(expected.getName(), intent.getComponent().getClassName());
      // Building from the received intent passes its extras to the new instance; setup takes it
      // through create, start and resume so its views exist.
      return Robolectric.buildActivity(expected, intent).setup().get();
   }

   /**
    * Reaches onboarding only when no user is stored and permissions are granted; signedIn and the
    * permission tests show the other routes from the splash screen.
    */
   private OnboardingActivity launch() {
      Robolectric.setupActivity(SplashScreenActivity.class);
      return next(OnboardingActivity.class);
   }

   @Test
   public void firstStartStartsTheServiceAndReachesOnboarding() {
      OnboardingActivity onboarding = launch();
      // Service starts are queued apart from activity starts, so this reads the service the splash
      // screen started even though next already took the onboarding intent.
      assertEquals(DialerService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
      TextView terms = onboarding.findViewById(R.id.textview_terms_service_accept);
      // Only the prefix is compared, because the text goes on with the link words checked in
      // theEulaTermsAndPrivacyPagesOpen.
      assertTrue(terms.getText().toString().startsWith(app.getString(R.string.by_continuing_you_accept_our_)));
   }

   @Test
   public void getStartedWithoutOperatorCodeAsksForItAndStoresTheCredentials() {
      // With no op_code stored, the onboarding button leads to the operator-code screen; the view
      // argument is unused here and passed as null.
      launch().signup(null);
      OpenOPCodeActivity opCode = next(OpenOPCodeActivity.class);
      ((EditText) opCode.findViewById(R.id.opcode)).setText("4711");
      ((EditText) opCode.findViewById(R.id.username)).setText("6581234567");
      ((EditText) opCode.findViewById(R.id.password)).setText("secret");
      // All three fields are filled, so onOk stores them and moves on.
      opCode.onOk(null);
      assertEquals("4711", prefs.getString("op_code", ""));
      assertEquals("6581234567", prefs.getString("username", ""));
      // The username is stored a second time under "phone".
      assertEquals("6581234567", prefs.getString("phone", ""));
      // The password is read through CountryCodeProvider rather than from the preferences.
      assertEquals("secret", CountryCodeProvider.getPassword());
      DashboardActivity dashboard = next(DashboardActivity.class);
      // The dashboard is checked to have three tabs.
      assertEquals(3, ((android.support.design.widget.TabLayout) dashboard.findViewById(R.id.dashboard_tabs)).getTabCount());
      // the next start goes straight to the dashboard
      Robolectric.setupActivity(SplashScreenActivity.class);
      next(DashboardActivity.class);
   }

   @Test
   public void anEmptyRequiredFieldIsRefused() {
      launch().signup(null);
      OpenOPCodeActivity opCode = next(OpenOPCodeActivity.class);
      ((EditText) opCode.findViewById(R.id.username)).setText("6581234567");
      ((EditText) opCode.findViewById(R.id.password)).setText("secret");
      opCode.onOk(null);
      // The op code field is left empty, which gives this toast, stores nothing, keeps the screen
      // open and starts no activity.
      assertEquals("Please enter OPCode, Username and password and continue", ShadowToast.getTextOfLatestToast());
      assertEquals("", prefs.getString("op_code", ""));
      assertEquals("", CountryCodeProvider.getPassword());
      assertFalse(opCode.isFinishing());
      assertNull(shadowOf(app).getNextStartedActivity());
      // the sign-up screen wants a number, then a PIN
      prefs.edit().putString("op_code", "4711").commit();
      launch().signup(null);
      SignupActivity signup = next(SignupActivity.class);
      // With the phone field empty, sign-up shows the toast and stores no username.
      signup.onSignup(null);
      assertEquals(app.getString(R.string.signup_enter_number), ShadowToast.getTextOfLatestToast());
      assertEquals("", prefs.getString("username", ""));
      signup.onVerifyPin(null);
      assertEquals(app.getString(R.string.signup_enter_pin), ShadowToast.getTextOfLatestToast());
      // Verifying with an empty PIN writes no TEMP_PIN entry.
      assertFalse(prefs.contains("TEMP_PIN"));
   }

   @Test
   public void missingPermissionsAreAskedForBeforeTheStart() {
      // Denying this single permission is enough for the splash screen to route to the permissions
      // screen instead of starting the service.
      shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
      Robolectric.setupActivity(SplashScreenActivity.class);
      StartupPermissionsActivity ask = next(StartupPermissionsActivity.class);
      assertNull(shadowOf(app).getNextStartedService());
      // The shadow records what the activity asked the system for; the denied permission comes
      // first.
      String[] asked = shadowOf(ask).getLastRequestedPermission().requestedPermissions;
      assertEquals(Manifest.permission.READ_CONTACTS, asked[0]);
      // A denial reported back leaves the screen open, with the denied message in place.
      ask.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_DENIED});
      assertEquals(app.getString(R.string.startup_permissions_denied),
            ((TextView) ask.findViewById(R.id.startup_permissions_message)).getText().toString());
      assertFalse(ask.isFinishing());
      shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
      ask.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
      // After a grant the permissions screen starts the splash screen again; the test builds it
      // from that queued intent, and onboarding follows as on a first start.
      Robolectric.buildActivity(SplashScreenActivity.class, shadowOf(app).getNextStartedActivity()).setup();
      next(OnboardingActivity.class);
   }

   @Test
   public void theServiceWithoutPermissionsAsksForThemStopsAndIsDestroyed() {
      shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
      // Creating the service without the permission makes it start the permissions screen itself
      // and call stopSelf; destroy then runs its teardown.
      ServiceController<DialerService> service = Robolectric.buildService(DialerService.class).create();
      next(StartupPermissionsActivity.class);
      assertTrue(shadowOf(service.get()).isStoppedBySelf());
      service.destroy();
   }

   @Test
   public void theEulaTermsAndPrivacyPagesOpen() {
      TextView terms = launch().findViewById(R.id.textview_terms_service_accept);
      Spanned text = (Spanned) terms.getText();
      ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
      // Page file names in the order the spans are expected: EULA, terms, privacy.
      String[] expected = {"EndUserLicenseAgreement", "TermsandConditions", "PrivacyPolicy"};
      assertEquals(3, links.length);
      for (int i = 0; i < links.length; i++) {
         // The text each span covers must equal the string resource at the same index.
         assertEquals(app.getString(new int[] {R.string.eula, R.string.terms_of_services, R.string.privacy_policy_}[i]),
               text.subSequence(text.getSpanStart(links[i]), text.getSpanEnd(links[i])).toString());
         // Clicking a span opens the page screen, which loads a file whose name ends the URL.
         links[i].onClick(terms);
         Activity page = next(TermsAndConditionsEulaPrivacyPolicyActivity.class);
         WebView web = page.findViewById(R.id.webView);
         assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/" + expected[i] + ".html"));
      }
   }

   private DashboardActivity signedIn() {
      // A stored username and password make the splash screen go straight to the dashboard.
      prefs.edit().putString("username", "6581234567").putString("password", "secret").commit();
      Robolectric.setupActivity(SplashScreenActivity.class);
      return next(DashboardActivity.class);
   }

   @Test
   public void theSupportPageOpensFromTheDashboard() {
      // Clicks the options-menu item as if the user picked it.
      shadowOf(signedIn()).clickMenuItem(R.id.dashboard_action_support);
      WebView web = next(SupportActivity.class).findViewById(R.id.webView);
      assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/faq.html"));
   }

   @Test
   public void exitStopsTheService() {
      // A running service is created first, so the exit confirmation has an instance to stop.
      DialerService service = Robolectric.buildService(DialerService.class).create().get();
      DashboardActivity dashboard = signedIn();
      shadowOf(dashboard).clickMenuItem(R.id.dashboard_action_exit);
      // OK on the latest dialog confirms the exit.
      ShadowDialog.getLatestDialog().findViewById(R.id.exit_dialogue_button_ok).performClick();
      idle();
      assertTrue(shadowOf(service).isStoppedBySelf());
      assertTrue(dashboard.isFinishing());
      // onboarding's Back asks the same and stops the service it is bound to
      service = Robolectric.buildService(DialerService.class).create().get();
      // Clearing the preferences removes the signed-in user, so the next launch reaches onboarding
      // again.
      prefs.edit().clear().commit();
      launch().onBackPressed();
      // Drained so the Back confirmation dialog has been shown before it is fetched.
      idle();
      ShadowDialog.getLatestDialog().findViewById(R.id.exit_dialogue_button_ok).performClick();
      assertTrue(shadowOf(service).isStoppedBySelf());
   }

   /**
    * Polls up to 200 times, draining the looper and sleeping 50 ms each time (about 10 s in all),
    * for work done on other threads; the final assertion fails the test if the condition never
    * held.
    */
   private static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
      for (int i = 0; i < 200 && !condition.call(); i++) {
         idle();
         Thread.sleep(50);
      }
      assertTrue(condition.call());
   }

   @Test
   public void signUpWithNumberAndPinThroughTheSwitch() throws Exception {
      prefs.edit().putString("op_code", "4711").commit();
      final DialerService service = Robolectric.buildService(DialerService.class).create().get();
      // Sign-up talks to the switch, so the test waits until the service has a SIP provider before
      // opening the sign-up screen.
      await(() -> service.sipProvider != null);
      launch().signup(null);
      final SignupActivity signup = next(SignupActivity.class);
      ((EditText) signup.findViewById(R.id.signup_phone)).setText("0812 345");
      signup.onSignup(null);
      final String user = prefs.getString("username", "");
      // Only the suffix is checked: "0812 345" loses its space and leading zero and ends as
      // "812345", whatever is put in front of it.
      assertTrue(user.endsWith("812345"));
      // SipSwitch keeps the PIN it issued for the user, which the test later types in.
      await(() -> SipSwitch.pinOf(user) != null);
      final TextView status = signup.findViewById(R.id.signup_status);
      await(() -> status.getText().toString().equals(app.getString(R.string.signup_pin_sent)));
      // a wrong PIN is refused by the switch and shown
      ((EditText) signup.findViewById(R.id.signup_pin)).setText("0");
      signup.onVerifyPin(null);
      await(() -> status.getText().toString().equals("Invalid PIN"));
      // The refused PIN leaves the password unset.
      assertEquals("", CountryCodeProvider.getPassword());
      ((EditText) signup.findViewById(R.id.signup_pin)).setText(SipSwitch.pinOf(user));
      signup.onVerifyPin(null);
      // The correct PIN closes the sign-up screen, stores the PIN as the password and opens the
      // dashboard.
      await(() -> signup.isFinishing());
      assertEquals(SipSwitch.pinOf(user), CountryCodeProvider.getPassword());
      next(DashboardActivity.class);
   }

   @Test
   public void settingsChangeTheStoredPreferences() {
      Activity settings = Robolectric.setupActivity(SettingsActivity.class);
      ((CheckBox) settings.findViewById(R.id.settings_autostart)).performClick();
      ((CheckBox) settings.findViewById(R.id.settings_use_mobile_data)).performClick();
      // The radio button is clicked, not toggled, so its own view id is what gets stored.
      settings.findViewById(R.id.wifi_on_call_through).performClick();
      assertTrue(prefs.getBoolean("autostart", false));
      // The default passed is true, so this only passes if the click actually stored false.
      assertFalse(prefs.getBoolean("use_mobile_data", true));
      assertEquals(R.id.wifi_on_call_through, prefs.getInt("wifion", 0));
   }

   @Test
   public void bootWithAutostartOnStartsTheLauncher() {
      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      idle();
      // With autostart unset, the boot broadcast starts no activity.
      assertNull(shadowOf(app).getNextStartedActivity());
      prefs.edit().putBoolean("autostart", true).commit();
      app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
      // Once autostart is true, the same broadcast starts the splash screen.
      next(SplashScreenActivity.class);
   }
}
