package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.interfaces.SelectedContactsListener;
import com.elvalio.itelmobiledialer.interfaces.SelectionFragmentCallbacks;
import com.elvalio.itelmobiledialer.model.Contact;

/**
 * The contacts credit can be shared with: the app's users (the subscriber table). Tapping one
 * adds it to the host's picked contacts, tapping it again removes it; the host must implement
 * SelectedContactsListener.
 */
public class ContactSelectionFragmentShareCredit extends Fragment implements SelectionFragmentCallbacks {

   public enum ContactType {
      APP
   }

   private ListView listView;
   private Cursor cursor;

   public static Fragment newInstance(ContactType type) {
      ContactSelectionFragmentShareCredit fragment = new ContactSelectionFragmentShareCredit();
      Bundle args = new Bundle();
      args.putString("contact_type", type.name());
      fragment.setArguments(args);
      return fragment;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      listView = new ListView(getActivity());
      listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
      cursor = DataHelper.getInstance(getActivity()).getSubscribers();
      SimpleCursorAdapter adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_multiple_choice, cursor,
            new String[]{"name"}, new int[]{android.R.id.text1}, 0);
      adapter.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
         @Override
         public boolean setViewValue(View view, Cursor row, int columnIndex) {
            String name = row.getString(row.getColumnIndex("name"));
            String number = row.getString(row.getColumnIndex("number"));
            ((TextView) view).setText(name == null || name.length() == 0 ? number : name + "\n" + number);
            return true;
         }
      });
      listView.setAdapter(adapter);
      listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor row = (Cursor) parent.getItemAtPosition(position);
            Contact contact = new Contact(row.getString(row.getColumnIndex("name")), row.getString(row.getColumnIndex("number")), null);
            SelectedContactsListener host = (SelectedContactsListener) getActivity();
            if (host.getSelectedContacts().contains(contact)) {
               host.removeContact(contact);
            } else {
               host.addContact(contact);
               refreshSelection();
            }
         }
      });
      return listView;
   }

   /**
    * Ticks exactly the rows whose numbers the host has picked.
    */
   @Override
   public void refreshSelection() {
      if (listView == null || cursor == null) {
         return;
      }
      SelectedContactsListener host = (SelectedContactsListener) getActivity();
      for (int i = 0; i < listView.getCount(); i++) {
         Cursor row = (Cursor) listView.getItemAtPosition(i);
         Contact contact = new Contact(null, row.getString(row.getColumnIndex("number")), null);
         listView.setItemChecked(i, host.getSelectedContacts().contains(contact));
      }
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      if (cursor != null) {
         cursor.close();
         cursor = null;
      }
   }
}
