/*
 * Buys a package by SMS one-time code through SingtelManager. onCreate reads the package extras,
 * fills the views and registers an SMS receiver that stays registered until onDestroy. Resend asks
 * a new SingtelManager for a code for this package. Submit sends the typed code through
 * SingtelTask with argument 3, but only when the manager's user starts with "65". Results come
 * back through onStatus and onStatusMessage, which post their UI work to the main looper after 50
 * ms. That work dismisses the progress dialog and, for final outcomes, shows a non-cancelable
 * dialog whose button finishes the activity. A status 4 resubmits the code while the attempt
 * budget lasts.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.telephony.SmsMessage;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.DialogFactory;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelListener;
import com.elvalio.itelmobiledialer.profile.singtel.SingtelManager;

public class SingtelPackageSubscriptionActivity extends AppCompatActivity implements View.OnClickListener, SingtelListener {
    Toolbar toolbar;
    TextView packageNameView;
    TextView numberView;
    TextView subtitleView;
    EditText otpInput;
    Button cancelButton;
    Button submitButton;
    Button resendButton;
    ImageView imageView;
    Dialog dialog;
    String packageName;
    String packageId;
    String packageValue;
    String thumbnail;
    String packagePeriod;
    String packageSubtitle;
    String groupName;
    private String username;
    private String password;
    private SharedPreferences preferences;
    private Handler handler;
    /**
     * Replaced each time a request starts. The status callbacks dismiss whichever dialog is
     * current.
     */
    private Dialog progressDialog = null;
    /**
     * Cleared on every resend and submit. A timeout only triggers an automatic resubmit while it
     * is 0.
     */
    private int retryFlag = 0;
    /**
     * Counts submissions since the last Submit tap, and a timeout resubmits while it is at most 3.
     * Trace: tap → 1, timeout → 2, timeout → 3, timeout → 4, and a timeout at 4 shows the error.
     * One tap therefore yields up to four submissions.
     */
    private int submitAttempts = 0;

    /**
     * Only the first PDU of an incoming SMS is decoded, so later parts of a multi-part message are
     * not read. Any exception while reading shows a toast asking the user to enter the code by
     * hand.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.provider.Telephony.SMS_RECEIVED")) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    try {
                        // For the SMS_RECEIVED broadcast, "pdus" holds an Object[] in which each
                        // element is a byte[] PDU.
                        Object pdus[] = (Object[]) bundle.get("pdus");
                        if (pdus != null) {
                            SmsMessage message = SmsMessage.createFromPdu((byte[]) pdus[0]);
                            String origin = message.getOriginatingAddress();
                            String body = message.getMessageBody();
                            Log.d("SingtelManager", body);

                            if (!origin.equalsIgnoreCase(getString(R.string.signup_sms_token_itel))) {
                                body.contains(getString(R.string.signup_sms_body_itel));
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        Toast.makeText(SingtelPackageSubscriptionActivity.this, R.string.could_not_read_pass_enter_manually,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_singtel_package_subscription);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up_dark);
            getSupportActionBar().setTitle("");
        }

        packageNameView = findViewById(R.id.textViewPackageName);
        numberView = findViewById(R.id.textViewNumber);
        subtitleView = findViewById(R.id.textViewsubtile);

        cancelButton = findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(this);

        resendButton = findViewById(R.id.buttonResendSMS);
        resendButton.setOnClickListener(this);

        submitButton = findViewById(R.id.buttonSubmit);
        submitButton.setOnClickListener(this);

        imageView = findViewById(R.id.image_view);

        packageName = getIntent().getExtras().getString("package_name");
        packageId = getIntent().getExtras().getString("package_id");
        packageValue = getIntent().getExtras().getString("package_value");
        thumbnail = getIntent().getExtras().getString("thumbnail");
        packagePeriod = getIntent().getExtras().getString("package_period");
        packageSubtitle = getIntent().getExtras().getString("package_subtitle");
        groupName = getIntent().getExtras().getString("group_name");

        packageNameView.setText(groupName);

        subtitleView.setText(packageName + " (valid for " + packagePeriod + " days)");
        // Paired with unregisterReceiver in onDestroy. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so the two calls must stay balanced.
        registerReceiver(smsReceiver, new IntentFilter("android.provider.Telephony.SMS_RECEIVED"));
        // The same username is displayed and passed to every SingtelManager this screen creates.
        username = PreferenceStore.getString("username", "");
        password = CountryCodeProvider.getCode();
        numberView.setText(username);

        otpInput = findViewById(R.id.editText);
        preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_cancel:
                super.onBackPressed();
                break;

            case R.id.buttonResendSMS:
                // Shows a progress dialog and requests a code for packageId. Statuses 21 and 31
                // from that request only log, and the callback that reports them dismisses the
                // dialog, leaving the screen open for entry.
                retryFlag = 0;
                Log.d("PurchaseFragment", "Requesting for singtel OTP");
                progressDialog = DialogFactory.showProgressDialog(this);
                SingtelManager singtelManager = new SingtelManager(this, handler, username, password, this);
                singtelManager.requestOtp(packageId);
                break;

            case R.id.buttonSubmit:
                // Resetting here gives each tap a fresh retry budget. Automatic resubmits from
                // onStatus skip this reset, so they draw on the same budget.
                submitAttempts = 0;
                submitOtp();
                break;
        }
    }

    private void submitOtp() {
        // Empty input returns before the dialog, the counter and the manager, so nothing is sent
        // or counted.
        if (otpInput.getText().length() == 0) {
            return;
        }
        retryFlag = 0;
        submitAttempts++;
        progressDialog = DialogFactory.showProgressDialog(this);
        // A fresh manager is built for each submission, so values set on an earlier one never
        // carry over to a retry.
        SingtelManager singtelManager = new SingtelManager(this, new Handler(), username, password, this);
        String otp = otpInput.getText().toString();
        // only numbers with country code 65 are submitted
        if (singtelManager.user.startsWith("65")) {
            // packageId and otpToken are set on the manager before the task is created, so they
            // travel with this submission.
            singtelManager.packageId = packageId;
            singtelManager.otpToken = otp;
            // On API 11 and later, executeOnExecutor with THREAD_POOL_EXECUTOR runs the task on
            // the shared pool instead of the default serial executor. Older releases only have
            // execute.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                singtelManager.new SingtelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
            } else {
                singtelManager.new SingtelTask().execute(3);
            }
        }
    }

    /**
     * Static, so the activity is passed in explicitly. The dialog is stored in activity.dialog so
     * the button listener can dismiss it, and dismissing then finishes the activity. The dialog is
     * not cancelable, so that button is the only way out. A null message leaves the builder's
     * message untouched.
     */
    private static void showResultDialog(final SingtelPackageSubscriptionActivity activity, final String title, final String message) {
        DialogProvider.DialogBuilder builder = DialogProvider.create(activity);
        builder.title = title;
        builder.cancelable = false;

        if (message != null) {
            builder.message = message;
        }

        builder.type = DialogProvider.DialogType.GREEN;
        builder.listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                activity.dialog.dismiss();
                activity.finish();
            }
        };
        activity.dialog = builder.build();
        activity.dialog.show();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(smsReceiver);
        super.onDestroy();
    }

    @Override
    public final void onStatusMessage(final int status, final String message) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public final void run() {
                if (SingtelPackageSubscriptionActivity.this.progressDialog != null && SingtelPackageSubscriptionActivity.this.progressDialog.isShowing()) {
                    SingtelPackageSubscriptionActivity.this.progressDialog.dismiss();
                }
            }
        }, 50);

        switch (status) {
            case 3: {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        showResultDialog(SingtelPackageSubscriptionActivity.this, "Singtel purchase failed", "Please contact support(" + message + ")");
                    }
                }, 50);
                break;
            }

            // purchase failed, with the reason if given
            case 92: {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        // A reason is appended only for a non-empty message. For example, "Gold"
                        // with "" gives "Your purchase of Gold failed.", and with "low balance"
                        // gives "... failed. Reason: low balance".
                        showResultDialog(SingtelPackageSubscriptionActivity.this, "Error", "Your purchase of " + packageName + " failed." + (message.length() > 0 ? " Reason: " + message : ""));
                    }
                }, 50);
                break;
            }
        }
    }

    @Override
    public final void onStatus(final int status) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            public final void run() {
                if (SingtelPackageSubscriptionActivity.this.progressDialog != null) {
                    SingtelPackageSubscriptionActivity.this.progressDialog.dismiss();
                }
            }
        }, 50);

        switch (status) {
            // request timed out: retry a few times before giving up
            case 4: {
                // submitOtp is called directly on the callback's thread, and it shows a new
                // progress dialog for the retry.
                if (retryFlag == 0 && submitAttempts <= 3) {
                    submitOtp();
                } else {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        public final void run() {
                            showResultDialog(SingtelPackageSubscriptionActivity.this, "Error", "Purchase failed. Request timed out");
                        }
                    }, 50);
                }
                break;
            }
            // Status 5 ends the flow with a fixed try-later message and never retries.
            case 5: {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        showResultDialog(SingtelPackageSubscriptionActivity.this, "Error", "Your purchase of " + packageName + " failed. Please try later.");
                    }
                }, 50);
                break;
            }
            // Statuses 21 and 31 come from the resend request and leave the screen open for code
            // entry.
            case 21: {
                Log.d("SingtelManager", "OTP Request send successfully");
                break;
            }

            case 31: {
                Log.d("SingtelManager", "OTP Request sending Failed");
                break;
            }
            // purchase succeeded
            case 91: {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        showResultDialog(SingtelPackageSubscriptionActivity.this, "Success", "Your purchase of " + SingtelPackageSubscriptionActivity.this.packageName + " has been successful. The pack has been applied to your account");
                    }
                }, 50);
                break;
            }

            // purchase failed
            case 92: {
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    public final void run() {
                        showResultDialog(SingtelPackageSubscriptionActivity.this, "Error", "Your purchase of " + packageName + " failed.");
                    }

                }, 50);
                break;

            }
        }
    }
}
