package com.elvalio.itelmobiledialer.dialogues;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.TextView;

import com.airteltalk.R;

/**
 * A spinner with a title and a message while a payment request runs. A changed message shows on
 * the next show().
 */
public class ProcessingDialog extends Dialog {
   private final String title;
   public String message;

   public ProcessingDialog(Context context, String title, String message, boolean cancelable) {
      super(context);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.dialog_processing);
      this.title = title;
      this.message = message;
      setCancelable(cancelable);
   }

   @Override
   public void show() {
      ((TextView) findViewById(R.id.processing_title)).setText(title);
      ((TextView) findViewById(R.id.processing_message)).setText(message);
      super.show();
   }
}
