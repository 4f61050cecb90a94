package com.elvalio.itelmobiledialer.home;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.provider.ContactsContract;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.ContactDataAccess;

/**
 * Lists the starred contacts for multiple selection. The remove button asks for confirmation and
 * then takes the selected contacts out of the favourites, in the app table and in the system
 * contacts.
 */
public final class ContactMultiSelectFragment extends ContactSelectFragment
{
    public ContactMultiSelectFragment()
    {
        super(R.layout.fragment_contact_multi_select, R.id.lvMultiSelectContacts, R.id.bUnfavourite,
                ContactsContract.Contacts.STARRED, R.string.confirm_remove_favourites);
    }

    @Override
    DialogInterface.OnClickListener confirmListener()
    {
        return new UnfavouriteListener(this);
    }

    /**
     * On confirm, each selected lookup key loses its app favourite and has STARRED cleared in the
     * system contacts. The selection is then cleared.
     */
    static final class UnfavouriteListener implements DialogInterface.OnClickListener
    {
        final ContactMultiSelectFragment fragment;

        UnfavouriteListener(ContactMultiSelectFragment fragment)
        {
            this.fragment = fragment;
        }


        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            for (String lookupKey : fragment.lookupKeys)
            {

                ContactDataAccess.ContactDao.removeFavourite(lookupKey);

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Contacts.STARRED, 0);

                // Use lookup to get the contact.
                String whereClause = ContactsContract.Contacts.LOOKUP_KEY + "= ?";
                // The update matches on LOOKUP_KEY, so every contact row with that key is unstarred.
                fragment.getActivity().getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, whereClause, new String[]{lookupKey});

            }

            fragment.reload();
            dialog.dismiss();
        }
    }
}
