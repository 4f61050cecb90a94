package com.elvalio.itelmobiledialer.profile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.elvalio.itelmobiledialer.ims.transfer.FileDownloader;
import com.elvalio.itelmobiledialer.ims.transfer.FileUploader;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Chat files and profile pictures over HTTP, and bitmap decoding.
 * <p>
 * Transfers run on a thread of their own through FileUploader / FileDownloader (multipart POST).
 * Each request carries a fresh nonce and password = PackageInfo.md5Hex(nonce, user, key). An
 * upload is accepted when the server answers status 0 with the stored file name; a download when
 * the body is the file. Results reach the listeners on the main thread, progress on the transfer
 * thread.
 */
public class BitmapDecoder {
   public static String pictureHandlerUrl;
   public static String uploadDownloadUrl;
   public static String countryListUrl;
   public static String countryUrl;

   /** Server status of an accepted upload. */
   private static final int STATUS_OK = 0;

   private static final StatusListener NO_PROGRESS = new StatusListener() {
      @Override
      public void onDownloadProgress(String key, String percent) {
      }
   };

   private final Context context;
   private final Handler mainHandler = new Handler(Looper.getMainLooper());
   /** The picture file an UploadTask sends; the caller sets it before starting the task. */
   public File profileFile;

   public BitmapDecoder(Context context) {
      this.context = context;
   }

   /** Told whether a chat file download (key = the message's caller id) succeeded. */
   public interface DownloadResultListener {
      void onMessageSent(String callerId, Boolean success, boolean isGroup);
   }

   /** Download progress of the transfer key, as "42%". */
   public interface StatusListener {
      void onDownloadProgress(String key, String percent);
   }

   /** Told the result of a chat file upload; fileName is the name the server stored it under. */
   public interface UploadResultListener {
      void onUploadFinished(String user, String groupId, String fileName, String fileInfo, String caption,
                            String callerId, boolean isSuccess);
   }

   /** Upload progress of the transfer key, as "42%". */
   public interface UploadCallback {
      void onUploadProgress(String key, String percent);
   }

   public interface ImageSavedCallback {
      void onImageSaved();
   }

   public interface UploadCompleteCallback {
      void onUploadComplete();
   }

   /**
    * Where downloaded chat files are kept: MobileDialer/Received on external storage.
    */
   public static File getReceivedDir() {
      File dir = new File(Environment.getExternalStorageDirectory(), "MobileDialer/Received");
      dir.mkdirs();
      return dir;
   }

   /**
    * The stored profile picture of a number; a null number means the user's own picture.
    */
   public static File getProfilePictureFile(Context context, String number) {
      File dir = new File(context.getFilesDir(), "profile_pictures");
      dir.mkdirs();
      return new File(dir, (number == null ? "own" : number) + ".jpg");
   }

   public static boolean hasProfilePicture(Context context, String number) {
      File file = getProfilePictureFile(context, number);
      return file.isFile() && file.length() > 0;
   }

   /**
    * The stored profile picture of a number, or null when there is none.
    */
   public static Bitmap loadProfilePicture(Context context, String number) {
      if (!hasProfilePicture(context, number))
         return null;
      return BitmapFactory.decodeFile(getProfilePictureFile(context, number).getAbsolutePath());
   }

