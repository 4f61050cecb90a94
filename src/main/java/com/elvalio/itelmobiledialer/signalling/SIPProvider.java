/*
 * Runs the SIP signalling of the dialer over one UDP socket. start opens the socket, sends an
 * OPTIONS provisioning request and launches two daemon threads. The receiver thread parses each
 * datagram into a Sip and dispatches it, responses by their CSeq method and requests by their
 * method, then calls tick. tick sends a requested INVITE or hold change, fails messages left
 * unanswered and advances the call clock. The registrar thread sends REGISTER and then waits on
 * registerLock, 45 s while registered and 10 s otherwise; notifyAll on that lock wakes it early. A
 * provisioning answer replaces the static config and is saved to a file, call state lives in
 * callInvite and state, and every result goes back through DialerService.
 */
package com.elvalio.itelmobiledialer.signalling;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.RecordData;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.dialogues.RateCallActivity;
import com.elvalio.itelmobiledialer.filereceive.FileReceiveInfo;
import com.elvalio.itelmobiledialer.filereceive.FileReceiverQueue;
import com.elvalio.itelmobiledialer.filereceive.FileSenderQueue;
import com.elvalio.itelmobiledialer.media.AudioRouter;
import com.elvalio.itelmobiledialer.media.VoiceEngine;
import com.elvalio.itelmobiledialer.newMessaging.Message;
import com.elvalio.itelmobiledialer.newMessaging.MessageManager;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactSync;
import com.elvalio.itelmobiledialer.video.VideoChannel;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * The SIP client of DialerService: provisioning, registration with the switch, presence, IM,
 * SMS and files through the switch, and calls. Plain SIP text messages over UDP, one socket to
 * the switch. It reports back through the DialerService callbacks. The provisioning the switch
 * returns is {@link #getConfig()}, kept in STUN_INFO.txt.
 * <p>
 * Where the switch is: the provisioning request goes to the preference "switch_address"
 * ("host:port"), default {@link #DEFAULT_SWITCH_ADDRESS}; its answer names the switch used from
 * then on.
 */
public class SIPProvider {
   /** The provisioning address when the preference "switch_address" is not set. */
   public static final String DEFAULT_SWITCH_ADDRESS = "switch.example:5060";

   /**
    * Static, so every SIPProvider in the process shares it. setState writes it together with
    * state, and tick sends an INVITE when it reads INVITE here.
    */
   public static volatile CallState callState = null;
   /**
    * registered is set by a 2xx answer to a REGISTER and cleared by unregistration, refusals and
    * stop; published follows the last PUBLISH sent.
    */
   public static volatile boolean registered = false;
   public static volatile boolean published = false;
   public static volatile boolean enabled = true;
   public static volatile boolean rateEnabled = false;
   public static volatile boolean persistent = false;
   public static volatile boolean tcpMode = false;
   public static volatile boolean paidCall = false;
   /** RTP packets of the current call. */
   public static volatile int sentPacketCount = 0;
   public static volatile int receivedPacketCount = 0;
   /**
    * Copies of the last INVITE, ACK and BYE this client sent; each is reset and then refilled, so
    * it holds one message at a time.
    */
   public static ByteArray lastInvite = new ByteArray(2000);
   public static ByteArray lastAck = new ByteArray(1000);
   public static ByteArray lastBye = new ByteArray(1000);
   public static String accountBalance = "";
   public static String balance = "";
   /** Presence of each contact number; 4 is offline. */
   public static Map<String, Integer> presenceStatus = Collections.synchronizedMap(new HashMap<String, Integer>());
   /** Registration state of each account number; 4 is not registered. */
   public static Map<String, Integer> registrationStates = Collections.synchronizedMap(new HashMap<String, Integer>());

   /**
    * Replaced as a whole by loadConfiguration and by a provisioning answer; volatile so the
    * receiver and registrar threads both see the new object.
    */
   private static volatile StunInfo config = new StunInfo();
   /**
    * Counter behind sequenceNumber, which is synchronized so two threads cannot get the same
    * value.
    */
   private static int sequence = 0;
   private static final Random random = new Random();
   /**
    * Set from a 200 answer to a rate request whose body parses as a number; it stays 0 until then.
    */
   private static double localRate = 0;

   public DialerService service;
   /**
    * Both loops check this flag at the top of each pass, so clearing it ends the Receiver and the
    * Registrar.
    */
   public volatile boolean running = false;
   /**
    * tick compares this with heldSent and sends a re-INVITE (a=sendonly or a=sendrecv) whenever
    * the two differ.
    */
   public volatile boolean onHold = false;
   /** The hold state the last offer of the call told the peer. */
   private boolean heldSent = false;
   public boolean outgoingCall = false;
   public boolean ivrCall = false;
   public volatile boolean configLoading = false;
   public int callType = 0;
   public int registrationAttempts = 0;
   /**
    * tick sends a new INVITE when activeInviteSequence differs from the sequence of the last
    * INVITE sent, so raising it with a dialed number and callState INVITE places a call.
    */
   public int inviteSequence = 0;
   public int activeInviteSequence = 0;
   public int callCounter = 0;
   public int callDurationSeconds = 0;
   public int localPort = 0;
   /**
    * CSeq of out-of-dialog requests and of in-dialog BYE and re-INVITE; each request takes the
    * current value and increments it.
    */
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
   /**
    * While true the registrar keeps waking but sends no REGISTER. refused sets it, and
    * resumeRegistration clears it.
    */
   private volatile boolean registrationPaused = false;
   /**
    * The monitor the registrar waits on; notifyAll on it wakes the registrar early for a resume,
    * new provisioning or stop.
    */
   private final Object registerLock = new Object();
   private Thread receiverThread = null;
   private String realm = null;
   private String nonce = null;
   /**
    * The expiry of the last REGISTER sent. A challenge re-sends it, and a 2xx answer reads it to
    * tell an unregistration (0) from a registration.
    */
   private int registerExpires = 60;
   /**
    * Counts consecutive 401/407 answers; a 2xx or a 403 clears it.
    */
   private int challenges = 0;
   /**
    * A registration keeps one Call-ID with a rising CSeq until resetConnection clears the Call-ID.
    */
   private int registerCseq = 0;
   private String registerCallId = null;
   /** Call-ID of each MESSAGE waiting for its final answer, with whether it went to a group. */
   private final Map<String, Boolean> pendingMessages = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());
   /**
    * Send time of each entry in pendingMessages; tick fails any entry that has had no final answer
    * for 10 s.
    */
   private final Map<String, Long> pendingSince = Collections.synchronizedMap(new HashMap<String, Long>());
   /** The call: its first request (INVITE, ours or the peer's) and where the peer's audio is. */
   private Sip callInvite = null;
   /**
    * The activeInviteSequence value at the last INVITE sent.
    */
   private int sentInviteSequence = 0;
   private String remoteNumber = "";
   private DatagramSocket rtpSocket = null;
   /**
    * 0 means the call never connected: finishCall then logs no duration and shows no rating
    * screen.
    */
   private long connectedAt = 0;
   private long lastDurationTick = 0;
   /** This client's call state; {@link #callState} mirrors the last change of any client. */
   private volatile CallState state = null;

   /**
    * Helpers get this instance and send through it. The stored provisioning is read at once, so
    * getConfig reflects it before start.
    */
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

   /**
    * Starts at 1 and rises by one on each call.
    */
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
      // For example, millis ending in 12345 and a random 678 append "12345678"; the random part is
      // below 100000.
      msg.append(System.currentTimeMillis() % 100000).append(random.nextInt(100000));
   }

   /** The rate of a local call, as last reported by the switch. */
   public static double getLocalRateFromDB() {
      return localRate;
   }

   /**
    * Starts the client with the stored account (username and secret): opens the socket, asks the
    * switch for provisioning and starts the registration loop. It does not throw, so the service
    * can always start.
    */
   public void start() {
      // The two-argument start clears storedAccount, so the flag has to be set after it returns;
      // sendCommand then reloads the account from storage.
      start(DialerService.getUsername(), DialerService.getUserKey());
      storedAccount = true;
   }

   /** Whether this client runs on the stored account, which sign-up may change while it runs. */
   private boolean storedAccount = false;

   /** Starts the client for the given account. */
   public synchronized void start(String user, String key) {
      // Cleared first; only the no-argument start sets it again, after this method returns.
      storedAccount = false;
      // The provisioning is reread so domain and the switch address come from the stored copy.
      loadConfiguration();
      username = new ByteArray(user);
      userId = new ByteArray(user);
      displayName = new ByteArray(user);
      password = new ByteArray(key);
      domain = new ByteArray(getConfig().SWITCH_IP);
      // A fresh From tag on each start, used in every request and in the answers this client
      // sends.
      localTag = new ByteArray();
      appendParam(localTag);
      registrationPaused = false;
      // Dropping the old nonce makes the first REGISTER go without Authorization and wait for a
      // new challenge.
      nonce = null;
      try {
         // The socket is reused while it is open. The 100 ms receive timeout lets the receiver
         // call tick about ten times a second when nothing arrives.
         if (socket == null || socket.isClosed()) {
            socket = new DatagramSocket();
            socket.setSoTimeout(100);
         }
         localPort = socket.getLocalPort();
         if (localIp == null) {
            localIp = new ByteArray(localAddress());
         }
         running = true;
         // A thread is started only when none is alive, so calling start again does not double the
         // threads; as daemon threads they do not keep the process alive.
         if (receiverThread == null || !receiverThread.isAlive()) {
            receiverThread = new Thread(new Receiver(), "SIPProvider-receiver");
            receiverThread.setDaemon(true);
            receiverThread.start();
         }
         if (registerThread == null || !registerThread.isAlive()) {
            registerThread = new Thread(new Registrar(), "SIPProvider-register");
            registerThread.setDaemon(true);
            registerThread.start();
         }
         // Provisioning is requested on every start, even when a stored copy exists; its answer
         // wakes the registrar.
         updateServerAddress();
         sendSignup();
      } catch (Exception e) {
         // Failures in the socket and thread setup are only logged and do not reach the caller.
         log("start failed: " + e);
      }
   }

   public void stop() {
      // not only when the shared registered flag says so: another client in this process may have changed it
      sendRegistration(0);
      // The flags are cleared only after the unregister has gone out, because sendRegistration
      // returns at once when there is no socket, and the socket is closed below.
      running = false;
      registered = false;
      published = false;
      registrationStates.put(username.toString(), 4);
      stopVoice();
      // Wakes the registrar so it sees running false and ends now, not after its wait.
      synchronized (registerLock) {
         registerLock.notifyAll();
      }
      // Closing the socket also ends a blocked receive; the receiver then finds socket null and
      // leaves its loop.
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
      // configLoading is true only while the file is read; finally clears it on every path.
      configLoading = true;
      try {
         ObjectInputStream inputStream = new ObjectInputStream(service.openFileInput("STUN_INFO.txt"));
         config = (StunInfo) inputStream.readObject();
         inputStream.close();
      } catch (Exception e) {
         // On any failure the previous config stays in force, which at first is a new empty
         // StunInfo.
         log("No stored provisioning: " + e);
      } finally {
         configLoading = false;
      }
   }

   /**
    * Overwrites STUN_INFO.txt with the current config. A failure is only logged, so the next start
    * reads the older copy.
    */
   private void saveConfiguration() {
      try {
         ObjectOutputStream outputStream = new ObjectOutputStream(service.openFileOutput("STUN_INFO.txt", Context.MODE_PRIVATE));
         outputStream.writeObject(config);
         outputStream.close();
      } catch (Exception e) {
         log("provisioning not stored: " + e);
      }
   }

   public void setDialedNumber(ByteArray number) {
      dialedNumber = number;
   }

   public void stopRegistration() {
      // Only a flag: a REGISTER already sent still has its answer handled.
      registrationPaused = true;
   }

   public void resumeRegistration() {
      registrationPaused = false;
      synchronized (registerLock) {
         registerLock.notifyAll();
      }
   }

   /** True while the registration loop runs (also while paused: resumeRegistration wakes it). */
   public boolean isRegistering() {
      return registerThread != null && registerThread.isAlive();
   }

   public boolean isSipActive() {
      return running;
   }

   public void send(DatagramSocket socket, ByteArray msg) {
      send(socket, msg, serverAddress);
   }

   /**
    * A failure is logged and the message dropped; UDP sends are not repeated here.
    */
   public void send(DatagramSocket socket, ByteArray msg, InetSocketAddress address) {
      try {
         byte[] bytes = msg.getBytes();
         socket.send(new DatagramPacket(bytes, bytes.length, address));
      } catch (Exception e) {
         log("send failed: " + e);
      }
   }

   private void send(ByteArray msg) {
      // Drops the message when start has not opened the socket or no switch address is known.
      if (socket != null && serverAddress != null) {
         send(socket, msg, serverAddress);
      }
   }

   // ---------------------------------------------------------------- provisioning and registration

   private static String localAddress() {
      return "127.0.0.1";
   }

   /**
    * The "MobileDialer" preferences may override the default; without a service the default is
    * used.
    */
   private String provisioningAddress() {
      String address = DEFAULT_SWITCH_ADDRESS;
      if (service != null) {
         address = service.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getString("switch_address", DEFAULT_SWITCH_ADDRESS);
      }
      return address;
   }

   private static InetSocketAddress parseAddress(String hostPort) {
      // Splits at the last colon, so "switch.example:5060" gives the host switch.example and port
      // 5060. A string without a colon, or with a port that is not a number, throws; every caller
      // catches it.
      int colon = hostPort.lastIndexOf(':');
      return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
   }

   private void updateServerAddress() {
      try {
         // Once provisioning is valid the provisioned switch is used; until then requests go to
         // the provisioning address.
         if (!getConfig().invalidSwitchIpAndPort()) {
            serverAddress = new InetSocketAddress(getConfig().SWITCH_IP, getConfig().SWITCH_PORT);
         } else {
            serverAddress = parseAddress(provisioningAddress());
         }
      } catch (Exception e) {
         log("no switch address: " + e);
      }
   }

   /** Starts a request: request line, Via, Max-Forwards, From, To, Call-ID and CSeq. */
   private ByteArray request(String method, String toUser, String callIdValue, int seq, String toTag) {
      // Callers add their own headers after this and finish with end(), which writes
      // Content-Length and the blank line.
      ByteArray msg = new ByteArray(1500);
      String host = hostName();
      msg.append(method).append(" sip:").append(toUser).append("@").append(host).append(" SIP/2.0\r\n");
      // rport asks the switch to answer to the source port. The branch carries the standard
      // z9hG4bK prefix plus a fresh random number.
      msg.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort).append(";rport;branch=z9hG4bK");
      appendParam(msg);
      msg.append("\r\n");
      msg.append("Max-Forwards: 70\r\n");
      msg.append("From: <sip:").append(username).append("@").append(host).append(">;tag=").append(localTag).append("\r\n");
      msg.append("To: <sip:").append(toUser).append("@").append(host).append(">");
      // A To tag goes in only for in-dialog messages; requests that start a dialog pass null.
      if (toTag != null && toTag.length() != 0) {
         msg.append(";tag=").append(toTag);
      }
      msg.append("\r\n");
      msg.append("Call-ID: ").append(callIdValue).append("\r\n");
      msg.append("CSeq: ").append(seq).append(" ").append(method).append("\r\n");
      msg.append("User-Agent: MobileDialer\r\n");
      return msg;
   }

   private String hostName() {
      // Host of every request URI: the provisioned switch IP, else the host of the switch address
      // in use, else "localhost".
      if (!getConfig().invalidSwitchIpAndPort()) {
         return getConfig().SWITCH_IP;
      }
      return serverAddress != null ? serverAddress.getHostString() : "localhost";
   }

   private static void end(ByteArray msg, String contentType, String body) {
      // Content-Length counts UTF-8 bytes, not characters, so a body of "é" gives 2. A null body
      // gives Content-Length 0 and nothing after the blank line.
      byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      if (contentType != null) {
         msg.append("Content-Type: ").append(contentType).append("\r\n");
      }
      msg.append("Content-Length: ").append(bytes.length).append("\r\n\r\n");
      if (body != null) {
         msg.append(body);
      }
   }

   private String newCallId() {
      // A random number, the current millis, then "@" and the local IP, so two Call-IDs made in
      // the same millisecond still differ unless the random numbers collide.
      ByteArray id = new ByteArray();
      appendParam(id);
      id.append(System.currentTimeMillis()).append("@").append(localIp);
      return id.toString();
   }

   /**
    * Asks the switch for the provisioning (where the switch is and what the account may use); the
    * answer ends in {@link DialerService#onStunResponse()} and {@link DialerService#onStunProcessed()}.
    */
   public void sendSignup() {
      try {
         // The provisioning address is used while no switch is known or the stored provisioning is
         // invalid.
         if (serverAddress == null || getConfig().invalidSwitchIpAndPort()) {
            serverAddress = parseAddress(provisioningAddress());
         }
         // handleResponse matches the answer by its CSeq method OPTIONS and its X-Request value of
         // provisioning.
         ByteArray msg = request("OPTIONS", "provisioning", newCallId(), cseq++, null);
         msg.append("X-Request: provisioning\r\n");
         msg.append("X-OpCode: ").append(service.getOpCode()).append("\r\n");
         end(msg, null, null);
         send(msg);
      } catch (Exception e) {
         log("signup not sent: " + e);
      }
   }

   /** Asks the switch which address it sees this client at. */
   public void sendStunRequest(int attempt) {
      ByteArray msg = request("OPTIONS", "stun", newCallId(), cseq++, null);
      msg.append("X-Request: stun\r\n");
      msg.append("X-Attempt: ").append(attempt).append("\r\n");
      end(msg, null, null);
      send(msg);
   }

   /** REGISTER with the given expiry in seconds; 0 unregisters. */
   public void sendRegistration(int expires) {
      // Nothing is sent before start has opened the socket, before there is valid provisioning, or
      // without a username; the registrar keeps retrying on its own schedule.
      if (socket == null || getConfig().invalidSwitchIpAndPort() || username.isEmpty()) {
         return;
      }
      // Stored so a challenge answer re-sends the same expiry.
      registerExpires = expires;
      // Every REGISTER of a registration shares one Call-ID, and registerCseq rises by one each
      // time (1, 2, 3 …).
      if (registerCallId == null) {
         registerCallId = newCallId();
      }
      ByteArray msg = request("REGISTER", username.toString(), registerCallId, ++registerCseq, null);
      msg.append("Contact: <sip:").append(username).append("@").append(localIp).append(':').append(localPort)
            .append(">;expires=").append(expires).append("\r\n");
      msg.append("Expires: ").append(expires).append("\r\n");
      // The push token goes only when the service has a non-empty one.
      String token = service != null ? service.getGcmRegistrationId() : "";
      if (token != null && token.length() != 0) {
         msg.append("X-Push-Token: ").append(token).append("\r\n");
      }
      // Authorization is added once a 401/407 has supplied a nonce; its response is digest() over
      // REGISTER and the switch URI.
      if (nonce != null) {
         String uri = "sip:" + getConfig().SWITCH_IP;
         msg.append("Authorization: Digest username=\"").append(username).append("\",realm=\"").append(realm)
               .append("\",nonce=\"").append(nonce).append("\",uri=\"").append(uri).append("\",response=\"")
               .append(digest(username.toString(), realm, password.toString(), "REGISTER", uri, nonce))
               .append("\",algorithm=MD5\r\n");
      }
      end(msg, null, null);
      // Only registrations (expiry above 0) count an attempt and show the registering status; an
      // unregistration does neither.
      if (expires > 0) {
         registrationAttempts++;
         if (!registered) {
            service.broadcastDisplayStatus(service.getCallStatusText(2));
         }
      }
      send(msg);
   }

   /** The RFC 2617 digest response (no qop). */
   public static String digest(String user, String realm, String password, String method, String uri, String nonce) {
      // HA1 is md5 of user:realm:password and HA2 is md5 of method:uri; the result is md5 of
      // HA1:nonce:HA2, each as lowercase hex.
      return md5(md5(user + ":" + realm + ":" + password) + ":" + nonce + ":" + md5(method + ":" + uri));
   }

   private static String md5(String text) {
      try {
         byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder();
         for (byte b : hash) {
            // Two lowercase hex digits per byte, so the 16-byte hash gives 32 characters; b & 0xff
            // turns a negative byte into 0..255 before formatting.
            hex.append(String.format("%02x", b & 0xff));
         }
         return hex.toString();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   public void register() {
      // Same as refreshRegistration: unpause, then send a 60 s REGISTER now.
      refreshRegistration();
   }

   public void unregister(boolean stopping) {
      // Pausing first keeps the registrar from registering again right after the unregister.
      stopRegistration();
      sendRegistration(0);
      // With stopping, stop() sends another REGISTER with expiry 0 before closing the socket.
      if (stopping) {
         stop();
      }
   }

   public void disconnect() {
      stop();
   }

   /** Registers again now, with the expiry in force. */
   public void refreshRegistration() {
      // resumeRegistration also wakes the registrar, which then sends its own REGISTER and starts
      // its wait again.
      resumeRegistration();
      sendRegistration(60);
   }

   /** Forgets the switch's challenge and the registration dialog, so the next REGISTER starts anew. */
   public void resetConnection(int reason) {
      // reason is only logged.
      log("resetConnection " + reason);
      // Clearing the Call-ID makes the next REGISTER start a new Call-ID, while registerCseq keeps
      // counting.
      nonce = null;
      registerCallId = null;
      updateServerAddress();
   }

   /** Signalling stays on UDP; a stream connection only re-registers. */
   public void startTlsConnection(boolean restart) {
      // restart is not read here.
      sendRegistration(60);
   }

   public void startTcpConnection(boolean restart) {
      sendRegistration(60);
   }

   /** 100 signup, 101 pin verification, 102 verification call, 103 logout. */
   public void sendCommand(int command, String value) {
      // A client started on the stored account picks up a username that sign-up may have stored
      // since.
      if (storedAccount) {
         username = new ByteArray(DialerService.getUsername());
         userId = new ByteArray(username.toString());
         displayName = new ByteArray(username.toString());
      }
      // Commands can run before provisioning, so a missing address is looked up first.
      if (serverAddress == null) {
         updateServerAddress();
      }
      ByteArray msg = request("MESSAGE", "signup", newCallId(), cseq++, null);
      msg.append("X-Command: ").append(command).append("\r\n");
      msg.append("X-OpCode: ").append(service.getOpCode()).append("\r\n");
      // A null value is sent as an empty body.
      end(msg, "text/plain", value == null ? "" : value);
      send(msg);
      // After a logout (103), registration is paused and an unregister sent, but the socket stays
      // open.
      if (command == 103) {
         unregister(false);
      }
   }

   /** Publishes the presence status with a note. */
   public void sendStatus(String status, String note) {
      ByteArray msg = request("PUBLISH", username.toString(), newCallId(), cseq++, null);
      msg.append("Event: presence\r\n");
      msg.append("Expires: 3600\r\n");
      end(msg, "text/plain", status + "\r\n" + note);
      send(msg);
      // published is false only for the status "offline", in any letter case; any other status
      // counts as published without waiting for the answer.
      published = !"offline".equalsIgnoreCase(status);
   }

   public void unpublish() {
      ByteArray msg = request("PUBLISH", username.toString(), newCallId(), cseq++, null);
      msg.append("Event: presence\r\n");
      msg.append("Expires: 0\r\n");
      end(msg, null, null);
      send(msg);
      published = false;
   }

   /** 0 subscribes to the number's presence, 1 unsubscribes. */
   public void sendSubscription(String number, int action) {
      ByteArray msg = request("SUBSCRIBE", number, newCallId(), cseq++, null);
      msg.append("Event: presence\r\n");
      appendContact(msg);
      // Expires 3600 subscribes for an hour; 0 ends the subscription.
      msg.append("Expires: ").append(action == 0 ? 3600 : 0).append("\r\n");
      end(msg, null, null);
      send(msg);
   }

   /** Marks the contact push to the switch as owed. */
   public void refreshContacts() {
      contactSync.pending = true;
   }

   /** Subscribes to the presence of every known subscriber and of every number in the contact directory. */
   public void pushContacts() {
      // Cleared first, so a refreshContacts during the push marks a new push as owed.
      contactSync.pending = false;
      List<String> numbers = new ArrayList<String>();
      try {
         numbers.addAll(DataHelper.getInstance(service).getSubscriberNumbers());
      } catch (Exception e) {
         log("no subscribers: " + e);
      }
      synchronized (DialerService.contactLock) {
         // DialerService's ContactLoadTask loads the directory and the subscribed list, then notifies contactLock
         long until = System.currentTimeMillis() + 10000;
         // Waits at most 10 s, in 500 ms slices. wait releases contactLock, so the loader can fill
         // the fields and notify; an interrupt stops the waiting early.
         while ((DialerService.contactCache == null || DialerService.subscribedContacts == null)
               && System.currentTimeMillis() < until) {
            try {
               DialerService.contactLock.wait(500);
            } catch (InterruptedException e) {
               break;
            }
         }
         // Every directory number joins subscribedContacts. Each subscribed number not already in
         // numbers is then added, so this step adds no number twice.
         if (DialerService.contactCache != null && DialerService.subscribedContacts != null) {
            for (String n : DialerService.contactCache.keys()) {
               if (!DialerService.subscribedContacts.contains(n)) {
                  DialerService.subscribedContacts.add(n);
               }
            }
            for (String n : DialerService.subscribedContacts) {
               if (!numbers.contains(n)) {
                  numbers.add(n);
               }
            }
         }
      }
      for (String number : numbers) {
         // Empty entries and the user's own number get no SUBSCRIBE.
         if (number != null && number.length() != 0 && !number.equals(username.toString())) {
            sendSubscription(number, 0);
         }
      }
   }

   public void requestRateAndDuration(String operator) {
      ByteArray msg = request("MESSAGE", "rate", newCallId(), cseq++, null);
      msg.append("X-Request: rate\r\n");
      // The answer comes back in onMessageResponse, recognised by X-Request rate.
      end(msg, "text/plain", operator);
      send(msg);
   }

   // ---------------------------------------------------------------------------------- messages

   /** Sends a chat message (one-to-one or to a group), stored first as sending (-1). */
   public void sendChatMessage(String to, String text, boolean isGroup) {
      // The id becomes the MESSAGE's Call-ID and the stored row's presenceNote, so the answer can
      // find the row. For example, to "555" at millis 1000 with random 42 gives "555100042".
      String id = to + System.currentTimeMillis() + random.nextInt(100000);
      Subscriber entry = new Subscriber();
      // Subscriber fields carry the message: lookupKey holds the text, presenceNote the id and
      // lastOnlineTime the send time. A group row names the user's own number as sender.
      entry.name = isGroup ? username.toString() : to;
      entry.number = to;
      entry.lookupKey = text;
      entry.presenceState = 0;
      entry.presenceNote = id;
      entry.priority = -1;
      entry.status = 0;
      entry.rank = 1;
      entry.lastOnlineTime = System.currentTimeMillis();
      if (isGroup) {
         DataHelper.getInstance(service).insertGroupMessage(entry);
      } else {
         DataHelper.getInstance(service).insertMessage(entry);
      }
      sendMessageRequest(to, id, text, isGroup, null);
   }

   /** Sends the message naming a file uploaded for a peer or group. */
   public void sendFileMessage(String to, String body, boolean isGroup, String fileInfo) {
      // Goes out as an ordinary chat message, stored and tracked the same way.
      sendChatMessage(to, body, isGroup);
   }

   private void sendMessageRequest(String to, String id, String text, boolean isGroup, String type) {
      ByteArray msg = request("MESSAGE", to, id, cseq++, null);
      msg.append("Timestamp: ").append(System.currentTimeMillis()).append("\r\n");
      if (isGroup) {
         msg.append("X-GroupID: ").append(to).append("\r\n");
      }
      if (type != null) {
         msg.append("X-Type: ").append(type).append("\r\n");
      }
      end(msg, "text/plain", text);
      // Registered before sending, so an answer that arrives at once on the receiver thread finds
      // the id; tick fails it after 10 s without a final answer.
      pendingMessages.put(id, isGroup);
      pendingSince.put(id, System.currentTimeMillis());
      send(msg);
   }

   /** Sends an SMS through the switch; its Call-ID is the row the SMS log keeps. */
   void sendSms(ByteArray to, ByteArray text, ByteArray id) {
      ByteArray msg = request("MESSAGE", to.toString(), id.toString(), cseq++, null);
      msg.append("X-Type: sms\r\n");
      end(msg, "text/plain", text.toString());
      // Added before sending for the same reason; the answer's code then sets the stored delivery
      // status.
      smsIds.add(id.toString());
      send(msg);
   }

   private final List<String> smsIds = Collections.synchronizedList(new ArrayList<String>());

   /** Sends one request of the IM queue: group changes and seen receipts. */
   public void sendMessage(Message message) {
      String to = message.getUser();
      // Call-ID, CSeq and To tag come from the queued Message, not from this client's counters.
      ByteArray msg = request("MESSAGE", to, message.getCallID(), message.getSequenceNumber(), message.getToTag());
      msg.append("X-Action: ").append(String.valueOf(message.getMsgStatus())).append("\r\n");
      if (message.getGroupId() != null && message.getGroupId().length() != 0) {
         msg.append("X-GroupID: ").append(message.getGroupId()).append("\r\n");
      }
      if (message.getGroupName() != null && message.getGroupName().length() != 0) {
         msg.append("X-GroupName: ").append(message.getGroupName()).append("\r\n");
      }
      if (message.getMembers() != null && message.getMembers().length() != 0) {
         msg.append("X-Members: ").append(message.getMembers()).append("\r\n");
      }
      msg.append("Timestamp: ").append(message.getTimeStamp()).append("\r\n");
      // Only a seen receipt carries a body, the Call-ID it acknowledges; every other action sends
      // an empty body.
      end(msg, "text/plain", message.getMsgStatus() == Message.MessageStatus.IM_SEND_SEEN ? message.getCallID() : "");
      send(msg);
   }

   /** Removes a member from a group; the own number leaves it. */
   public void removeGroupMember(String groupId, String member, String flag) {
      ByteArray msg = request("MESSAGE", groupId, newCallId(), cseq++, null);
      msg.append("X-Action: IM_GROUP_UPDATE_REMOVE\r\n");
      msg.append("X-GroupID: ").append(groupId).append("\r\n");
      msg.append("X-Members: ").append(member).append("\r\n");
      end(msg, "text/plain", flag);
      send(msg);
   }

   /** Offers a file to a peer: its name and size, and the UDP port the chunks come from. */
   public void sendFileOffer(String to, String id, String name, long size, int port) {
      ByteArray msg = request("MESSAGE", to, id, cseq++, null);
      msg.append("X-Type: file\r\n");
      msg.append("X-File-Name: ").append(name).append("\r\n");
      msg.append("X-File-Size: ").append(size).append("\r\n");
      // The peer fetches the chunks from this address, which is loopback when the switch runs on
      // this machine.
      msg.append("X-File-Address: ").append(mediaIp()).append(':').append(port).append("\r\n");
      end(msg, "text/plain", name);
      // TRUE while the offer is pending; the final answer replaces it with whether its code was
      // below 300.
      fileOffers.put(id, Boolean.TRUE);
      send(msg);
   }

   /** True once the switch or the peer refused the offer. */
   public boolean isFileOfferRefused(String id) {
      // A pending offer (TRUE) or an unknown id (null) does not count as refused.
      return Boolean.FALSE.equals(fileOffers.get(id));
   }

   private final Map<String, Boolean> fileOffers = Collections.synchronizedMap(new HashMap<String, Boolean>());
   public FileReceiverQueue fileReceiverQueue;

   /**
    * The receiver queue is made on the first offer. A malformed address drops the offer with a
    * log, and onMessage still answers the MESSAGE with 200.
    */
   private void onFileOffer(Sip sip, String from) {
      FileReceiveInfo info = new FileReceiveInfo();
      info.fileName = sip.header("X-File-Name");
      info.fileSize = sip.header("X-File-Size");
      try {
         if (fileReceiverQueue == null) {
            fileReceiverQueue = new FileReceiverQueue(this);
         }
         fileReceiverQueue.startReceiving(info, 0, parseAddress(sip.header("X-File-Address")), from, sip.callId());
      } catch (Exception e) {
         log("file offer dropped: " + e);
      }
   }

   public void clearFileReceive(String callId) {
      // Removing both entries keeps tick from reporting the id as a failed message.
      pendingMessages.remove(callId);
      pendingSince.remove(callId);
   }

   // ------------------------------------------------------------------------------------- calls

   private void sendInvite() {
      // Recording the sequence first keeps tick from sending this INVITE again on its next pass.
      sentInviteSequence = activeInviteSequence;
      remoteNumber = dialedNumber.toString();
      String id = newCallId();
      // The same Call-ID goes into both public buffers.
      callId.reset();
      callId.append(id);
      callIdBuffer.reset();
      callIdBuffer.append(id);
      // The RTP socket has to exist before sdp() reads its port.
      try {
         openRtp();
      } catch (Exception e) {
         log("no RTP socket: " + e);
      }
      ByteArray msg = request("INVITE", remoteNumber, id, cseq++, null);
      appendContact(msg);
      if (paidCall) {
         msg.append("X-Paid: 1\r\n");
      }
      end(msg, "application/sdp", sdp());
      lastInvite.reset();
      lastInvite.append(msg);
      // The sent bytes are parsed back, so a later CANCEL, ACK or BYE copies exactly the Via, From
      // and To of this INVITE.
      callInvite = Sip.parse(msg.getBytes(), msg.length);
      activeCall = callInvite;
      pendingCall = callInvite;
      setState(CallState.TRYING);
      send(msg);
      service.broadcastStatus(service.getCallStatusText(19));
   }

   private void openRtp() throws Exception {
      if (rtpSocket == null || rtpSocket.isClosed()) {
         rtpSocket = new DatagramSocket();
      }
   }

   /** The address peers send media to: loopback while the switch is on this machine. */
   private String mediaIp() {
      // Peers are given loopback when the switch address is loopback, and the local IP otherwise.
      return serverAddress != null && serverAddress.getAddress() != null
            && serverAddress.getAddress().isLoopbackAddress() ? "127.0.0.1" : localIp.toString();
   }

   private String sdp() {
      String ip = mediaIp();
      // Offers PCMU (payload 0) and telephone-event (101) on the RTP socket's port, with
      // a=sendonly while on hold; a video call (callType 1) adds VideoChannel's lines. The o=
      // session id is callCounter.
      return "v=0\r\no=- " + callCounter + " 1 IN IP4 " + ip + "\r\ns=call\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\n"
            + "m=audio " + rtpSocket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\n"
            + "a=rtpmap:101 telephone-event/8000\r\n" + (onHold ? "a=sendonly" : "a=sendrecv") + "\r\n" + (callType == 1 ? VideoChannel.sdpLines() : "");
   }

   private static InetSocketAddress sdpAddress(String body) {
      String ip = null;
      int port = 0;
      // A "c=IN IP4 " line gives the host, and "m=audio 4000 RTP/AVP 0" gives port 4000. A later
      // line of the same kind overrides an earlier one, and if either kind is missing the result
      // is null.
      for (String line : body.split("\r?\n")) {
         if (line.startsWith("c=IN IP4 ")) {
            ip = line.substring(9).trim();
         } else if (line.startsWith("m=audio ")) {
            port = Integer.parseInt(line.substring(8).split(" ")[0]);
         }
      }
      return ip == null || port == 0 ? null : new InetSocketAddress(ip, port);
   }

   private void startVoice(Sip withSdp) {
      InetSocketAddress remote = sdpAddress(withSdp.body);
      // Without the peer's address or an RTP socket no audio starts, yet the call still counts as
      // connected.
      if (remote == null || rtpSocket == null) {
         return;
      }
      audio = new AudioSession(new AudioRouter(service));
      audioControl = new VoiceEngine(rtpSocket, remote);
      audioControl.owner = this;
      audioControl.start();
   }

   private void stopVoice() {
      // Closing the RTP socket makes the next call open a fresh one in openRtp.
      if (audioControl != null) {
         audioControl.stop();
      }
      if (rtpSocket != null) {
         rtpSocket.close();
         rtpSocket = null;
      }
   }

   /** Answers the ringing incoming call. */
   public void acceptCall() {
      Sip invite = callInvite;
      // Only a call ringing here can be accepted; in any other state this does nothing.
      if (invite == null || state != CallState.INCOMING) {
         return;
      }
      try {
         openRtp();
      } catch (Exception e) {
         log("no RTP socket: " + e);
      }
      service.stopRingtone(true);
      // The 200 answers the INVITE's own transaction and carries this client's SDP; the peer's SDP
      // is in the INVITE body, which connected() starts audio from.
      ByteArray msg = response(invite, 200, "OK");
      appendContact(msg);
      end(msg, "application/sdp", sdp());
      send(msg);
      connected(invite);
   }

   private void connected(Sip withSdp) {
      // pendingCall is cleared and both clocks start, so tick broadcasts the duration from the
      // next second on.
      setState(CallState._200_OK);
      pendingCall = null;
      connectedAt = System.currentTimeMillis();
      lastDurationTick = connectedAt;
      startVoice(withSdp);
      VideoChannel.readSdp(withSdp.body);
      service.broadcastStatus(service.getCallStatusText(5));
   }

   /** Ends the call: BYE when connected, CANCEL while ringing out, a refusal while ringing here. */
   public void endCall() {
      Sip invite = callInvite;
      if (invite == null) {
         return;
      }
      // endCall and rejectCall hand over to each other by state, INCOMING to rejectCall and any
      // other state to endCall, so neither loops.
      if (state == CallState.INCOMING) {
         rejectCall();
         return;
      }
      boolean ours = outgoingCall;
      // A connected call gets a BYE in its dialog, kept in lastBye; one not yet connected gets a
      // CANCEL of its INVITE.
      if (state == CallState._200_OK) {
         ByteArray msg = inDialogRequest("BYE", invite, ours);
         end(msg, null, null);
         lastBye.reset();
         lastBye.append(msg);
         send(msg);
         finishCall(1);
      } else {
         cancelCall(invite);
         finishCall(9);
      }
   }

   /** CANCEL of the INVITE we sent. */
   public void cancelCall(Object call) {
      // Only a Sip, which is what activeCall and pendingCall hold here, can be cancelled; anything
      // else is ignored.
      if (!(call instanceof Sip)) {
         return;
      }
      Sip invite = (Sip) call;
      ByteArray msg = new ByteArray(1000);
      // The CANCEL copies the INVITE's request URI, Via, From, To, Call-ID and CSeq number so the
      // switch matches it to that INVITE.
      msg.append("CANCEL ").append(invite.requestUri).append(" SIP/2.0\r\n");
      msg.append("Via: ").append(invite.header("Via")).append("\r\n");
      msg.append("Max-Forwards: 70\r\n");
      msg.append("From: ").append(invite.header("From")).append("\r\n");
      msg.append("To: ").append(invite.header("To")).append("\r\n");
      msg.append("Call-ID: ").append(invite.callId()).append("\r\n");
      msg.append("CSeq: ").append(invite.cseqNumber()).append(" CANCEL\r\n");
      end(msg, null, null);
      send(msg);
   }

   /** Forgets the call. */
   public void resetSession() {
      // Clearing callInvite lets onInvite take the next INVITE as a new call instead of answering
      // Busy Here.
      callInvite = null;
      activeCall = null;
      pendingCall = null;
      remoteTag.reset();
      remoteContact.reset();
      remoteRecordRoute.reset();
   }

   /** Refuses the ringing incoming call (486 Busy Here); any other call is ended. */
   public void rejectCall() {
      Sip invite = callInvite;
      if (invite == null) {
         return;
      }
      if (state != CallState.INCOMING) {
         endCall();
         return;
      }
      service.stopRingtone(false);
      // The refusal goes out before finishCall clears callInvite.
      reply(invite, 486, "Busy Here");
      finishCall(9);
   }

   /** Video rides on the same dialog; nothing to prepare for the audio path. */
   public void prepareVideo() {
      // Only marks the call as video; sdp() then adds the video lines.
      callType = 1;
   }

   private ByteArray inDialogRequest(String method, Sip invite, boolean ours) {
      String host = hostName();
      ByteArray msg = new ByteArray(1000);
      // In-dialog requests go to remoteNumber at the switch rather than to the peer's Contact.
      msg.append(method).append(" sip:").append(remoteNumber).append("@").append(host).append(" SIP/2.0\r\n");
      msg.append("Via: SIP/2.0/UDP ").append(localIp).append(':').append(localPort).append(";rport;branch=z9hG4bK");
      appendParam(msg);
      msg.append("\r\n");
      msg.append("Max-Forwards: 70\r\n");
      // Our own call keeps the INVITE's From and To, adding the remote tag learned from the
      // answers. The peer's call swaps them and tags our From with localTag, the tag response()
      // gave our answers.
      if (ours) {
         msg.append("From: ").append(invite.header("From")).append("\r\n");
         String to = invite.header("To");
         msg.append("To: ").append(to).append(to.contains(";tag=") || remoteTag.isEmpty() ? "" : ";tag=" + remoteTag).append("\r\n");
      } else {
         msg.append("From: ").append(invite.header("To")).append(";tag=").append(localTag).append("\r\n");
         msg.append("To: ").append(invite.header("From")).append("\r\n");
      }
      msg.append("Call-ID: ").append(invite.callId()).append("\r\n");
      msg.append("CSeq: ").append(cseq++).append(" ").append(method).append("\r\n");
      return msg;
   }

   private void setState(CallState value) {
      state = value;
      callState = value;
   }

   /** Ends the call locally: log, screens, state. The status is a getCallStatusText code. */
   private void finishCall(int statusCode) {
      // With no call this does nothing, so a late BYE or a second end request is ignored.
      Sip invite = callInvite;
      if (invite == null) {
         return;
      }
      stopVoice();
      // An outgoing call updates the log entry already set; an incoming call gets a new one, with
      // type 1 when answered and 2 when not, and enabled marking video.
      RecordData record = currentCallLog != null && outgoingCall ? currentCallLog : new RecordData();
      record.label = remoteNumber;
      if (!outgoingCall) {
         record.timestamp = System.currentTimeMillis();
         record.callType = (short) (connectedAt == 0 ? 2 : 1);
         record.enabled = callType == 1;
      }
      // Duration in milliseconds from connect to now, or 0 for a call that never connected.
      record.duration = connectedAt == 0 ? 0 : System.currentTimeMillis() - connectedAt;
      try {
         DataHelper.getInstance(service).insertCallLog(record);
      } catch (Exception e) {
         log("call log not stored: " + e);
      }
      if (connectedAt != 0 && service.prefs.getBoolean("rate_call_enabled", true)) {
         // a connected call ended: the user is asked to rate it
         service.startActivity(new Intent(service, RateCallActivity.class).putExtra("number", remoteNumber)
               .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
      }
      // State is cleared before the final broadcast and onCallFinished, so their handlers see no
      // call in progress.
      currentCallLog = null;
      connectedAt = 0;
      onHold = false;
      heldSent = false;
      setState(null);
      resetSession();
      service.broadcastStatus(service.getCallStatusText(statusCode));
      // The number is read before outgoingCall is cleared and is handed to onCallFinished last.
      String number = remoteNumber;
      outgoingCall = false;
      service.onCallFinished(number);
   }

   // ----------------------------------------------------------------------------- incoming side

   private ByteArray response(Sip request, int code, String reason) {
      ByteArray msg = new ByteArray(1000);
      // Via, From, Call-ID and CSeq are copied from the request so the sender can match the
      // answer.
      msg.append("SIP/2.0 ").append(code).append(" ").append(reason).append("\r\n");
      msg.append("Via: ").append(request.header("Via")).append("\r\n");
      msg.append("From: ").append(request.header("From")).append("\r\n");
      String to = request.header("To");
      msg.append("To: ").append(to);
      // Every answer above 100 whose To lacks a tag gets localTag: 180, 200 and 486 carry it, 100
      // Trying does not.
      if (!to.contains(";tag=") && code > 100) {
         msg.append(";tag=").append(localTag);
      }
      msg.append("\r\n");
      msg.append("Call-ID: ").append(request.callId()).append("\r\n");
      msg.append("CSeq: ").append(request.header("CSeq")).append("\r\n");
      return msg;
   }

   /** The Contact header: this client's user at its local address and port. */
   private void appendContact(ByteArray msg) {
      msg.append("Contact: <sip:").append(username).append("@").append(localIp).append(':').append(localPort).append(">\r\n");
   }

   private void reply(Sip request, int code, String reason) {
      ByteArray msg = response(request, code, reason);
      end(msg, null, null);
      send(msg);
   }

   private void handle(Sip sip) {
      // Responses are routed by their CSeq method, requests by their method.
      if (sip.isResponse) {
         handleResponse(sip);
      } else {
         handleRequest(sip);
      }
   }

   private void handleResponse(Sip sip) {
      String method = sip.cseqMethod();
      int code = sip.code;
      if ("REGISTER".equals(method)) {
         onRegisterResponse(sip);
      } else if ("OPTIONS".equals(method)) {
         // Only a 200 to the provisioning OPTIONS is acted on; STUN answers and failures are
         // dropped.
         if (code == 200 && "provisioning".equals(sip.header("X-Request"))) {
            onProvisioning(sip.body);
         }
      } else if ("MESSAGE".equals(method)) {
         onMessageResponse(sip);
      } else if ("INVITE".equals(method)) {
         onInviteResponse(sip);
      }
   }

   private void onProvisioning(String body) {
      StunInfo info = new StunInfo();
      // The body is key=value lines. Lines without '=' and unknown keys are skipped, and keys left
      // out keep StunInfo's defaults; for example "SWITCH_PORT=5060" sets the port and "VOIP=1"
      // sets VOIP true, while any other value sets it false.
      for (String line : body.split("\r?\n")) {
         int eq = line.indexOf('=');
         if (eq < 0) {
            continue;
         }
         String key = line.substring(0, eq).trim();
         String value = line.substring(eq + 1).trim();
         if (key.equals("SWITCH_IP")) {
            info.SWITCH_IP = value;
         } else if (key.equals("SWITCH_PORT")) {
            // A port that is not a number throws; the receiver logs it and the old config stays.
            info.SWITCH_PORT = Integer.parseInt(value);
         } else if (key.equals("VOIP")) {
            info.VOIP = value.equals("1");
         } else if (key.equals("IM")) {
            info.IM = value.equals("1") && !DialerService.isSingtelUser();
         } else if (key.equals("CALLTHROUGH")) {
            info.CALLTHROUGH = value.equals("1");
         } else if (key.equals("IVR")) {
            info.IVR_EXTENSION = new ByteArray(value);
         } else if (key.equals("RATE")) {
            // RATE sets the shared rateEnabled flag, not a config field.
            rateEnabled = value.equals("1");
         } else if (key.equals("TLS")) {
            info.useTLSforSignaling = value.equals("1");
         } else if (key.equals("TCP")) {
            info.useTCPforSignaling = value.equals("1");
         }
      }
      // The new config replaces the old one whole, is saved, and then decides the switch address.
      config = info;
      domain = new ByteArray(info.SWITCH_IP);
      saveConfiguration();
      updateServerAddress();
      service.onStunResponse();
      service.onStunProcessed();
      // Waking the registrar makes it register at once with the new switch instead of after its
      // wait.
      synchronized (registerLock) {
         registerLock.notifyAll();
      }
   }

   private void onRegisterResponse(Sip sip) {
      int code = sip.code;
      if (code == 401 || code == 407) {
         // a fresh challenge (also one answering a REGISTER that crossed ours) is met again; a
         // switch that keeps challenging the answers refuses them
         String challenge = sip.header(code == 401 ? "WWW-Authenticate" : "Proxy-Authenticate");
         realm = param(challenge, "realm");
         nonce = param(challenge, "nonce");
         // Up to three re-sends per run of challenges: the first three 401/407 answers each
         // re-send, and the fourth refuses and pauses registration.
         if (++challenges <= 3) {
            sendRegistration(registerExpires);
         } else {
            refused(service.getCallStatusText(10));
         }
      } else if (code >= 200 && code < 300) {
         challenges = 0;
         // A 2xx to an unregistration (expiry 0) only marks the account as not registered.
         if (registerExpires == 0) {
            registered = false;
            registrationStates.put(username.toString(), 4);
            service.updateRegistrationImage(false);
            return;
         }
         // first is true only on the answer that turns registered from false to true. It publishes
         // the call status ("available" when empty) and, with IM, subscribes to the contacts.
         boolean first = !registered;
         registered = true;
         registrationAttempts = 0;
         registrationStates.put(username.toString(), 1);
         // X-Balance, when present, updates both balance fields and the screens.
         String credit = sip.header("X-Balance");
         if (credit.length() != 0) {
            balance = credit;
            accountBalance = credit;
            service.broadcastBalance(credit);
         }
         service.updateRegistrationImage(true);
         service.broadcastDisplayStatus(service.getCallStatusText(4));
         if (first) {
            sendStatus(DialerService.callStatus.length() == 0 ? "available" : DialerService.callStatus,
                  DialerService.callStatus.length() == 0 ? "available" : DialerService.callStatus);
            if (getConfig().IM) {
               pushContacts();
            }
         }
      } else if (code == 403) {
         // A 403 refuses at once, and no further attempts follow until registration is resumed.
         challenges = 0;
         refused(service.getCallStatusText(10));
      } else if (code >= 300) {
         // Other failures mark the account unregistered but leave the registrar running, so it
         // tries again after 10 s.
         registered = false;
         registrationStates.put(username.toString(), 4);
         service.updateRegistrationImage(false);
         service.broadcastDisplayStatus(service.getCallStatusText(3));
      }
   }

   private void refused(String text) {
      // Pausing means only resumeRegistration, refreshRegistration or register starts registering
      // again; clearing nonce makes that attempt start without Authorization.
      registered = false;
      nonce = null;
      registrationStates.put(username.toString(), 4);
      stopRegistration();
      service.updateRegistrationImage(false);
      service.broadcastDisplayStatus(text);
   }

   private static String param(String header, String name) {
      // For example, from Digest realm="r",nonce="abc" the name nonce gives abc. The value starts
      // two characters after the name (past =") and ends at the next quote, or at the end when
      // there is none; a missing name gives "".
      int at = header.indexOf(name + "=\"");
      if (at < 0) {
         return "";
      }
      int start = at + name.length() + 2;
      int end = header.indexOf('"', start);
      return end < 0 ? header.substring(start) : header.substring(start, end);
   }

   private void onMessageResponse(Sip sip) {
      // Provisional answers are ignored. The checks then run in order, command, rate, SMS, file
      // offer and chat message, and the first that matches ends the handling.
      if (sip.code < 200) {
         return;
      }
      String id = sip.callId();
      String command = sip.header("X-Command");
      if (command.length() != 0) {
         onCommandResponse(Integer.parseInt(command), sip);
         return;
      }
      if ("rate".equals(sip.header("X-Request"))) {
         if (sip.code == 200) {
            try {
               localRate = Double.parseDouble(sip.body.trim());
            } catch (NumberFormatException e) {
               // not a plain number: shown as it came
            }
            service.broadcastRate(sip.body);
         }
         return;
      }
      // remove is true only the first time, so a repeated final answer updates the SMS once:
      // status 0 for a code below 300, 1 otherwise.
      if (smsIds.remove(id)) {
         DataHelper.getInstance(service).updateSmsDeliveryStatus(id, sip.code < 300 ? 0 : 1);
         return;
      }
      if (fileOffers.containsKey(id)) {
         fileOffers.put(id, sip.code < 300);
         return;
      }
      // remove makes a repeated final answer report nothing.
      Boolean isGroup = pendingMessages.remove(id);
      pendingSince.remove(id);
      if (isGroup != null) {
         service.onMessageSent(id, sip.code < 300, isGroup);
      }
   }

   private void onCommandResponse(int command, Sip sip) {
      boolean ok = sip.code >= 200 && sip.code < 300;
      // 100 and 102 share their result callbacks; the answer to 103 (logout) gets no handling.
      if (command == 100 || command == 102) {
         if (ok) {
            service.onSmsAck();
         } else {
            service.onSignupFailed(sip.reason);
         }
      } else if (command == 101) {
         if (ok) {
            service.onSignupSuccess();
            // After pin verification the new key is read back and the nonce dropped, so the fresh
            // REGISTER answers a new challenge with that key.
            password = new ByteArray(DialerService.getUserKey());
            nonce = null;
            refreshRegistration();
         } else {
            service.onSignupFailed(sip.reason);
         }
      }
   }

   private void onInviteResponse(Sip sip) {
      Sip invite = callInvite;
      // Answers carrying another Call-ID, such as those of an older call, are ignored.
      if (invite == null || !sip.callId().equals(invite.callId())) {
         return;
      }
      int code = sip.code;
      String to = sip.header("To");
      int tag = to.indexOf(";tag=");
      // The first To tag seen is kept for the dialog; later answers do not change it.
      if (tag > 0 && remoteTag.isEmpty()) {
         remoteTag.append(to.substring(tag + 5));
      }
      if (code == 100) {
         setState(CallState.TRYING);
      } else if (code == 180) {
         setState(CallState._180_RING);
         service.broadcastStatus(service.getCallStatusText(19));
      } else if (code == 183) {
         setState(CallState._183_PROGRESS);
      } else if (code >= 200) {
         // every final answer is acknowledged, a refusal as an acceptance
         ByteArray ack = new ByteArray(1000);
         String host = hostName();
         ack.append("ACK sip:").append(remoteNumber).append("@").append(host).append(" SIP/2.0\r\n");
         ack.append("Via: ").append(invite.header("Via")).append("\r\n");
         ack.append("Max-Forwards: 70\r\n");
         ack.append("From: ").append(invite.header("From")).append("\r\n");
         ack.append("To: ").append(to).append("\r\n");
         ack.append("Call-ID: ").append(invite.callId()).append("\r\n");
         // The ACK reuses the INVITE's Via, takes the answer's To with its tag, and uses the CSeq
         // number of the answer.
         ack.append("CSeq: ").append(sip.cseqNumber()).append(" ACK\r\n");
         end(ack, null, null);
         lastAck.reset();
         lastAck.append(ack);
         send(ack);
         // A repeated 200 is acknowledged again but does not connect the call a second time.
         if (code < 300 && state != CallState._200_OK) {
            connected(sip);
         }
      }
      if (code >= 300) {
         // 487 is the answer to our own CANCEL, so it shows no error dialog.
         if (code != 487) {
            service.showCallErrorDialog(code, sip.header("Reason").length() != 0
                  ? "Reason: " + sip.header("Reason") + "\r\n" : sip.reason);
         }
         // The status code follows the SIP code: 486 or 600 give 17, 404 gives 13, 480 gives 16,
         // and any other failure gives 12.
         finishCall(code == 486 || code == 600 ? 17 : code == 404 ? 13 : code == 480 ? 16 : 12);
      }
   }

   private void handleRequest(Sip sip) {
      String method = sip.method;
      if ("MESSAGE".equals(method)) {
         onMessage(sip);
      } else if ("NOTIFY".equals(method)) {
         // NOTIFY is answered before the presence is stored.
         reply(sip, 200, "OK");
         onNotify(sip);
      } else if ("INVITE".equals(method)) {
         onInvite(sip);
      } else if ("ACK".equals(method)) {
         // the answer of an incoming call was taken
      } else if ("BYE".equals(method)) {
         reply(sip, 200, "OK");
         // A BYE for another Call-ID is answered but changes nothing.
         if (callInvite != null && sip.callId().equals(callInvite.callId())) {
            finishCall(8);
         }
      } else if ("CANCEL".equals(method)) {
         reply(sip, 200, "OK");
         Sip invite = callInvite;
         // A CANCEL ends only a call still ringing here; the INVITE then gets 487 and the call
         // finishes with status 9.
         if (invite != null && sip.callId().equals(invite.callId()) && state == CallState.INCOMING) {
            reply(invite, 487, "Request Terminated");
            service.stopRingtone(false);
            finishCall(9);
         }
      } else if ("UPDATE".equals(method)) {
         reply(sip, 200, "OK");
         onUpdate(sip);
      } else if ("INFO".equals(method)) {
         reply(sip, 200, "OK");
         // An INFO body "Balance: 12.50" sets balance to "12.50".
         if (sip.body.startsWith("Balance:")) {
            balance = sip.body.substring(8).trim();
            service.broadcastBalance(balance);
         }
      } else if ("OPTIONS".equals(method)) {
         reply(sip, 200, "OK");
      } else {
         // Any other method is answered 405.
         reply(sip, 405, "Method Not Allowed");
      }
   }

   private void onInvite(Sip sip) {
      if (callInvite != null) {
         // Another INVITE with the call's Call-ID is a re-INVITE when connected and is answered
         // with the current SDP; while ringing it is ignored.
         if (sip.callId().equals(callInvite.callId())) {
            if (state == CallState._200_OK) {
               // a re-INVITE (hold, resume) of the call
               ByteArray msg = response(sip, 200, "OK");
               end(msg, "application/sdp", sdp());
               send(msg);
            }
            return;
         }
         // A second call while one exists is turned away.
         reply(sip, 486, "Busy Here");
         return;
      }
      callInvite = sip;
      activeCall = sip;
      outgoingCall = false;
      remoteNumber = sip.fromUser();
      // A body with an m=video line makes this a video call.
      callType = sip.body.contains("m=video") ? 1 : 0;
      // callCounter becomes the o= session id of the SDP this call answers with.
      callCounter++;
      SIPProvider.sentPacketCount = 0;
      SIPProvider.receivedPacketCount = 0;
      setState(CallState.INCOMING);
      // The 180 goes out before the call screen is shown.
      reply(sip, 180, "Ringing");
      if (callType == 1) {
         service.showVideoCallScreen("incoming", remoteNumber, "" + sequenceNumber());
      } else {
         service.showCallScreen("incoming", remoteNumber);
      }
      service.broadcastStatus(service.getCallStatusText(7));
      try {
         service.startRingtone();
      } catch (Exception e) {
         // no ringtone to play: the call screen still rings
         log("no ringtone: " + e);
      }
   }

   /** Stores (or acts on) a MESSAGE, then answers it: the 200 is the sender's delivery report. */
   private void onMessage(Sip sip) {
      try {
         takeMessage(sip);
      } finally {
         // Sent in finally, so the 200 goes out even when storing the message throws.
         reply(sip, 200, "OK");
      }
   }

   private void takeMessage(Sip sip) {
      String from = sip.fromUser();
      String action = sip.header("X-Action");
      String groupId = sip.header("X-GroupID");
      DataHelper db = DataHelper.getInstance(service);
      if (action.length() != 0) {
         onGroupAction(sip, action, from, groupId, db);
         return;
      }
      if ("file".equals(sip.header("X-Type"))) {
         onFileOffer(sip, from);
         return;
      }
      long time = System.currentTimeMillis();
      try {
         // The sender's Timestamp header (millis) is used when it parses; otherwise the arrival
         // time stays.
         time = Long.parseLong(sip.header("Timestamp"));
      } catch (NumberFormatException e) {
         // the arrival time stands
      }
      Subscriber entry = new Subscriber();
      entry.name = from;
      entry.lookupKey = sip.body;
      // presenceState marks the kind: 4 for an SMS, 1 for chat.
      entry.presenceState = (short) ("sms".equals(sip.header("X-Type")) ? 4 : 1);
      entry.presenceNote = sip.callId();
      entry.status = 1;
      entry.lastOnlineTime = time;
      // A group message is stored under the group id; a one-to-one message also raises the IM
      // notification.
      if (groupId.length() != 0) {
         entry.number = groupId;
         db.insertGroupMessage(entry);
      } else {
         db.insertMessage(entry);
         service.sendImNotification(from);
      }
      // HH:mm in the device's time zone, for example 14:05.
      String shown = new SimpleDateFormat("HH:mm").format(time);
      notifyMessage(from, sip.body, groupId, shown);
   }

   private void notifyMessage(String number, String text, String groupId, String time) {
      final DialerService.NotificationTask task = service.notificationTask;
      // setData fills the service's single task, which then runs on the handler's thread; without
      // a handler nothing is shown.
      DialerService.NotificationTask.setData(task, number, text, groupId, time);
      if (service.handler != null) {
         service.handler.post(new Runnable() {
            @Override
            public void run() {
               try {
                  task.run();
               } catch (Exception e) {
                  log("notification not shown: " + e);
               }
            }
         });
      }
   }

   private void onGroupAction(Sip sip, String action, String from, String groupId, DataHelper db) {
      String me = username.toString();
      if (action.equals("IM_SEND_SEEN")) {
         // A seen receipt names the message in its body, falling back to its own Call-ID.
         String seenId = sip.body.length() != 0 ? sip.body : sip.callId();
         if (groupId.length() != 0) {
            db.markGroupMessageSeen(seenId);
         } else {
            db.markMessageSeen(seenId);
         }
         return;
      }
      String members = sip.header("X-Members");
      String name = sip.header("X-GroupName");
      if (action.equals("IM_GROUP_CREATE")) {
         // The creator flag is 1 when this user created the group.
         db.createGroup(groupId, name, members, from, from.equals(me) ? 1 : 0, "1");
         db.insertSystemMessage(sip.callId(), groupId, service.getCallStatusText(from.equals(me) ? 22 : 23));
         service.broadcastGroupMembers(groupId);
      } else if (action.equals("IM_GROUP_UPDATE_SUBJECT_CHANGE")) {
         // A subject change keeps the stored members and creator.
         db.createGroup(groupId, name, membersOf(db, groupId), "", from.equals(me) ? 1 : db.getGroupCreator(groupId), "");
         db.insertSystemMessage(sip.callId(), groupId, service.getCallStatusText(from.equals(me) ? 26 : 27));
         service.broadcastGroupMembers(groupId);
      } else if (action.equals("IM_GROUP_UPDATE_ADD")) {
         if (db.hasGroup(groupId)) {
            // The full list in X-AllMembers is preferred; X-Members is used when it is empty.
            db.updateGroupMember(groupId, sip.header("X-AllMembers").length() != 0 ? sip.header("X-AllMembers") : members);
         } else {
            db.createGroup(groupId, name, sip.header("X-AllMembers"), from, 0, "1");
         }
         db.insertSystemMessage(sip.callId(), groupId, service.getCallStatusText(from.equals(me) ? 28 : 25));
         service.broadcastGroupMembers(groupId);
      } else if (action.equals("IM_GROUP_UPDATE_REMOVE")) {
         // leaving means a member removed itself, since X-Members equals the sender. When that
         // member is this user, the group row is removed and the screens are told the group was
         // left.
         boolean leaving = members.equals(from);
         if (members.equals(me)) {
            db.removeGroupMember(groupId);
            db.insertSystemMessage(sip.callId(), groupId, service.getCallStatusText(leaving ? 24 : 29));
            service.broadcastGroupLeft(groupId);
         } else {
            db.updateGroupMember(groupId, sip.header("X-AllMembers"));
            db.insertSystemMessage(sip.callId(), groupId, service.getCallStatusText(leaving ? 31 : from.equals(me) ? 32 : 33));
            service.broadcastGroupMembers(groupId);
         }
      }
   }

   private static String membersOf(DataHelper db, String groupId) {
      String[] numbers = db.getGroupNumbers(groupId);
      // The members joined with ';', or "" when none are stored for the group.
      return numbers == null ? "" : TextUtils.join(";", numbers);
   }

   private void onNotify(Sip sip) {
      String number = sip.fromUser();
      // The first body line is the state and the second the note, so "open\r\nAt work" gives state
      // 1 with note "At work"; any first line other than open or available, in any case, gives 4.
      String[] lines = sip.body.split("\r?\n", 2);
      boolean open = lines[0].trim().equalsIgnoreCase("open") || lines[0].trim().equalsIgnoreCase("available");
      int state = open ? 1 : 4;
      String note = lines.length > 1 ? lines[1].trim() : "";
      presenceStatus.put(number, state);
      // the contacts list marks a number online through RegistrationStatus, which reads this map
      registrationStates.put(number, state);
      try {
         DataHelper db = DataHelper.getInstance(service);
         // The row is made first so the update below finds it.
         db.createSubscriber(number);
         ContentValues values = new ContentValues();
         values.put("presencestate", state);
         // An empty note is stored as a single space.
         values.put("presencenote", note.length() == 0 ? " " : note);
         // Only going offline records last_online_time.
         if (!open) {
            values.put("last_online_time", System.currentTimeMillis());
         }
         db.dbHelper.getWritableDatabase().update("subscriber", values, "number = ?", new String[]{number});
         // Both URIs are notified so the subscriber and contact lists reload.
         service.getContentResolver().notifyChange(DataHelper.SUBSCRIBER_URI, null);
         service.getContentResolver().notifyChange(DataHelper.CONTACTS_URI, null);
      } catch (Exception e) {
         log("presence not stored: " + e);
      }
   }

   private void onUpdate(Sip sip) {
      // Only an IM typing UPDATE is acted on; the broadcast names group:number in a group, or the
      // number alone.
      if ("IM".equals(sip.header("Event")) && "typing".equals(sip.header("X-Status"))) {
         String groupId = sip.header("X-GroupID");
         service.broadcastMessage("typing", groupId.length() != 0 ? groupId + ":" + sip.fromUser() : sip.fromUser());
      }
   }

   /** Runs once per receive timeout: outgoing INVITE, hold, message timeouts and the call clock. */
   private void tick() {
      // Reads the shared callState, so a requested call (INVITE) with a new activeInviteSequence
      // and a dialed number sends one INVITE.
      if (callState == CallState.INVITE && activeInviteSequence != sentInviteSequence && !dialedNumber.isEmpty()) {
         sendInvite();
      }
      if (state == CallState._200_OK && onHold != heldSent && callInvite != null) {
         // hold or resume: a re-INVITE tells the peer
         heldSent = onHold;
         ByteArray msg = inDialogRequest("INVITE", callInvite, outgoingCall);
         appendContact(msg);
         end(msg, "application/sdp", sdp());
         send(msg);
      }
      long now = System.currentTimeMillis();
      if (!pendingSince.isEmpty()) {
         List<String> late = new ArrayList<String>();
         // Iterating a synchronized map needs its lock; the late ids are collected here and
         // reported after the lock is released.
         synchronized (pendingSince) {
            for (Iterator<Map.Entry<String, Long>> it = pendingSince.entrySet().iterator(); it.hasNext(); ) {
               Map.Entry<String, Long> e = it.next();
               // A message older than 10 s without a final answer is reported as failed.
               if (now - e.getValue() > 10000) {
                  late.add(e.getKey());
                  it.remove();
               }
            }
         }
         for (String id : late) {
            Boolean isGroup = pendingMessages.remove(id);
            if (isGroup != null) {
               service.onMessageSent(id, false, isGroup);
            }
         }
      }
      // Broadcast at most once a second; for example, 125 s connected shows "02:05".
      if (state == CallState._200_OK && connectedAt != 0 && now - lastDurationTick >= 1000) {
         lastDurationTick = now;
         callDurationSeconds = (int) ((now - connectedAt) / 1000);
         service.broadcastDuration(String.format("%02d:%02d", callDurationSeconds / 60, callDurationSeconds % 60));
      }
   }

   private final class Receiver implements Runnable {
      @Override
      public void run() {
         // One 64 KiB buffer is reused, since parse copies the text out before the next receive.
         byte[] buffer = new byte[65536];
         while (running) {
            // The socket field is read on each pass, so stop() setting it to null ends the loop.
            DatagramSocket current = socket;
            if (current == null) {
               break;
            }
            try {
               DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
               current.receive(packet);
               // An unreadable request line gives null and is dropped; a malformed status code
               // throws and is logged below.
               Sip sip = Sip.parse(packet.getData(), packet.getLength());
               if (sip != null) {
                  handle(sip);
               }
            } catch (SocketTimeoutException e) {
               // time to look at the clock
            } catch (Exception e) {
               // Errors after stop, such as those from the closed socket, are not logged.
               if (running) {
                  log("receive: " + e);
               }
            }
            // tick runs after each packet and each timeout; its failures are only logged, so the
            // loop keeps going.
            try {
               tick();
            } catch (Exception e) {
               log("tick: " + e);
            }
         }
      }
   }

   private final class Registrar implements Runnable {
      @Override
      public void run() {
         while (running) {
            // Sends only when not paused, when provisioning is valid and when both username and
            // password are set.
            if (!registrationPaused && !getConfig().invalidSwitchIpAndPort() && !username.isEmpty()
                  && !password.isEmpty()) {
               sendRegistration(60);
            }
            synchronized (registerLock) {
               try {
                  // 45 s between refreshes while registered, inside the 60 s expiry, and 10 s
                  // between tries otherwise; notifyAll ends the wait early.
                  registerLock.wait(registered ? 45000 : 10000);
               } catch (InterruptedException e) {
                  // An interrupt ends the registrar.
                  return;
               }
            }
         }
      }
   }

   /** One SIP message as read off the wire. */
   static final class Sip {
      boolean isResponse;
      String method = "";
      String requestUri = "";
      int code;
      String reason = "";
      /**
       * Keys are lower-cased header names. Only the first of repeated headers is kept, so
       * header("Via") gives the topmost Via.
       */
      final Map<String, String> headers = new HashMap<String, String>();
      String body = "";

      static Sip parse(byte[] data, int length) {
         String text = new String(data, 0, length, StandardCharsets.UTF_8);
         // Head and body split at the first blank line; without one the whole text is the head and
         // the body is empty.
         int split = text.indexOf("\r\n\r\n");
         String head = split < 0 ? text : text.substring(0, split);
         Sip sip = new Sip();
         sip.body = split < 0 ? "" : text.substring(split + 4);
         String[] lines = head.split("\r\n");
         String first = lines[0];
         if (first.startsWith("SIP/2.0 ")) {
            sip.isResponse = true;
            // For example, "SIP/2.0 486 Busy Here" gives code 486 and reason "Busy Here".
            String[] parts = first.split(" ", 3);
            sip.code = Integer.parseInt(parts[1]);
            sip.reason = parts.length > 2 ? parts[2] : "";
         } else {
            String[] parts = first.split(" ");
            // A request line needs method, URI and version; with fewer parts the message is
            // rejected as null.
            if (parts.length < 3) {
               return null;
            }
            sip.method = parts[0];
            sip.requestUri = parts[1];
         }
         for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
               String name = lines[i].substring(0, colon).trim().toLowerCase();
               if (!sip.headers.containsKey(name)) {
                  sip.headers.put(name, lines[i].substring(colon + 1).trim());
               }
            }
         }
         return sip;
      }

      /**
       * Lookup ignores case and gives "" for a missing header, so callers need no null checks.
       */
      String header(String name) {
         String value = headers.get(name.toLowerCase());
         return value == null ? "" : value;
      }

      String callId() {
         return header("Call-ID");
      }

      String cseqMethod() {
         // For example, CSeq "3 INVITE" gives the method INVITE and the number "3".
         String[] parts = header("CSeq").split(" ");
         return parts.length > 1 ? parts[1] : "";
      }

      String cseqNumber() {
         return header("CSeq").split(" ")[0];
      }

      /** The user part of the From URI. */
      String fromUser() {
         // For example, From "<sip:555@host>;tag=x" gives "555"; without sip: or @ the result is
         // "".
         String from = header("From");
         int at = from.indexOf("sip:");
         int end = from.indexOf('@', at);
         return at < 0 || end < 0 ? "" : from.substring(at + 4, end);
      }
   }

   /** The audio of the current call. */
   public static final class AudioSession {
      public AudioRouter router;

      public AudioSession(AudioRouter router) {
         this.router = router;
      }

      /**
       * Turns the loudspeaker on through the router's AudioManager.
       */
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
