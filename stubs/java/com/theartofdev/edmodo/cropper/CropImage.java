package com.theartofdev.edmodo.cropper;

import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the image cropper's entry (Android-Image-Cropper is not served to this build).
 * activity(uri) gives the request as MyProfileActivity builds it, an ActivityBuilder with the
 * picture to crop (source) and the options; the caller starts CropImageActivity with them as the
 * extras CROP_IMAGE_EXTRA_SOURCE and CROP_IMAGE_EXTRA_OPTIONS. The activity answers with an
 * ActivityResult in CROP_IMAGE_EXTRA_RESULT, which getActivityResult reads; its getUri() is the
 * cropped picture.
 */
public final class CropImage {
   public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
   public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
   public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
   /** Result code of a crop that failed (the picture could not be read or written). */
   public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

   private CropImage() {
   }

   public static ActivityBuilder activity(Uri uri) {
      return new ActivityBuilder(uri);
   }

   /** The crop result in a result intent, or null without an intent. */
   public static ActivityResult getActivityResult(Intent data) {
      return data != null ? data.getParcelableExtra(CROP_IMAGE_EXTRA_RESULT) : null;
   }

   public static final class ActivityBuilder {
      public final Uri source;
      public final CropImageOptions options = new CropImageOptions();

      private ActivityBuilder(Uri source) {
         this.source = source;
      }
   }

   public static class ActivityResult implements Parcelable {
      private final Uri uri;

      public ActivityResult(Uri croppedUri) {
         this.uri = croppedUri;
      }

      public Uri getUri() {
         return uri;
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel out, int flags) {
         out.writeParcelable(uri, flags);
      }

      public static final Creator<ActivityResult> CREATOR = new Creator<ActivityResult>() {
         @Override
         public ActivityResult createFromParcel(Parcel in) {
            return new ActivityResult((Uri) in.readParcelable(Uri.class.getClassLoader()));
         }

         @Override
         public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
         }
      };
   }
}
