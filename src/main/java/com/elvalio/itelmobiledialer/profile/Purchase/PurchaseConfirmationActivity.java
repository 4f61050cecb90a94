/*
 * Confirms a chosen package and starts paying for it. onCreate reads the package details from
 * intent extras and fills the name, subtitle and number views. Both pay buttons branch on
 * payment_type: "pro" hands off to PayPalManager with a digits-only price, and any other value
 * opens WebPaymentActivity and closes this screen with result code 10. A result for request code 1
 * is relayed unchanged to this activity's caller, and the screen then finishes.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.api.PayPalManager;

public class PurchaseConfirmationActivity extends AppCompatActivity implements View.OnClickListener {
    Toolbar toolbar;
    TextView packageNameView;
    TextView numberView;
    TextView subtitleView;

    Button cancelButton;
    ImageButton cardButton;
    ImageButton paypalButton;
    String packageName;
    String packageId;
    String packageValue;
    String thumbnail;
    String packagePeriod;
    String packageSubtitle;
    String groupName;
    String amount;
    String paymentType;
    String groupId;

    private String username;
    private String password;

    /**
     * Set to 0 before each Pro payment. No other code in this class reads it.
     */
    int purchaseState;

    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_confirmation);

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

        cardButton = findViewById(R.id.btn_buy_with_card);
        cardButton.setOnClickListener(this);

        paypalButton = findViewById(R.id.btn_paypal);
        paypalButton.setOnClickListener(this);

        // Defaults to an empty string when no username is stored. It is shown in numberView as the
        // account number.
        username = PreferenceStore.getString("username", "");
        password = CountryCodeProvider.getCode();

        // Each extra is read with getString, which returns null for a missing key. groupId,
        // paymentType and packageValue are dereferenced later, so the launching intent must supply
        // them.
        packageName = getIntent().getExtras().getString("package_name");
        packageId = getIntent().getExtras().getString("package_id");
        packageValue = getIntent().getExtras().getString("package_value");
        thumbnail = getIntent().getExtras().getString("thumbnail");
        packagePeriod = getIntent().getExtras().getString("package_period");
        packageSubtitle = getIntent().getExtras().getString("package_subtitle");
        groupName = getIntent().getExtras().getString("group_name");
        amount = getIntent().getExtras().getString("amount");
        paymentType = getIntent().getExtras().getString("payment_type");
        groupId = getIntent().getExtras().getString("group_id");

        packageNameView.setText(groupName);

        // Compared case-insensitively against "-1111". For example, packageName "Gold",
        // packageValue "$5" and packagePeriod "30" give "Gold - $5  (valid for 30 days)" in the
        // else branch, while a group id of "-1111" gives "Gold (Unlimited Validity)".
        if (groupId.equalsIgnoreCase("-1111")) {
            subtitleView.setText(packageName + " (Unlimited Validity)");
        } else {
            subtitleView.setText(packageName + " - " + packageValue + "  (valid for " + packagePeriod + " days)");
        }
        numberView.setText(username);

        preferences = this.getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow behaves exactly like the device back key.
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

            case R.id.btn_buy_with_card:
                // Because the comparison ignores case, "Pro" and "PRO" also take the PayPalManager
                // path. The card and PayPal buttons differ only in the flag they pass to
                // startWebPayment.
                if(paymentType.equalsIgnoreCase("pro")){
                    Log.d("PurchaseConfirmation", "Starting purchase with  Pro");
                    purchaseState = 0;
                    PayPalManager payPalManager = new PayPalManager(this, packageName, packageId, amount);
                    // The regex keeps only digits, '?', '!' and '.'. For example, "$4.99 USD"
                    // loses "$", the space and "USD" and becomes "4.99".
                    payPalManager.startPayment(packageValue.replaceAll("[^0-9?!\\.]",""));
                } else {
                    Log.d("PurchaseConfirmation", "Starting purchase with  Express");
                    startWebPayment(true);
                }
                break;

            case R.id.btn_paypal:
                if(paymentType.equalsIgnoreCase("pro")){
                    Log.d("PurchaseConfirmation", "Starting purchase with  Pro");
                    purchaseState = 0;
                    PayPalManager payPalManager = new PayPalManager(this, packageName, packageId, amount);
                    payPalManager.startPayment(packageValue.replaceAll("[^0-9?!\\.]",""));
                } else {
                    Log.d("PurchaseConfirmation", "Starting purchase with  Express");
                    // false marks the PayPal choice; the card button passes true for the same web
                    // flow.
                    startWebPayment(false);
                }
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        // Only request code 1 is handled. Its result code and data go unchanged to whoever started
        // this screen, so the caller sees that payment's outcome directly.
        if (requestCode == 1) {
            setResult(resultCode, data);
            finish();
        }
    }

    /**
     * Passes only the amount, the package id and the card flag. The flag travels as the string
     * "true" or "false" because WebPaymentActivity reads it with getString.
     */
    private void startWebPayment(final boolean creditCardOption) {
        Intent intent = new Intent(this, WebPaymentActivity.class);
        intent.putExtra("amount", amount);
        intent.putExtra("package_id", packageId);
        if (creditCardOption) {
            intent.putExtra("credit_card_option", "true");
        } else {
            intent.putExtra("credit_card_option", "false");
        }
        Log.d("PurchaseConfirmation", "Starting web payment for: amount: " + amount + " packageId: " + packageId + "credit_card_option: " + creditCardOption);
        startActivity(intent);
        // This screen finishes right after launching the web payment without waiting for it. The
        // caller therefore receives result code 10 instead of the payment's outcome.
        setResult(10);
        finish();

    }
}
