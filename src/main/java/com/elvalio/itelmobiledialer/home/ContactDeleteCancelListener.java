/*
 * Cancel-button handler for a delete-confirmation dialog: it reloads the given fragment so its
 * list shows current data, then closes the dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class ContactDeleteCancelListener implements DialogInterface.OnClickListener {

	final ContactSelectFragment fragment;

	ContactDeleteCancelListener(ContactSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.reload();
		dialog.dismiss();
	}
}
