package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the image cropper's options (Android-Image-Cropper is not served to this build),
 * as MyProfileActivity sets them: the guidelines, the output URI (null: a file in the cache), its
 * format and quality (0-100), the requested width and height (0: no limit) and how to fit them,
 * whether the aspect ratio is fixed, and the ratio aspectRatioX:aspectRatioY. validate() checks
 * them.
 */
public class CropImageOptions implements Parcelable {
   /**
    * Only the options MyProfileActivity sets are kept, and validate() checks only these. The
    * library's options hold many more, such as the crop shape and the minimum crop window size,
    * and its validate() checks those as well.
    */
   public CropImageView.Guidelines guidelines = CropImageView.Guidelines.ON;
   public Uri outputUri;
   public Bitmap.CompressFormat outputCompressFormat = Bitmap.CompressFormat.JPEG;
   public int outputCompressQuality = 90;
   public int outputRequestWidth;
   public int outputRequestHeight;
   public CropImageView.RequestSizeOptions outputRequestSizeOptions = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
   public boolean fixAspectRatio;
   public int aspectRatioX = 1;
   public int aspectRatioY = 1;

   public CropImageOptions() {
   }

   public void validate() {
      if (outputCompressQuality < 0 || outputCompressQuality > 100)
         throw new IllegalArgumentException("Cannot set output quality outside 0-100");
      if (aspectRatioX <= 0 || aspectRatioY <= 0)
         throw new IllegalArgumentException("Cannot set an aspect ratio value of zero or less");
      if (outputRequestWidth < 0 || outputRequestHeight < 0)
         throw new IllegalArgumentException("Cannot set a requested size below zero");
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(guidelines.name());
      out.writeParcelable(outputUri, flags);
      out.writeString(outputCompressFormat.name());
      out.writeInt(outputCompressQuality);
      out.writeInt(outputRequestWidth);
      out.writeInt(outputRequestHeight);
      out.writeString(outputRequestSizeOptions.name());
      out.writeInt(fixAspectRatio ? 1 : 0);
      out.writeInt(aspectRatioX);
      out.writeInt(aspectRatioY);
   }

   public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
      @Override
      public CropImageOptions createFromParcel(Parcel in) {
         CropImageOptions options = new CropImageOptions();
         options.guidelines = CropImageView.Guidelines.valueOf(in.readString());
         options.outputUri = in.readParcelable(Uri.class.getClassLoader());
         options.outputCompressFormat = Bitmap.CompressFormat.valueOf(in.readString());
         options.outputCompressQuality = in.readInt();
         options.outputRequestWidth = in.readInt();
         options.outputRequestHeight = in.readInt();
         options.outputRequestSizeOptions = CropImageView.RequestSizeOptions.valueOf(in.readString());
         options.fixAspectRatio = in.readInt() != 0;
         options.aspectRatioX = in.readInt();
         options.aspectRatioY = in.readInt();
         return options;
      }

      @Override
      public CropImageOptions[] newArray(int size) {
         return new CropImageOptions[size];
      }
   };
}
