package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;
import android.provider.ContactsContract;

import com.airteltalk.R;

/**
 * Lists the phone contacts for multiple selection. The delete button asks for confirmation and
 * then deletes the selected contacts (ContactDeleteConfirmListener); every way out of the dialog
 * reloads the list.
 */
public final class ContactDeleteFragment extends ContactSelectFragment {

	public ContactDeleteFragment() {
		super(R.layout.fragment_contact_delete, R.id.lvDeleteContacts, R.id.bDeleteContacts,
				ContactsContract.Contacts.HAS_PHONE_NUMBER, R.string.confirm_delete_contacts);
	}

	@Override
	DialogInterface.OnClickListener confirmListener() {
		return new ContactDeleteConfirmListener(this);
	}
}
