package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.math.BigDecimal;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the account, package, history, share and payment endpoints of the billing API, with the
 * accounts, balances, packages and history rows held in memory. Requests are signed as the clients sign them:
 * a first request with an empty nonce gets "status=110,nonce=N", the second must carry N and
 * password = md5hex(N + user + pin). Billing is not rebuilt: vouchers, PayPal and web payments, payment tokens
 * and carrier billing are answered refused or unpaid; only moves of balance that is already there (credit and
 * package shares) are carried out.
 */
public final class BillingApi {

   /** One account of the service. */
   public static final class Account {
      public final String user;
      public final String pin;
      public BigDecimal balance;
      public String parent = "";
      public boolean singtel;
      public boolean autoRenew;
      public final List<Subscription> subscriptions = new ArrayList<>();
      /** "title,package_id,value,description,currency,period,time" rows of package purchases. */
      public final List<Row> packageRows = new ArrayList<>();
      /** "description,time" rows of credit recharges. */
      public final List<Row> rechargeRows = new ArrayList<>();
      /** "remarks,time,To|From number" rows of credit shares. */
      public final List<Row> creditShareRows = new ArrayList<>();
      /** "label,source,destination,time,remarks" rows of package shares. */
      public final List<Row> packageShareRows = new ArrayList<>();
      /** "number;date;time;duration;charge;status" rows of outgoing calls, as the switch rated them. */
      public final List<Row> callRows = new ArrayList<>();
      /** "time,number,text" rows of outgoing SMS. */
      public final List<Row> smsRows = new ArrayList<>();
      final Set<String> nonces = ConcurrentHashMap.newKeySet();

      Account(String user, String pin, BigDecimal balance) {
         this.user = user;
         this.pin = pin;
         this.balance = balance;
      }
   }

   public static final class Row {
      public final long time;
      public final String text;

      public Row(long time, String text) {
         this.time = time;
         this.text = text;
      }
   }

   public static final class Subscription {
      public final Package pack;
      public final long start;
      public final long end;

      Subscription(Package pack, long start) {
         this.pack = pack;
         this.start = start;
         this.end = start + pack.periodDays * DAY;
      }
   }

   /** A package on sale: its value is taken in US $ from the balance when it is shared. */
   public static final class Package {
      public final String id, name, groupId, groupName, subtitle, value, type, minutes;
      public final int periodDays;
      /** Sold through the Singtel bill (OTP) as well. */
      public final boolean carrierBilled;

      Package(String id, String name, String groupId, String groupName, String subtitle, String value, int periodDays,
              String type, String minutes, boolean carrierBilled) {
         this.id = id;
         this.name = name;
         this.groupId = groupId;
         this.groupName = groupName;
         this.subtitle = subtitle;
         this.value = value;
         this.periodDays = periodDays;
         this.type = type;
         this.minutes = minutes;
         this.carrierBilled = carrierBilled;
      }
   }

   static final long DAY = 24L * 3600 * 1000;
   static final Map<String, Account> accounts = new ConcurrentHashMap<>();
   static final Map<String, Package> packages = new LinkedHashMap<>();
   static final String[] creditAmounts = {"5", "10", "20"};
   /** The payment gateway the purchase screens are told to use: "pro" (PayPal) or "express" (web checkout). */
   public static volatile String gatewayType = "pro";
   /** Every voucher (card) number tried, refused or not. */
   public static final List<String> vouchersTried = new java.util.concurrent.CopyOnWriteArrayList<>();
   /** The package id of every carrier-billing purchase asked for, refused or not. */
   public static final List<String> carrierBillingTried = new java.util.concurrent.CopyOnWriteArrayList<>();
   private static final SecureRandom random = new SecureRandom();

   static {
      addPackage(new Package("101", "Asia 100", "1", "Asia", "100 minutes to Asia", "4.99", 30, "2", "100", true));
      addPackage(new Package("102", "Asia Unlimited", "1", "Asia", "Unlimited calls to Asia", "14.99", 30, "3", "", false));
      addPackage(new Package("201", "Europe 60", "2", "Europe", "60 minutes to Europe", "2.99", 7, "2", "60", true));
   }

