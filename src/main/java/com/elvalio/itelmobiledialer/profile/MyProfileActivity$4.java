package com.elvalio.itelmobiledialer.profile;

import android.os.AsyncTask;
import android.os.Build;
import android.view.View;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.RechargeService;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

/**
 * Stand-alone copy of the redeem dialog's submit listener. Unlike the inline version in
 * MyProfileActivity, a code shorter than 12 characters does nothing here, with no toast.
 */
public final class MyProfileActivity$4 implements View.OnClickListener {
    final MyProfileActivity activity;
    final RedeemDialog dialog;

    public MyProfileActivity$4(MyProfileActivity activity, RedeemDialog redeemDialog) {
        this.activity = activity;
        this.dialog = redeemDialog;
    }

    @Override
    public void onClick(View view) {
        // Only exactly 12 characters proceed; more shows the error dialog and leaves the redeem
        // dialog open.
        if (this.dialog.codeInput.getText().length() >= 12) {
            if (this.dialog.codeInput.getText().length() > 12) {
                this.activity.showErrorDialog(this.activity.getString(R.string.error), this.activity.getString(R.string.redeem_code_invalid_please_enter_twelve_digit));
            } else {
                String pin = this.dialog.codeInput.getText().toString();
                MyProfileActivity.selectedRedeemCode = pin;
                if (!PhoneNumberFormatter.isNetworkAvailable(this.activity)) {
                    this.activity.showErrorDialog(this.activity.getString(R.string.limited_connectivity_title), this.activity.getString(R.string.error_title_no_internet));
                } else {
                    RechargeService rechargeService = new RechargeService(this.activity);
                    String url = BundleManager.redeemUrl;
                    String msisdn = this.activity.username;
                    String imei = this.activity.registrationId;
                    // API 11 is HONEYCOMB; the thread pool keeps the request from waiting behind
                    // other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= 11) {
                        rechargeService.new RedeemTask(url, msisdn, imei, 1).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{pin, null});
                    } else {
                        rechargeService.new RedeemTask(url, msisdn, imei, 1).execute(new String[]{pin, null});
                    }
                }
                // Dismissed whether or not the request was sent.
                this.dialog.dismiss();
            }
        }
    }
}
