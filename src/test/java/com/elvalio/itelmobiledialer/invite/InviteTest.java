/*
 * Robolectric tests for the invite tab and the SMS invite screen, run against a phone book
 * provider defined here, the Answers event log, broadcasts to the dialer service, and the messages
 * table. The dashboard's channel buttons are checked by the Answers event each click records. The
 * SMS flow opens InviteSmsActivity, ticks contacts across a filtered search, confirms the charge
 * dialog, and then polls the database until the switch has delivered both messages. A number typed
 * with no matching contact is checked by the service requests it produces.
 */
package com.elvalio.itelmobiledialer.invite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.TextView;

import com.airteltalk.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.AnswersEvent;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;

import org.junit.After;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SipSwitch;

/** The invite tab and inviting phone-book contacts by SMS. */
@RunWith(RobolectricTestRunner.class)
public class InviteTest {
   /**
    * Shared by every helper that reads preferences, the database or started activities.
    */
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Set only by the test that starts DialerService, so it stays null in the other tests when
    * tearDown hands it to TestSupport.stop.
    */
   private ServiceController<DialerService> controller;

   @After
   public void tearDown() {
      TestSupport.stop(controller);
   }

   /** The phone book: one Phone row per number, filtered by name as the filter URI does. */
   public static class PhoneBook extends ContentProvider {
      static final String[][] ROWS = {{"Alice Archer", "050 111 2222"}, {"Bob Brown", "+971 50 333 4444"}, {"Carol Cole", "0044 20 7946 0000"}};

      @Override
      public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
         // Columns follow whatever projection the caller asked for, so rows are built column by
         // column below.
         MatrixCursor cursor = new MatrixCursor(projection);
         // only Bob's contact (102) has a photo; a Phone row's own _id is 1 to 3
         if (uri.getPath().equals("/contacts/102/photo"))
            cursor.addRow(new Object[]{new byte[]{(byte) 0x89, 'P', 'N', 'G'}});
         // Any URI outside /data/phones returns here, so a photo query gets the single blob row
         // for Bob's contact and nothing for the other contacts.
         if (!uri.getPath().startsWith("/data/phones"))
            return cursor;
         // The plain phones URI uses an empty filter, which every name contains, so all three rows
         // come back.
         String filter = uri.getPath().startsWith("/data/phones/filter/") ? uri.getLastPathSegment().toLowerCase() : "";
         for (int i = 0; i < ROWS.length; i++) {
            // The match is case-insensitive and by substring, so the query "bob" keeps only "Bob
            // Brown".
            if (!ROWS[i][0].toLowerCase().contains(filter))
               continue;
            // Row i gets contact_id i + 101, so Bob at i = 1 gets 102, the id the photo path above
            // answers for; any other requested column, such as _id, gets i + 1.
            Object[] row = new Object[projection.length];
            for (int c = 0; c < projection.length; c++)
               row[c] = projection[c].equals("display_name") ? ROWS[i][0] : projection[c].equals("data1") ? ROWS[i][1]
                     : projection[c].equals("contact_id") ? (Object) (i + 101) : (Object) (i + 1);
            cursor.addRow(row);
         }
         return cursor;
      }