   private BillingApi() {
   }

   private static void addPackage(Package p) {
      packages.put(p.id, p);
   }

   /** Adds an account (or replaces one under the same number); balance in US $, e.g. "10.00". */
   public static synchronized Account addAccount(String user, String pin, String balance) {
      Account a = new Account(digits(user), pin, new BigDecimal(balance));
      // the opening balance is the account's first recharge
      long now = System.currentTimeMillis();
      a.rechargeRows.add(new Row(now, "Opening balance US $ " + balance + "," + now));
      accounts.put(a.user, a);
      return a;
   }

   /** Seeds a subscription to a package of the catalogue (e.g. "101"), starting now; nothing is charged. */
   public static synchronized void addSubscription(String user, String packageId) {
      account(user).subscriptions.add(new Subscription(packages.get(packageId), System.currentTimeMillis()));
   }

   public static Account account(String user) {
      return user == null ? null : accounts.get(digits(user));
   }

   static void register() {
      HttpApiServer.handle("/api/packageApi.jsp", BillingApi::packageApi);
      HttpApiServer.handle("/api/isAllowedToRecharge.jsp", BillingApi::allowedToRecharge);
      HttpApiServer.handle("/api/rechargeByAPI.jsp", BillingApi::rechargeApi);
      HttpApiServer.handle("/api/addFundAPI.jsp", BillingApi::addFund);
      HttpApiServer.handle("/api/parentChangeAPI.jsp", BillingApi::parentChange);
      HttpApiServer.handle("/api/packageHistoryAPI.jsp", ex -> history(ex, "packages"));
      HttpApiServer.handle("/api/packageShareHistoryAPI.jsp", ex -> history(ex, "packageShares"));
      HttpApiServer.handle("/api/creditShareHistoryAPI.jsp", ex -> history(ex, "creditShares"));
      HttpApiServer.handle("/api/rechargeHistoryAPI.jsp", ex -> history(ex, "recharges"));
      HttpApiServer.handle("/api/callHistoryApi.jsp", ex -> history(ex, "calls"));
      HttpApiServer.handle("/api/smsHistoryAPI.jsp", ex -> history(ex, "sms"));
      HttpApiServer.handle("/api/payWithECMobile.jsp", BillingApi::webPayment);
      HttpApiServer.handle("/api/singtelAPI.jsp", BillingApi::singtel);
   }

   // ---- signing ----

   public static String md5Hex(String nonce, String user, String pin) {
      return SipSwitch.md5(nonce + user + pin);
   }

   static String digits(String s) {
      return s == null ? "" : s.replaceAll("[^0-9]", "");
   }

   /**
    * The account of a signed second request, or null after answering: a first request (no or empty nonce) gets a
    * fresh nonce, "status=110" + sep + "nonce=N"; an unknown user 109, a wrong password 108, an unknown nonce 106.
    */
   static Account signed(HttpExchange ex, Map<String, String> f, String sep) throws IOException {
      Account a = account(f.get("user"));
      if (a == null || !a.user.equals(f.get("user"))) {
         HttpApiServer.reply(ex, "errorCode=109");
         return null;
      }
      String nonce = f.get("nonce");
      String password = f.get("password");
      if (nonce == null || nonce.isEmpty()) {
         if (password != null && !password.equals(md5Hex("", a.user, a.pin))) {
            HttpApiServer.reply(ex, "errorCode=108");
            return null;
         }
         String n = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
         a.nonces.add(n);
         HttpApiServer.reply(ex, "status=110" + sep + "nonce=" + n);
         return null;
      }
      if (!a.nonces.remove(nonce)) {
         HttpApiServer.reply(ex, "errorCode=106");
         return null;
      }
      if (password == null || !password.equals(md5Hex(nonce, a.user, a.pin))) {
         HttpApiServer.reply(ex, "errorCode=108");
         return null;
      }
      return a;
   }

   // ---- packages ----

   static String packageRecord(Package p) {
      return "package_id=" + p.id + ";package_name=" + p.name + ";package_value=" + p.value + ";currency=$"
            + ";group_id=" + p.groupId + ";group_name=" + p.groupName + ";subtitle=" + p.subtitle
            + ";package_period=" + p.periodDays + ";package_type=" + p.type + ";thumbnail=";
   }

