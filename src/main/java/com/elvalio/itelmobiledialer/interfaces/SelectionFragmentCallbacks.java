package com.elvalio.itelmobiledialer.interfaces;

/**
 * Implemented by a contact selection list: it shows the host's picked contacts again after the
 * host changed them.
 */
public interface SelectionFragmentCallbacks {
   void refreshSelection();
}
