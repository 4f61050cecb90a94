package com.theartofdev.edmodo.cropper;

/**
 * Stand-in for the image cropper's view (Android-Image-Cropper is not served to this build).
 * Callers use only its option enums: whether the crop window shows guidelines, and how the
 * cropped image is fitted to the requested size.
 */
public final class CropImageView {

   public enum Guidelines {
      ON
   }

   public enum RequestSizeOptions {
      /** Scale down, keeping the aspect ratio, until the image fits in the requested size. */
      RESIZE_INSIDE
   }

   private CropImageView() {
   }
}
