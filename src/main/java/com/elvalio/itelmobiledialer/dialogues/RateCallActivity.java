/*
 * Shows a prompt after a call to the number passed in the intent, where the user can rate the
 * call, turn the prompt off, or invite a non-subscriber by SMS. onCreate wires every control. The
 * rating bar updates the rating field and the label of the cancel button. That button logs any
 * nonzero rating to Answers and then closes the screen. The invite button opens a confirmation
 * dialog and then broadcasts an SMS request on the app's local GUI action. The prompt also closes
 * when a matching local broadcast arrives or after 15 seconds. onDestroy unregisters the receiver,
 * cancels the timer and dismisses the dialog.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.airteltalk.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.RatingEvent;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.util.HashUtil;

import java.util.Timer;
import java.util.TimerTask;

public class RateCallActivity extends Activity {
    /**
     * Phone number from the "number" extra, or "Unknown" when the extra is absent; it feeds both
     * the subscriber check and the SMS recipient.
     */
    private String number;

    private SharedPreferences prefs;

    /**
     * The invite confirmation dialog. Each tap on invite creates a new one and overwrites this
     * reference, so onDestroy can only dismiss the latest one.
     */
    Dialog dialog;

    /**
     * The bar's value times ten, for example 3.5 stars gives 35.0. Zero means nothing was rated,
     * so the cancel button logs nothing.
     */
    private float rating = 0;

    private Timer timer;

    /**
     * Finishes the prompt when the extras contain any of five keys, whatever their values are.
     * Intents with no extras, or with other keys, are ignored.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                Bundle bnd = intent.getExtras();
                if (bnd != null) {
                    if (bnd.containsKey("startcall")) {
                        finish();
                    } else if (bnd.containsKey("startvideocall")) {
                        finish();
                    } else if (bnd.containsKey("startpaidcall")) {
                        finish();
                    } else if (bnd.containsKey("callivr")) {
                        finish();
                    } else if (bnd.containsKey("Close_call_dailogs")) {
                        finish();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_rate_call_prompt);

        // The preference file that holds "rate_call_enabled", which the checkbox below writes.
        prefs = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // The invite broadcast below is sent on this same action. Its "sendsms" key matches none
        // of the receiver's keys, so sending an invite does not close this prompt.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(closeReceiver,
                        new IntentFilter("com.elvalio.itelmobiledialer.dialerguiintent"));

        number = getIntent().getStringExtra("number");
        if (number == null)
            number = "Unknown";

        ((CheckBox)findViewById(R.id.stop_showing_checkbox)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Stored inverted: a checked "stop showing" box writes false.
                prefs.edit().putBoolean("rate_call_enabled", !isChecked).apply();
                Log.d("RateCallActivity", "Rate call enabled : "+!isChecked);
            }
        });

        ((RatingBar)findViewById(R.id.rate_bar)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The log truncates to an int, while the field keeps the float.
                Log.d("RateCallActivity", "Rate : "+(int)(rating*10));
                RateCallActivity.this.rating = rating*10;
                // One button serves as both Submit and No thanks. Its label follows whether the
                // current rating is above zero, so clearing the bar back to zero reverts the
                // label.
                if (RateCallActivity.this.rating>0) {
                    ((Button) RateCallActivity.this.findViewById(R.id.buttonCancel))
                            .setText(RateCallActivity.this.getString(R.string.submit));

                } else {
                    ((Button) RateCallActivity.this.findViewById(R.id.buttonCancel))
                            .setText(RateCallActivity.this.getString(R.string.no_thanks));
                }
            }
        });

        // The invite button is offered only when the number is not a known subscriber. The
        // "Unknown" placeholder is checked the same way as a real number.
        if(!DataHelper.getInstance(this).hasSubscriberNumber(number))
        {

            findViewById(R.id.buttonInvite).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Captures the number for the inner listener, which needs a final local.
                    final String callNumber = number;

                    dialog = new Dialog(RateCallActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.layout_confirmation_dialog);
                    dialog.show();
                    // Once the dialog is not cancelable, the back key does not close it, so only
                    // OK or Cancel dismisses it.
                    dialog.setCancelable(false);

                    TextView txtMessage = dialog.findViewById(R.id.confirmation_message);
                    txtMessage.setText(getString(R.string.message_sms_charge_alert));
                    Button btnOK = dialog.findViewById(R.id.buttonOK);
                    btnOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {

                            // Asks whatever listens on this action to send the SMS. The recipient
                            // goes in as a one-element array under "to1", and the body comes from
                            // resources.
                            Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                            intent.putExtra("sendsms", "");
                            intent.putExtra("to1", new String[]{ callNumber });
                            intent.putExtra(
                                    "compose",
                                    getString(R.string.sms_body));
                            LocalBroadcastManager.getInstance(RateCallActivity.this).sendBroadcast(
                                    intent);

                            String message = getString(R.string.alert_invitation_sent_via_sms);


                            AlertDialog.Builder alertDialogBuilder;
                            // The themed two-argument builder is used only above API level 10;
                            // older devices get the default theme.
                            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
                                alertDialogBuilder = new AlertDialog.Builder(RateCallActivity.this, R.style.BaseTheme_Dialog);
                            }
                            else {
                                alertDialogBuilder = new AlertDialog.Builder(RateCallActivity.this);
                            }
                            alertDialogBuilder
                                    .setMessage(message)
                                    .setNeutralButton(android.R.string.ok,
                                            null);
                            Log.d("InviteOrCallDialog", "Showing alert dialog: "
                                    + message);
                            // Both listeners set on this alert do nothing.
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                }
                            });
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                }
                            });
                            alertDialog.show();

                            // The confirmation dialog closes here; the "invitation sent" alert
                            // stays on screen independently.
                            dialog.dismiss();
                        }
                    });

                    Button btnCancel = dialog.findViewById(R.id.buttonCancel);
                    btnCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                }
            });
        }else{
            findViewById(R.id.buttonInvite).setVisibility(View.GONE);
        }

        findViewById(R.id.buttonCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logs only a nonzero rating, cast to int (35.0 becomes 35). The user attribute is
                // a hash of the stored username, or of an empty string when none is stored.
                if (RateCallActivity.this.rating>0) {
                    Answers.getInstance().logRating(new RatingEvent()
                            .putRating((int) RateCallActivity.this.rating)
                            .putContentType("Call Quality")
                            .putCustomAttribute("User Identifier Hash",HashUtil.hash(PreferenceStore.getString("username", ""))));
                }
                // Closes the prompt whether or not a rating was logged.
                finish();

            }
        });
        // Close the prompt automatically after 15 seconds
        timer = new Timer();
        // The task runs on the Timer's own thread, and any exception from finish() there is caught
        // and printed. onDestroy cancels it.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                try {
                    finish();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }, 15000);

    }

    @Override
    public void finish() {
        super.finish();
        // Suppresses the exit animation. Because this override handles every close path, this
        // covers the button, the receiver and the timer alike.
        overridePendingTransition(0,0);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate so the receiver does not outlive the activity.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        // Stops the pending auto-close if the prompt was closed some other way first.
        timer.cancel();
        // The dialog is null unless invite was tapped at least once.
        if (dialog != null) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

}
