package com.elvalio.itelmobiledialer.dialogues;

import android.app.Activity;
import android.app.Dialog;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.airteltalk.R;

/**
 * Asks for a voucher (redeem) code. The caller sets maxLength, the code to show again (text) and
 * the two button listeners before show(); the listeners read codeInput and dismiss the dialog.
 */
public class RedeemDialog extends Dialog {
   public int maxLength;
   public String text;
   public View.OnClickListener positiveListener;
   public View.OnClickListener negativeListener;
   public EditText codeInput;
   private final Button positiveButton;
   private final Button negativeButton;

   public RedeemDialog(Activity activity) {
      super(activity);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.dialog_redeem);
      codeInput = findViewById(R.id.redeem_code_input);
      positiveButton = findViewById(R.id.redeem_positive_button);
      negativeButton = findViewById(R.id.redeem_negative_button);
   }

   @Override
   public void show() {
      if (maxLength > 0) {
         codeInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
      }
      if (text != null) {
         codeInput.setText(text);
         codeInput.setSelection(codeInput.getText().length());
      }
      positiveButton.setOnClickListener(positiveListener);
      negativeButton.setOnClickListener(negativeListener);
      super.show();
   }
}
