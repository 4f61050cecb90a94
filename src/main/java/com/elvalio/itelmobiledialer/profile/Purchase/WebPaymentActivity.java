/*
 * Shows a payment page in a WebView once a nonce arrives. onCreate reads the package id, amount
 * and card flag from extras, shows a progress dialog and starts BundleSubscriptionClient's
 * RequestTask with argument 18, with this activity as listener. The client answers through
 * onStatusMessage2 or onStatus2. Status 221 with a message builds a form body that includes a hash
 * of the message, username and code, then posts it to paymentUrl. Every other outcome shows a
 * "Recharge is currently unavailable" toast and finishes the activity, except status 4 in
 * onStatus2, which leaves it open. All UI work is posted to the main looper.
 */
package com.elvalio.itelmobiledialer.profile.Purchase;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.DialogFactory;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.api.BundleSubscriptionClient;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.profile.api.ProfileListener;
import com.elvalio.itelmobiledialer.service.DialerService;

public class WebPaymentActivity extends AppCompatActivity implements ProfileListener {

    Toolbar toolbar;
    String packageId;
    String amount;
    String creditCardOption;

    Dialog progressDialog;
    Handler handler;

    /**
     * Static and built once at class initialization, so a change to DialerService.baseUrl made
     * afterwards does not reach this URL.
     */
    public static String paymentUrl = DialerService.baseUrl + "/api/payWithECMobile.jsp";
    /**
     * Filled in onStatusMessage2 just before the post, and kept as a field so the posted Runnable
     * can assign it.
     */
    String postData;
    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_payment);
        webView = findViewById(R.id.webView);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_home_up_dark);
            getSupportActionBar().setTitle("");
        }

        packageId = getIntent().getExtras().getString("package_id");
        amount = getIntent().getExtras().getString("amount");
        creditCardOption = getIntent().getExtras().getString("credit_card_option");

        // Stays up until one of the two status callbacks dismisses it.
        progressDialog = DialogFactory.showProgressDialog(this);
        webView.getSettings().setBuiltInZoomControls(true);
        // The payment page needs JavaScript to run inside this WebView.
        webView.getSettings().setJavaScriptEnabled(true);

        // Loading every URL in the same view and returning true keeps redirects inside this
        // activity instead of handing them to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        String username = PreferenceStore.getString("username", "");
        String password = CountryCodeProvider.getCode();
        BundleSubscriptionClient bundleSubscriptionClient = new BundleSubscriptionClient(this, handler, username, password, null, this);
        // Same executor choice as elsewhere: the shared thread pool on API 11 and later, and
        // serial execute before that.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            bundleSubscriptionClient.new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 18);
        } else {
            bundleSubscriptionClient.new RequestTask().execute(18);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Applies only when the WebView has history. The back key then finishes the activity and
        // is consumed; otherwise default back handling applies.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            finish();
            webView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's home arrow closes the screen through the default back behavior,
                // ignoring WebView history.
                super.onBackPressed();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onStatus2(final int status) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public final void run() {
                if (WebPaymentActivity.this.progressDialog != null && WebPaymentActivity.this.progressDialog.isShowing()) {
                    WebPaymentActivity.this.progressDialog.dismiss();
                }

            }
        });

        if (status == 3) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            });
            WebPaymentActivity.this.finish();
        } else if (status == 4) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            });

        } else if (status == 5) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            });
            WebPaymentActivity.this.finish();
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            });
            WebPaymentActivity.this.finish();
        }
    }

    @Override
    public final void onStatusMessage2(final int status, final String message) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public final void run() {
                if (WebPaymentActivity.this.progressDialog != null && WebPaymentActivity.this.progressDialog.isShowing()) {
                    WebPaymentActivity.this.progressDialog.dismiss();
                }
            }
        });
        // 221: nonce received, post the payment form with it
        if (status == 221) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    // The form's password field is md5Hex over the received nonce, the stored
                    // username and CountryCodeProvider.getCode(), so it changes with each nonce.
                    String password = PackageInfo.md5Hex(message, PreferenceStore.getString("username", ""), CountryCodeProvider.getCode());
                    // For example, username "u", amount "5", package "7" and flag "true" give
                    // "username=u&password=<hash>&amount=5&packageID=7&nonce=<message>&creditCardOption=true".
                    // The values are concatenated as they are.
                    postData = "username=" + PreferenceStore.getString("username", "") + "&password=" + password + "&amount=" + amount + "&packageID=" + packageId + "&nonce=" + message + "&creditCardOption=" + creditCardOption;
                    Log.d("WebPayment", "Posting web payment for packageID: " + packageId);
                    // postUrl sends postData as the body of a POST that WebView treats as
                    // application/x-www-form-urlencoded. getBytes uses the platform default
                    // charset, which is UTF-8 on Android.
                    webView.postUrl(paymentUrl, postData.getBytes());
                }
            });
        } else {
            // Without a nonce no form can be built, so the screen toasts and closes.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public final void run() {
                    Toast.makeText(WebPaymentActivity.this, "Recharge is currently unavailable", Toast.LENGTH_SHORT).show();
                }
            });
            WebPaymentActivity.this.finish();
        }
    }
}
