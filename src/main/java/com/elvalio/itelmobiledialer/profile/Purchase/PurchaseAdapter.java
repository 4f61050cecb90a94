package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.bumptech.glide.Glide;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.api.PackageCategory;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelManager;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchase list: each category takes two rows, its header at 2 * index and its package cards
 * at 2 * index + 1. checkedStates has one entry per row; the odd entries say whether a category is
 * expanded. A category's cards show while it is expanded and active. Picking a card starts the
 * purchase: a Singtel user is asked for an OTP first, everyone else goes on to the payment
 * gateway.
 */
public class PurchaseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   Context context;
   PurchaseFragment fragment;
   List<PackageCategory> categories = new ArrayList<>();
   public List<Boolean> checkedStates = new ArrayList<>();
   PackageInfo selectedPackage;
   Dialog dialog;

   public PurchaseAdapter(Context context, PurchaseFragment fragment) {
      this.context = context;
      this.fragment = fragment;
   }

   void addCategory(PackageCategory category) {
      categories.add(category);
      checkedStates.add(false);
      checkedStates.add(false);
   }

   void expandCategory(int index) {
      checkedStates.set(2 * index + 1, true);
   }

   PackageCategory getCategory(int index) {
      return categories.get(index);
   }

   /**
    * A card was picked: childIndex is its place in the category, -1 when it was not found.
    */
   static void onItemSelected(PurchaseAdapter adapter, int categoryIndex, int childIndex) {
      if (childIndex < 0) {
         return;
      }
      adapter.selectedPackage = adapter.categories.get(categoryIndex).packages.get(childIndex);
      if (!PhoneNumberFormatter.isNetworkAvailable(adapter.context)) {
         DialogProvider.DialogBuilder builder = DialogProvider.create(adapter.fragment.getActivity());
         builder.title = adapter.context.getString(R.string.limited_connectivity_title);
         builder.message = adapter.context.getString(R.string.error_title_no_internet);
         builder.type = DialogProvider.DialogType.ERROR;
         builder.listener = new PurchaseAdapterDismissListener(adapter);
         adapter.dialog = builder.build();
         if (adapter.dialog != null) {
            adapter.dialog.show();
         }
         return;
      }
      if (PreferenceStore.getBoolean("is_singtel_user", false)) {
         new SingtelManager(adapter.context, new Handler(Looper.getMainLooper()), adapter.fragment.profileId, adapter.fragment.accountKey, adapter.fragment).requestOtp(adapter.selectedPackage.serial);
      } else {
         adapter.fragment.requestGatewayType(adapter.selectedPackage.type.replaceAll("[^0-9?!\\.]", ""));
      }
   }

   @Override
   public int getItemCount() {
      return categories.size() * 2;
   }

   @Override
   public int getItemViewType(int position) {
      return position % 2;
   }

   @Override
   public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      int layout = viewType == 0 ? R.layout.purchase_category_item : R.layout.purchase_package_row;
      return new PurchaseViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      PurchaseViewHolder holder = (PurchaseViewHolder) viewHolder;
      PackageCategory category = categories.get(position / 2);
      if (position % 2 == 0) {
         holder.bindCategory(category, position);
      } else {
         holder.bindPackages(category, checkedStates.get(position) && category.active);
      }
   }

   static final class PurchaseViewHolder extends RecyclerView.ViewHolder {
      final PurchaseAdapter adapter;

      PurchaseViewHolder(PurchaseAdapter adapter, View itemView) {
         super(itemView);
         this.adapter = adapter;
      }

      /**
       * The header opens or closes the category's cards.
       */
      void bindCategory(PackageCategory category, final int position) {
         ((TextView) itemView.findViewById(R.id.category_name)).setText(category.code);
         TextView subtitle = (TextView) itemView.findViewById(R.id.category_subtitle);
         subtitle.setText(category.subtitle);
         subtitle.setVisibility(category.subtitle == null || category.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
         ImageView indicator = (ImageView) itemView.findViewById(R.id.category_indicator);
         indicator.setImageDrawable(null);
         if (category.thumbnail != null && category.thumbnail.length() != 0) {
            Glide.with(adapter.context).load(category.thumbnail.trim()).asBitmap().into(new PurchaseViewHolderImageTarget(this, indicator));
         }
         itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               adapter.checkedStates.set(position + 1, !adapter.checkedStates.get(position + 1));
               adapter.notifyItemChanged(position + 1);
            }
         });
      }

      void bindPackages(PackageCategory category, boolean expanded) {
         LinearLayout cards = (LinearLayout) itemView.findViewById(R.id.package_cards);
         cards.removeAllViews();
         cards.setVisibility(expanded ? View.VISIBLE : View.GONE);
         if (!expanded) {
            return;
         }
         LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
         for (int i = 0; i < category.packages.size(); i++) {
            PackageInfo info = category.packages.get(i);
            ViewGroup card = (ViewGroup) inflater.inflate(R.layout.purchase_package_card, cards, false);
            // Cards are told apart by id when clicked.
            card.setId(i + 1);
            ((TextView) card.findViewById(R.id.package_card_name)).setText(info.name);
            ((TextView) card.findViewById(R.id.package_card_value)).setText((info.notes == null ? "" : info.notes) + info.type);
            ((TextView) card.findViewById(R.id.package_card_detail)).setText(info.description);
            card.setOnClickListener(new PurchaseViewHolderClickListener(this, card, card));
            cards.addView(card);
         }
      }
   }
}
