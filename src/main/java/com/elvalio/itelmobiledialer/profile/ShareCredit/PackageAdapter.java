/*
 * Fills PackageCategoryAdapter's hooks for the share selection screen: plain row holders, a
 * thumbnail target that draws into the header's indicator, and a card click listener. A click
 * finds the card's place among its row's cards by the id bindPackages gave it, takes the category
 * from the row's adapter position, and handleItemClick sends that package back as the activity's
 * result.
 */
package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.profile.Purchase.PackageCategoryAdapter;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

/**
 * The packages that can be shared, laid out like the purchase list (see PackageCategoryAdapter).
 * Picking a card returns it to ShareCreditFragment and closes the selection screen.
 */
public class PackageAdapter extends PackageCategoryAdapter<PackageAdapter.PackageViewHolder> {
   /**
    * Receives the picked package as its result and is finished once a card is picked.
    */
   ShareCreditPackageSelectionActivity activity;

   public PackageAdapter(Context context, ShareCreditPackageSelectionActivity activity) {
      super(context);
      this.activity = activity;
   }

   /**
    * A card was picked: childIndex is its place in the category, -1 when it was not found. The
    * extras are the ones ShareCreditFragment reads back.
    */
   static void handleItemClick(PackageAdapter adapter, int categoryIndex, int childIndex) {
      if (childIndex < 0) {
         return;
      }
      // Works because bindPackages adds cards in package order, so the card's place among its
      // row's cards is also its index in the category's packages.
      PackageInfo info = adapter.categories.get(categoryIndex).packages.get(childIndex);
      Intent result = new Intent();
      // True only for packages whose group id is "-1111", the Global Calling Credit group.
      result.putExtra("isGlobalCallingCredit", "-1111".equals(info.bonus));
      result.putExtra("packageName", info.name);
      result.putExtra("packageID", info.serial);
      // PackageInfo.type holds the price, so this extra carries the package's price.
      result.putExtra("packageValue", info.type);
      adapter.activity.setResult(Activity.RESULT_OK, result);
      adapter.activity.finish();
   }

   @Override
   protected PackageViewHolder newViewHolder(View itemView) {
      return new PackageViewHolder(itemView);
   }

   @Override
   protected SimpleTarget newImageTarget(PackageViewHolder holder, final ImageView indicator) {
      return new SimpleTarget() {
         @Override
         public final void onResourceReady(Object resource, GlideAnimation animation) {
            // The load in bindCategory asks Glide for a bitmap, so the resource is a Bitmap.
            Bitmap bitmap = (Bitmap)resource;
            indicator.setImageBitmap(bitmap);
         }
      };
   }

   @Override
   protected View.OnClickListener newCardClickListener(final PackageViewHolder holder, final ViewGroup card) {
      return new View.OnClickListener() {
         @Override
         public final void onClick(View view) {
            // The parent is the package_cards layout, which holds only this category's cards.
            ViewGroup parent = (ViewGroup)card.getParent();
            Log.d("ShareCredit", "Parent Size: " + parent.getChildCount());
            // Find the clicked card among the parent's children, -1 if it is not there
            int index = 0;

            while(true) {
               if(index < parent.getChildCount()) {
                  Log.d("ShareCredit", "Item: " + parent.getChildAt(index).getId());
                  // Cards carry id i + 1, so the card with id 3 matches at index 2, package 2 of
                  // the category.
                  if(parent.getChildAt(index).getId() != card.getId()) {
                     ++index;
                     continue;
                  }
               } else {
                  index = -1;
               }

               // The cards row of category k sits at position 2k + 1, so halving position 5 gives
               // category 2.
               PackageAdapter.handleItemClick(PackageAdapter.this, holder.getAdapterPosition() / 2, index);
               return;
            }
         }
      };
   }

   static final class PackageViewHolder extends RecyclerView.ViewHolder {
      PackageViewHolder(View itemView) {
         super(itemView);
      }
   }
}
