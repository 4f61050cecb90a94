/*
 * Handles the confirming button. It deletes the call logs of each number in the fragment's
 * selectedNumbers through DataHelper, then reloads the fragment's contacts and dismisses the
 * dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

final class ContactsDeleteConfirmListener implements DialogInterface.OnClickListener {

  final ContactsFragment fragment;

  ContactsDeleteConfirmListener(ContactsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    for (String number : fragment.selectedNumbers) {
      DataHelper.getInstance(fragment.getActivity()).deleteCallLogs(number);
    }
    // The reload runs only after every number's logs are gone, so the list is rebuilt once.
    fragment.refreshContacts();
    dialog.dismiss();
  }

}
