/*
 * Shows the first sign-up screen: a consent line with three tappable links, and buttons that send
 * the user onward. onCreate builds the link text, opens the shared "MobileDialer" preferences and
 * binds the service. onResume restarts the screen if the stored language has changed, and jumps to
 * the dashboard when isSignedUp finds stored credentials. signup picks the next screen from the
 * stored op code and the sign-in state, and the back key asks for confirmation before it stops the
 * bound service and closes. The static currentActivity handle is set in onCreate, and onDestroy
 * clears it only if it still points at the same instance.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.apsalar.sdk.Apsalar;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.ServiceHelper;

public class OnboardingActivity extends Activity {

    /**
     * Holds the consent sentence; onCreate attaches its three colored link spans.
     */
    private TextView termsTextView;
    /**
     * Bound in onCreate and unbound in onDestroy. The exit dialog reads its service in order to
     * stop it, and checks both the helper and the service for null first.
     */
    ServiceHelper serviceHelper = null;
    /**
     * Same "MobileDialer" preferences file that OpenOPCodeActivity writes the op code into; signup
     * reads that op code back from here.
     */
    private SharedPreferences preferences;
    /**
     * Language setting captured at the end of onCreate; onResume compares the stored value against
     * it to detect a change made since the screen was created.
     */
    private int languageIso;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the static handle points at this instance from the start.
        currentActivity = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding);

        preferences = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        // bind() returns a ServiceHelper, which is kept so onDestroy can unbind it.
        serviceHelper = new ServiceHelper(this).bind();

        termsTextView = findViewById(R.id.textview_terms_service_accept);
        // LinkMovementMethod is what delivers taps to the ClickableSpans below; without it the
        // links would be colored but would not respond.
        termsTextView.setLinksClickable(true);
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // The text is laid out as prefix, newline, EULA, comma-space, terms,
        // space-ampersand-space, privacy. Every span offset below is computed from these same
        // pieces, so changing a separator here means changing the offsets as well.
        SpannableString text = new SpannableString(
                getString(R.string.by_continuing_you_accept_our_)
                        + "\n"
                        + getString(R.string.eula)
                        + ", "
                        + getString(R.string.terms_of_services)
                        + " & "
                        + getString(R.string.privacy_policy_)
        );

        // Context.getColor(int) exists only from API 23, so older devices go through
        // Resources.getColor; apart from that, the two branches set identical spans.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The EULA range starts one character past the prefix to skip the newline. For
            // example, a 30-character prefix and a 4-character EULA label give the range 31 to 35,
            // end exclusive.
            text.setSpan(new ForegroundColorSpan(getColor(R.color.color_primary_darker)), getString(R.string.by_continuing_you_accept_our_).length() + 1, getString(R.string.by_continuing_you_accept_our_).length() + 1 + getString(R.string.eula).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(OnboardingActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                    // The enum is sent as a Serializable extra under "type";
                    // TermsAndConditionsEulaPrivacyPolicyActivity reads it to choose the first
                    // page it shows.
                    intent.putExtra("type", TermsAndConditionsEulaPrivacyPolicyActivity.Type.EULA);
                    OnboardingActivity.this.startActivity(intent);
                }
            }, getString(R.string.by_continuing_you_accept_our_).length() + 1,
                    getString(R.string.by_continuing_you_accept_our_).length() + 1 + getString(R.string.eula).length(), 0);
        } else {
            text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_darker)), getString(R.string.by_continuing_you_accept_our_).length() + 1, getString(R.string.by_continuing_you_accept_our_).length() + 1 + getString(R.string.eula).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(OnboardingActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                    intent.putExtra("type", TermsAndConditionsEulaPrivacyPolicyActivity.Type.EULA);
                    OnboardingActivity.this.startActivity(intent);
                }
            }, getString(R.string.by_continuing_you_accept_our_).length() + 1,
                    getString(R.string.by_continuing_you_accept_our_).length() + 1 + getString(R.string.eula).length(), 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The start offset is measured with a space in place of the newline; both are one
            // character, so the offset still matches the text. With the example lengths above,
            // terms starts at 30 + 1 + 4 + 2 = 37.
            text.setSpan(new ForegroundColorSpan(getColor(R.color.color_primary_darker)), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() + getString(R.string.terms_of_services).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(OnboardingActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                    intent.putExtra("type", TermsAndConditionsEulaPrivacyPolicyActivity.Type.TERMS_AND_SERVICE);
                    OnboardingActivity.this.startActivity(intent);
                }
            }, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(),
                    (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() + getString(R.string.terms_of_services).length(), 0);
        } else {
            text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_darker)), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() + getString(R.string.terms_of_services).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(OnboardingActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                    intent.putExtra("type", TermsAndConditionsEulaPrivacyPolicyActivity.Type.TERMS_AND_SERVICE);
                    OnboardingActivity.this.startActivity(intent);
                }
            }, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length(),
                    (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", ").length() + getString(R.string.terms_of_services).length(), 0);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Privacy starts after the terms label and the three-character " & " separator. With a
            // 10-character terms label in the same example, that is 37 + 10 + 3 = 50.
            text.setSpan(new ForegroundColorSpan(getColor(R.color.color_primary_darker)), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() + getString(R.string.privacy_policy_).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(OnboardingActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                    intent.putExtra("type", TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY);
                    OnboardingActivity.this.startActivity(intent);
                }
            }, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(),
                    (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() + getString(R.string.privacy_policy_).length(), 0);
        } else {
            text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.color_primary_darker)), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(), (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() + getString(R.string.privacy_policy_).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(OnboardingActivity.this, TermsAndConditionsEulaPrivacyPolicyActivity.class);
                    intent.putExtra("type", TermsAndConditionsEulaPrivacyPolicyActivity.Type.PRIVACY_POLICY);
                    OnboardingActivity.this.startActivity(intent);
                }
            }, (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length(),
                    (getString(R.string.by_continuing_you_accept_our_) + " " + getString(R.string.eula) + ", " + getString(R.string.terms_of_services) + " & ").length() + getString(R.string.privacy_policy_).length(), 0);
        }

        // BufferType.SPANNABLE keeps the text as a Spannable inside the view, so the color and
        // click spans stay attached to it.
        termsTextView.setText(text, TextView.BufferType.SPANNABLE);

        languageIso = preferences.getInt("language_iso", 0);
    }

    @Override
    protected void onResume() {
        super.onResume();

		/* check if language is changed*/
        int languageIso = preferences.getInt("language_iso", 0);
        if (this.languageIso != languageIso) {
			/* language is changed */
            Intent intent = getIntent();

            // Finishing and then starting the same intent recreates the screen so its strings load
            // in the new language. The return skips the signed-up check on this instance, which is
            // closing.
            finish();
            startActivity(intent);
            return;
        }

        // Users with stored credentials do not stay here. The dashboard starts with NEW_TASK and
        // CLEAR_TASK, which empties the task so back cannot return to onboarding.
        if (isSignedUp()) {
            Toast.makeText(OnboardingActivity.this, "You have already signed up.", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(OnboardingActivity.this, DashboardActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the service binding made in onCreate.
        if (this.serviceHelper != null) {
            this.serviceHelper.unbind();
        }

        // A relaunched screen may already have set the handle to itself.
        if (currentActivity == this) {
            currentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Public static handle to the live onboarding screen; it keeps the activity reachable until
     * onDestroy clears it.
     */
    public static Activity currentActivity = null;

    public void login(View view) {
    }

    /**
     * Treats the user as signed up only when both the stored username and the password from
     * CountryCodeProvider are non-empty. Both onResume and signup call it, and because it is
     * static it can be called without an instance.
     */
    public static boolean isSignedUp() {
        String username = PreferenceStore.getString("username", "");
        String password = CountryCodeProvider.getPassword();

        if (username.length() != 0 && password.length() != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Button handler that picks the next screen. With no stored op code it opens
     * OpenOPCodeActivity to collect one; with an op code but no credentials it opens
     * SignupActivity; with both it opens the dashboard on a cleared task.
     */
    public void signup(View view) {
        // The get-started analytics event is sent only when the boolean stored under this key is
        // false or absent.
        if (!PreferenceStore.getBoolean("is_singtel_user", false)) {
            Apsalar.event(getString(R.string.apsalar_event_get_started));
        }

        Intent intent;
        if (preferences.getString("op_code", "").length() == 0) {
            intent = new Intent(OnboardingActivity.this, OpenOPCodeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        } else {
            if (!isSignedUp()) {
                intent = new Intent(OnboardingActivity.this, SignupActivity.class);
            } else {
                Toast.makeText(OnboardingActivity.this, "You have already signed up.", Toast.LENGTH_SHORT).show();
                intent = new Intent(OnboardingActivity.this, DashboardActivity.class);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                } else {
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
            }
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Back does not close the screen directly: it shows an exit dialog instead, and
        // super.onBackPressed is never called.
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogue_exit);
        dialog.show();
        dialog.setCancelable(true);

        View okButton = dialog.findViewById(R.id.exit_dialogue_button_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK stops the bound service itself, not just this activity. The service is
                // stopped only when both the helper and its service reference are non-null.
                if (serviceHelper != null && serviceHelper.getService() != null) {
                    serviceHelper.getService().stopSelf();
                }
                OnboardingActivity.this.finish();
                dialog.dismiss();
            }
        });

        View cancelButton = dialog.findViewById(R.id.exit_dialogue_button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
