package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.airteltalk.R;

/**
 * Dialog-themed screen with the text of the "message" extra and an OK button, for a service that
 * cannot show a dialog itself.
 */
public class AlertDialogActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_call_dialog);
      findViewById(R.id.dialog_title).setVisibility(View.GONE);
      findViewById(R.id.dialog_negative).setVisibility(View.GONE);
      String message = getIntent().getStringExtra("message");
      ((TextView) findViewById(R.id.dialog_message)).setText(message != null ? message : "");
      findViewById(R.id.dialog_positive).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            finish();
         }
      });
   }
}
