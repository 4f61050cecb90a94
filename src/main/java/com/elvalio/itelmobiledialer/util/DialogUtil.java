package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.ContactsContract;
import android.support.v7.app.AlertDialog;

/**
 * Small dialogs shared by several screens.
 */
public final class DialogUtil {

   /**
    * Asks with the given message whether to save the number; yes opens the system contact editor
    * with the number filled in, no only closes the dialog.
    */
   public static void showSaveContactDialog(final Activity activity, String message, final String number) {
      new AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
               @Override
               public void onClick(DialogInterface dialog, int which) {
                  Intent intent = new Intent(Intent.ACTION_INSERT, ContactsContract.Contacts.CONTENT_URI);
                  intent.putExtra(ContactsContract.Intents.Insert.PHONE, number);
                  activity.startActivity(intent);
                  dialog.dismiss();
               }
            })
            .setNegativeButton(android.R.string.no, null)
            .show();
   }
}
