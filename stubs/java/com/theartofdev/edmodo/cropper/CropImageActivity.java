package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the image cropper's screen (Android-Image-Cropper is not served to this build).
 * It crops at once, without a window to drag: the largest centred area of the options' aspect
 * ratio (the whole picture when the ratio is not fixed), scaled down to fit the requested size,
 * written in the requested format and quality to the output URI. RESULT_OK carries the result;
 * a picture that cannot be read or written gives CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE.
 */
public class CropImageActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      Intent intent = getIntent();
      Uri source = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_SOURCE);
      CropImageOptions options = intent.getParcelableExtra(CropImage.CROP_IMAGE_EXTRA_OPTIONS);
      if (options == null)
         options = new CropImageOptions();
      Intent result = new Intent();
      try {
         Uri cropped = crop(source, options);
         result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(cropped));
         setResult(RESULT_OK, result);
      } catch (Exception e) {
         Log.e("CropImageActivity", "crop failed", e);
         // A failed crop gives a result with only a null URI. The library's result also reports
         // the exception through getError(), which this stub's result does not have.
         result.putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, new CropImage.ActivityResult(null));
         setResult(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, result);
      }
      finish();
   }

   private Uri crop(Uri source, CropImageOptions options) throws IOException {
      Bitmap picture;
      InputStream in = open(source);
      try {
         picture = BitmapFactory.decodeStream(in);
      } finally {
         in.close();
      }
      if (picture == null)
         throw new IOException("cannot decode " + source);

      int width = picture.getWidth();
      int height = picture.getHeight();
      if (options.fixAspectRatio) {
         // largest area of ratio aspectRatioX:aspectRatioY that fits, centred
         if ((long) width * options.aspectRatioY > (long) height * options.aspectRatioX)
            width = (int) ((long) height * options.aspectRatioX / options.aspectRatioY);
         else
            height = (int) ((long) width * options.aspectRatioY / options.aspectRatioX);
      }
      Bitmap cropped = Bitmap.createBitmap(picture, (picture.getWidth() - width) / 2,
            (picture.getHeight() - height) / 2, Math.max(width, 1), Math.max(height, 1));

      if (options.outputRequestSizeOptions == CropImageView.RequestSizeOptions.RESIZE_INSIDE
            && (options.outputRequestWidth > 0 || options.outputRequestHeight > 0)) {
         float scale = 1f;
         if (options.outputRequestWidth > 0)
            scale = Math.min(scale, (float) options.outputRequestWidth / cropped.getWidth());
         if (options.outputRequestHeight > 0)
            scale = Math.min(scale, (float) options.outputRequestHeight / cropped.getHeight());
         if (scale < 1f)
            cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(cropped.getWidth() * scale)),
                  Math.max(1, Math.round(cropped.getHeight() * scale)), true);
      }

      Uri output = options.outputUri;
      if (output == null)
         output = Uri.fromFile(File.createTempFile("cropped",
               options.outputCompressFormat == Bitmap.CompressFormat.PNG ? ".png" : ".jpg", getCacheDir()));
      OutputStream out = "file".equals(output.getScheme())
            ? new FileOutputStream(output.getPath()) : getContentResolver().openOutputStream(output);
      try {
         if (!cropped.compress(options.outputCompressFormat, options.outputCompressQuality, out))
            throw new IOException("cannot write " + output);
      } finally {
         out.close();
      }
      return output;
   }

   private InputStream open(Uri uri) throws IOException {
      if (uri == null)
         throw new IOException("no picture to crop");
      if (uri.getScheme() == null || "file".equals(uri.getScheme()))
         return new FileInputStream(uri.getPath());
      InputStream in = getContentResolver().openInputStream(uri);
      if (in == null)
         throw new IOException("cannot open " + uri);
      return in;
   }
}
