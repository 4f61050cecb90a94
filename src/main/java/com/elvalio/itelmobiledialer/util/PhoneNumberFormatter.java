package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.Settings;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * Phone-number formatting over libphonenumber, plus the small device helpers (network state,
 * device id, local address, random ids, hashes, image files) that the screens and the service
 * share.
 */
public final class PhoneNumberFormatter {
   private static PhoneNumberUtil phoneUtil;
   private static final Random random = new Random();

   private static synchronized PhoneNumberUtil util() {
      if (phoneUtil == null) {
         phoneUtil = PhoneNumberUtil.getInstance();
      }
      return phoneUtil;
   }

   /**
    * @return true once the number metadata has been loaded by a first formatting call
    */
   public static synchronized boolean isEnabled() {
      return phoneUtil != null;
   }

   /**
    * International digits without "+", the form subscriber numbers are stored in. A number
    * without its own country code is read as a number of the given country, so with 44
    * "020 7946 0958" gives "442079460958". A number that cannot be parsed keeps only its digits.
    */
   public static String formatNumber(String number, int countryCode) {
      try {
         String region = util().getRegionCodeForCountryCode(countryCode);
         Phonenumber.PhoneNumber parsed = util().parse(number, region);
         return util().format(parsed, PhoneNumberUtil.PhoneNumberFormat.E164).substring(1);
      } catch (Exception e) {
         return number.replaceAll("\\D", "");
      }
   }

   /**
    * Display form of an international number given as digits, e.g. "442079460958" gives
    * "+44 20 7946 0958". A number that cannot be parsed is returned as given.
    */
   public static String format(String number) {
      try {
         Phonenumber.PhoneNumber parsed = util().parse("+" + number.replaceAll("\\D", ""), null);
         return util().format(parsed, PhoneNumberUtil.PhoneNumberFormat.INTERNATIONAL);
      } catch (Exception e) {
         return number;
      }
   }

   /**
    * The country calling code of an international number, as digits ("44"), or "" when the
    * number has none that libphonenumber knows. "00" is read as "+", and a number without either
    * is read as if it had "+".
    */
   public static String extractCountryCode(String number) {
      String digits = number.replaceAll("\\D", "");
      if (!number.trim().startsWith("+") && digits.startsWith("00")) {
         digits = digits.substring(2);
      }
      try {
         Phonenumber.PhoneNumber parsed = util().parse("+" + digits, null);
         return String.valueOf(parsed.getCountryCode());
      } catch (Exception e) {
         return "";
      }
   }

   /**
    * The country calling code of the user's own number (the user name, international digits).
    */
   public static String countryCodeOf(String username) {
      return extractCountryCode("+" + username.replaceAll("\\D", ""));
   }

   /**
    * Call duration in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
    */
   public static String formatDuration(long duration) {
      long seconds = duration / 1000;
      if (seconds >= 3600) {
         return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, (seconds / 60) % 60, seconds % 60);
      }
      return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
   }

   public static String getDeviceId(Context context) {
      return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
   }

   /**
    * Hex SHA-256 of the text; used as the analytics user identifier, so the number itself is not
    * sent.
    */
   public static String hash(String text) {
      try {
         MessageDigest digest = MessageDigest.getInstance("SHA-256");
         byte[] bytes = digest.digest(text.getBytes("UTF-8"));
         StringBuilder hex = new StringBuilder();
         for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
         }
         return hex.toString();
      } catch (Exception e) {
         e.printStackTrace();
         return "";
      }
   }

   private static NetworkInfo activeNetwork(Context context) {
      ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      return manager == null ? null : manager.getActiveNetworkInfo();
   }

   public static boolean isNetworkAvailable(Context context) {
      NetworkInfo info = activeNetwork(context);
      return info != null && info.isConnected();
   }

   public static boolean isMobileDataConnected(Context context) {
      NetworkInfo info = activeNetwork(context);
      return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE;
   }

   public static boolean isWifiConnected(Context context) {
      NetworkInfo info = activeNetwork(context);
      return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
   }

   /**
    * @return the first IPv4 address of an interface that is up and not loopback, or "127.0.0.1"
    */
   public static String getLocalIpAddress() {
      try {
         for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!networkInterface.isUp() || networkInterface.isLoopback()) {
               continue;
            }
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
               if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                  return address.getHostAddress();
               }
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
      return "127.0.0.1";
   }

   /**
    * @return a non-negative random int, used to make call and message ids unique
    */
   public static int randomNumber() {
      return random.nextInt(Integer.MAX_VALUE);
   }

   public static int generateId() {
      return randomNumber();
   }

   /**
    * A new empty JPEG file named by the current time in the app's pictures folder.
    */
   public static File createImageFile(Context context) throws IOException {
      String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
      File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
      if (dir == null) {
         dir = context.getFilesDir();
      }
      return File.createTempFile("IMG_" + timeStamp + "_", ".jpg", dir);
   }
}
