/*
 * Shares the setup and helpers of the profile tests. Before each test, signIn clears the requests
 * BillingApi recorded, sets the "pro" gateway, creates ME with 20.00 and FRIEND with 1.00, and
 * stores ME's username and PIN. The helpers open the profile screen, run screens started for a
 * result, poll while the looper advances, and search view trees by text. started and handBack
 * share the startedBy map, so a child handed back must have been run by started.
 */
package com.elvalio.itelmobiledialer.profile;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.BillingApi;

/** The profile screen opened as the dashboard opens it, for a signed-in user of the HTTP stand-in. */
public abstract class ProfileTestBase {
   public static final String ME = "447911123456", PIN = "1234", FRIEND = "447911123457";

   @Before
   public void signIn() {
      BillingApi.vouchersTried.clear();
      BillingApi.carrierBillingTried.clear();
      // Tests that need the web payment page set "express" after this.
      BillingApi.gatewayType = "pro";
      BillingApi.addAccount(ME, PIN, "20.00");
      BillingApi.addAccount(FRIEND, "9999", "1.00");
      PreferenceStore.putString("username", ME);
      CountryCodeProvider.setPassword(PIN);
   }

   /** MyProfileActivity as DashboardActivity starts it (openRecharge passes go_to_tab 1). */
   public static MyProfileActivity openProfile(int tab) {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class);
      // Tab 0 adds no extra, so the screen opens on its default tab.
      if (tab > 0) {
         intent.putExtra("go_to_tab", tab);
      }
      return Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
   }

   /**
    * Maps each child run by started to the request that started it; handBack removes the entry,
    * and a child never handed back stays in this static map.
    */
   private static final Map<Activity, ShadowActivity.IntentForResult> startedBy = new HashMap<>();

   /** Runs the activity that from started for a result. */
   public static <T extends Activity> T started(Activity from, Class<T> type) {
      ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
      // setup runs the child's lifecycle up to resumed before the test uses it.
      T child = Robolectric.buildActivity(type, started.intent).setup().get();
      startedBy.put(child, started);
      return child;
   }

   /** Hands the result of child, once it has finished, back to from. */
   public static void handBack(Activity from, Activity child) {
      // The result code and intent are read only after the child has finished.
      waitUntil(child::isFinishing);
      shadowOf(from).receiveResult(startedBy.remove(child).intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
      // Runs the onActivityResult work the result posted.
      shadowOf(Looper.getMainLooper()).idle();
   }

   public static void waitUntil(BooleanSupplier done) {
      long end = System.currentTimeMillis() + 30000;
      while (true) {
         // the looper's clock moves only when told to; the program posts some updates delayed
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
         if (done.getAsBoolean()) {
            return;
         }
         if (System.currentTimeMillis() > end) {
            // The failure shows the latest dialog's text, which often says why the flow stopped.
            fail("timed out; dialog shows: " + dialogText());
         }
         try {
            // The real-time sleep lets server and worker threads make progress between checks.
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** Whether the stand-in's account of the user holds the amount. */
   public static boolean balanceIs(String user, String amount) {
      // compareTo ignores scale, so "20" and "20.00" count as equal.
      return BillingApi.account(user).balance.compareTo(new BigDecimal(amount)) == 0;
   }

   public static View recycler(Activity a) {
      return a.findViewById(R.id.recycler_view_purchased_packages);
   }

   /** Clicks the nearest clickable view around the text shown exactly as text under root. */
   public static void clickText(View root, String text) {
      View v = find(root, text);
      if (v == null) {
         fail(text + " not shown in: " + texts(root));
      }
      // Climbs from the text to the first ancestor with click listeners, such as the row around a
      // label.
      while (!v.hasOnClickListeners()) {
         v = (View) v.getParent();
      }
      v.performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   public static View find(View v, String text) {
      // Depth-first, in child order; the first exact text match wins.
      if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
         return v;
      }
      if (v instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
               return found;
            }
         }
      }
      return null;
   }

   /** The texts of the dialog showing last, "" when none shows. */
   public static String dialogText() {
      Dialog d = ShadowDialog.getLatestDialog();
      // A dismissed dialog counts as none.
      return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
   }

   public static String texts(View v) {
      // A TextView yields its text and a newline; only visible children are visited, so hidden
      // rows do not match.
      if (v instanceof TextView) {
         return ((TextView) v).getText() + "\n";
      }
      StringBuilder s = new StringBuilder();
      if (v instanceof ViewGroup) {
         for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
               s.append(texts(child));
            }
         }
      }
      return s.toString();
   }
}
