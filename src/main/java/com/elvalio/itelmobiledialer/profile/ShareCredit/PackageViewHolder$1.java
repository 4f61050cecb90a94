package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * Click handler for one package card. It locates the card among its parent's children and reports
 * both positions to the adapter.
 */
final class PackageViewHolder$1 implements View.OnClickListener {
   final PackageAdapter.PackageViewHolder holder;
   final ViewGroup val$group;
   final View val$packageCard;

   PackageViewHolder$1(PackageAdapter.PackageViewHolder holder, ViewGroup group, View packageCard) {
      this.holder = holder;
      this.val$group = group;
      this.val$packageCard = packageCard;
   }

   @Override
   public final void onClick(View view) {
      ViewGroup parent = (ViewGroup)this.val$group.getParent();
      Log.d("ShareCredit", "Parent Size: " + parent.getChildCount());
      // Find the clicked card among the parent's children, -1 if it is not there
      int index = 0;

      // Children are matched by view id, so the first child sharing the card's id wins.
      while(true) {
         if(index < parent.getChildCount()) {
            Log.d("ShareCredit", "Item: " + parent.getChildAt(index).getId());
            if(parent.getChildAt(index).getId() != this.val$packageCard.getId()) {
               ++index;
               continue;
            }
         } else {
            index = -1;
         }

         // The adapter position is halved with integer division. Position 5 gives 2, and
         // NO_POSITION (-1) gives 0.
         PackageAdapter.handleItemClick(this.holder.adapter, this.holder.getAdapterPosition() / 2, index);
         return;
      }
   }
}
