/*
 * Robolectric tests for the profile screen's share-credit and history tabs and for the payment
 * client, run through ProfileTestBase helpers against BillingApi accounts and HttpApiServer. Most
 * tests open the profile on a tab, drive its views and the pickers it starts, pass each picker's
 * result back with handBack, then wait for a dialog text or list text. Final balances and account
 * fields are then read from BillingApi. Every test starts with the client balance set to "20.00",
 * the value the balance checks measure from.
 */
package com.elvalio.itelmobiledialer.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.ProfileTestBase;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditMemberSelectionActivity;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditPackageSelectionActivity;
import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.RechargeService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BillingApi;
import standin.HttpApiServer;

/** Share credit, history and the payment client, from the profile screen against the HTTP stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class ShareHistoryPaymentTest extends ProfileTestBase {
   /**
    * Zero-based tab positions in the profile's TabLayout.
    */
   static final int SHARE_TAB = 2, HISTORY_TAB = 3;

   @Before
   public void balanceKnown() {
      // as the SIP client keeps it after registering
      SIPProvider.accountBalance = "20.00";
   }

   /** The profile, then the page's tab as the user selects it. */
   private static MyProfileActivity openTab(int tab) {
      // Idling after the select lets the tab switch's queued work run before callers look up that
      // page's views.
      MyProfileActivity a = openProfile(0);
      a.tabLayout.getTabAt(tab).select();
      shadowOf(android.os.Looper.getMainLooper()).idle();
      return a;
   }

   /** Picks a plan for the number typed on the share page, in the package picker the page opens. */
   private static void pickPlan(MyProfileActivity a, String category, String plan) {
      a.findViewById(R.id.relative_layout_selected_plan).performClick();
      ShareCreditPackageSelectionActivity pick = started(a, ShareCreditPackageSelectionActivity.class);
      // The picker either lists the category or finishes on its own; the second case occurs for a
      // number that is not a user.
      waitUntil(() -> find(recycler(pick), category) != null || pick.isFinishing());
      // Only an open picker gets clicks, but handBack runs either way, so the profile always
      // receives the picker's result.
      if (!pick.isFinishing()) {
         clickText(recycler(pick), category);
         clickText(recycler(pick), plan);
      }
      handBack(a, pick);
   }

   @Test
   public void shareCreditWithAnotherNumber() {
      MyProfileActivity a = openTab(SHARE_TAB);
      ((EditText) a.findViewById(R.id.dialedNumber)).setText(FRIEND);
      pickPlan(a, "Global Calling Credits", "US $ 5");
      a.findViewById(R.id.buttonPurchase).performClick();
      waitUntil(() -> dialogText().contains("Credit sharing successful"));
      // ME falls by the 5 shared, from 20.00 to 15.00.
      assertTrue(balanceIs(ME, "15.00") && balanceIs(FRIEND, "6.00"));
   }

   @Test
   public void shareIsRefusedForAnEmptyAmountAndForANonUser() {
      MyProfileActivity a = openTab(SHARE_TAB);
      ((EditText) a.findViewById(R.id.dialedNumber)).setText(FRIEND);
      // A number with no plan picked is refused with the fill-up toast before any request is made.
      a.findViewById(R.id.buttonPurchase).performClick();
      assertEquals(a.getString(R.string.please_fill_up_all), ShadowToast.getTextOfLatestToast());
      ((EditText) a.findViewById(R.id.dialedNumber)).setText("447911123499");
      pickPlan(a, "Global Calling Credits", "US $ 5");
      waitUntil(() -> dialogText().contains(a.getString(R.string.is_not_airtel_talk_user)));
      // Neither refusal moved any credit.
      assertTrue(balanceIs(ME, "20.00"));
   }

   @Test
   public void sharePackageWithPickedMember() {
      // the friend is a known user of the service, as the switch's presence reports make it
      DataHelper.getInstance(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase()
            .execSQL("insert into subscriber(_id, number, name, lookup_key, presencestate) values(1, ?, 'Friend', '', 1)", new Object[]{FRIEND});
      MyProfileActivity a = openTab(SHARE_TAB);
      a.findViewById(R.id.imageview_add_contact_share_credit).performClick();
      ShareCreditMemberSelectionActivity members = started(a, ShareCreditMemberSelectionActivity.class);
      // The picker puts its ListView as the first child of the holder.
      ListView list = (ListView) ((android.view.ViewGroup) members.findViewById(R.id.contactListHolder)).getChildAt(0);
      waitUntil(() -> list.getCount() == 1);
      shadowOf(list).performItemClick(0);
      members.findViewById(R.id.bAddMember).performClick();
      handBack(a, members);
      // Only the digits are compared, so any formatting the field adds to the picked number does
      // not matter.
      assertEquals(FRIEND, ((EditText) a.findViewById(R.id.dialedNumber)).getText().toString().replaceAll("\\D", ""));
      pickPlan(a, "Asia", "Asia 100");
      a.findViewById(R.id.buttonPurchase).performClick();
      waitUntil(() -> dialogText().contains("Credit sharing successful"));
      assertEquals("Asia 100", BillingApi.account(FRIEND).subscriptions.get(0).pack.name);
      // The Asia 100 package costs ME 4.99, leaving 15.01 of 20.00.
      assertTrue(balanceIs(ME, "15.01"));
   }

   @Test
   public void memberPickerShowsOneListAfterTurning() {
      DataHelper.getInstance(RuntimeEnvironment.getApplication()).dbHelper.getWritableDatabase()
            .execSQL("insert into subscriber(_id, number, name, lookup_key, presencestate) values(1, ?, 'Friend', '', 1)", new Object[]{FRIEND});
      MyProfileActivity a = openTab(SHARE_TAB);
      a.findViewById(R.id.imageview_add_contact_share_credit).performClick();
      // Takes the intent the profile started for a result, so the picker can be built and
      // recreated directly.
      Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
      // the screen turns: the activity is made again, with the contact list the framework keeps
      ActivityController<ShareCreditMemberSelectionActivity> members = Robolectric.buildActivity(ShareCreditMemberSelectionActivity.class, pick).setup().recreate();
      ViewGroup holder = members.get().findViewById(R.id.contactListHolder);
      waitUntil(() -> ((ListView) holder.getChildAt(0)).getCount() == 1);
      // After recreation the holder must still have a single child, with the list not added a
      // second time.
      assertEquals(1, holder.getChildCount());
   }

   @Test
   public void parentChange() {
      MyProfileActivity a = openProfile(0);
      // FRIEND is passed to execute as the new parent of ME's account.
      new RechargeService(a).new RechargeTask(BundleManager.parentChangeUrl, ME, PIN, 6).execute(FRIEND);
      waitUntil(() -> dialogText().contains("Parent account successfully changed"));
      assertEquals(FRIEND, BillingApi.account(ME).parent);
   }

   @Test
   public void parentChangeFailsWhenTheNonceReplyIsEmpty() {
      // Answers with status 204 and an empty body, so the task gets no nonce to continue with.
      HttpApiServer.handle("/api/emptyReply.jsp", ex -> HttpApiServer.send(ex, 204, "text/plain", new byte[0], null));
      MyProfileActivity a = openProfile(0);
      new RechargeService(a).new RechargeTask(HttpApiServer.start() + "/api/emptyReply.jsp?", ME, PIN, 6).execute(FRIEND);
      waitUntil(() -> dialogText().contains("failed"));
      // The failed change leaves ME's parent as the empty string.
      assertEquals("", BillingApi.account(ME).parent);
   }

   @Test
   public void aRefusedHistoryRequestEndsLoading() {
      // The wrong password makes the server refuse the request, and the list must still leave its
      // loading state and show the empty text.
      CountryCodeProvider.setPassword("0000");
      MyProfileActivity a = openTab(HISTORY_TAB);
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("No item Found"));
   }

   @Test
   public void historyFeedsForAChosenRange() {
      // The transfer, subscription, call row and SMS row are all seeded for today, so the range
      // checks below can include or exclude them.
      BillingApi.transfer(BillingApi.account(ME), FRIEND, "2");
      BillingApi.subscribe(BillingApi.account(ME), "201", FRIEND, "Share Credit");
      long now = System.currentTimeMillis();
      BillingApi.account(ME).callRows.add(new BillingApi.Row(now, FRIEND + ";17/12;13:30;00:01:05;0.05;ANSWERED"));
      // The SMS text itself holds a comma, and the later check expects it shown whole.
      BillingApi.account(ME).smsRows.add(new BillingApi.Row(now, now + "," + FRIEND + ",See you, at 6"));
      MyProfileActivity a = openTab(HISTORY_TAB);
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("Opening balance US $ 20.00"));
      assertTrue(texts(a.findViewById(R.id.recycler_view)).contains("Europe 60"));
      ((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
      search(a);
      // credit shares, then package shares
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("US $ 2")
            && texts(a.findViewById(R.id.recycler_view)).contains("Europe 60"));
      // yesterday only: nothing; yesterday to today: today's rows again
      chooseDate(a, R.id.relativeLayoutStartDate, R.id.btn_yesterday);
      chooseDate(a, R.id.relativeLayoutEndDate, R.id.btn_yesterday);
      search(a);
      // With start and end both set to yesterday, nothing seeded falls in range.
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("No item Found"));
      chooseDate(a, R.id.relativeLayoutEndDate, R.id.btn_today);
      search(a);
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("US $ 2"));
      // outgoing calls, then SMS
      ((Spinner) a.findViewById(R.id.spinner)).setSelection(2);
      search(a);
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("00:01:05"));
      ((Spinner) a.findViewById(R.id.spinner)).setSelection(3);
      search(a);
      waitUntil(() -> texts(a.findViewById(R.id.recycler_view)).contains("See you, at 6"));
   }

   /**
    * Opens the picker for one date field, takes a preset day and closes the dialog with done.
    */
   private static void chooseDate(MyProfileActivity a, int field, int preset) {
      a.findViewById(field).performClick();
      Dialog picker = ShadowDialog.getLatestDialog();
      picker.findViewById(preset).performClick();
      picker.findViewById(R.id.done_button).performClick();
   }

   private static void search(MyProfileActivity a) {
      // The button may not be shown at first, so the helper waits until it is visible before
      // clicking.
      waitUntil(() -> a.findViewById(R.id.btn_search).isShown());
      a.findViewById(R.id.btn_search).performClick();
   }

   @Test
   public void paymentClientTokenAndPaymentEndUnpaid() {
      MyProfileActivity a = openProfile(0);
      PaymentClient client = new PaymentClient(a);
      // A one-element array lets the callback write the result; "none" tells "no callback yet"
      // apart from a null token.
      String[] token = {"none"};
      client.requestClientToken(BundleManager.rechargeUrl, ME, PIN, result -> token[0] = result);
      waitUntil(() -> !"none".equals(token[0]));
      // The client token request ends with a null token.
      assertNull(token[0]);
      client.new RechargeTask(BundleManager.rechargeUrl, ME, PIN, 2).execute("10", "PAY-1", "USD", "paypal", "");
      waitUntil(() -> dialogText().contains(a.getString(R.string.error_recharge_incomplete_payment)));
      // The unpaid recharge ends with the incomplete-payment error and leaves the balance at
      // 20.00.
      assertTrue(balanceIs(ME, "20.00"));
   }
}
