/*
 * The layout is built once in the constructor, and the public fields reach the views only inside
 * show(). Fields changed while the dialog is showing therefore take effect on the next show(). A
 * null button text keeps the layout's own label instead of clearing it.
 */
package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airteltalk.R;

/**
 * A yes/no question. The caller sets the texts and the two listeners before show(); the listeners
 * dismiss the dialog.
 */
public class ConfirmationDialog extends Dialog {
   public String title;
   public String message;
   public String positiveText;
   public String negativeText;
   public View.OnClickListener positiveListener;
   public View.OnClickListener negativeListener;

   public ConfirmationDialog(Activity activity) {
      super(activity);
      // The no-title feature has to be requested before setContentView, or the window throws.
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.dialog_confirmation);
   }

   @Override
   public void show() {
      ((TextView) findViewById(R.id.confirmation_title)).setText(title);
      ((TextView) findViewById(R.id.confirmation_message)).setText(message);
      Button positiveButton = findViewById(R.id.confirmation_positive_button);
      Button negativeButton = findViewById(R.id.confirmation_negative_button);
      if (positiveText != null) {
         positiveButton.setText(positiveText);
      }
      if (negativeText != null) {
         negativeButton.setText(negativeText);
      }
      // With a null listener a tap on that button does nothing. The listeners are the only code
      // that dismisses this dialog.
      positiveButton.setOnClickListener(positiveListener);
      negativeButton.setOnClickListener(negativeListener);
      super.show();
   }
}
