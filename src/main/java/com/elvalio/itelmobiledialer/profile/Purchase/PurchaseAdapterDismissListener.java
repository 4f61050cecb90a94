/*
 * Click listener that closes the purchase adapter's dialog when one is set; with a null dialog the
 * click does nothing.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.view.View;

final class PurchaseAdapterDismissListener implements View.OnClickListener {
    final PurchaseAdapter adapter;

    PurchaseAdapterDismissListener(PurchaseAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public final void onClick(View view) {
        if (adapter.dialog != null) {
            adapter.dialog.dismiss();
        }

    }
}
