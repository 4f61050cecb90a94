/*
 * Handles taps on a contact row's call button. Unless the contacts fragment is in selection mode,
 * it starts a video call through IntentUtil, or places a voice call through CallLauncher whose
 * third argument is true only when callType is 1.
 */
package com.elvalio.itelmobiledialer.home;

import android.view.View;

import com.elvalio.itelmobiledialer.util.CallLauncher;
import com.elvalio.itelmobiledialer.util.IntentUtil;

final class ContactActionClickListener implements View.OnClickListener {

  final ContactsFragment.ContactsAdapter.ContactViewHolder holder;
  final boolean isVideo;
  final String number;
  final int callType;

  ContactActionClickListener(ContactsFragment.ContactsAdapter.ContactViewHolder holder, boolean isVideo, String number, int callType) {
    this.holder = holder;
    this.isVideo = isVideo;
    this.number = number;
    this.callType = callType;
  }

  @Override
  public void onClick(View v) {
    if (!holder.adapter.fragment.selectionMode) {

      if (isVideo) {
        IntentUtil.startVideoCall(holder.adapter.fragment.getActivity(), number);
      } else {
        // A callType of 1 passes true. Any other value, such as 0 or 2, takes the else branch and
        // passes false.
        if (callType == 1) {
          CallLauncher.placeCall(holder.adapter.fragment.getActivity(), number, true);
        } else {
          CallLauncher.placeCall(holder.adapter.fragment.getActivity(), number, false);
        }
      }
    }
  }

}
