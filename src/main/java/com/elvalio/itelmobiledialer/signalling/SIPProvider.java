package com.elvalio.itelmobiledialer.signalling;

import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.RecordData;
import com.elvalio.itelmobiledialer.filereceive.FileSenderQueue;
import com.elvalio.itelmobiledialer.media.AudioRouter;
import com.elvalio.itelmobiledialer.media.VoiceEngine;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactSync;

import java.io.ObjectInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * The SIP client of DialerService: provisioning, registration with the switch, presence, IM,
 * SMS and files through the switch, and calls. It reports back through the DialerService
 * callbacks. The provisioning the switch returns is {@link #getConfig()}, kept in STUN_INFO.txt.
 */
public class SIPProvider {
   private static final String ISSUE = "Signalling: the SIP client and a stand-in switch";

   public static volatile CallState callState = null;
   public static volatile boolean registered = false;
   public static volatile boolean published = false;
   public static volatile boolean enabled = true;
   public static volatile boolean rateEnabled = false;
   public static volatile boolean persistent = false;
   public static volatile boolean tcpMode = false;
   public static volatile boolean paidCall = false;
   public static int sentPacketCount = 0;
   public static int receivedPacketCount = 0;
   public static ByteArray lastInvite = new ByteArray(2000);
   public static ByteArray lastAck = new ByteArray(1000);
   public static ByteArray lastBye = new ByteArray(1000);
   public static String accountBalance = "";
   public static String balance = "";
   /** Presence of each contact number; 4 is offline. */
   public static Map<String, Integer> presenceStatus = Collections.synchronizedMap(new HashMap<String, Integer>());
   /** Registration state of each account number; 4 is not registered. */
   public static Map<String, Integer> registrationStates = Collections.synchronizedMap(new HashMap<String, Integer>());

   private static volatile StunInfo config = new StunInfo();
   private static int sequence = 0;
   private static final Random random = new Random();
   private static double localRate = 0;

   public DialerService service;
   public volatile boolean running = false;
   public volatile boolean onHold = false;
   public boolean outgoingCall = false;
   public boolean ivrCall = false;
   public volatile boolean configLoading = false;
   public int callType = 0;
   public int registrationAttempts = 0;
   public int inviteSequence = 0;
   public int activeInviteSequence = 0;
   public int callCounter = 0;
   public int callDurationSeconds = 0;
   public int localPort = 0;
   public int cseq = 1;
   public int updateCseq = 0;
   public int wakeupCseq = 0;
   public long lastUpdateTime = 0;
   public ByteArray localIp = null;
   public ByteArray username = new ByteArray();
   public ByteArray password = new ByteArray();
   public ByteArray domain = new ByteArray();
   public ByteArray displayName = new ByteArray();
   public ByteArray localTag = new ByteArray();
   public ByteArray userId = new ByteArray();
   public ByteArray callIdBuffer = new ByteArray(200);
   public ByteArray remoteTag = new ByteArray(100);
   public ByteArray remoteContact = new ByteArray(200);
   public ByteArray remoteRecordRoute = new ByteArray(500);
   public ByteArray callId = new ByteArray(100);
   public Object activeCall = null;
   public Object pendingCall = null;
   public Thread registerThread = null;
   public DatagramSocket socket = null;
   public InetSocketAddress serverAddress = null;
   public RecordData currentCallLog = null;
   public SmsSender smsSender;
   public MessageManager messageManager;
   public FileSenderQueue fileSenderQueue;
   public ContactSync contactSync;
   public VoiceEngine audioControl = null;
   public AudioSession audio = null;
   public StatusBroadcaster statusBroadcaster;

   private ByteArray dialedNumber = new ByteArray();
   private volatile boolean registrationPaused = false;

   public SIPProvider(DialerService service) {
      this.service = service;
      smsSender = new SmsSender(this);
      messageManager = new MessageManager(this);
      fileSenderQueue = new FileSenderQueue(this);
      contactSync = new ContactSync(service);
      statusBroadcaster = new StatusBroadcaster();
      loadConfiguration();
   }

   /** The switch provisioning in force; never null. */
   public static StunInfo getConfig() {
      return config;
   }

   public static synchronized int sequenceNumber() {
      return ++sequence;
   }

   /** Appends a fresh random token, which makes branch, tag and Call-ID values unique. */
   public static void appendParam(ByteArray msg) {
      msg.append(random.nextInt(Integer.MAX_VALUE));
   }

   /** Appends the switch host of SIP URIs. */
   public static void appendHost(ByteArray msg) {
      msg.append(getConfig().SWITCH_IP);
   }

   /** Appends the varying end of a Via branch. */
   public static void appendBranchSuffix(ByteArray msg) {
      msg.append(System.currentTimeMillis() % 100000).append(random.nextInt(100000));
   }

   /** The rate of a local call, as last reported by the switch. */
   public static double getLocalRateFromDB() {
      return localRate;
   }

   /**
    * Starts the client: takes the stored account and provisioning. It does not throw, so the
    * service can always start.
    */
   public void start() {
      loadConfiguration();
      String user = DialerService.getUsername();
      String key = DialerService.getUserKey();
      username = new ByteArray(user);
      userId = new ByteArray(user);
      displayName = new ByteArray(user);
      password = new ByteArray(key);
      domain = new ByteArray(getConfig().SWITCH_IP);
      registrationPaused = false;
   }

   public void stop() {
      running = false;
      registered = false;
      published = false;
      if (socket != null) {
         socket.close();
         socket = null;
      }
   }

   public void log(String text) {
      if (DialerService.debugLogging) {
         Log.d("SIPProvider", text);
      }
   }

   /** Reads the provisioning kept in STUN_INFO.txt, when there is one. */
   public void loadConfiguration() {
      configLoading = true;
      try {
         ObjectInputStream inputStream = new ObjectInputStream(service.openFileInput("STUN_INFO.txt"));
         config = (StunInfo) inputStream.readObject();
         inputStream.close();
      } catch (Exception e) {
         log("No stored provisioning: " + e);
      } finally {
         configLoading = false;
      }
   }

   public void setDialedNumber(ByteArray number) {
      dialedNumber = number;
   }

   public void stopRegistration() {
      registrationPaused = true;
   }

   public void resumeRegistration() {
      registrationPaused = false;
   }

   public boolean isRegistering() {
      return registerThread != null && registerThread.isAlive() && !registrationPaused;
   }

   public boolean isSipActive() {
      return running;
   }

   public void send(DatagramSocket socket, ByteArray msg) {
      send(socket, msg, serverAddress);
   }

   public void send(DatagramSocket socket, ByteArray msg, InetSocketAddress address) {
      try {
         byte[] bytes = msg.getBytes();
         socket.send(new DatagramPacket(bytes, bytes.length, address));
         sentPacketCount++;
      } catch (Exception e) {
         log("send failed: " + e);
      }
   }

   public void register() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void unregister(boolean stopping) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void disconnect() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void cancelCall(Object call) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void resetSession() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void endCall() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void rejectCall() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void prepareVideo() {
      throw new UnsupportedOperationException(ISSUE);
   }

   /** 100 signup, 101 pin verification, 102 verification call, 103 logout. */
   public void sendCommand(int command, String value) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void sendStatus(String status, String note) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void sendSignup() {
      throw new UnsupportedOperationException(ISSUE);
   }

   /** REGISTER with the given expiry in seconds; 0 unregisters. */
   public void sendRegistration(int expires) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void sendStunRequest(int attempt) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void refreshRegistration() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void resetConnection(int reason) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void startTlsConnection(boolean restart) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void startTcpConnection(boolean restart) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void sendChatMessage(String to, String text, boolean isGroup) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void sendFileMessage(String to, String body, boolean isGroup, String fileInfo) {
      throw new UnsupportedOperationException(ISSUE);
   }

   /** Sends one request of the IM queue. */
   public void sendMessage(Message message) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void removeGroupMember(String groupId, String member, String flag) {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void requestRateAndDuration(String operator) {
      throw new UnsupportedOperationException(ISSUE);
   }

   /** 0 subscribes to the number's presence, 1 unsubscribes. */
   public void sendSubscription(String number, int action) {
      throw new UnsupportedOperationException(ISSUE);
   }

   /** Marks the contact push to the switch as owed. */
   public void refreshContacts() {
      contactSync.pending = true;
   }

   public void pushContacts() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void unpublish() {
      throw new UnsupportedOperationException(ISSUE);
   }

   public void clearFileReceive(String callId) {
      throw new UnsupportedOperationException(ISSUE);
   }

   /** The audio of the current call. */
   public static final class AudioSession {
      public AudioRouter router;

      public AudioSession(AudioRouter router) {
         this.router = router;
      }

      public void startSpeaker() {
         router.audioManager.setSpeakerphoneOn(true);
      }
   }

   /** Sends the call status to the call screen. */
   public final class StatusBroadcaster {
      public void notifyStatus(String status) {
         service.broadcastStatus(status);
      }
   }
}
