/*
 * Base of the contact multi-select screens. A subclass passes its layout, list and button ids, the
 * contacts column that must equal 1 and the confirm message, and supplies the positive-button
 * listener. onCreateView wires a multiple-choice list over a contacts cursor, keeps the checked
 * rows' lookup keys in lookupKeys and loads the cursor. The button opens the confirm dialog when
 * something is checked. The listeners act on lookupKeys and call reload, which clears the keys and
 * the checkmarks together before querying again.
 */
package com.elvalio.itelmobiledialer.home;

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

import java.util.ArrayList;

/**
 * Lists the phone contacts matching one flag column for multiple selection. The button asks for
 * confirmation and then runs the subclass's confirm listener; the negative button
 * (ContactDeleteCancelListener) and every other way out of the dialog (ContactDeleteDismissListener)
 * reload the list.
 */
abstract class ContactSelectFragment extends Fragment {

	/**
	 * Lookup keys of the checked rows, in the order they were checked.
	 */
	final ArrayList<String> lookupKeys = new ArrayList<>();
	ListView listView;
	SimpleCursorAdapter adapter;

	private final int layoutId;
	private final int listId;
	private final int buttonId;
	private final String selectionColumn;
	private final int confirmMessageId;

	/**
	 * selectionColumn goes into the SQL selection as is and is compared with "1", so it must name
	 * a contacts column holding 0 or 1, as STARRED and HAS_PHONE_NUMBER in the subclasses do.
	 */
	ContactSelectFragment(int layoutId, int listId, int buttonId, String selectionColumn, int confirmMessageId) {
		this.layoutId = layoutId;
		this.listId = listId;
		this.buttonId = buttonId;
		this.selectionColumn = selectionColumn;
		this.confirmMessageId = confirmMessageId;
	}

	/**
	 * The positive button's listener, acting on lookupKeys.
	 */
	abstract DialogInterface.OnClickListener confirmListener();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(layoutId, container, false);
		listView = rootView.findViewById(listId);
		Button confirmButton = rootView.findViewById(buttonId);

		listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		// The adapter starts with a null cursor; loadContacts attaches the first one at the end of
		// this method.
		adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, null,
				new String[]{ContactsContract.Contacts.DISPLAY_NAME}, new int[]{android.R.id.text1}, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// In multiple-choice mode the list flips the row's check state before this
				// listener runs, so isItemChecked already reports the new state and decides
				// whether the key is added or removed.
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

		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty selection shows no dialog, so the confirm listener is not offered with
				// nothing to act on.
				if (lookupKeys.isEmpty()) {
					return;
				}
				new AlertDialog.Builder(getActivity())
						.setMessage(confirmMessageId)
						.setPositiveButton(android.R.string.ok, confirmListener())
						.setNegativeButton(android.R.string.cancel, new ContactDeleteCancelListener(ContactSelectFragment.this))
						.setOnCancelListener(new ContactDeleteDismissListener(ContactSelectFragment.this))
						.show();
			}
		});

		loadContacts();
		return rootView;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// changeCursor closes the cursor it replaces, so the query's cursor is released with the
		// view; a recreated view builds a new adapter and runs a new query.
		adapter.changeCursor(null);
	}

	private void loadContacts() {
		// _ID is in the projection because CursorAdapter needs an _id column. The sort is by
		// display name, ignoring case.
		Cursor cursor = getActivity().getContentResolver().query(ContactsContract.Contacts.CONTENT_URI,
				new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.LOOKUP_KEY, ContactsContract.Contacts.DISPLAY_NAME},
				selectionColumn + "=?", new String[]{"1"},
				ContactsContract.Contacts.DISPLAY_NAME + " COLLATE NOCASE ASC");
		adapter.changeCursor(cursor);
	}

	/**
	 * Drops the selection and shows the contacts as they are now.
	 */
	void reload() {
		// The checked positions are cleared along with the keys: after the new query a position
		// can hold a different contact, so a stale check would mark the wrong row.
		lookupKeys.clear();
		listView.clearChoices();
		loadContacts();
	}
}
