/*
 * Shows one of three legal documents in a WebView and lets the user step through them. The
 * starting document comes from the "type" extra and defaults to EULA when the extra is absent. The
 * next button cycles from EULA to privacy policy to terms and back to EULA, loading each page's
 * address from urlsByType. loadPage shows a progress dialog, and the WebViewClient dismisses it
 * when the page finishes loading.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.customview.DialogFactory;

import java.util.HashMap;

public class TermsAndConditionsEulaPrivacyPolicyActivity extends AppCompatActivity {
    /**
     * Enum values are passed between screens as Serializable intent extras, which is how
     * OnboardingActivity sends them.
     */
    public static enum Type{ EULA, PRIVACY_POLICY, TERMS_AND_SERVICE }
    Type currentType;

    TextView nextButton;
    ImageView backButton;
    WebView webView;
    Dialog loadingDialog;

    /**
     * Filled in onCreate before the first loadPage call, which reads from it.
     */
    HashMap<Type, String> urlsByType = new HashMap<>(3);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_terms_and_conditions_eula_and_privacy_policy);
        currentType = (Type) getIntent().getSerializableExtra("type");
        // Handles a launch without the extra, so the switch and the map lookup never receive null.
        if (currentType == null) currentType = Type.EULA;

        nextButton = findViewById(R.id.tvNext);
        backButton = findViewById(R.id.ivBack);
        webView = findViewById(R.id.webView);

        urlsByType.put(Type.EULA, "http://billing.example/EndUserLicenseAgreement.html");
        urlsByType.put(Type.PRIVACY_POLICY, "http://billing.example/PrivacyPolicy.html");
        urlsByType.put(Type.TERMS_AND_SERVICE, "http://billing.example/TermsandConditions.html");

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TermsAndConditionsEulaPrivacyPolicyActivity.this.finish();
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Type type;
                // Cycle order: EULA goes to privacy policy, privacy policy to terms, and terms
                // back to EULA; the default case also falls back to EULA.
                switch(currentType) {
                    case EULA:
                        type = Type.PRIVACY_POLICY;
                        break;
                    case PRIVACY_POLICY:
                        type = Type.TERMS_AND_SERVICE;
                        break;
                    case TERMS_AND_SERVICE:
                        type = Type.EULA;
                        break;
                    default:
                        type = Type.EULA;
                        break;
                }
                currentType = type;
                loadPage(urlsByType.get(currentType));
            }
        });

        loadPage(urlsByType.get(currentType));
    }

    /**
     * Each call shows a new progress dialog and installs a new WebViewClient whose onPageFinished
     * dismisses it. Overview mode combined with a wide viewport zooms the page out to fit the
     * screen width.
     */
    private void loadPage(String url)  {
        loadingDialog = DialogFactory.showProgressDialog(this);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (loadingDialog != null)  {
                    loadingDialog.dismiss();
                }
            }
        });

        webView.loadUrl(url);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }
}
