/*
 * Glide target that puts a loaded image into the given ImageView. onResourceReady casts the
 * resource to Bitmap, so the load must deliver a Bitmap or the cast throws ClassCastException.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

final class PurchaseViewHolderImageTarget extends SimpleTarget {
    final PurchaseAdapter.PurchaseViewHolder holder;
    final ImageView imageView;

    PurchaseViewHolderImageTarget(PurchaseAdapter.PurchaseViewHolder holder, ImageView imageView) {
        this.holder = holder;
        this.imageView = imageView;
    }

    @Override
    public final void onResourceReady(Object resource, GlideAnimation animation) {
        this.imageView.setImageBitmap((Bitmap)resource);
    }
}
