/*
 * When the dialog is cancelled, the contacts fragment reloads its contacts and no call logs are
 * deleted.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class ContactsDeleteCancelListener implements DialogInterface.OnCancelListener {

  final ContactsFragment fragment;

  ContactsDeleteCancelListener(ContactsFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onCancel(DialogInterface dialog) {
    fragment.refreshContacts();
  }

}
