package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.profile.api.PackageCategory;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The packages that can be shared, grouped by category like the purchase list: a category's
 * header at row 2 * index, its cards at 2 * index + 1, shown while the category is expanded and
 * active. Picking a card returns it to ShareCreditFragment and closes the selection screen.
 */
public class PackageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
   Context context;
   ShareCreditPackageSelectionActivity activity;
   List<PackageCategory> categories = new ArrayList<>();
   List<Boolean> expanded = new ArrayList<>();

   public PackageAdapter(Context context, ShareCreditPackageSelectionActivity activity) {
      this.context = context;
      this.activity = activity;
   }

   void addCategory(PackageCategory category) {
      categories.add(category);
      expanded.add(false);
   }

   PackageCategory getCategory(int index) {
      return categories.get(index);
   }

   /**
    * A card was picked: childIndex is its place in the category, -1 when it was not found. The
    * extras are the ones ShareCreditFragment reads back.
    */
   static void handleItemClick(PackageAdapter adapter, int categoryIndex, int childIndex) {
      if (childIndex < 0) {
         return;
      }
      PackageInfo info = adapter.categories.get(categoryIndex).packages.get(childIndex);
      Intent result = new Intent();
      result.putExtra("isGlobalCallingCredit", "-1111".equals(info.bonus));
      result.putExtra("packageName", info.name);
      result.putExtra("packageID", info.serial);
      result.putExtra("packageValue", info.type);
      adapter.activity.setResult(Activity.RESULT_OK, result);
      adapter.activity.finish();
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
      return new PackageViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
   }

   @Override
   public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
      PackageViewHolder holder = (PackageViewHolder) viewHolder;
      PackageCategory category = categories.get(position / 2);
      if (position % 2 == 0) {
         holder.bindCategory(category, position / 2);
      } else {
         holder.bindPackages(category, expanded.get(position / 2) && category.active);
      }
   }

   static final class PackageViewHolder extends RecyclerView.ViewHolder {
      final PackageAdapter adapter;

      PackageViewHolder(PackageAdapter adapter, View itemView) {
         super(itemView);
         this.adapter = adapter;
      }

      /**
       * The header opens or closes the category's cards.
       */
      void bindCategory(PackageCategory category, final int index) {
         ((TextView) itemView.findViewById(R.id.category_name)).setText(category.code);
         TextView subtitle = (TextView) itemView.findViewById(R.id.category_subtitle);
         subtitle.setText(category.subtitle);
         subtitle.setVisibility(category.subtitle == null || category.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
         final ImageView indicator = (ImageView) itemView.findViewById(R.id.category_indicator);
         indicator.setImageDrawable(null);
         if (category.thumbnail != null && category.thumbnail.length() != 0) {
            // Image target that shows a loaded bitmap in the indicator view.
            Glide.with(adapter.context).load(category.thumbnail.trim()).asBitmap().into(new SimpleTarget() {
               @Override
               public final void onResourceReady(Object resource, GlideAnimation animation) {
                  Bitmap bitmap = (Bitmap)resource;
                  indicator.setImageBitmap(bitmap);
               }
            });
         }
         itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               adapter.expanded.set(index, !adapter.expanded.get(index));
               adapter.notifyItemChanged(2 * index + 1);
            }
         });
      }

      void bindPackages(PackageCategory category, boolean open) {
         LinearLayout cards = (LinearLayout) itemView.findViewById(R.id.package_cards);
         cards.removeAllViews();
         cards.setVisibility(open ? View.VISIBLE : View.GONE);
         if (!open) {
            return;
         }
         LayoutInflater inflater = LayoutInflater.from(itemView.getContext());
         for (int i = 0; i < category.packages.size(); i++) {
            PackageInfo info = category.packages.get(i);
            final ViewGroup group = (ViewGroup) inflater.inflate(R.layout.purchase_package_card, cards, false);
            final View packageCard = group;
            // Cards are told apart by id when clicked.
            group.setId(i + 1);
            ((TextView) group.findViewById(R.id.package_card_name)).setText(info.name);
            ((TextView) group.findViewById(R.id.package_card_value)).setText((info.notes == null ? "" : info.notes) + info.type);
            ((TextView) group.findViewById(R.id.package_card_detail)).setText(info.description);
            // Click handler for one package card. It locates the card among its parent's children
            // and reports both positions to the adapter.
            group.setOnClickListener(new View.OnClickListener() {
               @Override
               public final void onClick(View view) {
                  ViewGroup parent = (ViewGroup)group.getParent();
                  Log.d("ShareCredit", "Parent Size: " + parent.getChildCount());
                  // Find the clicked card among the parent's children, -1 if it is not there
                  int index = 0;

                  // Children are matched by view id, so the first child sharing the card's id wins.
                  while(true) {
                     if(index < parent.getChildCount()) {
                        Log.d("ShareCredit", "Item: " + parent.getChildAt(index).getId());
                        if(parent.getChildAt(index).getId() != packageCard.getId()) {
                           ++index;
                           continue;
                        }
                     } else {
                        index = -1;
                     }

                     // The adapter position is halved with integer division. Position 5 gives 2,
                     // and NO_POSITION (-1) gives 0.
                     PackageAdapter.handleItemClick(adapter, getAdapterPosition() / 2, index);
                     return;
                  }
               }
            });
            cards.addView(group);
         }
      }
   }
}
