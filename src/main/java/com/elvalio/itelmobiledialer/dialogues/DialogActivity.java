/*
 * A title and a message are chosen for the dialog type carried in the intent and shown with a
 * single OK button that closes the screen. Only RATE_APP adds the second button and turns OK into
 * a link to the store page. An intent without a type closes the screen at once, before any
 * listener is set.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airteltalk.R;

/**
 * Dialog-themed screen DialerService opens when a call fails or cannot start, and once to ask for an
 * app rating. Extras: "KEY_DIALOG_TYPE" (a DialogType) and, for ERROR_REASON, "KEY_DIALOG_MESSAGE"
 * (the reason text the switch gave).
 */
public class DialogActivity extends Activity {

   /**
    * Each constant maps to one title and message in onCreate. ERROR_REASON alone takes its message
    * from the intent.
    */
   public enum DialogType {
      CALL_LIMIT_EXCEED, FORBIDDEN, INVALID_NUMBER, TIME_OUT, TEMPORARILY_NOT_AVAILABLE, BUSY,
      SERVICE_UNAVAILABLE, ERROR_REASON, DESTINATION_NOT_ALLOWED, INSUFFICIENT_BALANCE,
      LIMITED_CONNECTIVITY, RATE_APP
   }

   private TextView titleText;
   private TextView messageText;
   private Button positiveButton;
   private Button negativeButton;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // This is requested before setContentView, as the window requires, so the layout's own title
      // view is the only title.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_call_dialog);
      titleText = findViewById(R.id.dialog_title);
      messageText = findViewById(R.id.dialog_message);
      positiveButton = findViewById(R.id.dialog_positive);
      negativeButton = findViewById(R.id.dialog_negative);

      // A missing extra gives null, which is handled next.
      DialogType type = (DialogType) getIntent().getSerializableExtra("KEY_DIALOG_TYPE");
      if (type == null) {
         finish();
         return;
      }

      // The shared layout has both buttons. Hiding the negative one here makes a single button the
      // default, and RATE_APP turns it back on.
      negativeButton.setVisibility(View.GONE);
      positiveButton.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });

      switch (type) {
         case CALL_LIMIT_EXCEED:
            show(R.string.call_failed_title, getString(R.string.call_limit_exceeded));
            break;
         case FORBIDDEN:
            show(R.string.call_failed_title, getString(R.string.call_rejected_by_server));
            break;
         case INVALID_NUMBER:
            show(R.string.call_failed_title, getString(R.string.dialed_no_could_not_be_found));
            break;
         case TIME_OUT:
            show(R.string.call_failed_title, getString(R.string.request_timed_out_by_server));
            break;
         case TEMPORARILY_NOT_AVAILABLE:
            show(R.string.call_failed_title, getString(R.string.callee_unavailable));
            break;
         case BUSY:
            show(R.string.call_failed_title, getString(R.string.dialed_number_busy));
            break;
         case SERVICE_UNAVAILABLE:
            show(R.string.call_failed_title, getString(R.string.server_unable_to_process_call));
            break;
         case ERROR_REASON:
            String reason = getIntent().getStringExtra("KEY_DIALOG_MESSAGE");
            // An empty or missing reason falls back to the generic rejection text; for example,
            // both null and "" show call_rejected_by_server.
            show(R.string.call_failed_title, TextUtils.isEmpty(reason) ? getString(R.string.call_rejected_by_server) : reason);
            break;
         case DESTINATION_NOT_ALLOWED:
            show(R.string.call_failed_title, getString(R.string.destination_not_allowed));
            break;
         case INSUFFICIENT_BALANCE:
            show(R.string.insufficient_balance_title, getString(R.string.you_dont_seem_to_have_much_balance_recharge_now));
            break;
         case LIMITED_CONNECTIVITY:
            show(R.string.limited_connectivity_title, getString(R.string.alert_check_internet_connection));
            break;
         case RATE_APP:
            show(R.string.rate_app_title, getString(R.string.rate_app_message));
            positiveButton.setText(R.string.rate_now);
            negativeButton.setText(R.string.no_thanks);
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  finish();
               }
            });
            // This replaces the plain close listener set above, so a tap here opens the store
            // first and then closes.
            positiveButton.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  openStorePage();
                  finish();
               }
            });
            break;
      }
   }

   /**
    * The title is a string resource id and the message is already resolved text, so ERROR_REASON
    * can pass the reason taken from the intent unchanged.
    */
   private void show(int title, String message) {
      titleText.setText(title);
      messageText.setText(message);
   }

   private void openStorePage() {
      try {
         // The market: scheme with this app's package name opens its page in a store app. When no
         // app handles the URI, ActivityNotFoundException is caught and logged, and the caller
         // still finishes.
         startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
      } catch (ActivityNotFoundException e) {
         e.printStackTrace();
      }
   }
}
