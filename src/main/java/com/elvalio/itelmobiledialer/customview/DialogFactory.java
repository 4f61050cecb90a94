package com.elvalio.itelmobiledialer.customview;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;

/**
 * The "please wait" dialog shown while a request or page loads. It is returned already showing;
 * the caller dismisses it when the work ends.
 */
public final class DialogFactory {

   public static Dialog showProgressDialog(Activity activity) {
      ProgressDialog dialog = new ProgressDialog(activity);
      dialog.setMessage("Please wait...");
      dialog.setIndeterminate(true);
      dialog.setCancelable(false);
      dialog.show();
      return dialog;
   }
}
