/*
 * Builds the signed-in main window. onCreate starts DialerService and fills a three-page pager
 * (home, chats, invite) linked to the tab bar. The home fragment is given the incoming TAB_INDEX.
 * Tab titles are recomputed by updateTabTitles from the missed-call counter and the unseenMessages
 * flag: on create, on resume, on local broadcasts and when the chats page is selected. A local
 * receiver on the dashboard and exit actions closes the window or refreshes the titles. The menu
 * opens other screens or the exit dialog, and Back moves towards the home tab before sending the
 * task to the background.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.adapter.TabPagerAdapter;
import com.elvalio.itelmobiledialer.helper.MissedCallCounter;
import com.elvalio.itelmobiledialer.home.HomeFragment;
import com.elvalio.itelmobiledialer.ims.MessageListFragment;
import com.elvalio.itelmobiledialer.interfaces.Controllable;
import com.elvalio.itelmobiledialer.invite.InviteFragment;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * The main window after sign-up: tabs for home (speed dial, recents, contacts), chats and invite,
 * a dial pad button, and a menu for the profile, settings, support and exit. The int extra
 * "TAB_INDEX" is handed on to the home tab.
 */
public class DashboardActivity extends BaseActivity implements Controllable {

   /**
    * These positions must match the order of addFragment calls in onCreate; updateTabTitles and
    * onBackPressed depend on it.
    */
   static final int TAB_HOME = 0;
   static final int TAB_CHATS = 1;
   static final int TAB_INVITE = 2;

   private TabLayout tabLayout;
   private ViewPager viewPager;
   /**
    * Set by an unseen-message broadcast when the chats page is not in view, and cleared when the
    * chats page is selected.
    */
   private boolean unseenMessages = false;

   private final BroadcastReceiver dashboardReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         // An exit extra on either action closes the window, whatever else the intent carries.
         if (intent.hasExtra("exit")) {
            finish();
         } else if (intent.hasExtra("TYPE_UNSEEN_IMS_COUNT_SIGNAL")) {
            // If the chats page is showing when the signal arrives, the flag is cleared instead,
            // so no dot appears.
            unseenMessages = viewPager.getCurrentItem() != TAB_CHATS;
            updateTabTitles();
         } else if (intent.hasExtra("TYPE_MISSED_CALL_COUNT_SIGNAL") || intent.hasExtra("update_tabs")) {
            updateTabTitles();
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_dashboard);
      // Started on every create; if the service is already running, this only delivers another
      // start request to it.
      startService(new Intent(this, DialerService.class));

      tabLayout = findViewById(R.id.dashboard_tabs);
      viewPager = findViewById(R.id.dashboard_pager);

      HomeFragment homeFragment = new HomeFragment();
      Bundle arguments = new Bundle();
      // Missing extra means 0.
      arguments.putInt("TAB_INDEX", getIntent().getIntExtra("TAB_INDEX", 0));
      homeFragment.setArguments(arguments);

