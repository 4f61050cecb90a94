package com.elvalio.itelmobiledialer.home;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.ContactsContract;

import com.elvalio.itelmobiledialer.databaseentry.ContactDataAccess;

/**
 * On confirm, each selected lookup key loses its app favourite and has STARRED cleared in the
 * system contacts. The selection is then cleared.
 */
final class ContactMultiSelectFragment$UnfavouriteListener implements DialogInterface.OnClickListener
{
    final ContactMultiSelectFragment fragment;

    ContactMultiSelectFragment$UnfavouriteListener(ContactMultiSelectFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        ContactDataAccess.ContactDao contactDao = null;
        for (String lookupKey : fragment.selectedLookupKeys)
        {

            contactDao.removeFavourite(lookupKey);

            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.STARRED, 0);

            // Use lookup to get the contact.
            String whereClause = ContactsContract.Contacts.LOOKUP_KEY + "= ?";
            // The update matches on LOOKUP_KEY, so every contact row with that key is unstarred.
            fragment.getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, whereClause, new String[]{lookupKey});

        }

        fragment.clearSelection();
        dialog.dismiss();
    }
}
