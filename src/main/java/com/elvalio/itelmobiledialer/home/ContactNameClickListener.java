/*
 * Handles taps on a contact's name. With a lookup key, it opens ContactDetailsActivity and passes
 * that key under "KEY_LOOKUP_KEY". Without one, it shows a dialog that offers to save the bare
 * number.
 */
package com.elvalio.itelmobiledialer.home;

import android.content.Intent;
import android.view.View;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.util.DialogUtil;

final class ContactNameClickListener implements View.OnClickListener {

  final ContactsFragment.ContactsAdapter.ContactViewHolder holder;
  final String lookupKey, number;

  ContactNameClickListener(ContactsFragment.ContactsAdapter.ContactViewHolder holder, String lookupKey, String number) {
    this.holder = holder;
    this.lookupKey = lookupKey;
    this.number = number;
  }

  @Override
  public void onClick(View v) {
    if (lookupKey != null) { // if name has a contact entry
      Intent intent = new Intent(holder.adapter.fragment.getActivity(), ContactDetailsActivity.class);
      intent.putExtra("KEY_LOOKUP_KEY", lookupKey);
      holder.adapter.fragment.startActivity(intent);
    } else {
      final String string = holder.adapter.fragment.getString(R.string.number_not_found_do_you_want_to_save);
      // Only this branch uses number. It goes to the dialog unchanged, with the prompt text read
      // from the fragment's resources.
      DialogUtil.showSaveContactDialog(holder.adapter.fragment.getActivity(), string, number);
    }
  }

}
