/*
 * Lists contacts with tick boxes, read from one of three sources chosen by the ContactType
 * argument. The Contact objects are kept in contacts in the same order as the adapter rows, so a
 * list position finds its contact. The host activity must implement SelectedContactsListener. A
 * click adds or removes the contact in the host's list, and refreshSelection then sets every tick
 * from that list, so the ticks never hold their own state. The list is read once, in onCreateView.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.SelectedContactsListener;
import com.elvalio.itelmobiledialer.interfaces.SelectionFragmentCallbacks;
import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/**
 * A list of contacts with a tick each: every phone-book number (ALL), the app users among the
 * contacts (APP) or the rows of the subscriber table (SUBSCRIBERS, the contacts credit can be
 * shared with). Ticking or unticking a row adds the contact to or removes it from the host
 * activity's picked contacts (SelectedContactsListener); the ticks follow the host's list.
 */
public class ContactSelectionFragment extends Fragment implements SelectionFragmentCallbacks {
   /**
    * The argument key for the ContactType. Both newInstance and arguments store it here, and
    * onCreateView reads it.
    */
   private static final String ARG_TYPE = "contact_type";

   public enum ContactType {
      ALL, APP, SUBSCRIBERS
   }

   private final ArrayList<Contact> contacts = new ArrayList<>();
   private ListView listView;

   public static Fragment newInstance(ContactType type) {
      ContactSelectionFragment fragment = new ContactSelectionFragment();
      fragment.setArguments(arguments(type));
      return fragment;
   }

   /**
    * The arguments that make this fragment (or a subclass) list the given contacts.
    */
   protected static Bundle arguments(ContactType type) {
      Bundle args = new Bundle();
      args.putSerializable(ARG_TYPE, type);
      return args;
   }

   public static String getFragmentTag() {
      return "ContactSelectionFragment";
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_contact_selection, container, false);
      listView = view.findViewById(R.id.lvSelectableContacts);
      // The arguments must have been set through newInstance or arguments before the view is
      // created.
      ContactType type = (ContactType) getArguments().getSerializable(ARG_TYPE);
      // without an id the subscriber list's ticks are not saved with the screen's state
      if (type == ContactType.SUBSCRIBERS)
         listView.setId(View.NO_ID);
      // contacts is filled before the rows are built, so row i always shows contacts.get(i).
      loadContacts(type);
      ArrayList<String> rows = new ArrayList<>();
      for (Contact contact : contacts) {
         // a subscriber without a name shows its number alone
         if (type == ContactType.SUBSCRIBERS && (contact.name == null || contact.name.length() == 0))
            rows.add(contact.phoneNumber);
         else
            rows.add(contact.name + "\n" + contact.phoneNumber);
      }
      // The multiple-choice row layout shows the ticks that setItemChecked sets.
      listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_multiple_choice, rows));
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
            // The host is cast on each click, so the fragment only works inside an activity that
            // implements SelectedContactsListener.
            SelectedContactsListener host = (SelectedContactsListener) getActivity();
            Contact contact = contacts.get(position);
            // Whether a row counts as picked is decided by the host list's contains, the same test
            // refreshSelection uses.
            if (host.getSelectedContacts().contains(contact))
               host.removeContact(contact);
            else
               host.addContact(contact);
            // Resets all ticks from the host's list after the change, overriding the tick the list
            // view toggled by itself on the click.
            refreshSelection();
         }
      });
      // Ticks contacts already picked when the view is built, for example when the view is built
      // again after the host picked contacts.
      refreshSelection();
      return view;
   }

   @Override
   public void refreshSelection() {
      // Before onCreateView, or if the host calls early, there is no list to tick.
      if (listView == null)
         return;
      ArrayList<Contact> selected = ((SelectedContactsListener) getActivity()).getSelectedContacts();
      // Each row is checked against the whole picked list, so the cost grows with the product of
      // the two sizes.
      for (int i = 0; i < contacts.size(); i++)
         listView.setItemChecked(i, selected.contains(contacts.get(i)));
   }

   private void loadContacts(ContactType type) {
      // Cleared so that building the view again does not append a second copy of every contact.
      contacts.clear();
      Cursor cursor = null;
      try {
         // Subscriber rows give a name and number but no photo.
         if (type == ContactType.SUBSCRIBERS) {
            cursor = DataHelper.getInstance(getActivity()).getSubscribers();
            while (cursor != null && cursor.moveToNext())
               contacts.add(new Contact(cursor.getString(cursor.getColumnIndex("name")),
                     cursor.getString(cursor.getColumnIndex("number")), null));
         } else if (type == ContactType.APP) {
            // App users are read from DataHelper.searchContacts, using its processed_number and
            // photo_uri columns.
            cursor = DataHelper.getInstance(getActivity()).searchContacts("");
            while (cursor != null && cursor.moveToNext())
               contacts.add(new Contact(cursor.getString(cursor.getColumnIndex("name")),
                     cursor.getString(cursor.getColumnIndex("processed_number")),
                     cursor.getString(cursor.getColumnIndex("photo_uri"))));
         } else {
            // Phone data rows are one per number, so a contact with two numbers appears twice.
            // Columns 0 to 2 follow the projection order and are sorted by display name.
            cursor = getActivity().getContentResolver().query(Phone.CONTENT_URI,
                  new String[]{Phone.DISPLAY_NAME, Phone.NUMBER, Phone.PHOTO_URI}, null, null,
                  Phone.DISPLAY_NAME + " ASC");
            while (cursor != null && cursor.moveToNext())
               contacts.add(new Contact(cursor.getString(0), cursor.getString(1), cursor.getString(2)));
         }
      } catch (Exception e) {
         // no contacts permission
         Log.e("ContactSelection", "contacts not readable: " + e);
      } finally {
         // The cursor is closed on every path. If reading fails partway, the contacts already read
         // stay in the list.
         if (cursor != null)
            cursor.close();
      }
   }
}
