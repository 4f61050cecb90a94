package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.CallLauncher;

/**
 * Offered when InternationalCallReceiver stopped a native call to an international number (extra
 * "number", digits). The user either calls it through the app or lets the phone place it; the
 * receiver has cleared its intercept flag, so the phone's own call goes through and sets it again.
 * Any other end of the offer sets it again here.
 */
public class InternationalCallInterceptDialog extends Activity {
   private String number;
   private boolean handedOn;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_call_dialog);
      number = getIntent().getStringExtra("number");
      if (number == null) {
         finish();
         return;
      }
      ((TextView) findViewById(R.id.dialog_title)).setText(R.string.international_call_title);
      ((TextView) findViewById(R.id.dialog_message)).setText(getString(R.string.international_call_message, "+" + number));
      Button viaApp = findViewById(R.id.dialog_positive);
      viaApp.setText(R.string.call_via_app);
      viaApp.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            CallLauncher.placeCall(InternationalCallInterceptDialog.this, number, true);
            finish();
         }
      });
      Button normal = findViewById(R.id.dialog_negative);
      normal.setText(R.string.call_normally);
      normal.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            try {
               Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:+" + number));
               call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
               startActivity(call);
               handedOn = true;
            } catch (Exception e) {
               e.printStackTrace();
            }
            finish();
         }
      });
   }

   @Override
   protected void onDestroy() {
      super.onDestroy();
      if (isFinishing() && !handedOn) {
         DialerService.interceptOutgoingCalls = true;
      }
   }
}
