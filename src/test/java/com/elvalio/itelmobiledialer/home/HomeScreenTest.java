package com.elvalio.itelmobiledialer.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.RecordData;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
   private DashboardActivity activity;

   @Before
   public void setUp() {
      Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
   }

   /** a phone contact with one mobile number; returns its contact id */
   static long contact(String name, String number, boolean starred) {
      ContentValues values = new ContentValues();
      values.put("display_name", name);
      values.put("starred", starred ? 1 : 0);
      Uri uri = RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
      long id = Long.parseLong(uri.getLastPathSegment());
      values = new ContentValues();
      values.put(Phone.CONTACT_ID, id);
      values.put(Phone.NUMBER, number);
      RuntimeEnvironment.getApplication().getContentResolver().insert(Phone.CONTENT_URI, values);
      return id;
   }

   static long T0;
   static void waitFor(BooleanSupplier done) {
      T0 = System.currentTimeMillis();
      for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      System.out.println("T waited " + (System.currentTimeMillis() - T0));
      assertTrue("timed out", done.getAsBoolean());
   }

   /** the dashboard with its home tab on the given page (0 speed dial, 1 recents, 2 contacts) */
   private void openHome(int page) {
      activity = Robolectric.buildActivity(DashboardActivity.class).setup().get();
      ((ViewPager) activity.findViewById(R.id.homeViewPager)).setCurrentItem(page);
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** texts of the given view id in the rows the list shows */
   static List<String> texts(RecyclerView list, int id) {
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

   @Test
   public void homeShowsThreeTabs() {
      openHome(0);
      TabLayout tabs = (TabLayout) activity.findViewById(R.id.home_tabs);
      assertEquals(3, tabs.getTabCount());
      assertEquals(activity.getString(R.string.title_tab_speeddial), tabs.getTabAt(0).getText().toString());
      assertEquals(activity.getString(R.string.title_tab_recents), tabs.getTabAt(1).getText().toString());
      assertEquals(activity.getString(R.string.title_tab_contacts), tabs.getTabAt(2).getText().toString());
      assertTrue(activity.findViewById(R.id.speed_dial).isShown());
   }

   @Test
   public void speedDialListsStarredAndMostCalledAndAddsAFavourite() {
      contact("Ann", "447700900001", true);
      contact("Bob", "447700900002", false);
      long cy = contact("Cy", "447700900003", false);
      RecordData call = new RecordData();
      call.label = "447700900002";
      call.timestamp = 1;
      DataHelper.getInstance(RuntimeEnvironment.getApplication()).insertCallLog(call);
      System.out.println("T before open " + (System.currentTimeMillis()));
      openHome(0);
      System.out.println("T after open " + (System.currentTimeMillis()));
      final RecyclerView grid = (RecyclerView) activity.findViewById(R.id.speed_dial);
      waitFor(() -> texts(grid, R.id.nameView).size() == 2);
      assertEquals(List.of("Ann", "Bob"), texts(grid, R.id.nameView));

      // the "add" tile picks a contact and stars it
      grid.getChildAt(2).performClick();
      Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_PICK, pick.getAction());
      shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
            new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, String.valueOf(cy))));
      waitFor(() -> texts(grid, R.id.nameView).contains("Cy"));
   }
}
