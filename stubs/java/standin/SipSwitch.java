/*
 * Runs a single UDP SIP endpoint on the loopback address, started lazily by the first static call,
 * whose daemon thread reads each datagram, parses it into a Msg and passes it to one synchronized
 * dispatcher that branches on the method. Registrations, digest nonces, presence and watchers,
 * groups, and the Call-ID map of relayed legs are shared maps that every handler reads and writes.
 * Responses are only forwarded when their Call-ID was recorded in legs by an earlier relayed
 * MESSAGE or INVITE, and a MESSAGE leg is dropped at its final response. Calls the switch answers
 * itself get an Echo with its own socket and thread per media stream, and their packet counts are
 * added to totals when BYE or CANCEL closes them.
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the SIP switch the dialer registers with (the real one can't be had here): a UDP
 * registrar and relay on 127.0.0.1, one per process, answering what the program's SIP client
 * sends. Provisioning (OPTIONS "X-Request: provisioning") names this switch; sign-up commands
 * (MESSAGE to "signup", X-Command 100 sends a PIN "by SMS", 101 checks it and makes it the
 * account's password); REGISTER with an MD5 digest challenge (a user with an account must give
 * its password, else 403; a user without one is let in; the 200 carries in X-Balance the balance
 * BillingApi holds for the user); SUBSCRIBE/PUBLISH presence with NOTIFY
 * to the watchers (a SUBSCRIBE to a number with no account that never registered gets 404 and no
 * NOTIFY); MESSAGE relayed to a registered user (480 when the user is not registered; SMS is taken
 * by the switch itself), group create/rename/add/remove, group messages and seen receipts fanned
 * out to the members; UPDATE (typing, wake-up) and INFO relayed, to the members with a group's
 * X-GroupID; INVITE/ACK/BYE/CANCEL relayed between registered
 * users, and a call to a number nobody registered is answered by the switch, which sends the
 * caller's RTP audio back.
 */
public final class SipSwitch implements Runnable {
   private static final String REALM = "standin";
   private static SipSwitch instance;

   private final DatagramSocket socket;
   private final int port;
   private final Random random = new Random();
   private final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
   private final Map<String, String> pins = new ConcurrentHashMap<String, String>();
   private final Map<String, InetSocketAddress> registrations = new ConcurrentHashMap<String, InetSocketAddress>();
   /** Every user that ever registered, with an account or without. */
   private final Set<String> everRegistered = ConcurrentHashMap.newKeySet();
   /** The nonces issued to each user; any of them is good. */
   private final Map<String, Set<String>> nonces = new ConcurrentHashMap<String, Set<String>>();
   private final Map<String, String[]> presence = new ConcurrentHashMap<String, String[]>();
   private final Map<String, Set<String>> watchers = new ConcurrentHashMap<String, Set<String>>();
   private final Map<String, LinkedHashSet<String>> groups = new ConcurrentHashMap<String, LinkedHashSet<String>>();
   private final Map<String, String> groupNames = new ConcurrentHashMap<String, String>();
   /** Call-ID of a relayed request or call: the two ends. */
   private final Map<String, InetSocketAddress[]> legs = new ConcurrentHashMap<String, InetSocketAddress[]>();
   private final Map<String, Echo> echoes = new ConcurrentHashMap<String, Echo>();
   private int groupCounter = 0;
   private int cseq = 1;

   private SipSwitch() throws SocketException {
      socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
      port = socket.getLocalPort();
   }

   /** Starts the switch once per process; returns its address. */
   public static synchronized InetSocketAddress start() {
      if (instance == null) {
         try {
            instance = new SipSwitch();
         } catch (SocketException e) {
            throw new IllegalStateException(e);
         }
         Thread thread = new Thread(instance, "SipSwitch");
         thread.setDaemon(true);
         thread.start();
      }
      return new InetSocketAddress("127.0.0.1", instance.port);
   }

   /** Gives a user an account with this password; REGISTER must then prove it. */
   public static void addAccount(String user, String password) {
      start();
      instance.accounts.put(user, password);
   }

