package com.theartofdev.edmodo.cropper;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the image cropper's options (Android-Image-Cropper is not served to this build),
 * with the field names MyProfileActivity sets: d guidelines, F output URI (null: a file in the
 * cache), G output format, H output quality (0-100), I/J requested width/height (0: no limit),
 * K how to fit the requested size, l fixed aspect ratio, m/n the aspect ratio. a() checks them.
 */
public class CropImageOptions implements Parcelable {
   public CropImageView.Guidelines d = CropImageView.Guidelines.ON;
   public Uri F;
   public Bitmap.CompressFormat G = Bitmap.CompressFormat.JPEG;
   public int H = 90;
   public int I;
   public int J;
   public CropImageView.RequestSizeOptions K = CropImageView.RequestSizeOptions.RESIZE_INSIDE;
   public boolean l;
   public int m = 1;
   public int n = 1;

   public CropImageOptions() {
   }

   public void a() {
      if (H < 0 || H > 100)
         throw new IllegalArgumentException("Cannot set output quality outside 0-100");
      if (m <= 0 || n <= 0)
         throw new IllegalArgumentException("Cannot set an aspect ratio value of zero or less");
      if (I < 0 || J < 0)
         throw new IllegalArgumentException("Cannot set a requested size below zero");
   }

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel out, int flags) {
      out.writeString(d.name());
      out.writeParcelable(F, flags);
      out.writeString(G.name());
      out.writeInt(H);
      out.writeInt(I);
      out.writeInt(J);
      out.writeString(K.name());
      out.writeInt(l ? 1 : 0);
      out.writeInt(m);
      out.writeInt(n);
   }

   public static final Creator<CropImageOptions> CREATOR = new Creator<CropImageOptions>() {
      @Override
      public CropImageOptions createFromParcel(Parcel in) {
         CropImageOptions options = new CropImageOptions();
         options.d = CropImageView.Guidelines.valueOf(in.readString());
         options.F = in.readParcelable(Uri.class.getClassLoader());
         options.G = Bitmap.CompressFormat.valueOf(in.readString());
         options.H = in.readInt();
         options.I = in.readInt();
         options.J = in.readInt();
         options.K = CropImageView.RequestSizeOptions.valueOf(in.readString());
         options.l = in.readInt() != 0;
         options.m = in.readInt();
         options.n = in.readInt();
         return options;
      }

      @Override
      public CropImageOptions[] newArray(int size) {
         return new CropImageOptions[size];
      }
   };
}
