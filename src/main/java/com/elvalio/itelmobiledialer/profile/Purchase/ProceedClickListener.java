/*
 * Positive-button listener of the tax confirmation dialog: it carries the gateway type and taxed
 * price chosen in PurchaseFragment.onStatusMessage2 and resumes the purchase with them.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.util.Log;
import android.view.View;

final class ProceedClickListener implements View.OnClickListener {
    final PurchaseFragment fragment;
    final String gatewayType;
    final String amount;
    final com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog;

    ProceedClickListener(PurchaseFragment fragment,
                         String gatewayType, String amount, com.elvalio.itelmobiledialer.dialogues.ConfirmationDialog dialog) {
        this.fragment = fragment;
        this.gatewayType = gatewayType;
        this.amount = amount;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        // Any gateway other than "pro", ignoring case, takes the "express" path; global credit
        // packages (group "-1111") start the purchase directly, others open the confirmation
        // screen with the taxed amount.
        if (gatewayType.equalsIgnoreCase("pro")) {
            Log.d("PurchaseFragment", "Starting purchase with  Pro");
            if (fragment.adapter.selectedPackage.bonus == "-1111")
                fragment.startPurchase("pro");
            else
                fragment.openConfirmation(amount, "pro");
        } else {
            Log.d("PurchaseFragment", "Starting purchase with  Express");
            if (fragment.adapter.selectedPackage.bonus == "-1111")
                fragment.startPurchase("express");
            else
                fragment.openConfirmation(amount, "express");
        }

        dialog.dismiss();
    }
}
