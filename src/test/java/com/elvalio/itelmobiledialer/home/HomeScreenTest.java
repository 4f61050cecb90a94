/*
 * Robolectric tests that drive the dashboard's home tabs and the contact-details, phone-book and
 * call-log screens against a contacts provider registered per test, asserting on views, on the
 * provider's starred column and on the intents recorded for the dialer GUI action. Each test first
 * builds its data (phone contacts through contact(), app users through appUsers(), call-log rows
 * through TestSupport.logCall) and only then opens a screen, so the screen loads that data when it
 * is created. Work that finishes later is polled with waitFor. The presence tests at the end sign
 * a user in with syncing() and stop that service in a finally block, so a failed assertion still
 * shuts it down.
 */
package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognizerIntent;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.phonebook.ContactActivity;
import com.elvalio.itelmobiledialer.service.ContactManagerService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SipSwitch;

/** Contacts and the home screen, from the dashboard's home tab on a phone contacts provider. */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
   /**
    * The Robolectric application; its content resolver reaches the provider registered in setUp,
    * both for the test's own inserts and queries and for the screens.
    */
   private final Application app = RuntimeEnvironment.getApplication();
   /**
    * Intents captured for the dialer GUI action, in the order they were sent; lastRequest reads
    * the newest, so earlier steps of a test do not disturb later checks.
    */
   private List<Intent> serviceRequests;
   /**
    * Set by openHome; a second openHome call replaces it with a newly built dashboard.
    */
   private DashboardActivity activity;

   @Before
   public void setUp() {
      // Registers FakeContactsProvider under ContactsContract.AUTHORITY so that resolver calls
      // from the tests and from the screens under test go to it.
      Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
      // Recording starts before any screen exists, so a request sent while a screen is being
      // created is captured too.
      serviceRequests = TestSupport.record("com.elvalio.itelmobiledialer.dialerguiintent");
   }

   /** a phone contact with one number; returns its contact id */
   private long contact(String name, String number, boolean starred) {
      // The returned id is what starred() looks up and what the phone-book intents are checked
      // against.
      return FakeContactsProvider.addContact(app.getContentResolver(), name, number, starred);
   }

   /** phone contacts synced into the app's table by the contact service, each an app user */
   private void appUsers(String... names) {
      // Each name gets a number built from its index: "4477009" plus the index padded to five
      // digits. Index 0 gives 447700900000, the number the contact-details test expects for its
      // only user.
      final DataHelper data = DataHelper.getInstance(app);
      for (int i = 0; i < names.length; i++) {
         contact(names[i], String.format("4477009%05d", i), false);
         // Registering the same number as a subscriber is what makes the synced contact count as
         // an app user.
         data.createSubscriber(String.format("4477009%05d", i));
      }
      // Creating ContactManagerService starts the sync that copies the provider's contacts into
      // DataHelper's table.
      Robolectric.buildService(ContactManagerService.class).create();
      // Finished when an empty search of the app table returns exactly one row per name. Waiting
      // here keeps openHome from seeing a half-synced table.
      waitFor(() -> {
         try (Cursor c = data.searchContacts("")) {
            return c.getCount() == names.length;
         }
      });
   }

   /**
    * Returns the contact's starred flag (0 or 1), or -1 when no contact has that id. The delete
    * tests rely on -1 to mean the row is gone.
    */
   private int starred(long id) {
      try (Cursor c = app.getContentResolver().query(ContactsContract.Contacts.CONTENT_URI, new String[]{"starred"},
            "_id=?", new String[]{String.valueOf(id)}, null)) {
         return c.moveToFirst() ? c.getInt(0) : -1;
      }
   }

   static void waitFor(BooleanSupplier done) {
      // Every wait in this class uses the bound 300.
      TestSupport.waitFor(done, 300);
   }

   /** the dashboard with its home tab on the given page (0 speed dial, 1 recents, 2 contacts) */
   private void openHome(int page) {
      // setup() takes the activity through create, start and resume before the pager is moved.
      activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
      ((ViewPager) activity.findViewById(R.id.homeViewPager)).setCurrentItem(page);
      // Running the main looper's queued tasks lets the page change and its posted loading take
      // effect before a test looks at views.
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** texts of the given view in every row of the list */
   static List<String> texts(RecyclerView list, int id) {
      // Robolectric performs no layout on its own, so the list is measured and laid out at a fixed
      // 480×4000 to make the RecyclerView bind its rows. Only rows that fit in that height are
      // read. A row whose view is missing or not VISIBLE is skipped, so hidden labels never count.
      list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
      list.layout(0, 0, 480, 4000);
      List<String> found = new ArrayList<>();
      for (int i = 0; i < list.getChildCount(); i++) {
         View v = list.getChildAt(i).findViewById(id);
         if (v != null && v.getVisibility() == View.VISIBLE) found.add(((TextView) v).getText().toString());
      }
      return found;
   }

   /** answers yes to the confirmation on screen */
   static void confirm() {
      // Idling first lets a dialog shown from a posted task appear. Idling after the click lets
      // the confirmed action run before the caller asserts.
      shadowOf(Looper.getMainLooper()).idle();
      ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      shadowOf(Looper.getMainLooper()).idle();
   }

   private String lastRequest(String key) {
      shadowOf(Looper.getMainLooper()).idle();
      // Reads the newest recorded request; with nothing recorded this fails on index -1.
      return serviceRequests.get(serviceRequests.size() - 1).getStringExtra(key);
   }

   @Test
   public void homeShowsThreeTabs() {
      openHome(0);
      TabLayout tabs = activity.findViewById(R.id.home_tabs);
      // The three tabs are expected in the order speed dial, recents, contacts, with the
      // speed-dial grid shown by default.
      assertEquals(3, tabs.getTabCount());
      assertEquals(activity.getString(R.string.title_tab_speeddial), tabs.getTabAt(0).getText().toString());
      assertEquals(activity.getString(R.string.title_tab_recents), tabs.getTabAt(1).getText().toString());
      assertEquals(activity.getString(R.string.title_tab_contacts), tabs.getTabAt(2).getText().toString());
      assertTrue(activity.findViewById(R.id.speed_dial).isShown());
   }

   @Test
   public void speedDialListsStarredAndMostCalledAndAddsAFavourite() {
      // Ann is starred, Bob is called once through the call log, and Cy is neither. The grid is
      // therefore expected to list exactly Ann then Bob, leaving Cy out until the add tile stars
      // him.
      contact("Ann", "447700900001", true);
      contact("Bob", "447700900002", false);
      long cy = contact("Cy", "447700900003", false);
      TestSupport.logCall(app, "447700900002", 0, 0);
      openHome(0);
      final RecyclerView grid = activity.findViewById(R.id.speed_dial);
      waitFor(() -> texts(grid, R.id.nameView).equals(List.of("Ann", "Bob")));

      // the "add" tile picks a contact and stars it
      grid.getChildAt(2).performClick();
      // The add tile sits at index 2, after the two contact tiles, and asks for a contact through
      // ACTION_PICK.
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_PICK, pick.getAction());
      // Answers the pick with Cy's contact URI, as a contacts picker would, so the screen stars Cy
      // and he appears in the grid.
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(cy))));
      waitFor(() -> texts(grid, R.id.nameView).contains("Cy"));
   }

   @Test
   public void contactsTabListsAppUsersInSectionsAndTheIndexJumpsToALetter() {
      // 27 names sorted: Amy and Ann take positions 0 and 1 under one "A" header, so each later
      // letter's name sits one place past its alphabet index (Bob 2, …, Tom 20).
      appUsers("Ann", "Amy", "Bob", "Cy", "Dan", "Eve", "Fay", "Gus", "Hal", "Ivy", "Jo", "Kim", "Lee", "Max", "Ned",
            "Oz", "Pat", "Quin", "Ray", "Sam", "Tom", "Uma", "Val", "Wes", "Xi", "Yul", "Zoe");
      openHome(2);
      final RecyclerView list = activity.findViewById(R.id.rv);
      final LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
      waitFor(() -> list.getChildCount() > 0);
      // Amy and Ann share the "A" header
      assertEquals("A", ((TextView) list.getChildAt(0).findViewById(R.id.tvSectionLetter)).getText().toString());
      // The second "A" row hides its header because it shares the letter with the row above.
      assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.phoneContactHeaderHolder).getVisibility());

      ListView index = activity.findViewById(R.id.lvIndex);
      // The index is touched by row height. At 1.5 rows the touch lands in the middle of index row
      // 1 ("B"), and the list is expected to scroll to position 2, Bob.
      float rowHeight = index.getChildAt(0).getHeight();
      index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, rowHeight * 1.5f, 0));
      waitFor(() -> layout.findFirstVisibleItemPosition() == 2);
      assertEquals("B", ((TextView) list.getChildAt(0).findViewById(R.id.tvSectionLetter)).getText().toString());
      // Moving to 19.5 rows reaches index row 19, "T". Tom is at list position 20 because of the
      // second "A" name.
      index.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, rowHeight * 19.5f, 0));
      waitFor(() -> layout.findFirstVisibleItemPosition() == 20);
      assertEquals("Tom", ((TextView) list.getChildAt(0).findViewById(R.id.tvName)).getText().toString());
   }

   /**
    * Clicks the voice button, checks that it asked for speech recognition, and returns the given
    * text as the only recognised result, which the screen then uses as the search query.
    */
   private void voiceSearch(String text) {
      activity.findViewById(R.id.searchByVoice).performClick();
      Intent voice = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
      ArrayList<String> heard = new ArrayList<>(List.of(text));
      shadowOf(activity).receiveResult(voice, Activity.RESULT_OK, new Intent().putExtra(RecognizerIntent.EXTRA_RESULTS, heard));
   }

   @Test
   public void searchByNameOrNumber() {
      contact("Ann", "447700900001", false);
      long bob = contact("Bob", "447700900002", false);
      openHome(0);
      // "ann" matches Ann by name only; "900002" matches only part of Bob's number, so the search
      // must match within numbers.
      voiceSearch("ann");
      final RecyclerView results = activity.findViewById(R.id.contact_list);
      waitFor(() -> texts(results, R.id.name).equals(List.of("Ann")));
      assertEquals(View.VISIBLE, activity.findViewById(R.id.search_result).getVisibility());
      voiceSearch("900002");
      waitFor(() -> texts(results, R.id.name).equals(List.of("Bob")));
      // a result opens the phone-book screen of that contact
      results.getChildAt(0).performClick();
      Intent open = shadowOf(activity).getNextStartedActivity();
      assertEquals(ContactActivity.class.getName(), open.getComponent().getClassName());
      // The result opens ContactActivity with Bob's contact id under this extra key.
      assertEquals(bob, open.getLongExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", 0));
   }

   /** typed text filters the contacts tab; the close button and Back close the search and its result list */
   @Test
   public void typedSearchFiltersTheContactsTabAndClosingItReturnsToTheTabs() {
      appUsers("Ann", "Bob");
      openHome(2);
      final RecyclerView list = activity.findViewById(R.id.rv);
      SearchView search = activity.findViewById(R.id.searchContacts);
      ((EditText) search.findViewById(R.id.search_src_text)).setText("bo");
      waitFor(() -> texts(list, R.id.tvName).equals(List.of("Bob")));
      voiceSearch("ann");
      View results = activity.findViewById(R.id.search_result);
      assertEquals(View.VISIBLE, results.getVisibility());
      // The close button hides the result panel, and the tab goes back to listing both users.
      search.findViewById(R.id.search_close_btn).performClick();
      assertEquals(View.GONE, results.getVisibility());
      waitFor(() -> texts(list, R.id.tvName).equals(List.of("Ann", "Bob")));
      voiceSearch("bob");
      // Back also hides the panel that the voice search opened again.
      activity.onBackPressed();
      assertEquals(View.GONE, results.getVisibility());
   }

   @Test
   public void contactDetailsCallMessageVideoEditShareFavouriteAndDelete() {
      // Ann is index 0 in appUsers, so her number is 447700900000.
      appUsers("Ann");
      openHome(2);
      final RecyclerView list = activity.findViewById(R.id.rv);
      waitFor(() -> list.getChildCount() == 1);
      // The tap goes to the row's mainContent view, and the intent it starts is then used to build
      // the details screen by hand.
      list.getChildAt(0).findViewById(R.id.mainContent).performClick();
      Intent open = shadowOf(activity).getNextStartedActivity();
      ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("Ann", ((TextView) details.findViewById(R.id.tvContactDetailsContactName)).getText().toString());

      details.findViewById(R.id.tvCall).performClick();
      // Each action sends a request carrying Ann's number under its own key: startcall, startims,
      // startvideocall.
      assertEquals("447700900000", lastRequest("startcall"));
      details.findViewById(R.id.tvMessage).performClick();
      assertEquals("447700900000", lastRequest("startims"));
      details.findViewById(R.id.tvVideoCall).performClick();
      assertEquals("447700900000", lastRequest("startvideocall"));
      shadowOf(details).clickMenuItem(R.id.menuEditProfile);
      assertEquals(Intent.ACTION_EDIT, shadowOf(details).getNextStartedActivity().getAction());
      shadowOf(details).clickMenuItem(R.id.menuShareContact);
      // Sharing starts an activity that carries the number under CONTACT_NUMBER.
      assertEquals("447700900000", shadowOf(details).getNextStartedActivity().getStringExtra("CONTACT_NUMBER"));

      shadowOf(details).clickMenuItem(R.id.menuFavorite);
      // Looks up id 1 as Ann's, the only contact this test adds. After the delete is confirmed, -1
      // shows the row was removed, and the screen finishes.
      assertEquals(1, starred(1));
      shadowOf(details).clickMenuItem(R.id.menuDeleteContact);
      confirm();
      assertEquals(-1, starred(1));
      assertTrue(details.isFinishing());
   }

   @Test
   public void contactDetailsInviteAContactWhoIsNoAppUser() {
      contact("Bob", "447700900002", false);
      // Opens details straight from a lookup key instead of from a list. Bob is never made a
      // subscriber, so the app-call action is hidden and an invite is offered.
      Intent open = new Intent(app, ContactDetailsActivity.class).putExtra("KEY_LOOKUP_KEY", "lk1");
      ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals(View.GONE, details.findViewById(R.id.tvCall).getVisibility());
      details.findViewById(R.id.tvInviteToApp).performClick();
      shadowOf(Looper.getMainLooper()).idle();
      // The invite request carries the recipients as a string array under "to1", with Bob's number
      // first.
      assertEquals("447700900002", serviceRequests.get(serviceRequests.size() - 1).getStringArrayExtra("to1")[0]);
   }

   /** a contact saved without a number: its details show, with no number actions */
   @Test
   public void contactDetailsOfAContactWithNoNumber() {
      // The contact row is inserted directly, with has_phone_number 0 and no number row, so the
      // screen must cope with a contact that has no numbers.
      ContentValues values = new ContentValues();
      values.put("display_name", "Ann");
      values.put("has_phone_number", 0);
      app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
      Intent open = new Intent(app, ContactDetailsActivity.class).putExtra("KEY_LOOKUP_KEY", "lk1");
      ContactDetailsActivity details = Robolectric.buildActivity(ContactDetailsActivity.class, open).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("Ann", ((TextView) details.findViewById(R.id.tvContactDetailsContactName)).getText().toString());
      assertEquals(View.GONE, details.findViewById(R.id.tvCellularCall).getVisibility());
   }

   @Test
   public void phoneBookContactScreenCallsANumber() {
      long ann = contact("Ann", "447700900001", true);
      openHome(0);
      final RecyclerView grid = activity.findViewById(R.id.speed_dial);
      // Ann is the only starred contact, so the grid holds one tile.
      waitFor(() -> texts(grid, R.id.nameView).size() == 1);
      grid.getChildAt(0).performClick();
      Intent open = shadowOf(activity).getNextStartedActivity();
      assertEquals(ann, open.getLongExtra("com.elvalio.itelmobiledialer.phonebook.ContactActivity.ContactId", 0));
      ContactActivity screen = Robolectric.buildActivity(ContactActivity.class, open).setup().get();
      shadowOf(Looper.getMainLooper()).idle();
      assertEquals("Ann", ((TextView) screen.findViewById(R.id.contactNameTxt)).getText().toString());
      ListView numbers = screen.findViewById(R.id.lvContactNumbers);
      // Clicking the first number in the phone-book screen sends a call request for it.
      numbers.performItemClick(numbers.getChildAt(0), 0, 0);
      assertEquals("447700900001", lastRequest("startcall"));
   }

   @Test
   public void multiSelectUnfavouritesAndDeletesContacts() {
      // Ann and Bob are starred and Cy is not. The unfavourite list is expected to show only the
      // two starred contacts, and ticking row 0 unstars Ann alone.
      long ann = contact("Ann", "447700900001", true);
      long bob = contact("Bob", "447700900002", true);
      long cy = contact("Cy", "447700900003", false);
      openHome(2);
      shadowOf(activity).clickMenuItem(R.id.menu_remove_favourites);
      shadowOf(Looper.getMainLooper()).idle();
      ListView favourites = activity.findViewById(R.id.lvMultiSelectContacts);
      assertEquals(2, favourites.getCount());
      favourites.performItemClick(null, 0, 0);
      activity.findViewById(R.id.bUnfavourite).performClick();
      confirm();
      assertEquals(0, starred(ann));
      assertEquals(1, starred(bob));

      // The delete list shows all three contacts. Ticking rows 0 and 2 removes Ann and Cy, leaving
      // Bob still starred and one row in the list.
      shadowOf(activity).clickMenuItem(R.id.menu_delete_contacts);
      shadowOf(Looper.getMainLooper()).idle();
      ListView all = activity.findViewById(R.id.lvDeleteContacts);
      assertEquals(3, all.getCount());
      all.performItemClick(null, 0, 0);
      all.performItemClick(null, 2, 0);
      activity.findViewById(R.id.bDeleteContacts).performClick();
      confirm();
      assertEquals(-1, starred(ann));
      assertEquals(1, starred(bob));
      assertEquals(-1, starred(cy));
      assertEquals(1, all.getCount());
   }

   @Test
   public void addAContactOpensTheContactEditor() {
      openHome(2);
      shadowOf(activity).clickMenuItem(R.id.menu_add);
      Intent insert = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_INSERT, insert.getAction());
      assertEquals(ContactsContract.RawContacts.CONTENT_TYPE, insert.getType());
   }

   @Test
   public void theMissedCallBannerCallsBackTheNewestMissedCall() {
      // With no call logged, the banner's click is expected to show the invite panel instead of
      // placing a call.
      openHome(0);
      activity.findViewById(R.id.lastMissedCall).performClick();
      assertEquals(View.VISIBLE, activity.findViewById(R.id.inviteFriends).getVisibility());
      // Of the three logged calls, the callback is expected to go to ...004, the later of the two
      // logged with 2 as last argument, not to ...005, logged last with 0. Dan is made a contact
      // and subscriber for that number.
      TestSupport.logCall(app, "447700900003", 1000, 2);
      TestSupport.logCall(app, "447700900004", 2000, 2);
      TestSupport.logCall(app, "447700900005", 3000, 0);
      contact("Dan", "447700900004", false);
      DataHelper.getInstance(app).createSubscriber("447700900004");
      // A second dashboard is built so that the banner loads the newly logged calls.
      openHome(0);
      activity.findViewById(R.id.lastMissedCall).performClick();
      assertEquals("447700900004", lastRequest("startcall"));
   }

   @Test
   public void aNumberThatIsNotAContactCanBeSaved() {
      // The number is in the call log but not in the provider, so the recents row offers to save
      // it.
      TestSupport.logCall(app, "447700900009", 0, 0);
      openHome(1);
      final RecyclerView recents = activity.findViewById(R.id.recents_list);
      waitFor(() -> texts(recents, R.id.recent_name).size() == 1);
      // the outgoing-call mark is the placeholder PNG's solid light green
      ImageView mark = (ImageView) recents.getChildAt(0).findViewById(R.id.recent_type_icon);
      assertEquals(0xFF66BB6A, ((BitmapDrawable) mark.getDrawable()).getBitmap().getPixel(8, 8));
      recents.getChildAt(0).findViewById(R.id.recent_name).performClick();
      // Confirming the save opens the system contact editor with the number in the PHONE extra.
      confirm();
      Intent insert = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_INSERT, insert.getAction());
      assertEquals("447700900009", insert.getStringExtra(ContactsContract.Intents.Insert.PHONE));
   }

   /** a recents row's call details keep their number when the screen is recreated (rotation) */
   @Test
   public void callDetailsKeepTheirNumberWhenRecreated() {
      TestSupport.logCall(app, "447700900009", 0, 0);
      openHome(1);
      final RecyclerView recents = activity.findViewById(R.id.recents_list);
      waitFor(() -> texts(recents, R.id.recent_name).size() == 1);
      recents.getChildAt(0).performClick();
      Intent open = shadowOf(activity).getNextStartedActivity();
      // recreate() destroys and rebuilds the activity from its saved state, and the rebuilt screen
      // must still show and call the same number.
      ActivityController<CallLogDetailsActivity> details = Robolectric.buildActivity(CallLogDetailsActivity.class, open).setup();
      details.recreate();
      assertEquals("447700900009", ((TextView) details.get().findViewById(R.id.contactNameTxt)).getText().toString());
      details.get().findViewById(R.id.call_to_contact).performClick();
      assertEquals("447700900009", lastRequest("startcall"));
   }

   /** the signed-in service and the contact sync, once registered and with this service's contact map loaded */
   private static ServiceController<DialerService> syncing(String user) {
      // an earlier test's map would pass for it, and a later load would drop the numbers added meanwhile
      DialerService.contactCache = null;
      // Signs the user in with password "pw".
      ServiceController<DialerService> service = TestSupport.signedIn(user, "pw");
      // The contact sync is started after sign-in and runs alongside the signed-in service.
      Robolectric.buildService(ContactManagerService.class).create();
      // Waits until the switch sees the user registered and the service has loaded a fresh contact
      // map.
      waitFor(() -> SipSwitch.isRegistered(user) && DialerService.contactCache != null);
      return service;
   }

   @Test
   public void aNewPhoneContactIsSyncedIntoTheAppTableAndSubscribedForPresence() {
      ServiceController<DialerService> service = syncing("6591110051");
      try {
         // Saved with a leading "+"; the sync is expected to store processed_number without it.
         contact("Ann", "+447700900001", false);
         final DataHelper data = DataHelper.getInstance(app);
         waitFor(() -> {
            try (Cursor c = data.searchContactsByNameOrNumber("Ann")) {
               // A null cursor counts as not yet synced.
               return c != null && "447700900001".equals(c.getString(c.getColumnIndex("processed_number")));
            }
         });
         // the switch answers 404 for a number with no account that never registered: no app user. The
         // presence of a known number subscribed after it comes after it
         waitFor(() -> DialerService.contactCache.keys().contains("447700900001"));
         // A second number gets an account and is subscribed explicitly; its presence entry
         // arriving is the point by which the first number's 404 has also been handled.
         SipSwitch.addAccount("447700900008", "pw");
         IntentUtil.sendSubscribeForNumber(app, "447700900008");
         waitFor(() -> SIPProvider.presenceStatus.containsKey("447700900008"));
         // The number with no account must not end up as an app subscriber.
         assertFalse(data.hasSubscriberNumber("447700900001"));
      } finally {
         TestSupport.stop(service);
      }
   }

   /** a contact saved without country code is subscribed in the sync's form: listed on the contacts tab, marked online */
   @Test
   public void aContactWhoUsesTheAppIsListedAndMarkedOnline() throws Exception {
      ServiceController<DialerService> service = syncing("6591110061");
      try (DatagramSocket phone = new DatagramSocket()) {
         // A plain UDP socket registers the other number with the switch, so that user is online
         // before the contact is added.
         TestSupport.register(phone, "6591440061");
         // The number is saved as "9144 0061" while the socket registers 6591440061; the test
         // expects the sync to map one to the other.
         contact("Ann", "9144 0061", false);
         openHome(2);
         final RecyclerView list = activity.findViewById(R.id.rv);
         waitFor(() -> texts(list, R.id.tvName).equals(List.of("Ann")));
         // The online mark is expected to show for this contact.
         assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.onlineStatus).getVisibility());
      } finally {
         TestSupport.stop(service);
      }
   }

   /** contacts already in the phone book at the first sign-in are subscribed, and the app users listed online */
   @Test
   public void contactsInThePhoneBookAtTheFirstSignInAreSubscribed() throws Exception {
      // All three contacts exist before sign-in. Kim and Lou are registered from sockets below,
      // and Mia's number never registers.
      contact("Kim", "9147 0002", false);
      contact("Lou", "+65 9147 0003", false);
      contact("Mia", "+44 7700 900555", false);
      // Cleared so that numbers subscribed by an earlier test are not counted here.
      DialerService.subscribedContacts = null;
      // Declared outside the try so the finally block can stop it.
      ServiceController<DialerService> service = null;
      try (DatagramSocket kim = new DatagramSocket(); DatagramSocket lou = new DatagramSocket()) {
         TestSupport.register(kim, "6591470002");
         TestSupport.register(lou, "6591470003");
         // Sign-in comes after both sockets have registered, so the first sync finds Kim and Lou
         // online.
         service = syncing("6591470001");
         final DataHelper data = DataHelper.getInstance(app);
         waitFor(() -> data.hasSubscriberNumber("6591470002") && data.hasSubscriberNumber("6591470003"));
         // Mia's number is subscribed even though she is not an app user, as the assertion further
         // down confirms.
         assertTrue(DialerService.subscribedContacts.contains("447700900555"));
         openHome(2);
         final RecyclerView list = activity.findViewById(R.id.rv);
         // Only the two subscribers are listed, each with the online mark showing.
         waitFor(() -> texts(list, R.id.tvName).equals(List.of("Kim", "Lou")));
         for (int i = 0; i < 2; i++) {
            assertEquals(View.VISIBLE, list.getChildAt(i).findViewById(R.id.onlineStatus).getVisibility());
         }
         assertFalse(data.hasSubscriberNumber("447700900555"));
      } finally {
         TestSupport.stop(service);
      }
   }
}
