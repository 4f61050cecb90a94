package com.elvalio.itelmobiledialer.profile.ShareCredit;

import android.support.v4.app.Fragment;

import com.elvalio.itelmobiledialer.dialer.ContactSelectionFragment;

/**
 * The contacts credit can be shared with: ContactSelectionFragment's list of the app's users in
 * the subscriber table (SUBSCRIBERS). The host must implement SelectedContactsListener.
 */
public class ContactSelectionFragmentShareCredit extends ContactSelectionFragment {

   public enum ContactType {
      APP
   }

   public static Fragment newInstance(ContactType type) {
      ContactSelectionFragmentShareCredit fragment = new ContactSelectionFragmentShareCredit();
      fragment.setArguments(arguments(ContactSelectionFragment.ContactType.SUBSCRIBERS));
      return fragment;
   }
}