   /** The PIN last "sent by SMS" to this user at sign-up, or null. */
   public static String pinOf(String user) {
      start();
      return instance.pins.get(user);
   }

   public static boolean isRegistered(String user) {
      start();
      return instance.registrations.containsKey(user);
   }

   /** Video RTP packets the switch echoed back in the calls it answered. */
   public static int echoedVideoPackets() {
      return echoed(true);
   }

   /** RTP packets the switch sent back on the calls it answered. */
   public static int echoedPackets() {
      return echoed(false);
   }

   private static int echoed(boolean video) {
      start();
      int count = video ? instance.closedVideoEchoCount : instance.closedEchoCount;
      for (Echo echo : instance.echoes.values()) {
         Echo counted = video ? echo.video : echo;
         count += counted != null ? counted.count : 0;
      }
      return count;
   }

   private volatile int closedEchoCount = 0;
   private volatile int closedVideoEchoCount = 0;

   @Override
   public void run() {
      byte[] buffer = new byte[65536];
      while (true) {
         try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            byte[] raw = new byte[packet.getLength()];
            System.arraycopy(buffer, 0, raw, 0, raw.length);
            Msg msg = Msg.parse(raw);
            if (msg != null) {
               handle(msg, (InetSocketAddress) packet.getSocketAddress());
            }
         } catch (Exception e) {
            if (socket.isClosed()) {
               return;
            }
         }
      }
   }

   private void send(String text, InetSocketAddress to) {
      send(text.getBytes(StandardCharsets.UTF_8), to);
   }

   private void send(byte[] bytes, InetSocketAddress to) {
      try {
         socket.send(new DatagramPacket(bytes, bytes.length, to));
      } catch (Exception e) {
         // the peer is gone
      }
   }

   private static String response(Msg req, int code, String reason, String extra, String contentType, String body) {
      StringBuilder b = new StringBuilder();
      b.append("SIP/2.0 ").append(code).append(' ').append(reason).append("\r\n");
      b.append("Via: ").append(req.header("Via")).append("\r\n");
      b.append("From: ").append(req.header("From")).append("\r\n");
      String to = req.header("To");
      b.append("To: ").append(to).append(to.contains(";tag=") || code == 100 ? "" : ";tag=sw" + Math.abs(req.callId().hashCode())).append("\r\n");
      b.append("Call-ID: ").append(req.callId()).append("\r\n");
      b.append("CSeq: ").append(req.header("CSeq")).append("\r\n");
      b.append("Server: standin\r\n");
      return tail(b, extra, contentType, body);
   }

   /** The extra headers, Content-Type (when given), Content-Length and the body. */
   private static String tail(StringBuilder b, String extra, String contentType, String body) {
      if (extra != null) {
         b.append(extra);
      }
      byte[] payload = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
      if (contentType != null) {
         b.append("Content-Type: ").append(contentType).append("\r\n");
      }
      b.append("Content-Length: ").append(payload.length).append("\r\n\r\n");
      if (body != null) {
         b.append(body);
      }
      return b.toString();
   }

   private void reply(Msg req, InetSocketAddress to, int code, String reason) {
      send(response(req, code, reason, null, null, null), to);
   }

   /** A request the switch makes itself, on behalf of {@code from}. */
   private String request(String method, String from, String to, String callId, String extra, String body) {
      String host = "127.0.0.1";
      StringBuilder b = new StringBuilder();
      b.append(method).append(" sip:").append(to).append('@').append(host).append(" SIP/2.0\r\n");
      b.append("Via: SIP/2.0/UDP ").append(host).append(':').append(port).append(";branch=z9hG4bKsw").append(random.nextInt(1 << 30)).append("\r\n");
      b.append("Max-Forwards: 70\r\n");
      b.append("From: <sip:").append(from).append('@').append(host).append(">;tag=sw").append(random.nextInt(1 << 30)).append("\r\n");
      b.append("To: <sip:").append(to).append('@').append(host).append(">\r\n");
      b.append("Call-ID: ").append(callId).append("\r\n");
      synchronized (this) {
         b.append("CSeq: ").append(cseq++).append(' ').append(method).append("\r\n");
      }
      return tail(b, extra, "text/plain", body);
   }

   private synchronized void handle(Msg msg, InetSocketAddress source) {
      if (msg.isResponse) {
         InetSocketAddress[] ends = legs.get(msg.callId());
         if (ends != null) {
            send(msg.raw, source.equals(ends[0]) ? ends[1] : ends[0]);
            if (msg.code >= 200 && "MESSAGE".equals(msg.cseqMethod())) {
               legs.remove(msg.callId());
            }
         }
         return;
      }
      String method = msg.method;
      String from = msg.fromUser();
      String to = msg.uriUser();
      if (method.equals("OPTIONS")) {
         options(msg, source);
      } else if (method.equals("REGISTER")) {
         register(msg, source, from);
      } else if (method.equals("SUBSCRIBE")) {
         if (!accounts.containsKey(to) && !everRegistered.contains(to)) {
            // no such user: no subscription and no NOTIFY
            reply(msg, source, 404, "Not Found");
            return;
         }
         reply(msg, source, 200, "OK");
         Set<String> set = watchers.get(to);
         if (set == null) {
            set = new LinkedHashSet<String>();
            watchers.put(to, set);
         }
         if ("0".equals(msg.header("Expires"))) {
            set.remove(from);
         } else {
            set.add(from);
            notifyWatcher(from, to);
         }
      } else if (method.equals("PUBLISH")) {
         reply(msg, source, 200, "OK");
         if ("0".equals(msg.header("Expires"))) {
            presence.put(from, new String[]{"closed", ""});
         } else {
            String[] lines = msg.body.split("\r?\n", 2);
            presence.put(from, new String[]{lines[0].trim(), lines.length > 1 ? lines[1].trim() : ""});
         }
         notifyWatchers(from);
      } else if (method.equals("MESSAGE")) {
         message(msg, source, from, to);
      } else if (method.equals("INVITE")) {
         invite(msg, source, from, to);
      } else {
         inDialog(msg, source, to);
      }
   }

   private void options(Msg msg, InetSocketAddress source) {
      String kind = msg.header("X-Request");
      if (kind.equals("provisioning")) {
         String body = "SWITCH_IP=127.0.0.1\r\nSWITCH_PORT=" + port + "\r\nVOIP=1\r\nIM=1\r\nCALLTHROUGH="
               + (Boolean.getBoolean("switch.callthrough") ? 1 : 0) + "\r\nIVR=1000\r\nRATE=1\r\n";
         send(response(msg, 200, "OK", "X-Request: provisioning\r\n", "text/plain", body), source);
      } else if (kind.equals("stun")) {
         send(response(msg, 200, "OK", "X-Request: stun\r\nX-Mapped-Address: " + source.getHostString() + ":" + source.getPort() + "\r\n",
               null, null), source);
      } else {
         reply(msg, source, 200, "OK");
      }
   }

   private void register(Msg msg, InetSocketAddress source, String user) {
      String auth = msg.header("Authorization");
      Set<String> issued = nonces.get(user);
      String nonce = param(auth, "nonce");
      if (auth.length() == 0 || issued == null || !issued.contains(nonce)) {
         nonce = Integer.toHexString(random.nextInt()) + Long.toHexString(System.nanoTime());
         if (issued == null) {
            issued = new LinkedHashSet<String>();
            nonces.put(user, issued);
         }
         issued.add(nonce);
         send(response(msg, 401, "Unauthorized", "WWW-Authenticate: Digest realm=\"" + REALM + "\",nonce=\"" + nonce
               + "\",algorithm=MD5\r\n", null, null), source);
         return;
      }
      String password = accounts.get(user);
      if (password != null) {
         String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + nonce + ":"
               + md5("REGISTER:" + param(auth, "uri")));
         if (!expected.equals(param(auth, "response"))) {
            send(response(msg, 403, "Forbidden", "Reason: SIP;cause=403;text=\"Wrong password\"\r\n", null, null), source);
            return;
         }
      }
      String expires = msg.header("Expires");
      if ("0".equals(expires)) {
         registrations.remove(user);
         send(response(msg, 200, "OK", "Expires: 0\r\n", null, null), source);
      } else {
         boolean fresh = !source.equals(registrations.get(user));
         registrations.put(user, source);
         everRegistered.add(user);
         // the balance the billing stand-in holds for the user, none for a user it does not know
         BillingApi.Account billed = BillingApi.account(user);
         send(response(msg, 200, "OK", "Expires: " + (expires.length() == 0 ? "60" : expires) + "\r\n"
               + (billed == null ? "" : "X-Balance: " + billed.balance.setScale(2, java.math.RoundingMode.HALF_UP).toPlainString() + "\r\n"),
               null, null), source);
         if (!fresh) {
            return;
         }
      }
      notifyWatchers(user);
   }

   private void notifyWatchers(String user) {
      Set<String> set = watchers.get(user);
      if (set != null) {
         for (String watcher : new ArrayList<String>(set)) {
            notifyWatcher(watcher, user);
         }
      }
   }

   private void notifyWatcher(String watcher, String user) {
      InetSocketAddress at = registrations.get(watcher);
      if (at == null) {
         return;
      }
      String[] state = presence.get(user);
      boolean open = registrations.containsKey(user) && (state == null || !state[0].equalsIgnoreCase("offline")
            && !state[0].equalsIgnoreCase("closed"));
      String body = (open ? "open" : "closed") + "\r\n" + (open && state != null ? state[1] : "");
      send(request("NOTIFY", user, watcher, "n" + random.nextInt(1 << 30), "Event: presence\r\nSubscription-State: active\r\n", body), at);
   }

   private void message(Msg msg, InetSocketAddress source, String from, String to) {
      if (to.equals("signup")) {
         signup(msg, source, from);
         return;
      }
      if (to.equals("rate")) {
         send(response(msg, 200, "OK", "X-Request: rate\r\n", "text/plain", "0.02"), source);
         return;
      }
      String action = msg.header("X-Action");
      if (action.length() != 0 && !action.equals("IM_SEND_SEEN")) {
         reply(msg, source, 200, "OK");
         group(msg, from, action);
         return;
      }
      String groupId = msg.header("X-GroupID");
      if (groupId.length() != 0) {
         reply(msg, source, 200, "OK");
         Set<String> members = groups.get(groupId);
         if (members != null) {
            for (String member : members) {
               InetSocketAddress at = registrations.get(member);
               if (at != null && !member.equals(from)) {
                  send(msg.raw, at);
               }
            }
         }
         return;
      }
      InetSocketAddress at = registrations.get(to);
      if (at == null) {
         if ("sms".equals(msg.header("X-Type"))) {
            reply(msg, source, 200, "OK");
         } else {
            reply(msg, source, 480, "Temporarily Unavailable");
         }
         return;
      }
      legs.put(msg.callId(), new InetSocketAddress[]{source, at});
      send(msg.raw, at);
   }

   private void signup(Msg msg, InetSocketAddress source, String user) {
      String command = msg.header("X-Command");
      String extra = "X-Command: " + command + "\r\n";
      if (command.equals("100") || command.equals("102")) {
         String pin = String.valueOf(1000 + random.nextInt(9000));
         pins.put(user, pin);
         send(response(msg, 200, "OK", extra, null, null), source);
      } else if (command.equals("101")) {
         String pin = pins.get(user);
         if (pin != null && pin.equals(msg.body.trim())) {
            accounts.put(user, pin);
            send(response(msg, 200, "OK", extra, null, null), source);
         } else {
            send(response(msg, 403, "Invalid PIN", extra, null, null), source);
         }
      } else {
         registrations.remove(user);
         send(response(msg, 200, "OK", extra, null, null), source);
      }
   }

   private void group(Msg msg, String from, String action) {
      String groupId = msg.header("X-GroupID");
      String members = msg.header("X-Members");
      LinkedHashSet<String> set;
      List<String> tell = new ArrayList<String>();
      if (action.equals("IM_GROUP_CREATE")) {
         groupId = "g" + (++groupCounter) + Integer.toHexString(random.nextInt(1 << 16));
         set = new LinkedHashSet<String>();
         set.add(from);
         for (String m : members.split(";")) {
            if (m.length() != 0) {
               set.add(m);
            }
         }
         groups.put(groupId, set);
         groupNames.put(groupId, msg.header("X-GroupName"));
         tell.addAll(set);
      } else {
         set = groups.get(groupId);
         if (set == null) {
            return;
         }
         tell.addAll(set);
         if (action.equals("IM_GROUP_UPDATE_SUBJECT_CHANGE")) {
            groupNames.put(groupId, msg.header("X-GroupName"));
         } else if (action.equals("IM_GROUP_UPDATE_ADD")) {
            for (String m : members.split(";")) {
               if (m.length() != 0 && set.add(m)) {
                  tell.add(m);
               }
            }
         } else if (action.equals("IM_GROUP_UPDATE_REMOVE")) {
            set.remove(members);
         }
      }
      StringBuilder all = new StringBuilder();
      for (String m : set) {
         all.append(all.length() == 0 ? "" : ";").append(m);
      }
      String extra = "X-Action: " + action + "\r\nX-GroupID: " + groupId + "\r\nX-GroupName: " + groupNames.get(groupId)
            + "\r\nX-Members: " + (action.equals("IM_GROUP_CREATE") ? all : members) + "\r\nX-AllMembers: " + all + "\r\n";
      for (String member : tell) {
         InetSocketAddress at = registrations.get(member);
         if (at != null) {
            send(request("MESSAGE", from, member, "grp" + random.nextInt(1 << 30), extra, ""), at);
         }
      }
   }

   private void invite(Msg msg, InetSocketAddress source, String from, String to) {
      if (legs.containsKey(msg.callId()) || echoes.containsKey(msg.callId())) {
         if (msg.header("To").contains(";tag=")) {
            // a re-INVITE within the call (hold, resume)
            inDialog(msg, source, to);
         }
         return;
      }
      InetSocketAddress at = registrations.get(to);
      if (at != null && !to.equals(from)) {
         legs.put(msg.callId(), new InetSocketAddress[]{source, at});
         send(msg.raw, at);
         return;
      }
      // nobody registered under this number: the switch answers and echoes the audio
      try {
         Echo echo = new Echo(msg);
         echoes.put(msg.callId(), echo);
         send(response(msg, 100, "Trying", null, null, null), source);
         send(response(msg, 180, "Ringing", null, null, null), source);
         String sdp = "v=0\r\no=standin 1 1 IN IP4 127.0.0.1\r\ns=echo\r\nc=IN IP4 127.0.0.1\r\nt=0 0\r\nm=audio "
               + echo.socket.getLocalPort() + " RTP/AVP 0 101\r\na=rtpmap:0 PCMU/8000\r\na=rtpmap:101 telephone-event/8000\r\n";
         if (msg.body.contains("m=video ")) {
            // the video is echoed too, in the offer's first codec
            echo.video = new Echo(msg);
            String pt = msg.body.substring(msg.body.indexOf("m=video ")).split("\r?\n")[0].split(" ")[3];
            int map = msg.body.indexOf("a=rtpmap:" + pt + " ");
            sdp += "m=video " + echo.video.socket.getLocalPort() + " RTP/AVP " + pt + "\r\n"
                  + (map < 0 ? "" : msg.body.substring(map).split("\r?\n")[0] + "\r\n");
         }
         send(response(msg, 200, "OK", "Contact: <sip:" + to + "@127.0.0.1:" + port + ">\r\n", "application/sdp", sdp), source);
      } catch (SocketException e) {
         reply(msg, source, 503, "Service Unavailable");
      }
   }

   private void inDialog(Msg msg, InetSocketAddress source, String to) {
      String method = msg.method;
      InetSocketAddress[] ends = legs.get(msg.callId());
      if (ends != null) {
         send(msg.raw, source.equals(ends[0]) ? ends[1] : ends[0]);
         return;
      }
      Echo echo = echoes.get(msg.callId());
      if (echo != null) {
         if (method.equals("ACK")) {
            return;
         }
         reply(msg, source, 200, "OK");
         if (method.equals("CANCEL")) {
            send(response(echo.invite, 487, "Request Terminated", null, null, null), source);
         }
         if (method.equals("BYE") || method.equals("CANCEL")) {
            echoes.remove(msg.callId());
            closedEchoCount += echo.count;
            if (echo.video != null) {
               closedVideoEchoCount += echo.video.count;
               echo.video.close();
            }
            echo.close();
         }
         return;
      }
      if (method.equals("ACK")) {
         return;
      }
      reply(msg, source, 200, "OK");
      if (method.equals("UPDATE") || method.equals("INFO")) {
         Set<String> members = groups.get(msg.header("X-GroupID"));
         if (members != null) {
            for (String member : members) {
               InetSocketAddress at = registrations.get(member);
               if (at != null && !member.equals(msg.fromUser())) {
                  send(msg.raw, at);
               }
            }
            return;
         }
         InetSocketAddress at = registrations.get(to);
         if (at != null) {
            send(msg.raw, at);
         }
      }
   }

   private static String param(String header, String name) {
      int at = header.indexOf(name + "=\"");
      if (at < 0) {
         return "";
      }
      int start = at + name.length() + 2;
      int end = header.indexOf('"', start);
      return end < 0 ? header.substring(start) : header.substring(start, end);
   }

   static String md5(String text) {
      try {
         byte[] hash = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
         StringBuilder hex = new StringBuilder();
         for (byte b : hash) {
            hex.append(String.format("%02x", b & 0xff));
         }
         return hex.toString();
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   /** The RTP end of a call the switch answered: every packet goes back where it came from. */
   private static final class Echo implements Runnable {
      final Msg invite;
      final DatagramSocket socket;
      Echo video;
      volatile int count = 0;

      Echo(Msg invite) throws SocketException {
         this.invite = invite;
         socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
         Thread thread = new Thread(this, "SipSwitch-echo");
         thread.setDaemon(true);
         thread.start();
      }

      @Override
      public void run() {
         byte[] buffer = new byte[2048];
         while (!socket.isClosed()) {
            try {
               DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
               socket.receive(packet);
               socket.send(new DatagramPacket(buffer, packet.getLength(), packet.getSocketAddress()));
               count++;
            } catch (Exception e) {
               return;
            }
         }
      }

      void close() {
         socket.close();
      }
   }

   /** One SIP message, headers by lower-case name (first of each). */
   private static final class Msg {
      byte[] raw;
      boolean isResponse;
      String method = "";
      String uri = "";
      int code;
      final Map<String, String> headers = new HashMap<String, String>();
      String body = "";

      static Msg parse(byte[] raw) {
         String text = new String(raw, StandardCharsets.UTF_8);
         int split = text.indexOf("\r\n\r\n");
         String head = split < 0 ? text : text.substring(0, split);
         Msg msg = new Msg();
         msg.raw = raw;
         msg.body = split < 0 ? "" : text.substring(split + 4);
         String[] lines = head.split("\r\n");
         String[] first = lines[0].split(" ");
         if (first.length < 2) {
            return null;
         }
         if (first[0].startsWith("SIP/2.0")) {
            msg.isResponse = true;
            msg.code = Integer.parseInt(first[1]);
         } else {
            msg.method = first[0];
            msg.uri = first[1];
         }
         for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0) {
               String name = lines[i].substring(0, colon).trim().toLowerCase();
               if (!msg.headers.containsKey(name)) {
                  msg.headers.put(name, lines[i].substring(colon + 1).trim());
               }
            }
         }
         return msg;
      }

      String header(String name) {
         String value = headers.get(name.toLowerCase());
         return value == null ? "" : value;
      }

      String callId() {
         return header("Call-ID");
      }

      String cseqMethod() {
         String[] parts = header("CSeq").split(" ");
         return parts.length > 1 ? parts[1] : "";
      }

      String fromUser() {
         return user(header("From"));
      }

      String uriUser() {
         return user(uri);
      }

      private static String user(String text) {
         int at = text.indexOf("sip:");
         int end = text.indexOf('@', at);
         return at < 0 || end < 0 ? "" : text.substring(at + 4, end);
      }
   }
}
