/*
 * Robolectric tests of MessageActivity and the screens around it: the conversation list,
 * one-to-one and group chats, file sending and download, shared contacts, and typing and delivery
 * reports. Tests that need signalling sign a user in with twoUsers. It can start a second
 * SIPProvider client for the other user inside the same process, so both ends share one DataHelper
 * store. Other tests play the other user from a raw UDP socket with hand-built SIP requests from
 * sip(). Results are checked in the store through rows() and on screen through row() and texts(),
 * and tearDown stops the peer and the service after each test.
 */
package com.elvalio.itelmobiledialer.ims;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialogues.IMPopupDialog;
import com.elvalio.itelmobiledialer.home.FakeContactsProvider;
import com.elvalio.itelmobiledialer.ims.transfer.ProgressTracker;
import com.elvalio.itelmobiledialer.service.ContactManagerService;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.BillingApi;
import standin.SipSwitch;

/** The chat screens: conversations, messages, groups, files and shared contacts, against the stand-in switch. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {
   /**
    * Extra key under which MessageActivity takes the chat's number. Tests also read it back from
    * the intents that screens start.
    */
   private static final String PHONE = "com.elvalio.itelmobiledialer.ims.MessageActivity.PhoneNumber";
   private final Application app = RuntimeEnvironment.getApplication();
   private List<Intent> requests;
   /**
    * Set by twoUsers and stopped in tearDown; tests that never sign in leave it null.
    */
   private ServiceController<DialerService> controller;
   private DialerService service;
   /**
    * The second user's client; null when twoUsers gets no other number.
    */
   private SIPProvider peer;

   @After
   public void tearDown() {
      if (peer != null)
         peer.stop();
      TestSupport.stop(controller);
   }

   private static void waitFor(BooleanSupplier done) {
      // Every wait in this class uses the bound 500.
      TestSupport.waitFor(done, 500);
   }

   /** The dialer service of a signed-up user, registered with the switch, and a second user's client. */
   private void twoUsers(String me, String other) {
      // The signed-in user's service also hosts the peer client, so both numbers run in this
      // process.
      controller = TestSupport.signedIn(me, "pw");
      service = controller.get();
      if (other != null) {
         peer = new SIPProvider(service);
         peer.start(other, "pw");
      }
      // Ready once the switch has both numbers registered (or only the user's when other is null)
      // and SIPProvider's static registered flag is set.
      waitFor(() -> SipSwitch.isRegistered(me) && (other == null || SipSwitch.isRegistered(other))
            && SIPProvider.registered);
   }

   /** The text and type (0 sent, 1 received) of the chat rows with a number. */
   private List<String> rows(String number) {
      List<String> rows = new ArrayList<>();
      // The cursor yields the stored rows for a number, each joined as content and type, for
      // example "lunch?|1" for a received "lunch?".
      Cursor c = DataHelper.getInstance(app).getMessagesByNumber(number);
      while (c.moveToNext())
         rows.add(c.getString(c.getColumnIndex("content")) + "|" + c.getInt(c.getColumnIndex("type")));
      c.close();
      return rows;
   }

   private static void idle() {
      shadowOf(Looper.getMainLooper()).idle();
   }

   /** Records what the screens ask of the dialer service. */
   private void listenToRequests() {
      // Must run before the screen acts, since only intents sent after this call are captured.
      requests = TestSupport.record("com.elvalio.itelmobiledialer.dialerguiintent");
   }

   private static ActivityController<MessageActivity> open(Intent intent) {
      // Idling after setup lets the chat's posted loading finish before the caller looks at it.
      ActivityController<MessageActivity> chat = Robolectric.buildActivity(MessageActivity.class, intent).setup();
      idle();
      return chat;
   }

   private ActivityController<MessageActivity> openChat(String number) {
      return open(new Intent(app, MessageActivity.class).putExtra(PHONE, number));
   }

   private static String row(ListView list, int position, int textId) {
      // Builds the row's view from the adapter with no recycled view, so any position can be read
      // without layout or scrolling.
      return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
   }

   private void store(String number, String groupId, String text, long date) {
      // The message is carried in Subscriber's fields as mapped here: name holds the number,
      // number the group id, lookupKey the text and lastOnlineTime the date. presenceNote joins
      // number and date, so store("4479001", null, "hello", 1000) gives "44790011000".
      Subscriber message = new Subscriber();
      message.name = number;
      message.number = groupId;
      message.lookupKey = text;
      message.lastOnlineTime = date;
      message.presenceNote = number + date;
      message.presenceState = 1;
      // A null group id stores a one-to-one message; any other value stores a group message.
      if (groupId == null)
         DataHelper.getInstance(app).insertMessage(message);
      else
         DataHelper.getInstance(app).insertGroupMessage(message);
   }

   @Test
   public void messageListShowsConversationsNewestFirstAndOpensOne() {
      // The group message (date 2000) is newer than the direct one (date 1000), so it is expected
      // first, titled by the group's name from createGroup.
      store("4479001", null, "hello", 1000);
      store("4479002", "g1", "hi all", 2000);
      DataHelper.getInstance(app).createGroup("g1", "Friends", "4479002", "", 0, "");
      MessageActivity screen = open(new Intent(app, MessageActivity.class)).get();
      ListView list = screen.findViewById(R.id.lvConversations);
      assertEquals(2, list.getAdapter().getCount());
      assertEquals("Friends", row(list, 0, android.R.id.text1));
      assertEquals("hi all", row(list, 0, android.R.id.text2));
      assertEquals("4479001", row(list, 1, android.R.id.text1));
      // Clicking the second row opens the chat for the direct message's number.
      list.performItemClick(null, 1, 0);
      assertEquals("4479001", shadowOf(screen).getNextStartedActivity().getStringExtra(PHONE));
   }

   @Test
   public void draftIsKeptWhenLeavingAChatAnEmptyMessageIsNotSentAndExitClosesIt() {
      listenToRequests();
      ActivityController<MessageActivity> chat = openChat("4479001");
      EditText input = chat.get().findViewById(R.id.etChatMessage);
      // A message of spaces only must send no request.
      input.setText("   ");
      chat.get().findViewById(R.id.ibChatSend).performClick();
      idle();
      assertTrue(requests.isEmpty());
      input.setText("see you at");
      // Back finishes the chat with text still typed. The chat is then fully destroyed before
      // being reopened, so the draft has to come back from storage.
      chat.get().onBackPressed();
      assertTrue(chat.get().isFinishing());
      chat.pause().stop().destroy();
      MessageActivity reopened = openChat("4479001").get();
      assertEquals("see you at", ((EditText) reopened.findViewById(R.id.etChatMessage)).getText().toString());
      // the dialer service's exit closes the chat
      IntentUtil.sendExitIntent(app);
      idle();
      assertTrue(reopened.isFinishing());
   }

   @Test
   public void messageTypedInAChatReachesTheOtherUserStoredAndShown() {
      twoUsers("6592220001", "6592220002");
      MessageActivity chat = openChat("6592220002").get();
      ((EditText) chat.findViewById(R.id.etChatMessage)).setText("lunch?");
      chat.findViewById(R.id.ibChatSend).performClick();
      // both users share this process's store: the received row takes the sent row's call id
      waitFor(() -> rows("6592220001").contains("lunch?|1"));
      // The input is cleared once the message is sent.
      assertEquals("", ((EditText) chat.findViewById(R.id.etChatMessage)).getText().toString());
      ListView list = openChat("6592220001").get().findViewById(R.id.lvChatMessages);
      // The newest row is the adapter's last one.
      assertEquals("lunch?", row(list, list.getAdapter().getCount() - 1, android.R.id.text1));
   }

   @Test
   public void messageForAClosedChatNotifiesAndPopsUpWhenThatSettingIsOnButNotForTheOpenChat() {
      ((CheckBox) Robolectric.setupActivity(SettingsActivity.class).findViewById(R.id.settings_im_popup)).performClick();
      twoUsers("6592220003", "6592220004");
      NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
      ActivityController<MessageActivity> openChat = openChat("6592220004");
      // The chat with the peer is open when the first message comes in, so neither a notification
      // nor a popup should follow.
      peer.sendChatMessage("6592220003", "first", false);
      waitFor(() -> rows("6592220004").contains("first|1"));
      // the notification task is posted just after the row is stored: let it run while the chat is open
      long settle = System.currentTimeMillis() + 500;
      waitFor(() -> System.currentTimeMillis() > settle);
      assertEquals(0, shadowOf(notifications).getAllNotifications().size());
      // Closing the chat and clearing the started activities leaves the next message's popup as
      // the only new activity.
      openChat.pause().stop().destroy();
      shadowOf(app).clearNextStartedActivities();

      peer.sendChatMessage("6592220003", "are you there", false);
      // The second message, for a chat that is closed, must bring one notification and start the
      // popup.
      waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1
            && shadowOf(app).peekNextStartedActivity() != null);
      Intent popup = shadowOf(app).getNextStartedActivity();
      assertEquals(IMPopupDialog.class.getName(), popup.getComponent().getClassName());
      IMPopupDialog dialog = Robolectric.buildActivity(IMPopupDialog.class, popup).setup().get();
      assertEquals("are you there", ((TextView) dialog.findViewById(R.id.tvPopupMessage)).getText().toString());
      // Reply from the popup opens the chat with the sender.
      dialog.findViewById(R.id.bPopupReply).performClick();
      assertEquals("6592220004", shadowOf(app).getNextStartedActivity().getStringExtra(PHONE));
   }

   @Test
   public void groupIsCreatedMessagedRenamedChangedAndLeft() {
      // No peer is started. The group is built from the GROUP_NAME and SELECTED_NUMBERS extras,
      // and its id appears in GroupChatFragment's static groupId.
      twoUsers("6592220005", null);
      ArrayList<String> members = new ArrayList<>();
      members.add("6592220050");
      MessageActivity screen = open(new Intent(app, MessageActivity.class).putExtra("GROUP_NAME", "Team")
            .putStringArrayListExtra("SELECTED_NUMBERS", members)).get();
      DataHelper db = DataHelper.getInstance(app);
      waitFor(() -> GroupChatFragment.groupId != null);
      final String group = GroupChatFragment.groupId;
      assertEquals("Team", db.getGroupName(group));
      ((EditText) screen.findViewById(R.id.etChatMessage)).setText("hello team");
      screen.findViewById(R.id.ibChatSend).performClick();
      ListView list = screen.findViewById(R.id.lvChatMessages);
      waitFor(() -> texts(list).contains("hello team (delivered)"));

      // Renaming, adding and removing all go through the options menu and its dialogs; each change
      // is awaited in the store.
      groupOption(screen, R.id.tvGroupRename);
      answer("Team B");
      waitFor(() -> "Team B".equals(db.getGroupName(group)));
      // each system line keeps its own row: the rename's does not replace the creation's
      waitFor(() -> texts(list).containsAll(Arrays.asList("Group has been created", "You have changed the group name")));
      groupOption(screen, R.id.tvGroupAddMember);
      answer("6592220051");
      waitFor(() -> Arrays.asList(db.getGroupNumbers(group)).contains("6592220051"));
      groupOption(screen, R.id.tvGroupRemoveMember);
      // The remove dialog lists members in getGroupNumbers order, so the member's index there is
      // the item to click.
      shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(
            Arrays.asList(db.getGroupNumbers(group)).indexOf("6592220051"));
      waitFor(() -> !Arrays.asList(db.getGroupNumbers(group)).contains("6592220051"));
      // After leaving, group_table's member column for the group is expected to read 0.
      groupOption(screen, R.id.tvGroupLeave);
      waitFor(() -> {
         Cursor c = db.dbHelper.getReadableDatabase().rawQuery("select member from group_table where groupid = ?",
               new String[]{group});
         boolean left = c.moveToFirst() && c.getInt(0) == 0;
         c.close();
         return left;
      });
   }

   /**
    * The text of every adapter row in order, read through row(), so rows that are off screen count
    * too.
    */
   private static List<String> texts(ListView list) {
      List<String> texts = new ArrayList<>();
      for (int i = 0; i < list.getAdapter().getCount(); i++)
         texts.add(row(list, i, android.R.id.text1));
      return texts;
   }

   private static void groupOption(MessageActivity screen, int option) {
      screen.findViewById(R.id.ibChatOptions).performClick();
      // The option view is clicked straight after the options button, so it is expected to be
      // present once the menu is opened.
      screen.findViewById(option).performClick();
      idle();
   }

   private static void answer(String text) {
      // The latest alert dialog's custom view is taken to be a single EditText; the answer is
      // typed into it and then confirmed.
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      ((EditText) shadowOf(dialog).getView()).setText(text);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
   }

   @Test
   public void fileIsUploadedRetriedAfterARefusalAndDownloadedByTheOtherUser() throws Exception {
      twoUsers("6592220006", "6592220007");
      File file = new File(app.getCacheDir(), "notes.txt");
      Files.write(file.toPath(), "file body".getBytes(StandardCharsets.UTF_8));
      // the file store refuses a user it has no account of
      MessageActivity chat = openChat("6592220007").get();
      // The file is offered through ACTION_GET_CONTENT and returned as a file URI from the cache
      // dir.
      chat.findViewById(R.id.ibChatOptions).performClick();
      chat.findViewById(R.id.tvChatSendFile).performClick();
      Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
      assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
      shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
      ListView list = chat.findViewById(R.id.lvChatMessages);
      waitFor(() -> list.getAdapter().getCount() == 1
            && row(list, 0, android.R.id.text1).equals("File: notes.txt (sending failed, tap to retry)"));
      // Giving the sender a billing account lets the retry triggered by tapping the failed row
      // succeed.
      BillingApi.addAccount("6592220006", "pw", "10.00");
      list.performItemClick(null, 0, 0);
      // The receiver stores the file as a "sendFILE:{{{name.txt}}}" row of type 1, and the tracker
      // reports 100% once the upload completes.
      waitFor(() -> rows("6592220006").size() == 1 && rows("6592220006").get(0).matches("sendFILE:\\{\\{\\{\\w+\\.txt}}}\\|1")
            && ProgressTracker.progressValues.containsValue("100%"));

      ListView received = openChat("6592220006").get().findViewById(R.id.lvChatMessages);
      assertTrue(row(received, 0, android.R.id.text1).endsWith(".txt (tap to download)"));
      received.performItemClick(null, 0, 0);
      waitFor(() -> row(received, 0, android.R.id.text1).endsWith(".txt (saved)"));
      // The saved file's name is cut out of the row text, for example "File: a.txt (saved)" gives
      // "a.txt", and then compared by content.
      String name = row(received, 0, android.R.id.text1).substring("File: ".length()).replace(" (saved)", "");
      assertEquals("file body", new String(Files.readAllBytes(ChatRows.receivedFile(name).toPath()), StandardCharsets.UTF_8));
   }

   @Test
   public void contactsSharedFromAChatReachTheOtherUser() {
      // The provider is registered here because only this test and the group picker test read
      // contacts.
      Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
      FakeContactsProvider.addContact(app.getContentResolver(), "Ann", "447700900123", false);
      twoUsers("6592220008", "6592220009");
      MessageActivity chat = openChat("6592220009").get();
      chat.findViewById(R.id.ibChatOptions).performClick();
      chat.findViewById(R.id.tvChatShareContact).performClick();
      ShareMultipleContactInChatActivity share = Robolectric.buildActivity(ShareMultipleContactInChatActivity.class,
            shadowOf(chat).getNextStartedActivity()).setup().get();
      idle();
      ListView contacts = share.findViewById(R.id.lvSelectableContacts);
      // Ticking the first selectable contact and sharing finishes the share screen at once.
      contacts.performItemClick(null, 0, 0);
      share.findViewById(R.id.bShareContact).performClick();
      assertTrue(share.isFinishing());
      // The receiver stores the contact as "contact:{{name,number}}" and shows it as "Contact:
      // name,number".
      waitFor(() -> rows("6592220008").contains("contact:{{Ann,447700900123}}|1"));
      ListView list = openChat("6592220008").get().findViewById(R.id.lvChatMessages);
      assertEquals("Contact: Ann,447700900123", row(list, 0, android.R.id.text1));
   }

   @Test
   public void fileImportedFromDriveIsSentInTheChat() throws Exception {
      // No user is signed in here; the check is the upload request the chat sends and the row it
      // shows at 0%.
      MessageActivity chat = openChat("4479003").get();
      String[] upload = pickReportFromDrive(chat);
      ListView list = chat.findViewById(R.id.lvChatMessages);
      assertEquals("File: report.txt (sending 0%)", row(list, 0, android.R.id.text1));
      // The upload request holds the number at index 0 and the local file's path at index 2.
      assertEquals("4479003", upload[0]);
      assertTrue(upload[2].endsWith("google_drive_files/report.txt"));
   }

   /** A file of that name left by another Drive file or a broken download is not sent in its place. */
   @Test
   public void fileImportedFromDriveReplacesAnOlderOneOfTheSameName() throws Exception {
      // A stale file with the same name is put where the Drive import writes its copy. The upload
      // must carry the new "quarterly" content, so the import has to overwrite it.
      File old = new File(Environment.getExternalStorageDirectory(), "google_drive_files/report.txt");
      old.getParentFile().mkdirs();
      Files.write(old.toPath(), "last year".getBytes(StandardCharsets.UTF_8));
      String[] upload = pickReportFromDrive(openChat("4479004").get());
      assertEquals("quarterly", new String(Files.readAllBytes(new File(upload[2]).toPath()), StandardCharsets.UTF_8));
   }

   /** Picks report.txt ("quarterly") from Drive in the chat; returns the upload the chat asked for. */
   private String[] pickReportFromDrive(MessageActivity chat) throws Exception {
      listenToRequests();
      // External storage is set as mounted so the import can write under it.
      ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
      File drive = new File(app.getFilesDir(), "drive");
      drive.mkdirs();
      Files.write(new File(drive, "report.txt").toPath(), "quarterly".getBytes(StandardCharsets.UTF_8));
      chat.findViewById(R.id.ibChatOptions).performClick();
      chat.findViewById(R.id.tvChatDrive).performClick();
      Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
      // The picker is answered with a Drive id naming report.txt, which the screen is expected to
      // resolve against the drive folder written above.
      shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("response_drive_id", "DriveId:report.txt"));
      idle();
      return requests.get(requests.size() - 1).getStringArrayExtra("fileupload");
   }

   /** A request from the user at the socket to another user, through the switch. */
   private static void sip(DatagramSocket socket, String method, String from, String to, String callId, String headers,
                           String body) throws Exception {
      // The request line and headers are built by hand. callId also serves as the branch suffix
      // and From tag, each extra header must end in CRLF, and CSeq is always 1. Content-Length is
      // the body's character count, equal to its byte count for the ASCII bodies used here.
      TestSupport.sendSip(socket, method + " sip:" + to + "@127.0.0.1 SIP/2.0\r\nVia: SIP/2.0/UDP 127.0.0.1:"
            + socket.getLocalPort() + ";branch=z9hG4bK" + callId + "\r\nFrom: <sip:" + from + "@127.0.0.1>;tag=" + callId
            + "\r\nTo: <sip:" + to + "@127.0.0.1>\r\nCall-ID: " + callId + "\r\nCSeq: 1 " + method + "\r\n" + headers
            + "Content-Length: " + body.length() + "\r\n\r\n" + body);
   }

   @Test
   public void typingInAChatReachesThePeerAndThePeersTypingShowsUntilItsMessage() throws Exception {
      // The other user is a raw socket rather than a client, so the test can read and write the
      // exact SIP messages.
      twoUsers("6592220010", null);
      try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         TestSupport.register(other, "6592220011");
         MessageActivity chat = openChat("6592220011").get();
         ((EditText) chat.findViewById(R.id.etChatMessage)).setText("on my");
         String update = TestSupport.receiveSip(other, t -> t.startsWith("UPDATE sip:6592220011@") && t.contains("X-Status: typing"));
         assertTrue(update.endsWith("Content-Length: 0\r\n\r\n")); // a whole SIP message, its head closed
         TextView typing = chat.findViewById(R.id.tvChatTyping);
         // An UPDATE with typing status from the other user shows the indicator with their number.
         sip(other, "UPDATE", "6592220011", "6592220010", "t1", "Event: IM\r\nX-Status: typing\r\n", "");
         waitFor(() -> typing.getVisibility() == View.VISIBLE);
         assertEquals("6592220011 is typing…", typing.getText().toString());
         // A MESSAGE from the same user hides the indicator.
         sip(other, "MESSAGE", "6592220011", "6592220010", "m1", "", "almost there");
         waitFor(() -> typing.getVisibility() == View.GONE);
      }
   }

   @Test
   public void sentMessageShowsDeliveredThenSeenAndAMessageShownIsReportedSeen() throws Exception {
      twoUsers("6592220012", null);
      try (DatagramSocket other = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         TestSupport.register(other, "6592220013");
         MessageActivity chat = openChat("6592220013").get();
         ((EditText) chat.findViewById(R.id.etChatMessage)).setText("hi");
         // The typing UPDATE is consumed first so that the next receive finds the MESSAGE itself,
         // whose body is "hi".
         TestSupport.receiveSip(other, t -> t.startsWith("UPDATE ")); // the typing, before the message
         chat.findViewById(R.id.ibChatSend).performClick();
         String message = TestSupport.receiveSip(other, t -> t.startsWith("MESSAGE ") && t.endsWith("\r\n\r\nhi"));
         ListView list = chat.findViewById(R.id.lvChatMessages);
         waitFor(() -> texts(list).equals(Arrays.asList("hi (sending)")));
         // The 200 OK reuses the MESSAGE's header lines from just after its request line up to
         // Content-Type, so its Via, From, To, Call-ID and CSeq answer that exact request; the row
         // then moves from sending to delivered.
         TestSupport.sendSip(other, "SIP/2.0 200 OK" + message.substring(message.indexOf("\r\n"),
               message.indexOf("Content-Type")) + "Content-Length: 0\r\n\r\n");
         waitFor(() -> texts(list).equals(Arrays.asList("hi (delivered)")));
         // Takes the text after "Call-ID: " up to the line end; for "Call-ID: abc\r\n" that is
         // "abc".
         String id = message.split("Call-ID: ")[1].split("\r\n")[0];
         // An IM_SEND_SEEN whose body is that id marks the sent row as seen.
         sip(other, "MESSAGE", "6592220013", "6592220012", "s1", "X-Action: IM_SEND_SEEN\r\n", id);
         waitFor(() -> texts(list).equals(Arrays.asList("hi (seen)")));
         // the peer's message, shown in the open chat, is reported seen to the peer
         sip(other, "MESSAGE", "6592220013", "6592220012", "m2", "", "ping");
         // A message shown in the open chat is reported back with IM_SEND_SEEN and the message's
         // own Call-ID, "m2", as the body.
         TestSupport.receiveSip(other, t -> t.contains("X-Action: IM_SEND_SEEN") && t.endsWith("\r\n\r\nm2"));
      }
   }

   @Test
   public void groupOfThePeerAndAppContactsTickedInTheChatsPickerIsCreatedAndOpened() {
      Robolectric.setupContentProvider(FakeContactsProvider.class, ContactsContract.AUTHORITY);
      DataHelper db = DataHelper.getInstance(app);
      // All three contacts are made subscribers and synced, so each counts as an app contact.
      for (String[] contact : new String[][]{{"Cat", "6592220015"}, {"Ann", "6592220016"}, {"Bob", "6592220017"}}) {
         FakeContactsProvider.addContact(app.getContentResolver(), contact[0], contact[1], false);
         db.createSubscriber(contact[1]);
      }
      twoUsers("6592220014", null);
      Robolectric.buildService(ContactManagerService.class).create();
      waitFor(() -> {
         try (Cursor c = db.searchContacts("")) {
            return c.getCount() == 3;
         }
      });
      // The chat is with Cat. Its picker is expected to list the other two app contacts, and
      // ticking row 1 picks Bob.
      ActivityController<MessageActivity> chat = openChat("6592220015");
      chat.get().findViewById(R.id.ibChatOptions).performClick();
      chat.get().findViewById(R.id.tvChatNewGroup).performClick();
      RecyclerView picker = chat.get().findViewById(R.id.rvChatContactPicker);
      waitFor(() -> picker.getChildCount() == 2);
      picker.getChildAt(1).performClick();
      chat.get().findViewById(R.id.bChatCreateGroup).performClick();
      // The group screen's intent goes back into the same activity as a new intent rather than
      // building another one.
      chat.newIntent(shadowOf(chat.get()).getNextStartedActivity());
      idle();
      waitFor(() -> GroupChatFragment.groupId != null);
      // The name joins the peer's and the ticked contact's names. Members are the signed-in user,
      // the peer and Bob, in that order.
      assertEquals("Cat, Bob", db.getGroupName(GroupChatFragment.groupId));
      assertEquals(Arrays.asList("6592220014", "6592220015", "6592220017"),
            Arrays.asList(db.getGroupNumbers(GroupChatFragment.groupId)));
   }
}
