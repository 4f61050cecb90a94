package com.elvalio.itelmobiledialer.profile.Purchase;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.SimpleTarget;
import com.elvalio.itelmobiledialer.profile.api.PackageCategory;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of package categories, as the purchase list and the share selection show them: each
 * category takes two rows, its header at 2 * index and its package cards at 2 * index + 1.
 * checkedStates has one entry per row; the odd entries say whether a category is expanded. A
 * category's cards show while it is expanded and active; its header opens or closes them.
 * Subclasses make the row holders, the target of a header's thumbnail and what a card click does.
 */
public abstract class PackageCategoryAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
   public Context context;
   public List<PackageCategory> categories = new ArrayList<>();
   public List<Boolean> checkedStates = new ArrayList<>();

   protected PackageCategoryAdapter(Context context) {
      this.context = context;
   }

   public void addCategory(PackageCategory category) {
      categories.add(category);
      checkedStates.add(false);
      checkedStates.add(false);
   }

   void expandCategory(int index) {
      checkedStates.set(2 * index + 1, true);
   }

   public PackageCategory getCategory(int index) {
      return categories.get(index);
   }

   protected abstract VH newViewHolder(View itemView);

   /**
    * Shows the loaded thumbnail of a category in its header's indicator view.
    */
   protected abstract SimpleTarget newImageTarget(VH holder, ImageView indicator);

   /**
    * Handles a click on card, one of the cards in holder's row.
    */
   protected abstract View.OnClickListener newCardClickListener(VH holder, ViewGroup card);

   @Override
   public int getItemCount() {
      return categories.size() * 2;
   }

   @Override
   public int getItemViewType(int position) {
      return position % 2;
   }

   @Override
   public VH onCreateViewHolder(ViewGroup parent, int viewType) {
      int layout = viewType == 0 ? R.layout.purchase_category_item : R.layout.purchase_package_row;
      return newViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
   }

   @Override
   public void onBindViewHolder(VH holder, int position) {
      PackageCategory category = categories.get(position / 2);
      if (position % 2 == 0) {
         bindCategory(holder, category, position);
      } else {
         bindPackages(holder, category, checkedStates.get(position) && category.active);
      }
   }

   /**
    * The header opens or closes the category's cards.
    */
   void bindCategory(VH holder, PackageCategory category, final int position) {
      View itemView = holder.itemView;
      ((TextView) itemView.findViewById(R.id.category_name)).setText(category.code);
      TextView subtitle = itemView.findViewById(R.id.category_subtitle);
      subtitle.setText(category.subtitle);
      subtitle.setVisibility(category.subtitle == null || category.subtitle.length() == 0 ? View.GONE : View.VISIBLE);
      ImageView indicator = itemView.findViewById(R.id.category_indicator);
      indicator.setImageDrawable(null);
      if (category.thumbnail != null && category.thumbnail.length() != 0) {
         Glide.with(context).load(category.thumbnail.trim()).asBitmap().into(newImageTarget(holder, indicator));
      }
      itemView.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            checkedStates.set(position + 1, !checkedStates.get(position + 1));
            notifyItemChanged(position + 1);
         }
      });
   }

   void bindPackages(VH holder, PackageCategory category, boolean expanded) {
      View itemView = holder.itemView;
      LinearLayout cards = itemView.findViewById(R.id.package_cards);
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
         card.setOnClickListener(newCardClickListener(holder, card));
         cards.addView(card);
      }
   }
}