      @Override public boolean onCreate() { return true; }
      @Override public String getType(Uri uri) { return null; }
      @Override public Uri insert(Uri uri, ContentValues values) { return null; }
      @Override public int delete(Uri uri, String s, String[] a) { return 0; }
      @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
   }

   private static void idle() {
      // Runs the tasks queued on the paused main looper, which includes loader and click
      // callbacks.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /**
    * Returns the "method" attribute of each recorded Answers event in recording order, so tests
    * clear the log first to see only their own events.
    */
   private static List<Object> methods() {
      List<Object> out = new ArrayList<>();
      for (AnswersEvent<?> e : Answers.getInstance().getEvents())
         out.add(e.attributes.get("method"));
      return out;
   }

   private static void waitFor(BooleanSupplier done) {
      // Polls for up to ten seconds, running the main looper and yielding so background threads
      // can post their results.
      for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
         idle();
         Thread.yield();
      }
      // A condition still false at the deadline fails the test with "timed out".
      assertTrue("timed out", done.getAsBoolean());
   }

   /**
    * Lists sent SMS rows (messagetype 4) as "number|deliverystatus" sorted by number, for example
    * "971501112222|200".
    */
   private List<String> sms() {
      List<String> out = new ArrayList<>();
      Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase()
            .rawQuery("select number, deliverystatus from messages where messagetype = 4 order by number", null);
      while (c.moveToNext())
         out.add(c.getString(0) + "|" + c.getInt(1));
      c.close();
      return out;
   }

   /** Waits for the contact loader, then returns the names shown and whether each is ticked. */
   private static List<String> shown(RecyclerView list, int rows) {
      waitFor(() -> list.getAdapter().getItemCount() == rows);
      // Without a measure and layout, findViewHolderForAdapterPosition returns null for the rows;
      // the 4000-pixel height leaves room for every row the tests load.
      list.measure(1000, 4000);
      list.layout(0, 0, 1000, 4000);
      List<String> out = new ArrayList<>();
      for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
         RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
         boolean ticked = ((CheckBox) row.itemView.findViewById(R.id.checkbox_contatct)).isChecked();
         // A ticked row is suffixed " [x]", so a list with nothing ticked shows bare names.
         out.add(((TextView) row.itemView.findViewById(R.id.name)).getText() + (ticked ? " [x]" : ""));
      }
      return out;
   }

   /**
    * Clicks the dashboard's SMS button, checks that the started intent targets InviteSmsActivity,
    * then builds that activity from the same intent, since Robolectric only records the start.
    */
   private InviteSmsActivity openSmsInvite() {
      DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
      idle();
      dashboard.findViewById(R.id.invite_sms).performClick();
      Intent started = shadowOf(app).getNextStartedActivity();
      assertEquals(InviteSmsActivity.class.getName(), started.getComponent().getClassName());
      return Robolectric.buildActivity(InviteSmsActivity.class, started).setup().get();
   }

   @Test
   public void inviteTabChannels() {
      // The log is static, so events left by earlier tests would otherwise appear in methods().
      Answers.getInstance().getEvents().clear();
      DashboardActivity dashboard = Robolectric.setupActivity(DashboardActivity.class);
      idle();
      dashboard.findViewById(R.id.invite_google).performClick();
      dashboard.findViewById(R.id.button_facebook).performClick();
      dashboard.findViewById(R.id.invite_twitter).performClick();
      dashboard.findViewById(R.id.invite_sms).performClick();
      // The three share channels each log one event in click order; the SMS button logs none and
      // starts the invite activity instead.
      assertEquals(Arrays.asList("Google Invite", "Facebook", "Twitter"), methods());
      assertEquals(InviteSmsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
   }

   @Test
   public void pickSearchConfirmAndSendInvitations() {
      // Answers queries for the com.android.contacts authority with PhoneBook.
      Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
      // Country code 971 is the prefix the sent numbers are expected to carry below.
      app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("user_country_code", "971").putString("op_code", "4711").commit();
      PreferenceStore.putString("username", "6591110077");
      CountryCodeProvider.setPassword("pw");
      controller = Robolectric.buildService(DialerService.class).create();
      // Sending needs a registered account, so the test waits until SipSwitch reports this
      // username registered.
      waitFor(() -> SipSwitch.isRegistered("6591110077"));
      Answers.getInstance().getEvents().clear();

      InviteSmsActivity invite = openSmsInvite();
      RecyclerView list = invite.findViewById(R.id.contact_list);
      SearchView search = invite.findViewById(R.id.searchContacts);
      assertEquals(Arrays.asList("Alice Archer", "Bob Brown", "Carol Cole"), shown(list, 3));
      // each row shows its own contact's photo, or its initial when the contact has none
      for (int i = 0; i < 3; i++)
         assertEquals(i == 1, list.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.portrait).getVisibility() == View.VISIBLE);
      // Ticks Alice, then filters to Bob and ticks him; clearing the query must show both ticks
      // kept across the filtering.
      list.findViewHolderForAdapterPosition(0).itemView.performClick();
      search.setQuery("bob", false);
      assertEquals(Arrays.asList("Bob Brown"), shown(list, 1));
      list.findViewHolderForAdapterPosition(0).itemView.performClick();
      search.setQuery("", false);
      assertEquals(Arrays.asList("Alice Archer [x]", "Bob Brown [x]", "Carol Cole"), shown(list, 3));

      // The invite menu item asks for confirmation with the SMS charge warning before anything is
      // sent.
      shadowOf(invite).clickMenuItem(R.id.action_invite_by_sms);
      Dialog confirm = ShadowDialog.getLatestDialog();
      assertEquals(app.getString(R.string.message_sms_charge_alert), ((TextView) confirm.findViewById(R.id.confirmation_message)).getText().toString());
      confirm.findViewById(R.id.buttonOK).performClick();
      idle();

      // One SMS event is logged per ticked contact, so Carol's unticked row adds none.
      assertEquals(Arrays.asList("SMS", "SMS"), methods());
      assertEquals(app.getString(R.string.invitation_sent_via_sms), ShadowToast.getTextOfLatestToast());
      assertTrue(invite.isFinishing());
      // the switch took both, once each
      waitFor(() -> sms().equals(Arrays.asList("971501112222|200", "971503334444|200")));
   }

   /** Types a number no contact matches and confirms; returns the numbers handed to the service. */
   private List<String> inviteTyped(String typed) {
      // Records every broadcast with the dialer GUI action, so the send request can be read back.
      List<Intent> requests = TestSupport.record("com.elvalio.itelmobiledialer.dialerguiintent");
      // Built without an intent, so no country code is set up as it is in the flow above.
      InviteSmsActivity invite = Robolectric.buildActivity(InviteSmsActivity.class).setup().get();
      RecyclerView list = invite.findViewById(R.id.contact_list);
      ((SearchView) invite.findViewById(R.id.searchContacts)).setQuery(typed, false);
      // The typed text matches no contact, so the adapter holds one row of view type 10 instead of
      // contacts.
      waitFor(() -> list.getAdapter().getItemCount() == 1 && list.getAdapter().getItemViewType(0) == 10);
      shadowOf(invite).clickMenuItem(R.id.action_invite_by_sms);
      ShadowDialog.getLatestDialog().findViewById(R.id.buttonOK).performClick();
      idle();
      List<String> to = new ArrayList<>();
      // Only requests carrying "sendsms" count; each one's "to1" array lists its recipients.
      for (Intent request : requests)
         if (request.hasExtra("sendsms"))
            to.addAll(Arrays.asList(request.getStringArrayExtra("to1")));
      return to;
   }

   @Test
   public void aTypedNumberIsInvitedWhenNoContactMatches() {
      Robolectric.setupContentProvider(PhoneBook.class, "com.android.contacts");
      // The full number reaches the service exactly as typed; the four-digit "0501" produces no
      // request and an invalid-number toast.
      assertEquals(Arrays.asList("0501239876"), inviteTyped("0501239876"));
      assertEquals(Arrays.asList(), inviteTyped("0501"));
      assertEquals(app.getString(R.string.enter_valid_number), ShadowToast.getTextOfLatestToast());
   }
}
