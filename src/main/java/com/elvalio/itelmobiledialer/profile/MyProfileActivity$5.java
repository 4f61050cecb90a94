package com.elvalio.itelmobiledialer.profile;

import android.view.View;

import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;

/**
 * Cancel listener for the redeem dialog: it closes the dialog without submitting or storing a
 * code.
 */
public final class MyProfileActivity$5 implements View.OnClickListener {
    final MyProfileActivity activity;
    final RedeemDialog dialog;

    public MyProfileActivity$5(MyProfileActivity activity, RedeemDialog redeemDialog) {
        this.activity = activity;
        this.dialog = redeemDialog;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
    }
}
