/*
 * Handles the button that deletes nothing: it reloads the contacts fragment's list and closes the
 * dialog, which leaves the same result as a cancel.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class ContactsDeleteDismissListener implements DialogInterface.OnClickListener {

  final ContactsFragment fragment;

  ContactsDeleteDismissListener(ContactsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(DialogInterface dialog, int which) {
    fragment.refreshContacts();
    dialog.dismiss();
  }

}