   static String subscriptionRecord(Subscription s) {
      long now = System.currentTimeMillis();
      long daysLeft = Math.max(0, (s.end - now + DAY - 1) / DAY);
      // Usage is not tracked here: unused_minutes always equals the package's minutes and
      // unused_balance is always 0, whatever calls the account has made.
      return packageRecord(s.pack) + ";package_activation_time=" + s.start + ";package_deactivation_time=" + s.end
            + ";valid_till=" + daysLeft + ";available_minutes=" + s.pack.minutes + ";unused_minutes="
            + s.pack.minutes + ";unused_balance=0";
   }

   private static void packageApi(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      Account a = signed(ex, f, ",");
      if (a == null) {
         return;
      }
      String type = String.valueOf(f.get("type"));
      StringBuilder out = new StringBuilder();
      synchronized (BillingApi.class) {
         switch (type) {
            case "getAvailablePackages":
            case "getAvailablePackagesByGroupID": {
               String shareWith = f.get("sharedWithClient");
               if (shareWith != null && !shareWith.isEmpty() && account(shareWith) == null) {
                  // the recipient is not a user of the service
                  HttpApiServer.reply(ex, "errorCode=137");
                  return;
               }
               out.append("errorCode=0");
               for (Package p : packages.values()) {
                  if (type.equals("getAvailablePackages") || p.groupId.equals(f.get("groupID"))) {
                     out.append("<br/>").append(packageRecord(p));
                  }
               }
               break;
            }
            case "getPackageGroups": {
               out.append("errorCode=0");
               Set<String> seen = new java.util.LinkedHashSet<>();
               for (Package p : packages.values()) {
                  if (seen.add(p.groupId)) {
                     out.append("<br/>").append(p.groupName).append('=').append(p.groupId);
                  }
               }
               break;
            }
            case "getSubscribedPackages": {
               out.append("errorCode=0");
               long now = System.currentTimeMillis();
               for (Subscription s : a.subscriptions) {
                  if (s.end > now) {
                     out.append("<br/>").append(subscriptionRecord(s));
                  }
               }
               break;
            }
            case "subscribePackageID":
            case "subscribePackage":
               out.append(subscribe(a, f.get("packageID"), f.get("sharedWithClient"), f.get("description")));
               break;
            case "updateAutoRenewStatus":
               a.autoRenew = "1".equals(f.get("autorenew"));
               out.append("errorCode=0");
               break;
            case "getPaymentGatewayType":
               // PayPal (pro) unless set otherwise, no tax
               out.append("errorCode=0<br/>gatewayType=" + gatewayType + ",taxType=1,taxAmount=0");
               break;
            default:
               out.append("errorCode=114<br/>unknown request type");
         }
      }
      HttpApiServer.reply(ex, out.toString());
   }

   /**
    * A package paid from the balance that is already there, for the account itself or, with shareWith, for
    * another user.
    */
   public static synchronized String subscribe(Account a, String packageId, String shareWith, String description) {
      Package p = packageId == null ? null : packages.get(packageId);
      if (p == null) {
         return "errorCode=114<br/>No such package";
      }
      Account to = a;
      if (shareWith != null && !shareWith.isEmpty()) {
         to = account(shareWith);
         if (to == null) {
            return "errorCode=137<br/>" + digits(shareWith) + " is not a user";
         }
         if (to == a) {
            return "errorCode=114<br/>A package cannot be shared with yourself";
         }
      }
      BigDecimal price = new BigDecimal(p.value);
      if (a.balance.compareTo(price) < 0) {
         return "errorCode=120<br/>Insufficient balance";
      }
      long now = System.currentTimeMillis();
      a.balance = a.balance.subtract(price);
      to.subscriptions.add(new Subscription(p, now));
      String row = p.name + "," + p.id + "," + p.value + "," + p.subtitle + ",$," + p.periodDays + "," + now;
      a.packageRows.add(new Row(now, row));
      if (to != a) {
         String remarks = description == null ? "" : description;
         Row share = new Row(now, p.name + "," + a.user + "," + to.user + "," + now + "," + remarks);
         a.packageShareRows.add(share);
         to.packageShareRows.add(share);
      }
      return "errorCode=0<br/>" + p.name + " is active for " + to.user;
   }

