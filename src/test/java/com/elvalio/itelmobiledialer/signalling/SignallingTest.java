package com.elvalio.itelmobiledialer.signalling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BillingApi;
import standin.SipSwitch;

/** The SIP client through the stand-in switch, started as DialerService starts it. */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest {
   private final Application app = RuntimeEnvironment.getApplication();
   private List<Intent> statusBroadcasts;
   private ServiceController<DialerService> controller;
   private SIPProvider peer;

   @Before
   public void setUp() {
      // the call state is the process's; a call another test left must not look busy here
      SIPProvider.callState = null;
   }

   @After
   public void tearDown() {
      if (peer != null) {
         peer.stop();
      }
      TestSupport.stop(controller);
   }

   static void waitFor(BooleanSupplier done) {
      TestSupport.waitFor(done, 1500);
   }

   /** The service of an account that entered operator code, username and password. */
   private DialerService startService(String user, String password) {
      statusBroadcasts = TestSupport.record("com.elvalio.dialer.dialpad_intent_filter");
      controller = TestSupport.signedIn(user, password);
      return controller.get();
   }

   private String lastStatus(String key) {
      for (int i = statusBroadcasts.size() - 1; i >= 0; i--) {
         if (statusBroadcasts.get(i).hasExtra(key)) {
            return String.valueOf(statusBroadcasts.get(i).getExtras().get(key));
         }
      }
      return null;
   }

   private DialerService registered(String user) {
      final DialerService service = startService(user, "pw" + user);
      waitFor(() -> SipSwitch.isRegistered(user) && "true".equals(lastStatus("com.elvalio.itelmobiledialer.message.update_registration_image")));
      return service;
   }

   private static void gui(String key, String value) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra(key, value);
      LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
      shadowOf(Looper.getMainLooper()).idle();
   }

   private SIPProvider peer(DialerService service, String user) {
      peer = new SIPProvider(service);
      peer.start(user, "pw" + user);
      waitFor(() -> SipSwitch.isRegistered(user));
      return peer;
   }

   @Test
   public void registersWithTheSwitchAndShowsRegistered() {
      BillingApi.addAccount("6591110001", "pw6591110001", "10.00");
      registered("6591110001");
      waitFor(() -> app.getString(R.string.registered).equals(lastStatus("com.elvalio.itelmobiledialer.message.update_display_status")));
      assertTrue(SIPProvider.registered);
      assertEquals("10.00", lastStatus("com.elvalio.itelmobiledialer.message.update_balance"));
   }

   @Test
   public void wrongPasswordIsRefusedAndReported() {
      SipSwitch.addAccount("6591110009", "right");
      startService("6591110009", "wrong");
      waitFor(() -> app.getString(R.string.invalid_login).equals(lastStatus("com.elvalio.itelmobiledialer.message.update_display_status")));
      assertTrue(!SipSwitch.isRegistered("6591110009"));
   }

   /**
    * Both users keep their messages in this process's one database, where the receiver's row
    * takes the place of the sender's (same Call-ID): it is the receiver's (type 1, from the
    * sender) and then gets the sender's delivery report (200). A message to a user who is not
    * registered is reported failed (404).
    */
   @Test
   public void chatMessageReachesTheOtherUserAndIsReportedDelivered() {
      DialerService service = registered("6591110002");
      peer(service, "6591110003");
      IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_MESSAGE, "6591110003", "hello there");
      waitFor(() -> "hello there:200".equals(lastMessage("6591110002", 1)));
      IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_MESSAGE, "6591110099", "anyone?");
      waitFor(() -> "anyone?:404".equals(lastMessage("6591110099", 0)));
   }

   /** "text:deliverystatus" of the last message of that type (0 sent, 1 received) with the number. */
   private String lastMessage(String number, int type) {
      Cursor c = DataHelper.getInstance(app).getMessagesByNumber(number);
      String last = null;
      while (c != null && c.moveToNext()) {
         if (c.getInt(c.getColumnIndex("type")) == type) {
            last = c.getString(c.getColumnIndex("content")) + ":" + c.getInt(c.getColumnIndex("deliverystatus"));
         }
      }
      if (c != null) {
         c.close();
      }
      return last;
   }

   @Test
   public void callToAnUnregisteredNumberIsAnsweredByTheSwitchAndEchoesAudio() {
      DialerService service = registered("6591110004");
      IntentUtil.startCall(app, "4420555000");
      shadowOf(Looper.getMainLooper()).idle();
      // this client's own engine runs only once the call's counters were reset and it was answered
      waitFor(() -> service.sipProvider.audioControl != null && SIPProvider.callState == CallState._200_OK
            && SIPProvider.sentPacketCount > 10 && SIPProvider.receivedPacketCount > 10);
      gui("from_call", "start_mute");
      assertTrue(service.sipProvider.audioControl.muted);
      gui("from_call", "reject");
      waitFor(() -> SIPProvider.callState == null && service.sipProvider.activeCall == null);
      assertEquals("4420555000", first("select number from log"));
   }

   @Test
   public void incomingCallRingsIsAcceptedAndEndedByTheCaller() {
      DialerService service = registered("6591110010");
      SIPProvider caller = peer(service, "6591110011");
      // what DialerService's call thread does for the caller's own client
      caller.setDialedNumber(new com.elvalio.itelmobiledialer.util.ByteArray("6591110010"));
      caller.activeInviteSequence++;
      SIPProvider.callState = CallState.INVITE;
      waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
      Intent screen = shadowOf(app).getNextStartedActivity();
      assertEquals(com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity.class.getName(), screen.getComponent().getClassName());
      assertEquals("incoming", screen.getStringExtra("from_dialer"));
      assertEquals("6591110011", screen.getStringExtra("number"));
      gui("from_call", "accept");
      waitFor(() -> service.sipProvider.audioControl != null && caller.audioControl != null
            && SIPProvider.receivedPacketCount > 20);
      caller.endCall();
      waitFor(() -> service.sipProvider.activeCall == null);
      assertEquals("1", first("select type from log where number = '6591110011'"));
   }

   @Test
   public void groupIsCreatedAndItsMessagesReachTheMembers() {
      DialerService service = registered("6591110012");
      peer(service, "6591110013");
      Intent create = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      create.putExtra("creategroup", new String[]{"6591110013", "Friends"});
      LocalBroadcastManager.getInstance(app).sendBroadcast(create);
      waitFor(() -> groupId() != null && DataHelper.getInstance(app).getGroupNumbers(groupId()).length == 2);
      String groupId = groupId();
      assertEquals("Friends", DataHelper.getInstance(app).getGroupName(groupId));
      IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_GROUP_MESSAGE, groupId, "hi all");
      // the other member's copy (type 1, from the sender) in the one database of this process
      waitFor(() -> "1".equals(first(
            "select messagetype from group_messages where groupid = ? and number = '6591110012' and messagecontent = 'hi all'",
            groupId)));
   }

   /** the first column of the query's first row, or null if it has no row */
   private String first(String sql, String... args) {
      Cursor c = DataHelper.getInstance(app).dbHelper.getReadableDatabase().rawQuery(sql, args);
      String value = c.moveToFirst() ? c.getString(0) : null;
      c.close();
      return value;
   }

   private String groupId() {
      return first("select groupid from group_table");
   }

   @Test
   public void screenOffPauseUnregistersScreenOnRegistersAgainAndExitStops() {
      registered("6591110014");
      // the alarm that screen-off schedules
      controller.withIntent(new Intent().putExtra("stop_registration_and_unpublish", "")).startCommand(0, 2);
      waitFor(() -> !SipSwitch.isRegistered("6591110014") && !SIPProvider.registered);
      app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
      waitFor(() -> SipSwitch.isRegistered("6591110014"));
      IntentUtil.sendExit(app);
      shadowOf(Looper.getMainLooper()).idle();
      waitFor(() -> !SipSwitch.isRegistered("6591110014"));
   }

   @Test
   public void smsGoesOutThroughTheSwitchAndIsReportedSent() {
      registered("6591110015");
      IntentUtil.BroadcastSender.sendSmsCompose("+4420555333", "see you");
      waitFor(() -> "200".equals(
            first("select deliverystatus from messages where number = '4420555333' and messagetype = 4 and messagecontent = 'see you'")));
   }

   @Test
   public void presenceOfAnotherUserFollowsItsRegistration() {
      DialerService service = registered("6591110005");
      SipSwitch.addAccount("6591110006", "pw6591110006");
      IntentUtil.sendSubscribeForNumber(app, "6591110006");
      shadowOf(Looper.getMainLooper()).idle();
      waitFor(() -> Integer.valueOf(4).equals(SIPProvider.presenceStatus.get("6591110006")));
      SIPProvider other = peer(service, "6591110006");
      waitFor(() -> Integer.valueOf(1).equals(SIPProvider.presenceStatus.get("6591110006")));
      // a second REGISTER of its start still in flight would register it again after the stop
      long settle = System.currentTimeMillis() + 1000;
      waitFor(() -> System.currentTimeMillis() > settle);
      other.stop();
      waitFor(() -> Integer.valueOf(4).equals(SIPProvider.presenceStatus.get("6591110006")));
   }

   /** Typing goes out as an UPDATE and reaches the peer as the message broadcast "typing" (the sender). */
   @Test
   public void typingNoticeReachesThePeer() {
      DialerService service = registered("6591110016");
      peer(service, "6591110017");
      final List<Intent> messages = TestSupport.record("com.elvalio.itelmobiledialer.messageintent");
      gui("typing", "6591110017");
      waitFor(() -> messages.stream().anyMatch(m -> "6591110016".equals(m.getStringExtra("typing"))));
   }

   /** A seen receipt for a received message marks the sender's copy seen (3210). */
   @Test
   public void seenReceiptMarksTheSendersMessageSeen() {
      DialerService service = registered("6591110018");
      peer(service, "6591110019").sendChatMessage("6591110018", "read me", false);
      waitFor(() -> "read me:200".equals(lastMessage("6591110019", 1)));
      String callId = first("select callerid from messages where messagecontent = 'read me'");
      assertNotNull(callId);
      Intent seen = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      seen.putExtra("seen", "6591110019");
      seen.putExtra("callID", callId);
      LocalBroadcastManager.getInstance(app).sendBroadcast(seen);
      waitFor(() -> "read me:3210".equals(lastMessage("6591110019", 1)));
   }

   /** The rate the switch gives for an operator is shown on the call screen's broadcast. */
   @Test
   public void rateLookupIsAnsweredByTheSwitch() {
      registered("6591110020");
      final List<Intent> fromDialer = TestSupport.record("com.elvalio.dialer.broadcastfromdialer");
      waitFor(() -> SIPProvider.rateEnabled);
      gui("get_rate_duration", "4711");
      waitFor(() -> fromDialer.stream().anyMatch(b -> "0.02".equals(b.getStringExtra("display_rate_during_call"))));
      assertEquals(0.02, SIPProvider.getLocalRateFromDB(), 1e-9);
   }

   @Test
   public void fileSentOverUdpArrivesWhole() throws Exception {
      byte[] content = new byte[70000];
      new java.util.Random(7).nextBytes(content);
      org.junit.Assert.assertArrayEquals(content, sendOverUdp("6591110007", "6591110008", content, new byte[0]));
   }

   /** An earlier received file of the same name is longer; this one is exactly one segment of chunks. */
   @Test
   public void fileSentOverUdpReplacesALongerOneOfTheSameNameAndFillsAWholeSegment() throws Exception {
      byte[] content = new byte[32768 * 1024];
      new java.util.Random(8).nextBytes(content);
      org.junit.Assert.assertArrayEquals(content, sendOverUdp("6591110301", "6591110302", content, new byte[34000000]));
   }

   /** Sends the content as photo.bin over UDP to a peer that already holds the old one and reads what it got. */
   private byte[] sendOverUdp(String user, String other, byte[] content, byte[] old) throws Exception {
      peer(registered(user), other);
      java.io.File file = new java.io.File(app.getCacheDir(), "photo.bin");
      java.nio.file.Files.write(file.toPath(), content);
      java.io.File arrived = new java.io.File(com.elvalio.itelmobiledialer.profile.BitmapDecoder.getReceivedDir(), "photo.bin");
      java.nio.file.Files.write(arrived.toPath(), old);
      IntentUtil.BroadcastSender.sendWithKey(IntentUtil.IntentType.OUTGOING_FILE, other, file.getPath());
      TestSupport.waitFor(() -> "200".equals(first("select deliverystatus from messages where filepath is not null")), 3000);
      return java.nio.file.Files.readAllBytes(arrived.toPath());
   }
}
