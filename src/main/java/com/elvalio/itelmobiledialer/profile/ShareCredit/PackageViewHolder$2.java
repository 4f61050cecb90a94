package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.a.c;
import com.bumptech.glide.request.b.g;

/**
 * Image target that shows a loaded bitmap in the indicator view.
 */
final class PackageViewHolder$2 extends g {
   final PackageAdapter.PackageViewHolder holder;
   final ImageView val$indicator;

   PackageViewHolder$2(PackageAdapter.PackageViewHolder holder, ImageView indicator) {
      this.holder = holder;
      this.val$indicator = indicator;
   }

   @Override
   public final void a(Object resource, c animation) {
      Bitmap bitmap = (Bitmap)resource;
      this.val$indicator.setImageBitmap(bitmap);
   }
}