   private static void allowedToRecharge(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      if (signed(ex, f, ",") == null) {
         return;
      }
      // anyone may go on to pay; the payment itself is answered unpaid
      String amount = f.get("amount");
      boolean ok = amount != null && amount.matches("[0-9]+(\\.[0-9]+)?") && new BigDecimal(amount).signum() > 0;
      HttpApiServer.reply(ex, ok ? "errorCode=0" : "errorCode=114");
   }

   // ---- recharge, voucher, payment client ----

   private static void rechargeApi(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      if (f.containsKey("CustomerID")) {
         // a PayPal payment id the client reports: no payment is ever taken here, so none is known
         HttpApiServer.reply(ex, "errorCode=130");
         return;
      }
      if ("getPossibleAmount".equals(f.get("paymentType"))) {
         Account a = account(f.get("user"));
         if (a == null || !md5Hex("", a.user, a.pin).equals(f.get("password"))) {
            HttpApiServer.reply(ex, "errorCode=108");
            return;
         }
         StringBuilder out = new StringBuilder("errorCode=0");
         for (String amount : creditAmounts) {
            out.append("<br/>amount=").append(amount);
         }
         HttpApiServer.reply(ex, out.toString());
         return;
      }
      Account a = signed(ex, f, ",");
      if (a == null) {
         return;
      }
      String type = String.valueOf(f.get("type"));
      switch (type) {
         case "recharge":
            if (isEmpty(f.get("cardNo")) && isEmpty(f.get("pinNo"))) {
               HttpApiServer.reply(ex, "errorCode=105");
            } else {
               vouchersTried.add(isEmpty(f.get("cardNo")) ? f.get("pinNo") : f.get("cardNo"));
               // no voucher or recharge PIN is ever issued here
               HttpApiServer.reply(ex, "errorCode=119,message=The voucher number is invalid");
            }
            break;
         case "balanceTransfer":
            HttpApiServer.reply(ex, transfer(a, f.get("pinNoToRecharge"), f.get("transferAmount")));
            break;
         case "token":
            // no payment gateway: no client token is given
            HttpApiServer.reply(ex, "errorCode=201<br/>message=Payment gateway unavailable");
            break;
         case "payment":
            HttpApiServer.reply(ex, "201<br/>message=Payment unsuccessful");
            break;
         default:
            HttpApiServer.reply(ex, "errorCode=114");
      }
   }

   private static boolean isEmpty(String s) {
      return s == null || s.trim().isEmpty();
   }

   private static void addFund(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      Account a = signed(ex, f, ",");
      if (a == null) {
         return;
      }
      if (!"balanceTransfer".equals(f.get("type"))) {
         HttpApiServer.reply(ex, "errorCode=114");
         return;
      }
      HttpApiServer.reply(ex, transfer(a, f.get("pinNoToRecharge"), f.get("transferAmount")));
   }

   /** Moves amount US $ of a's balance to the user to; 118 when done. */
   public static synchronized String transfer(Account a, String to, String amount) {
      if (isEmpty(to) || isEmpty(amount)) {
         return "errorCode=105";
      }
      Account b = account(to);
      if (b == null || b == a) {
         return "errorCode=109";
      }
      BigDecimal value;
      try {
         value = new BigDecimal(amount.trim());
      } catch (NumberFormatException e) {
         return "errorCode=114";
      }
      if (value.signum() <= 0) {
         return "errorCode=114";
      }
      if (a.balance.compareTo(value) < 0) {
         return "errorCode=120";
      }
      long now = System.currentTimeMillis();
      a.balance = a.balance.subtract(value);
      b.balance = b.balance.add(value);
      a.creditShareRows.add(new Row(now, "US $ " + value.toPlainString() + "," + now + ",To " + b.user));
      b.creditShareRows.add(new Row(now, "US $ " + value.toPlainString() + "," + now + ",From " + a.user));
      return "errorCode=118,message=Balance transferred";
   }

