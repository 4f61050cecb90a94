/*
 * Button listener for error dialogs from PurchaseFragment's onStatus and onStatus2; it dismisses
 * whatever the fragment's dialog field holds, if it is not null.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.view.View;

final class DialogCloseListener implements View.OnClickListener {
    final PurchaseFragment fragment;

    DialogCloseListener(PurchaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        if (fragment.dialog != null)
            fragment.dialog.dismiss();
    }
}
