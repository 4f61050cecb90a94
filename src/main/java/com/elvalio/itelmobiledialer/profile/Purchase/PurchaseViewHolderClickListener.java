/*
 * Click handler for a purchase row: it finds where the clicked item's view sits among the children
 * of its container's parent, then reports that index and the row to
 * PurchaseAdapter.onItemSelected.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

final class PurchaseViewHolderClickListener implements View.OnClickListener {
    final PurchaseAdapter.PurchaseViewHolder holder;
    final ViewGroup container;
    final View view;

    PurchaseViewHolderClickListener(PurchaseAdapter.PurchaseViewHolder holder, ViewGroup container, View view) {
        this.holder = holder;
        this.container = container;
        this.view = view;
    }

    @Override
    public final void onClick(View clickedView) {
        ViewGroup parent = (ViewGroup)this.container.getParent();
        Log.d("PurchaseFragment", "Parent Size: " + parent.getChildCount());
        // Matching is by view id, so the first sibling sharing the id wins; with no match the
        // index ends as -1.
        int notFound = -1;
        int index = 0;

        // Find the index of the clicked item among its siblings
        while(true) {
            if(index >= parent.getChildCount()) {
                index = notFound;
                break;
            }

            Log.d("PurchaseFragment", "Item: " + parent.getChildAt(index).getId());
            if(parent.getChildAt(index).getId() == this.view.getId()) {
                break;
            }

            ++index;
        }

        // The adapter position is halved with integer division, so positions 4 and 5 both report
        // row 2.
        PurchaseAdapter.onItemSelected(this.holder.adapter, this.holder.getAdapterPosition() / 2, index);
    }
}
