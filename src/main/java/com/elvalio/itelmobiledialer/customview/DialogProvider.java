package com.elvalio.itelmobiledialer.customview;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.airteltalk.R;

/**
 * Message dialogs with one OK button: red for errors, green for success. Set the builder's fields,
 * then build() and show() the dialog; the listener runs on OK and is expected to dismiss it.
 */
public final class DialogProvider {

   public enum DialogType {
      ERROR, GREEN
   }

   public static DialogBuilder create(Activity activity) {
      return new DialogBuilder(activity);
   }

   public static final class DialogBuilder {
      public String title;
      public String message;
      public boolean cancelable = true;
      public boolean showTitle = true;
      public DialogType type = DialogType.GREEN;
      public View.OnClickListener listener;
      private final Activity activity;

      DialogBuilder(Activity activity) {
         this.activity = activity;
      }

      /**
       * Returns the dialog unshown, or null when there is no screen to show it on (the activity
       * is gone or finishing).
       */
      public Dialog build() {
         if (activity == null || activity.isFinishing()) {
            return null;
         }
         Dialog dialog = new Dialog(activity);
         dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
         dialog.setContentView(R.layout.dialog_provider);
         dialog.setCancelable(cancelable);
         int colour = type == DialogType.ERROR ? Color.rgb(0xd3, 0x2f, 0x2f) : Color.rgb(0x38, 0x8e, 0x3c);
         TextView titleView = dialog.findViewById(R.id.dialog_provider_title);
         if (showTitle && title != null) {
            titleView.setText(title);
            titleView.setTextColor(colour);
         } else {
            titleView.setVisibility(View.GONE);
         }
         TextView messageView = dialog.findViewById(R.id.dialog_provider_message);
         if (message != null) {
            messageView.setText(message);
         } else {
            messageView.setVisibility(View.GONE);
         }
         Button button = dialog.findViewById(R.id.dialog_provider_button);
         button.setTextColor(colour);
         button.setOnClickListener(listener);
         return dialog;
      }
   }
}
