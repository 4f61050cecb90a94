/*
 * Drives the dial pad, the rate lookup, interception of native outgoing calls, call rating and the
 * recents list through their real screens under Robolectric. Call requests are observed as local
 * broadcasts of the dialer GUI action that listenToGui records, and each test reads the
 * startpaidcall extra from them. Calls are seeded with TestSupport.logCall, and idle and await run
 * the main looper so posted work and background loading finish before the assertions.
 */
package com.elvalio.itelmobiledialer.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.airteltalk.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.TimeEntry;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.home.CallLogDetailsActivity;
import com.elvalio.itelmobiledialer.home.ContactsFragment;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** The dial pad, the rate lookup, native-call interception, rating a call and the recents tab. */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {
   /**
    * The running Robolectric application, used for preferences, broadcasts, logged calls and the
    * started-activity queue.
    */
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Null until listenToGui runs; only tests that call it read it.
    */
   private List<Intent> guiRequests;

   /**
    * Runs only what is already queued on the main looper; it does not wait for other threads.
    */
   static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Idles the main looper until the condition holds (AsyncTasks and loaders run on other threads). */
   static void await(BooleanSupplier condition) throws InterruptedException {
      // At most 200 rounds of a 25 ms sleep and an idle, about 5 s, then the final assert fails if
      // the condition still does not hold.
      for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
         Thread.sleep(25);
         idle();
      }
      assertTrue(condition.getAsBoolean());
   }

   private void listenToGui() {
      guiRequests = TestSupport.record("com.elvalio.itelmobiledialer.dialerguiintent");
   }

   /**
    * putParcelableArrayListExtra needs an ArrayList, so the single entry is wrapped in a mutable
    * one.
    */
   private static ArrayList<TimeEntry> calls(long time) {
      TimeEntry entry = new TimeEntry();
      entry.time = time;
      return new ArrayList<>(Collections.singletonList(entry));
   }

   /**
    * Keys sit three to a TableRow: index 10 is row 3, column 1, and index 8 is row 2, column 2.
    */
   private static View key(DialpadActivity pad, int index) {
      TableLayout table = pad.findViewById(R.id.tableLayout);
      return ((TableRow) table.getChildAt(index / 3)).getChildAt(index % 3);
   }

   @Test
   public void emptyDialPadFillsTheLastNumberAndKeysTypeAndDelete() {
      // Two outgoing calls; the later date, 2000, makes 6582220000 the last number.
      TestSupport.logCall(app, "6581110000", 1000, 0);
      TestSupport.logCall(app, "6582220000", 2000, 0);
      listenToGui();
      DialpadActivity pad = Robolectric.setupActivity(DialpadActivity.class);
      // A call tap on an empty pad only fills in the last number and sends no request.
      pad.findViewById(R.id.imageButtonCall).performClick();
      assertEquals("6582220000", pad.numberInput.getText().toString());
      assertTrue(guiRequests.isEmpty());

      // The long press on back clears the field; keys 0, long-pressed 10, 11 and 8 then give
      // "1+#9", and two single backspaces leave "1+".
      pad.findViewById(R.id.bDialPadBack).performLongClick();
      key(pad, 0).performClick();
      key(pad, 10).performLongClick();
      key(pad, 11).performClick();
      key(pad, 8).performClick();
      assertEquals("1+#9", pad.numberInput.getText().toString());
      pad.findViewById(R.id.bDialPadBack).performClick();
      pad.findViewById(R.id.bDialPadBack).performClick();
      assertEquals("1+", pad.numberInput.getText().toString());

      pad.setDialedNumber("6581234567");
      pad.findViewById(R.id.imageButtonCall).performClick();
      // Local broadcasts are delivered through the main looper, so the request is recorded only
      // after this idle.
      idle();
      assertEquals("6581234567", guiRequests.get(0).getStringExtra("startpaidcall"));
   }

   @Test
   public void badNumberOrEmptyLogShowsAnErrorInsteadOfCalling() {
      listenToGui();
      DialpadActivity pad = Robolectric.setupActivity(DialpadActivity.class);
      // With an empty log there is no last number, so the dialog's title is numberNotFound.
      pad.findViewById(R.id.imageButtonCall).performClick();
      TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_provider_title);
      assertEquals(app.getString(R.string.numberNotFound), title.getText().toString());
      // Too short, 16 digits long, or with * or # in these places, each input gets the
      // invalidNumber dialog; the input is the assertion message, so a failure names it.
      for (String bad : new String[]{"12", "*123", "12#3", "#123", "1234567890123456"}) {
         pad.setDialedNumber(bad);
         pad.findViewById(R.id.imageButtonCall).performClick();
         title = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_provider_title);
         assertEquals(bad, app.getString(R.string.invalidNumber), title.getText().toString());
      }
      pad.setDialedNumber("*123#");
      pad.findViewById(R.id.imageButtonCall).performClick();
      idle();
      // Exactly one request: none of the rejected inputs sent any.
      assertEquals(1, guiRequests.size());
      assertEquals("*123#", guiRequests.get(0).getStringExtra("startpaidcall"));
   }

   @Test
   public void typingANumberShowsItsPerMinuteRate() throws InterruptedException {
      final DialpadActivity pad = Robolectric.setupActivity(DialpadActivity.class);
      pad.setDialedNumber("6581234567");
      // The rate arrives asynchronously, so await polls until the rate text reads 3.50.
      await(() -> "3.50".equals(pad.rateText.getText().toString()));
      assertEquals(app.getString(R.string.cents_per_min_dash), pad.centsPerMinText.getText().toString());
      // Clearing the number hides the rate popup, which is held in a static field.
      pad.setDialedNumber("");
      idle();
      assertFalse(DialpadActivity.rateWindow.isShowing());
   }

   /** a signed-in user with dialer integration on, whose interception is armed */
   private void integrated() {
      // A saved username and password plus integratewithdialer set up the signed-in user; the
      // static flag is set directly to arm interception.
      PreferenceStore.putString("username", "6581234567");
      PreferenceStore.putString("password", "secret");
      app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
            .putBoolean("integratewithdialer", true).commit();
      DialerService.interceptOutgoingCalls = true;
   }

   /** the phone dials the number: the activity the program starts in answer, or null */
   private Intent phoneDials(String number) {
      // The outgoing call goes out as an ordered broadcast; the result is the first activity
      // started since the queue was last read.
      app.sendOrderedBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number), null);
      idle();
      return shadowOf(app).getNextStartedActivity();
   }

   @Test
   public void nativeInternationalCallIsOfferedToTheApp() {
      integrated();
      // A +65 number, with the same leading digits as the username, starts nothing; the +44 one
      // opens the offer.
      assertNull(phoneDials("+65 8123 4567"));

      Intent offer = phoneDials("+44 20 7946 0018");
      assertEquals(InternationalCallInterceptDialog.class.getName(), offer.getComponent().getClassName());
      // Making the offer disarms interception.
      assertFalse(DialerService.interceptOutgoingCalls);

      listenToGui();
      Activity dialog = Robolectric.buildActivity(InternationalCallInterceptDialog.class, offer).setup().get();
      dialog.findViewById(R.id.dialog_positive).performClick();
      idle();
      // Accepting hands the number to the app with the plus and spaces removed: +44 20 7946 0018
      // becomes 442079460018.
      assertEquals("442079460018", guiRequests.get(0).getStringExtra("startpaidcall"));
   }

   @Test
   public void theOfferComesAgainAfterACallHandedOnToThePhone() {
      integrated();
      Intent offer = phoneDials("+44 20 7946 0018");
      Robolectric.buildActivity(InternationalCallInterceptDialog.class, offer).setup().get()
            .findViewById(R.id.dialog_negative).performClick();
      // Declining passes the call back to the phone as a tel: URI that keeps the plus but drops
      // the spaces.
      assertEquals("tel:+442079460018", shadowOf(app).getNextStartedActivity().getDataString());
      // The passed-back call is not offered again, yet the next international number, +1, brings
      // up the same offer screen.
      assertNull(phoneDials("+442079460018"));
      assertEquals(offer.getComponent(), phoneDials("+1 212 555 0100").getComponent());
   }

   @Test
   public void aFinishedCallIsRatedFromItsDetails() {
      TestSupport.logCall(app, "6581234567", 5000, 0);
      Intent details = new Intent(app, CallLogDetailsActivity.class).putExtra("number", "6581234567")
            .putParcelableArrayListExtra("data", calls(5000));
      CallLogDetailsActivity screen = Robolectric.buildActivity(CallLogDetailsActivity.class, details).setup().get();
      RecyclerView calls = screen.findViewById(R.id.call_list);
      // Nothing is laid out without an explicit measure and layout, so the list would have no
      // child views to click.
      calls.measure(0, 0);
      calls.layout(0, 0, 1000, 1000);
      calls.getChildAt(0).findViewById(R.id.rate_call).performClick();
      Intent prompt = shadowOf(app).getNextStartedActivity();
      assertEquals(RateCallActivity.class.getName(), prompt.getComponent().getClassName());

      RateCallActivity rate = Robolectric.buildActivity(RateCallActivity.class, prompt).setup().get();
      ((RatingBar) rate.findViewById(R.id.rate_bar)).setRating(3.5f);
      assertEquals(app.getString(R.string.submit), ((TextView) rate.findViewById(R.id.buttonCancel)).getText().toString());
      // The event count is taken first, so the index read below belongs to this click alone.
      int before = Answers.getInstance().getEvents().size();
      rate.findViewById(R.id.buttonCancel).performClick();
      AnswersEvent logged = Answers.getInstance().getEvents().get(before);
      // 3.5 stars is logged as 35, the rating times ten.
      assertEquals(35, logged.attributes.get("rating"));
      assertTrue(rate.isFinishing());
   }

   @Test
   public void recentsListOpensDetailsAndDeletesEntries() throws InterruptedException {
      // Three logged calls from two numbers give two rows; the newest number comes first and its
      // two calls show as "(2)".
      TestSupport.logCall(app, "6581110000", 1000, 1);
      TestSupport.logCall(app, "6582220000", 2000, 0);
      TestSupport.logCall(app, "6582220000", 3000, 2);
      FragmentActivity host = Robolectric.setupActivity(FragmentActivity.class);
      host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ContactsFragment.newInstance()).commitNow();
      final RecyclerView list = host.findViewById(R.id.recents_list);
      await(() -> list.getAdapter().getItemCount() == 2);
      list.measure(0, 0);
      list.layout(0, 0, 1000, 2000);
      assertEquals("6582220000 (2)", ((TextView) list.getChildAt(0).findViewById(R.id.recent_name)).getText().toString());

      // A tap opens the details screen with both calls of that number.
      list.getChildAt(0).performClick();
      Intent details = shadowOf(host).getNextStartedActivity();
      assertEquals(CallLogDetailsActivity.class.getName(), details.getComponent().getClassName());
      assertEquals(2, details.getParcelableArrayListExtra("data").size());

      // Long press, delete and confirm remove the whole row, so 6581110000 becomes the last number
      // in the log.
      list.getChildAt(0).performLongClick();
      host.findViewById(R.id.recents_delete).performClick();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
      await(() -> list.getAdapter().getItemCount() == 1);
      assertEquals("6581110000", DataHelper.getInstance(app).getLastCallNumber());

      // The earlier details intent is reused with its number and calls replaced.
      CallLogDetailsActivity screen = Robolectric.buildActivity(CallLogDetailsActivity.class, details
            .putExtra("number", "6581110000").putParcelableArrayListExtra("data", calls(1000))).setup().get();
      // This screen's confirmation is a framework AlertDialog, not the support one used above;
      // confirming finishes the screen and empties the list.
      shadowOf(screen).clickMenuItem(R.id.action_delete);
      ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
      idle();
      assertTrue(screen.isFinishing());
      await(() -> list.getAdapter().getItemCount() == 0);
   }
}
