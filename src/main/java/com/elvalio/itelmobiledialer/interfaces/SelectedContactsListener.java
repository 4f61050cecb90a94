package com.elvalio.itelmobiledialer.interfaces;

import com.elvalio.itelmobiledialer.model.Contact;

import java.util.ArrayList;

/**
 * Implemented by a screen that hosts a contact selection list: the list reads and changes the
 * screen's picked contacts through it.
 */
public interface SelectedContactsListener {
   ArrayList<Contact> getSelectedContacts();

   void removeContact(Contact contact);

   void addContact(Contact contact);
}
