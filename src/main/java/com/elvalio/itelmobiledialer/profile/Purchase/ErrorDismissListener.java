/*
 * Button listener for PurchaseFragment error dialogs; it dismisses the dialog field, which the
 * fragment assigns right before showing that dialog.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.view.View;

final class ErrorDismissListener implements View.OnClickListener {
    final PurchaseFragment fragment;

    ErrorDismissListener(PurchaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        fragment.dialog.dismiss();
    }
}
