package com.elvalio.itelmobiledialer.permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;

/**
 * Runtime permission checks. Each get* method returns those of its permissions that are not yet
 * granted; an empty array means all are granted.
 */
public final class PermissionsUtil {

   private static final String[] STARTUP_PERMISSIONS = {
         Manifest.permission.READ_CONTACTS,
         Manifest.permission.READ_PHONE_STATE,
         Manifest.permission.RECORD_AUDIO
   };

   private static final String[] VIDEO_PERMISSIONS = {
         Manifest.permission.CAMERA,
         Manifest.permission.RECORD_AUDIO
   };

   /**
    * The camera writes its photo to a file in external storage.
    */
   private static final String[] CAMERA_PERMISSIONS = {
         Manifest.permission.CAMERA,
         Manifest.permission.WRITE_EXTERNAL_STORAGE
   };

   private static final String[] STORAGE_PERMISSIONS = {
         Manifest.permission.READ_EXTERNAL_STORAGE,
         Manifest.permission.WRITE_EXTERNAL_STORAGE
   };

   /**
    * Permissions the service needs before it starts: contacts, phone state and the microphone.
    */
   public static String[] getMissingStartupPermissions(Context context) {
      return getMissing(context, STARTUP_PERMISSIONS);
   }

   public static String[] getMissingVideoPermissions(Context context) {
      return getMissing(context, VIDEO_PERMISSIONS);
   }

   public static String[] getCameraPermissions(Context context) {
      return getMissing(context, CAMERA_PERMISSIONS);
   }

   public static String[] getStoragePermissions(Context context) {
      return getMissing(context, STORAGE_PERMISSIONS);
   }

   /**
    * @return true when every result is PERMISSION_GRANTED. An empty array (the request was
    * cancelled) gives false.
    */
   public static boolean allGranted(int[] grantResults) {
      if (grantResults.length == 0) {
         return false;
      }
      for (int result : grantResults) {
         if (result != PackageManager.PERMISSION_GRANTED) {
            return false;
         }
      }
      return true;
   }

   private static String[] getMissing(Context context, String[] permissions) {
      ArrayList<String> missing = new ArrayList<String>();
      for (String permission : permissions) {
         if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
            missing.add(permission);
         }
      }
      return missing.toArray(new String[0]);
   }
}
