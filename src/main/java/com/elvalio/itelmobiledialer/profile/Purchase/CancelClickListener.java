/*
 * Click listener for the negative button of the tax confirmation dialog built in
 * PurchaseFragment.onStatusMessage2; clicking it only dismisses that dialog and starts no
 * purchase.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.view.View;

final class CancelClickListener implements View.OnClickListener {
    final PurchaseFragment fragment;
    final com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog;

    CancelClickListener(PurchaseFragment fragment, com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        dialog.dismiss();
    }
}
