/*
 * Cancel listener set on the tax confirmation dialog in PurchaseFragment.onStatusMessage2; when
 * that dialog is cancelled, it dismisses the same dialog instance it holds, not the fragment's
 * dialog field.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.content.DialogInterface;

final class DismissOnCancelListener implements DialogInterface.OnCancelListener {
    final PurchaseFragment fragment;
    final com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog;

    DismissOnCancelListener(PurchaseFragment fragment, com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog) {
        this.fragment = fragment;
        this.dialog = dialog;
    }

    @Override
    public final void onCancel(DialogInterface dialogInterface) {
        dialog.dismiss();
    }
}
