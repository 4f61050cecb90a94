package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

/**
 * Negative button: deletes nothing, only reloads the list and closes the dialog.
 */
final class ContactDeleteCancelListener implements DialogInterface.OnClickListener {

	final ContactDeleteFragment fragment;

	ContactDeleteCancelListener(ContactDeleteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.reload();
		dialog.dismiss();
	}
}