      TabPagerAdapter pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
      pagerAdapter.addFragment(homeFragment);
      pagerAdapter.addFragment(new MessageListFragment());
      pagerAdapter.addFragment(new InviteFragment());
      // With three pages, a limit of 2 keeps all of them alive, so switching tabs does not rebuild
      // the fragments.
      viewPager.setOffscreenPageLimit(2);
      viewPager.setAdapter(pagerAdapter);
      // The tabs exist only after this call, so the first updateTabTitles must come after it;
      // setTabTitle skips tabs that do not exist yet.
      tabLayout.setupWithViewPager(viewPager);
      viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
         @Override
         public void onPageSelected(int position) {
            // Selecting chats clears the dot only when it is showing, which avoids a needless
            // title refresh.
            if (position == TAB_CHATS && unseenMessages) {
               unseenMessages = false;
               updateTabTitles();
            }
         }
      });
      updateTabTitles();

      findViewById(R.id.dashboard_dialpad_button).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            startActivity(new Intent(DashboardActivity.this, DialpadActivity.class));
         }
      });

      // One receiver handles both actions, told apart by their extras.
      IntentFilter filter = new IntentFilter("com.elvalio.itelmobiledialer.dashboardintent");
      filter.addAction("com.elvalio.itelmobiledialer.exitintent");
      LocalBroadcastManager.getInstance(this).registerReceiver(dashboardReceiver, filter);
   }

   @Override
   protected void onResume() {
      super.onResume();
      // Counts may have changed while the window was hidden, so titles are recomputed on every
      // return.
      updateTabTitles();
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(dashboardReceiver);
      super.onDestroy();
   }

   /**
    * The home tab shows the count of missed calls, the chats tab a dot while a message is unseen.
    */
   private void updateTabTitles() {
      // For example, 3 missed calls make the home title read as the home string followed by "
      // (3)"; zero shows the plain string.
      int missedCalls = MissedCallCounter.getMissedCallCount();
      setTabTitle(TAB_HOME, missedCalls > 0 ? getString(R.string.dashboard_tab_home) + " (" + missedCalls + ")" : getString(R.string.dashboard_tab_home));
      setTabTitle(TAB_CHATS, unseenMessages ? getString(R.string.dashboard_tab_chats) + " \u2022" : getString(R.string.dashboard_tab_chats));
      setTabTitle(TAB_INVITE, getString(R.string.dashboard_tab_invite));
   }

   private void setTabTitle(int position, String title) {
      TabLayout.Tab tab = tabLayout.getTabAt(position);
      // getTabAt returns null for a position with no tab.
      if (tab != null) {
         tab.setText(title);
      }
   }

   @Override
   public void handleControlRequest(ControlRequestType type) {
      // Only SWITCH_TO_FIRST_TAB is handled; other request types are ignored.
      if (type == ControlRequestType.SWITCH_TO_FIRST_TAB) {
         viewPager.setCurrentItem(TAB_HOME);
      }
   }

   /**
    * Opens the purchase page of the profile.
    */
   public void openRecharge() {
      Intent intent = new Intent(this, MyProfileActivity.class);
      // Tab 1 of MyProfileActivity is the purchase page.
      intent.putExtra("go_to_tab", 1);
      startActivity(intent);
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(R.menu.menu_dashboard, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      int id = item.getItemId();
      if (id == R.id.dashboard_action_profile) {
         startActivity(new Intent(this, MyProfileActivity.class));
         return true;
      } else if (id == R.id.dashboard_action_settings) {
         startActivity(new Intent(this, SettingsActivity.class));
         return true;
      } else if (id == R.id.dashboard_action_support) {
         startActivity(new Intent(this, SupportActivity.class));
         return true;
      } else if (id == R.id.dashboard_action_exit) {
         showExitDialog();
         return true;
      }
      // Unknown items go to the default handling.
      return super.onOptionsItemSelected(item);
   }

   /**
    * Exit asks first. OK asks the service to exit, which stops it unless the SIP stack is kept
    * persistent, and closes this window.
    */
   private void showExitDialog() {
      final Dialog dialog = new Dialog(this);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.dialogue_exit);
      dialog.setCancelable(true);
      dialog.findViewById(R.id.exit_dialogue_button_ok).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            // The dialog is dismissed before finish, so its window is not left attached to a
            // finishing activity.
            dialog.dismiss();
            IntentUtil.sendExit(DashboardActivity.this);
            finish();
         }
      });
      dialog.findViewById(R.id.exit_dialogue_button_cancel).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            dialog.dismiss();
         }
      });
      dialog.show();
   }

   /**
    * Back returns to the home tab first, then closes the home screen's search; from there the app
    * goes to the background and keeps running.
    */
   @Override
   public void onBackPressed() {
      if (viewPager.getCurrentItem() != TAB_HOME) {
         viewPager.setCurrentItem(TAB_HOME);
      } else {
         // The first HomeFragment whose closeSearch returns true uses up the Back press.
         for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof HomeFragment && ((HomeFragment) fragment).closeSearch()) {
               return;
            }
         }
         // The activity and its task stay alive in the background instead of finishing.
         moveTaskToBack(true);
      }
   }
}
