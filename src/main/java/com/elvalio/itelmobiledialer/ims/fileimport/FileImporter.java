package com.elvalio.itelmobiledialer.ims.fileimport;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Imports files into a chat. googleApiClient is the connection to Google Drive that
 * MessageActivity uses to fetch a file picked in the Drive picker (request code 10223).
 */
public final class FileImporter {
   public static GoogleApiClient googleApiClient;
   /** Request code of the Drive picker; MessageActivity takes its result. */
   public static final int REQUEST_DRIVE_PICKER = 10223;
   /** Action of the Drive file picker, which answers with the picked file's "response_drive_id". */
   public static final String ACTION_DRIVE_PICKER = "com.google.android.gms.drive.action.PICK_FILE";

   private FileImporter() {
   }

   /**
    * Connects to Drive once (the client reaches the user's Drive, here its local stand-in folder)
    * and opens the Drive picker for the activity.
    */
   public static void pickFromDrive(Activity activity) {
      if (googleApiClient == null)
         googleApiClient = new GoogleApiClient(new File(activity.getFilesDir(), "drive"));
      activity.startActivityForResult(new Intent(ACTION_DRIVE_PICKER), REQUEST_DRIVE_PICKER);
   }

   /**
    * A file path for a picked file: the path of a file: Uri, or else a copy of the content in the
    * app's cache under the name the provider gives. Null when it cannot be read.
    */
   public static String localPath(Context context, Uri uri) {
      if ("file".equals(uri.getScheme()))
         return uri.getPath();
      String name = uri.getLastPathSegment();
      Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null,
            null);
      if (cursor != null) {
         if (cursor.moveToFirst() && cursor.getString(0) != null)
            name = cursor.getString(0);
         cursor.close();
      }
      File dir = new File(context.getCacheDir(), "imported_files");
      dir.mkdirs();
      File file = new File(dir, new File(name).getName());
      try {
         InputStream in = context.getContentResolver().openInputStream(uri);
         if (in == null)
            return null;
         OutputStream out = new FileOutputStream(file);
         byte[] buffer = new byte[8192];
         int count;
         while ((count = in.read(buffer)) != -1)
            out.write(buffer, 0, count);
         out.close();
         in.close();
         return file.getAbsolutePath();
      } catch (Exception e) {
         Log.e("FileImporter", "cannot import " + uri + ": " + e);
         return null;
      }
   }
}
