package com.elvalio.itelmobiledialer.profile.api;

import java.security.MessageDigest;
import java.util.ArrayList;

/**
 * One package (bundle), either offered for purchase or subscribed. Several names do not say what
 * they hold: amount is the deactivation time and validity the activation time (epoch ms), expiry
 * the thumbnail URL, bonus the group id ("-1111" for Global Calling Credit), balance the group
 * name, price the period in days, type the price, notes the prefix of the price (e.g. "$"), usage
 * the days left, quota the unused credit, remark the available minutes, duration the package type
 * ("1" credit, "3" unlimited) and extra the unused minutes.
 *
 * Server replies read here are "<br/>"-separated: the digits of the first part are the status
 * ("errorCode=0" is OK), each further part is one package as "key=value" pairs joined by ";",
 * e.g. "package_id=12;package_name=Talk 100;package_value=9.99;group_id=3;group_name=Asia".
 */
public final class PackageInfo {
   public String serial;
   public String name;
   public String type;
   public String category;
   public String validity;
   public String amount;
   public String price;
   public String expiry;
   public String bonus;
   public String description;
   public String balance;
   public String notes;
   public String remark;
   public String usage;
   public String gatewayType;
   public String duration;
   public String quota;
   public String extra;

   public PackageInfo() {
   }

   public PackageInfo(String serial, String name, String category, String type, String validity, String amount, String price, String expiry, String usage, String quota, String description, String remark, String bonus, String balance, String notes) {
      this.serial = serial;
      this.name = name;
      this.category = category;
      this.type = type;
      this.validity = validity;
      this.amount = amount;
      this.price = price;
      this.expiry = expiry;
      this.usage = usage;
      this.quota = quota;
      this.description = description;
      this.remark = remark;
      this.bonus = bonus;
      this.balance = balance;
      this.notes = notes;
   }

   /**
    * The request password: the lowercase hex MD5 of nonce + user + pin (UTF-8).
    */
   public static String md5Hex(String nonce, String user, String pin) {
      try {
         MessageDigest md = MessageDigest.getInstance("MD5");
         byte[] digest = md.digest((nonce + user + pin).getBytes("UTF-8"));
         StringBuilder hex = new StringBuilder();
         for (byte b : digest) {
            hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
         }
         return hex.toString();
      } catch (Exception e) {
         e.printStackTrace();
         return "";
      }
   }

   /**
    * Packages offered for purchase or sharing. Returns "0" after filling out (cleared first);
    * otherwise the status digits of the reply (e.g. "137", the number is not an app user), and out
    * is left alone.
    */
   public static String parseHistory(String reply, ArrayList<PackageInfo> out) {
      String status = statusOf(reply);
      if (status.equals("0")) {
         readPackages(reply, out);
      }
      return status;
   }

   /**
    * The user's subscribed packages, into out (cleared first). Returns false when the status is
    * not 0.
    */
   public static boolean parseDetails(String reply, ArrayList<PackageInfo> out) {
      return parsePackages(reply, out);
   }

   /**
    * Packages of one group, into out (cleared first). Returns false when the status is not 0.
    */
   public static boolean parsePackages(String reply, ArrayList<PackageInfo> out) {
      if (!statusOf(reply).equals("0")) {
         return false;
      }
      readPackages(reply, out);
      return true;
   }

   /**
    * Global Calling Credit amounts, after the status part, each as "amount=4.99" or "4.99",
    * separated by "<br/>" or ",". Fills out (cleared first); false when the status is not 0.
    */
   public static boolean parseCredits(String reply, ArrayList<CreditValue> out) {
      if (!statusOf(reply).equals("0")) {
         return false;
      }
      out.clear();
      String[] parts = reply.split("<br/>|,");
      for (int i = 1; i < parts.length; i++) {
         String value = parts[i].substring(parts[i].indexOf('=') + 1).trim();
         if (value.length() > 0) {
            out.add(new CreditValue(value));
         }
      }
      return true;
   }

   /**
    * Digits of the first field of a reply, the text before the first "<br/>" or ","; "" for an
    * empty reply.
    */
   public static String statusOf(String reply) {
      if (reply == null) {
         return "";
      }
      return reply.split("<br/>|,")[0].replaceAll("[^0-9]", "");
   }

   private static void readPackages(String reply, ArrayList<PackageInfo> out) {
      out.clear();
      String[] parts = reply.split("<br/>");
      for (int i = 1; i < parts.length; i++) {
         if (parts[i].trim().length() == 0) {
            continue;
         }
         PackageInfo info = new PackageInfo();
         for (String pair : parts[i].split(";")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
               info.set(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
         }
         out.add(info);
      }
   }

   /**
    * Keys are the column names of the subscribed_packages table where there is one.
    */
   private void set(String key, String value) {
      switch (key) {
         case "package_id": serial = value; break;
         case "package_name": name = value; break;
         case "package_value": type = value; break;
         case "category": category = value; break;
         case "package_activation_time": validity = value; break;
         case "package_deactivation_time": amount = value; break;
         case "package_period": price = value; break;
         case "thumbnail": expiry = value; break;
         case "group_id": bonus = value; break;
         case "subtitle": description = value; break;
         case "group_name": balance = value; break;
         case "currency": notes = value; break;
         case "available_minutes": remark = value; break;
         case "valid_till": usage = value; break;
         case "package_type": duration = value; break;
         case "unused_balance": quota = value; break;
         case "unused_minutes": extra = value; break;
         default: break;
      }
   }
}
