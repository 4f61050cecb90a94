package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.SipSwitch;

/** Issue 10: the chat jobs, from the chat screens. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
   private static final String PHONE = "com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber";
   private final Application app = RuntimeEnvironment.getApplication();
   private final List<Intent> requests = new ArrayList<>();
   private DialerService service;
   private SIPProvider peer;

   @After
   public void tearDown() {
      if (peer != null)
         peer.stop();
      if (service != null && service.sipProvider != null)
         service.sipProvider.stop();
   }

   private static void waitFor(BooleanSupplier done) {
      for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
         shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
         try {
            Thread.sleep(10);
         } catch (InterruptedException e) {
            throw new RuntimeException(e);
         }
      }
      assertTrue("timed out", done.getAsBoolean());
   }

   /** The dialer service of a signed-up user, registered with the switch, and a second user's client. */
   private void twoUsers(String me, String other) {
      PreferenceStore.putString("username", me);
      CountryCodeProvider.setPassword("pw");
      app.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit().putString("op_code", "4711").commit();
      service = Robolectric.buildService(DialerService.class).create().get();
      peer = new SIPProvider(service);
      peer.start(other, "pw");
      waitFor(() -> SipSwitch.isRegistered(me) && SipSwitch.isRegistered(other) && SIPProvider.registered);
   }

   /** The text, delivery status and type (0 sent, 1 received) of the chat rows with a number. */
   private List<String> rows(String number) {
      List<String> rows = new ArrayList<>();
      Cursor c = DataHelper.getInstance(app).getMessagesByNumber(number);
      while (c.moveToNext())
         rows.add(c.getString(c.getColumnIndex("content")) + "|" + c.getInt(c.getColumnIndex("deliverystatus")) + "|"
               + c.getInt(c.getColumnIndex("type")));
      c.close();
      return rows;
   }

   private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Records what the screens ask of the dialer service. */
   private void listenToRequests() {
      LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            requests.add(intent);
         }
      }, new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));
   }

   private static ActivityController<MessageActivity> open(Intent intent) {
      ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, intent).setup();
      idle();
      return chat;
   }

   private ActivityController<MessageActivity> openChat(String number) {
      return open(new Intent(app, MessageActivity.class).putExtra(PHONE, number));
   }

   private static String row(ListView list, int position, int textId) {
      return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
   }

   private void store(String number, String groupId, String text, long date) {
      Subscriber message = new Subscriber();
      message.name = number;
      message.number = groupId;
      message.lookupKey = text;
      message.lastOnlineTime = date;
      message.presenceNote = number + date;
      message.presenceState = 1;
      if (groupId == null)
         DataHelper.getInstance(app).insertMessage(message);
      else
         DataHelper.getInstance(app).insertGroupMessage(message);
   }

   @Test
   public void messageListShowsConversationsNewestFirstAndOpensOne() {
      store("4479001", null, "hello", 1000);
      store("4479002", "g1", "hi all", 2000);
      DataHelper.getInstance(app).createGroup("g1", "Friends", "4479002", "", 0, "");
      MessageActivity screen = open(new Intent(app, MessageActivity.class)).get();
      ListView list = screen.findViewById(R.id.lvConversations);
      assertEquals(2, list.getAdapter().getCount());
      assertEquals("Friends", row(list, 0, android.R.id.text1));
      assertEquals("hi all", row(list, 0, android.R.id.text2));
      assertEquals("4479001", row(list, 1, android.R.id.text1));
      list.performItemClick(null, 1, 0);
      assertEquals("4479001", shadowOf(screen).getNextStartedActivity().getStringExtra(PHONE));
   }

   @Test
   public void draftIsKeptWhenLeavingAChatAndAnEmptyMessageIsNotSent() {
      listenToRequests();
      ActivityController<MessageActivity> chat = openChat("4479001");
      EditText input = chat.get().findViewById(R.id.etChatMessage);
      input.setText("   ");
      chat.get().findViewById(R.id.ibChatSend).performClick();
      idle();
      assertTrue(requests.isEmpty());
      input.setText("see you at");
      chat.get().onBackPressed();
      assertTrue(chat.get().isFinishing());
      chat.pause().stop().destroy();
      EditText again = openChat("4479001").get().findViewById(R.id.etChatMessage);
      assertEquals("see you at", again.getText().toString());
   }

   @Test
   public void messageTypedInAChatReachesTheOtherUserStoredAndShown() {
      twoUsers("6592220001", "6592220002");
      MessageActivity chat = openChat("6592220002").get();
      ((EditText) chat.findViewById(R.id.etChatMessage)).setText("lunch?");
      chat.findViewById(R.id.ibChatSend).performClick();
      waitFor(() -> rows("6592220002").contains("lunch?|200|0") && rows("6592220001").contains("lunch?|200|1"));
      ListView list = chat.findViewById(R.id.lvChatMessages);
      assertEquals("lunch?", row(list, list.getAdapter().getCount() - 1, android.R.id.text1));
      assertEquals("", ((EditText) chat.findViewById(R.id.etChatMessage)).getText().toString());
   }
}