   private static void parentChange(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      Account a = signed(ex, f, ",");
      if (a == null) {
         return;
      }
      String phone = f.get("phone");
      if (isEmpty(phone)) {
         HttpApiServer.reply(ex, "errorCode=105");
         return;
      }
      Account parent = account(phone);
      if (parent == null || parent == a) {
         HttpApiServer.reply(ex, "errorCode=109");
         return;
      }
      a.parent = parent.user;
      HttpApiServer.reply(ex, "errorCode=0");
   }

   // ---- history ----

   private static void history(HttpExchange ex, String feed) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      boolean calls = feed.equals("calls");
      Account a = signed(ex, f, calls ? "<br/>" : ",");
      if (a == null) {
         return;
      }
      long from = parseTime(f.containsKey("from_time") ? f.get("from_time") : f.get("fromTime"), Long.MIN_VALUE);
      long to = parseTime(f.containsKey("to_time") ? f.get("to_time") : f.get("toTime"), Long.MAX_VALUE);
      StringBuilder out = new StringBuilder();
      List<Row> rows;
      switch (feed) {
         case "packages":
            out.append("errorCode=0<br/>name,package_id,value,description,currency,period,time");
            rows = a.packageRows;
            break;
         case "packageShares":
            out.append("errorCode=0<br/>label,source,destination,time,remarks");
            rows = a.packageShareRows;
            break;
         case "creditShares":
            out.append("Amount,Time,MSISDN");
            rows = a.creditShareRows;
            break;
         case "recharges":
            out.append("Amount,Time");
            rows = a.rechargeRows;
            break;
         case "calls":
            // call records follow the header, each after ";;"
            out.append("errorCode=0<br/>si;dialed_no;connect_time;duration;region;call_cost");
            rows = a.callRows;
            break;
         default:
            out.append("errorCode=0<br/>time,number,text");
            rows = a.smsRows;
      }
      synchronized (BillingApi.class) {
         for (Row r : rows) {
            if (r.time >= from && r.time <= to) {
               out.append(calls ? ";;" : "<br/>").append(r.text);
            }
         }
      }
      HttpApiServer.reply(ex, out.toString());
   }

   private static long parseTime(String s, long otherwise) {
      try {
         return Long.parseLong(s.trim());
      } catch (RuntimeException e) {
         return otherwise;
      }
   }

   // ---- web checkout, carrier billing ----

   private static void webPayment(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      if (f.containsKey("username")) {
         // the checkout page the web view opens: no card or PayPal payment can be taken here
         HttpApiServer.reply(ex, "<html><body><h3>Payment not completed</h3><p>Online payment is not available."
               + " Nothing has been charged.</p></body></html>");
         return;
      }
      // the nonce for the checkout page
      signed(ex, f, ",");
   }

   private static void singtel(HttpExchange ex) throws IOException {
      Map<String, String> f = HttpApiServer.form(ex);
      Account a = signed(ex, f, ",");
      if (a == null) {
         return;
      }
      switch (String.valueOf(f.get("type"))) {
         case "checkSingtel":
            HttpApiServer.reply(ex, a.singtel ? "errorCode=0" : "errorCode=1");
            break;
         case "sendOTP": {
            Package p = packages.get(String.valueOf(f.get("packageID")));
            if (!a.singtel) {
               HttpApiServer.reply(ex, "errorCode=1");
            } else if (p == null || !p.carrierBilled) {
               HttpApiServer.reply(ex, "errorCode=136");
            } else {
               // Success here sends no one-time password to the account. It only says the account
               // is a Singtel user and the package can be billed to the carrier.
               HttpApiServer.reply(ex, "errorCode=0");
            }
            break;
         }
         case "purchaseSingtelPackage":
            // carrier billing is not rebuilt
            carrierBillingTried.add(String.valueOf(f.get("packageID")));
            HttpApiServer.reply(ex, "errorCode=1<br/>Carrier billing is not available");
            break;
         default:
            HttpApiServer.reply(ex, "errorCode=114");
      }
   }

}
