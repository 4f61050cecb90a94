package com.elvalio.itelmobiledialer.home;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.ContactDataAccess;

import java.util.ArrayList;

/**
 * Lists the starred contacts for multiple selection. The remove button asks for confirmation and
 * then takes the selected contacts out of the favourites, in the app table and in the system
 * contacts.
 */
public final class ContactMultiSelectFragment extends Fragment
{
    /**
     * Lookup keys of the checked rows, in the order they were checked.
     */
    final ArrayList<String> selectedLookupKeys = new ArrayList<>();
    ListView listView;
    SimpleCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_contact_multi_select, container, false);
        listView = (ListView) rootView.findViewById(R.id.lvMultiSelectContacts);
        Button unfavouriteButton = (Button) rootView.findViewById(R.id.bUnfavourite);

        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
                new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                Cursor cursor = adapter.getCursor();
                cursor.moveToPosition(position);
                String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
                if (listView.isItemChecked(position))
                {
                    selectedLookupKeys.add(lookupKey);
                } else
                {
                    selectedLookupKeys.remove(lookupKey);
                }
            }
        });

        unfavouriteButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (selectedLookupKeys.isEmpty())
                {
                    return;
                }
                new AlertDialog.Builder(getActivity())
                        .setMessage(R.string.confirm_remove_favourites)
                        .setPositiveButton(android.R.string.ok, new UnfavouriteListener(ContactMultiSelectFragment.this))
                        .setNegativeButton(android.R.string.cancel, new NegativeListener(ContactMultiSelectFragment.this))
                        .setOnCancelListener(new CancelListener(ContactMultiSelectFragment.this))
                        .show();
            }
        });

        loadStarredContacts();
        return rootView;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        adapter.changeCursor(null);
    }

    private void loadStarredContacts()
    {
        Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
                new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
                ContactsContract.Contacts.STARRED + "=?", new String[]{"1"},
                ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
        adapter.changeCursor(cursor);
    }

    /**
     * Drops the selection and shows the starred contacts as they are now.
     */
    void clearSelection()
    {
        selectedLookupKeys.clear();
        listView.clearChoices();
        loadStarredContacts();
    }

    /**
     * Back or an outside tap also discards the selection; the dialog closes by itself.
     */
    static final class CancelListener implements DialogInterface.OnCancelListener
    {
        final ContactMultiSelectFragment fragment;

        CancelListener(ContactMultiSelectFragment fragment)
        {
            this.fragment = fragment;
        }


        @Override
        public void onCancel(DialogInterface dialog)
        {
            fragment.clearSelection();
        }

    }

    /**
     * The negative button discards the selection without changing any contact, then closes the dialog.
     */
    static final class NegativeListener implements DialogInterface.OnClickListener
    {
        final ContactMultiSelectFragment fragment;

        NegativeListener(ContactMultiSelectFragment fragment)
        {
            this.fragment = fragment;
        }


        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            fragment.clearSelection();
            dialog.dismiss();
        }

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
}
