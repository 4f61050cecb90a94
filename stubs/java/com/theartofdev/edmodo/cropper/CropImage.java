package com.theartofdev.edmodo.cropper;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the image cropper's entry (Android-Image-Cropper is not served to this build).
 * CropImage.a is the request as MyProfileActivity builds it: a the picture to crop, b the
 * options; the caller starts CropImageActivity with them as the extras CROP_IMAGE_EXTRA_SOURCE
 * and CROP_IMAGE_EXTRA_OPTIONS. The activity answers with an ActivityResult in
 * CROP_IMAGE_EXTRA_RESULT, whose a is the cropped picture.
 */
public final class CropImage {
   public static final String CROP_IMAGE_EXTRA_SOURCE = "CROP_IMAGE_EXTRA_SOURCE";
   public static final String CROP_IMAGE_EXTRA_OPTIONS = "CROP_IMAGE_EXTRA_OPTIONS";
   public static final String CROP_IMAGE_EXTRA_RESULT = "CROP_IMAGE_EXTRA_RESULT";
   /** Result code of a crop that failed (the picture could not be read or written). */
   public static final int CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE = 204;

   private CropImage() {
   }

   public static final class a {
      public final Uri a;
      public final CropImageOptions b = new CropImageOptions();

      public a(Uri source, byte unused) {
         this.a = source;
      }
   }

   public static class ActivityResult implements Parcelable {
      public final Uri a;

      public ActivityResult(Uri croppedUri) {
         this.a = croppedUri;
      }

      @Override
      public int describeContents() {
         return 0;
      }

      @Override
      public void writeToParcel(Parcel out, int flags) {
         out.writeParcelable(a, flags);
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
