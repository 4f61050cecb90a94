/*
 * Confirm-button handler that deletes each contact whose lookup key the fragment holds, from the
 * system contacts provider and from the app's own contact table, then reloads and closes the
 * dialog.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.databaseentry.ContactDataAccess;

final class ContactDeleteConfirmListener implements DialogInterface.OnClickListener {

	final ContactDeleteFragment fragment;

	ContactDeleteConfirmListener(ContactDeleteFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		for (String lookUpKey: fragment.lookupKeys) {
			Uri lookupContactUri= Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_LOOKUP_URI, lookUpKey);
			fragment.getActivity().getContentResolver().delete(lookupContactUri, null, null);
			ContactDataAccess.ContactDao.deleteContact(lookUpKey);
		}
		// Reload runs once after every key is deleted, so the list is redrawn a single time.
		fragment.reload();
		dialog.dismiss();
	}
}
