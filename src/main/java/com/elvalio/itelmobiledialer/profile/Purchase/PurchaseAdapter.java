/*
 * Connects the purchase list's package cards to the buying flow. The three factory overrides give
 * PackageCategoryAdapter its row holders, thumbnail targets and card listeners. The static
 * onItemSelected records the picked package on the adapter, then checks connectivity and the
 * Singtel flag to choose the next step. It takes its activity, profileId, accountKey and gateway
 * request from the fragment.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.airteltalk.R;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelManager;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

/**
 * The purchase list, laid out as PackageCategoryAdapter describes. Picking a card starts the
 * purchase: a Singtel user is asked for an OTP first, everyone else goes on to the payment
 * gateway.
 */
public class PurchaseAdapter extends PackageCategoryAdapter<PurchaseAdapter.PurchaseViewHolder> {
   PurchaseFragment fragment;
   PackageInfo selectedPackage;
   Dialog dialog;

   public PurchaseAdapter(Context context, PurchaseFragment fragment) {
      super(context);
      this.fragment = fragment;
   }

   /**
    * A card was picked: childIndex is its place in the category, -1 when it was not found.
    */
   static void onItemSelected(PurchaseAdapter adapter, int categoryIndex, int childIndex) {
      // A negative index returns quietly, with no dialog and no change to selectedPackage.
      if (childIndex < 0) {
         return;
      }
      // The package is recorded before the network check, so it stays set even when the offline
      // dialog is shown instead.
      adapter.selectedPackage = adapter.categories.get(categoryIndex).packages.get(childIndex);
      if (!PhoneNumberFormatter.isNetworkAvailable(adapter.context)) {
         DialogProvider.DialogBuilder builder = DialogProvider.create(adapter.fragment.getActivity());
         builder.title = adapter.context.getString(R.string.limited_connectivity_title);
         builder.message = adapter.context.getString(R.string.error_title_no_internet);
         builder.type = DialogProvider.DialogType.ERROR;
         builder.listener = new PurchaseAdapterDismissListener(adapter);
         adapter.dialog = builder.build();
         // Only a built dialog is shown; on null nothing appears, and the method still returns.
         if (adapter.dialog != null) {
            adapter.dialog.show();
         }
         return;
      }
      // A missing preference counts as false, so such users go to the gateway branch.
      if (PreferenceStore.getBoolean("is_singtel_user", false)) {
         new SingtelManager(adapter.context, new Handler(Looper.getMainLooper()), adapter.fragment.profileId, adapter.fragment.accountKey, adapter.fragment).requestOtp(adapter.selectedPackage.serial);
      } else {
         // Drops every character but digits, '?', '!' and '.' from the price, e.g. "$9.99" becomes
         // "9.99".
         adapter.fragment.requestGatewayType(adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", ""));
      }
   }

   @Override
   protected PurchaseViewHolder newViewHolder(View itemView) {
      return new PurchaseViewHolder(this, itemView);
   }

   @Override
   protected SimpleTarget newImageTarget(PurchaseViewHolder holder, ImageView indicator) {
      return new PurchaseViewHolderImageTarget(holder, indicator);
   }

   @Override
   protected View.OnClickListener newCardClickListener(PurchaseViewHolder holder, ViewGroup card) {
      return new PurchaseViewHolderClickListener(holder, card, card);
   }

   /**
    * Keeps the adapter that created it, passed in by newViewHolder.
    */
   static final class PurchaseViewHolder extends RecyclerView.ViewHolder {
      final PurchaseAdapter adapter;

      PurchaseViewHolder(PurchaseAdapter adapter, View itemView) {
         super(itemView);
         this.adapter = adapter;
      }
   }
}
