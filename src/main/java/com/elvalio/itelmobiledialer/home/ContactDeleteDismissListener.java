/*
 * Reloads the fragment when the delete dialog is cancelled, such as by back; the dialog is already
 * closing, so it is not dismissed.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

final class ContactDeleteDismissListener implements DialogInterface.OnCancelListener {

	final ContactSelectFragment fragment;

	ContactDeleteDismissListener(ContactSelectFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		fragment.reload();
	}
}
