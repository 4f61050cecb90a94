package com.elvalio.itelmobiledialer.home;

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

import java.util.ArrayList;

/**
 * Lists the phone contacts for multiple selection. The delete button asks for confirmation and
 * then deletes the selected contacts (ContactDeleteConfirmListener); every way out of the dialog
 * reloads the list.
 */
public final class ContactDeleteFragment extends Fragment {

	/**
	 * Lookup keys of the checked rows, in the order they were checked.
	 */
	final ArrayList<String> lookupKeys = new ArrayList<>();
	ListView listView;
	SimpleCursorAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_contact_delete, container, false);
		listView = (ListView) rootView.findViewById(R.id.lvDeleteContacts);
		Button deleteButton = (Button) rootView.findViewById(R.id.bDeleteContacts);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
				new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Cursor cursor = adapter.getCursor();
				cursor.moveToPosition(position);
				String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
				if (listView.isItemChecked(position)) {
					lookupKeys.add(lookupKey);
				} else {
					lookupKeys.remove(lookupKey);
				}
			}
		});

		deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (lookupKeys.isEmpty()) {
					return;
				}
				new AlertDialog.Builder(getActivity())
						.setMessage(R.string.confirm_delete_contacts)
						.setPositiveButton(android.R.string.ok, new ContactDeleteConfirmListener(ContactDeleteFragment.this))
						.setNegativeButton(android.R.string.cancel, new ContactDeleteCancelListener(ContactDeleteFragment.this))
						.setOnCancelListener(new ContactDeleteDismissListener(ContactDeleteFragment.this))
						.show();
			}
		});

		loadContacts();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		adapter.changeCursor(null);
	}

	private void loadContacts() {
		Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
				ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?", new String[]{"1"},
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		adapter.changeCursor(cursor);
	}

	/**
	 * Drops the selection and shows the contacts as they are now.
	 */
	void reload() {
		lookupKeys.clear();
		listView.clearChoices();
		loadContacts();
	}
}
