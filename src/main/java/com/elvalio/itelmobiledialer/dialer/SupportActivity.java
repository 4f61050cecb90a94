/*
 * Shows a brand-specific FAQ web page in a full-screen WebView under a top bar with a back arrow.
 * onCreate sets up the bar, chooses a URL from BrandConfig.brand and passes it to loadPage.
 * loadPage shows a progress dialog, configures and loads the WebView, and its client closes the
 * dialog when the page finishes; the progressDialog field is shared between them.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.customview.DialogFactory;
import com.elvalio.itelmobiledialer.service.DialerService;

public class SupportActivity extends AppCompatActivity {

    WebView webView;
    RelativeLayout topBar;
    TextView nextLabel;
    ImageView backButton;
    /**
     * Set by loadPage and dismissed from the WebViewClient callback; stays null if no page is
     * loaded.
     */
    private Dialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);

        topBar = this.findViewById(R.id.topBar);
        topBar.setBackgroundColor(getResources().getColor(R.color.color_primary_light));
        nextLabel = this.findViewById(R.id.tvNext);
        // Only the back arrow is offered on this screen.
        nextLabel.setVisibility(View.GONE);

        backButton = this.findViewById(R.id.ivBack);
        backButton.setImageResource(R.drawable.ic_home_up);
        backButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // If the brand matches none of the three branches, loadPage is never called, so the view
        // stays blank and no progress dialog appears.
        webView = findViewById(R.id.webView);
        // The FAQ page depends on the brand this build was made for
        if (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK) loadPage("http://brand-one.example/talk/faq.html");
        else if (BrandConfig.brand == DialerService.DialerBrand.TOLKFREE) loadPage("http://brand-two.example/faq.html");
        else if (BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL) loadPage("http://brand-one.example/talk/faq.html");
    }

    private void loadPage(String url){
        progressDialog = DialogFactory.showProgressDialog(this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // Overview mode with a wide viewport scales the page to fit the screen width.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                // The null check covers a callback arriving when no dialog was created.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        // Both the toolbar arrow and the device back key end here and close the activity.
        super.onBackPressed();
        finish();
    }
}