   /**
    * Decodes the image file at a power-of-two reduction that still covers the requested size; a
    * size of 0 decodes it whole. Null when the file is missing or not an image.
    */
   public static Bitmap decodeSampledFile(String path, int reqHeight, int reqWidth) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(path, options);
      options.inSampleSize = sampleSize(options, reqHeight, reqWidth);
      options.inJustDecodeBounds = false;
      return BitmapFactory.decodeFile(path, options);
   }

   /**
    * As decodeSampledFile, for a stream (read to its end; the caller closes it).
    */
   public static Bitmap decodeSampledStream(InputStream stream, int reqHeight, int reqWidth) {
      try {
         byte[] data = readAll(stream);
         BitmapFactory.Options options = new BitmapFactory.Options();
         options.inJustDecodeBounds = true;
         BitmapFactory.decodeByteArray(data, 0, data.length, options);
         options.inSampleSize = sampleSize(options, reqHeight, reqWidth);
         options.inJustDecodeBounds = false;
         return BitmapFactory.decodeByteArray(data, 0, data.length, options);
      } catch (IOException e) {
         Log.e("BitmapDecoder", "decodeSampledStream: " + e);
         return null;
      }
   }

   /**
    * Stores the image at src as a JPEG file at destPath, reduced to about 1024 pixels a side.
    */
   public static void saveUriAsJpeg(Context context, Uri src, String destPath) throws IOException {
      InputStream in = context.getContentResolver().openInputStream(src);
      if (in == null)
         throw new IOException("cannot open " + src);
      Bitmap bitmap;
      try {
         bitmap = decodeSampledStream(in, 1024, 1024);
      } finally {
         in.close();
      }
      if (bitmap == null)
         throw new IOException("not an image: " + src);
      OutputStream out = new FileOutputStream(destPath);
      try {
         bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
      } finally {
         out.close();
      }
   }

   /**
    * Uploads a chat file to toUser (or to the group toGroup, "" for none). Progress is reported
    * under callerId; the result goes to resultListener with the server's file name and, as
    * fileInfo, the file's size in bytes.
    */
   public void uploadProfileInfo(final String url, final String user, final String key, final String toUser,
                                 final String toGroup, final String filePath, final String caption,
                                 final String callerId, final UploadResultListener resultListener,
                                 final UploadCallback progressListener) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            String nonce = newNonce();
            final FileUploader uploader = new FileUploader();
            int status = uploader.uploadFile(url, user, PackageInfo.md5Hex(nonce, user, key), nonce, toUser, toGroup,
                  filePath, callerId, progressListener);
            final boolean success = status == STATUS_OK && uploader.fileName.length() > 0;
            final String fileInfo = String.valueOf(new File(filePath).length());
            mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  resultListener.onUploadFinished(toUser, toGroup, uploader.fileName, fileInfo, caption, callerId,
                        success);
               }
            });
         }
      }, "FileUpload").start();
   }

   /**
    * Downloads the server file serverName into dest. Progress is reported under callerId; the
    * result goes to resultListener as onMessageSent(callerId, saved, isGroup).
    */
   public void downloadFileAsync(final String url, final String user, final String key, final String serverName,
                                 final File dest, final String callerId, final boolean isGroup,
                                 final DownloadResultListener resultListener, final StatusListener progressListener) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            String nonce = newNonce();
            int status = FileDownloader.downloadFile(url, user, PackageInfo.md5Hex(nonce, user, key), nonce, serverName,
                  dest, progressListener, callerId);
            final boolean saved = status == 0;
            mainHandler.post(new Runnable() {
               @Override
               public void run() {
                  resultListener.onMessageSent(callerId, saved, isGroup);
               }
            });
         }
      }, "FileDownload").start();
   }

   /**
    * Downloads the profile picture of number into dest (through a temporary file, so a failed
    * download leaves the old picture), then calls callback. Nothing is called on failure.
    */
   public void downloadImage(final File dest, final String url, final String user, final String key,
                             final String number, final ImageSavedCallback callback) {
      new Thread(new Runnable() {
         @Override
         public void run() {
            String nonce = newNonce();
            File part = new File(dest.getPath() + ".part");
            int status = FileDownloader.downloadFile(url, user, PackageInfo.md5Hex(nonce, user, key), nonce, number,
                  part, NO_PROGRESS, number);
            if (status == 0 && part.renameTo(dest)) {
               mainHandler.post(new Runnable() {
                  @Override
                  public void run() {
                     callback.onImageSaved();
                  }
               });
            } else {
               part.delete();
               Log.e("BitmapDecoder", "profile picture of " + number + " not downloaded, status " + status);
            }
         }
      }, "PictureDownload").start();
   }

   /**
    * Uploads the user's new profile picture, execute(url, user, key, filePath). When the server
    * accepts it, the file becomes the stored own picture and the callback runs; the profile
    * screen's callback shows the picture.
    */
   public final class UploadTask extends AsyncTask<String, Void, Integer> {
      private final UploadCompleteCallback callback;
      private String filePath;

      public UploadTask(UploadCompleteCallback callback) {
         this.callback = callback;
      }

      @Override
      protected Integer doInBackground(String... params) {
         String url = params[0];
         String user = params[1];
         String key = params[2];
         filePath = params[3];
         String nonce = newNonce();
         return new FileUploader().uploadFile(url, user, PackageInfo.md5Hex(nonce, user, key), nonce, "", "",
               filePath, user, null);
      }

      @Override
      protected void onPostExecute(Integer status) {
         if (status != STATUS_OK) {
            Log.e("BitmapDecoder", "profile picture upload refused, status " + status);
            return;
         }
         File own = getProfilePictureFile(context, null);
         try {
            copy(new File(filePath), own);
         } catch (IOException e) {
            Log.e("BitmapDecoder", "profile picture not stored: " + e);
            return;
         }
         if (callback != null)
            callback.onUploadComplete();
      }
   }

   private static String newNonce() {
      return String.valueOf(System.currentTimeMillis());
   }

   private static int sampleSize(BitmapFactory.Options options, int reqHeight, int reqWidth) {
      int sample = 1;
      if (reqHeight <= 0 || reqWidth <= 0)
         return sample;
      while (options.outHeight / (sample * 2) >= reqHeight && options.outWidth / (sample * 2) >= reqWidth)
         sample *= 2;
      return sample;
   }

   private static byte[] readAll(InputStream stream) throws IOException {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      int count;
      while ((count = stream.read(buffer)) != -1)
         out.write(buffer, 0, count);
      return out.toByteArray();
   }

   private static void copy(File from, File to) throws IOException {
      InputStream in = new FileInputStream(from);
      try {
         OutputStream out = new FileOutputStream(to);
         try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
               out.write(buffer, 0, count);
         } finally {
            out.close();
         }
      } finally {
         in.close();
      }
   }
}
