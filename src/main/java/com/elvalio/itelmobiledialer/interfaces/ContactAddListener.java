package com.elvalio.itelmobiledialer.interfaces;

/**
 * Implemented by a contacts list that can open the editor for a new contact.
 */
public interface ContactAddListener {
   void startAddContact();
}
