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

import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import standin.BillingApi;

/** The profile screen opened as the dashboard opens it, for a signed-in user of the HTTP stand-in. */
abstract class ProfileTestBase {
   static final String ME = "4470000001", PIN = "1234", FRIEND = "4470000002";

   @Before
   public void signIn() {
      BillingApi.addAccount(ME, PIN, "20.00");
      BillingApi.addAccount(FRIEND, "9999", "1.00");
      PreferenceStore.putString("username", ME);
      CountryCodeProvider.setPassword(PIN);
   }

   /** MyProfileActivity as DashboardActivity starts it (openRecharge passes go_to_tab 1). */
   static MyProfileActivity openProfile(int tab) {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyProfileActivity.class);
      if (tab > 0) {
         intent.putExtra("go_to_tab", tab);
      }
      return Robolectric.buildActivity(MyProfileActivity.class, intent).setup().get();
   }

   private static ShadowActivity.IntentForResult started;

   /** Runs the activity that from started for a result. */
   static <T extends Activity> T started(Activity from, Class<T> type) {
      started = shadowOf(from).getNextStartedActivityForResult();
      return Robolectric.buildActivity(type, started.intent).setup().get();
   }

   /** Hands the result of child, once it has finished, back to from. */
   static void handBack(Activity from, Activity child) {
      waitUntil(child::isFinishing);
      shadowOf(from).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
      shadowOf(Looper.getMainLooper()).idle();
   }

   static void waitUntil(BooleanSupplier done) {
      long end = System.currentTimeMillis() + 30000;
      while (true) {
         shadowOf(Looper.getMainLooper()).idle();
         if (done.getAsBoolean()) {
            return;
         }
         if (System.currentTimeMillis() > end) {
            fail("timed out; dialog shows: " + dialogText());
         }
         try {
            Thread.sleep(20);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   /** The texts of the dialog showing last, "" when none shows. */
   static String dialogText() {
      Dialog d = ShadowDialog.getLatestDialog();
      return d == null || !d.isShowing() ? "" : texts(d.getWindow().getDecorView());
   }

   static String texts(View v) {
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
