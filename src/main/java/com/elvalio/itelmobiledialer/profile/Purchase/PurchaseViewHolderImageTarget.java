package com.elvalio.itelmobiledialer.profile.Purchase;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bumptech.glide.request.a.c;
import com.bumptech.glide.request.b.g;

final class PurchaseViewHolderImageTarget extends g {
    final PurchaseAdapter.PurchaseViewHolder holder;
    final ImageView imageView;

    PurchaseViewHolderImageTarget(PurchaseAdapter.PurchaseViewHolder holder, ImageView imageView) {
        this.holder = holder;
        this.imageView = imageView;
    }

    /**
     * The resource must be a Bitmap or the cast throws. The animation argument is ignored.
     */
    @Override
    public final void a(Object resource, c animation) {
        this.imageView.setImageBitmap((Bitmap)resource);
    }
}
