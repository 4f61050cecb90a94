/*
 * Builds the invite screen from fragment_invite and wires up its buttons. The Google, Twitter and
 * Facebook handlers record an invite event through Answers, tagged with a hash of the "username"
 * preference. The SMS button opens InviteSmsActivity, and the invite_facebook and
 * invite_appvirality buttons have empty handlers. Twitter logging first checks for a network
 * connection, and a failure while logging the Google invite is reported with a toast. onCreateView
 * also stores the activity's "twitter" preferences in a static field that all instances share.
 */
package com.elvalio.itelmobiledialer.invite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.airteltalk.R;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.InviteEvent;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

public final class InviteFragment extends Fragment {
    /**
     * Static, so every instance sees the same reference; each onCreateView replaces it with the
     * current activity's private "twitter" preferences file.
     */
    private static SharedPreferences twitterPrefs;
    private String userName;

    public static String getFragmentTag() {
        return "InviteFragmentTag";
    }

    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle bundle) {
        final View rootView = layoutInflater.inflate(R.layout.fragment_invite, viewGroup, false);
        InviteFragment.twitterPrefs = this.getActivity().getSharedPreferences("twitter", Context.MODE_PRIVATE);
        // Read once per view creation; the click handlers below fetch the preference again at
        // click time rather than using this field.
        this.userName = PreferenceStore.getString("username", "");
        rootView.findViewById(R.id.invite_google).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                // Any exception thrown while building or logging the event is caught here: the
                // stack trace is printed and a short toast says Google invite is not supported.
                try {
                    Answers.getInstance().logInvite(new InviteEvent().putMethod("Google Invite").putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Toast.makeText(InviteFragment.this.getActivity(), "Google invite is not supported in this device", Toast.LENGTH_SHORT).show();
                }
            }
        });
        rootView.findViewById(R.id.invite_sms).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                // The SMS screen logs one SMS invite per number it sends.
                InviteFragment.this.startActivity(new Intent(InviteFragment.this.getActivity(), InviteSmsActivity.class));
            }
        });
        rootView.findViewById(R.id.invite_facebook).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
            }
        });
        rootView.findViewById(R.id.button_facebook).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                logFacebookInvite();
            }
        });
        rootView.findViewById(R.id.invite_twitter).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
                // When offline, no event is logged; an alert shows the no-data-connection text
                // with a single OK button that only dismisses it.
                if (PhoneNumberFormatter.isNetworkAvailable(InviteFragment.this.getActivity())) {
                    Answers.getInstance().logInvite(new InviteEvent().putMethod("Twitter").putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
                } else {
                    final String message = InviteFragment.this.getString(R.string.error_no_data_connection);
                    final AlertDialog.Builder builder = new AlertDialog.Builder(InviteFragment.this.getActivity());
                    builder.setMessage(message);
                    builder.setNeutralButton(android.R.string.ok, null);
                    Log.d("RateFragment", "Showing alert dialog: " + message);
                    builder.create().show();
                }
            }
        });
        rootView.findViewById(R.id.invite_appvirality).setOnClickListener(new View.OnClickListener() {
            public final void onClick(final View view) {
            }
        });
        return rootView;
    }

    public final void onResume() {
        super.onResume();
    }

    public final void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        // Logs the request code, the result code and the intent, then defers to the base class; no
        // request code is acted on here.
        Log.d("Jlee-InviteFragment", "onActivityResult in Dashboard activity (" + requestCode + "," + resultCode + "," + intent);
        super.onActivityResult(requestCode, resultCode, intent);
    }

    public final void onPause() {
        super.onPause();
    }

    public final void onDestroy() {
        super.onDestroy();
    }

    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Registers this fragment with its host for options-menu callbacks during creation.
        this.setHasOptionsMenu(true);
    }

    public final void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    /**
     * Static and independent of fragment state, so it reads the user name from PreferenceStore
     * itself (defaulting to an empty string) and hashes it with PhoneNumberFormatter before
     * logging the event.
     */
    public static void logFacebookInvite() {
        Answers.getInstance().logInvite(new InviteEvent().putMethod("Facebook").putCustomAttribute("User Identifier Hash", PhoneNumberFormatter.hash(PreferenceStore.getString("username", ""))));
    }
}
