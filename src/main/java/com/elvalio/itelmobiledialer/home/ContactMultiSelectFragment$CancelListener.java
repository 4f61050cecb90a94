package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

/**
 * Back or an outside tap also discards the selection; the dialog closes by itself.
 */
final class ContactMultiSelectFragment$CancelListener implements DialogInterface.OnCancelListener
{
    final ContactMultiSelectFragment fragment;

    ContactMultiSelectFragment$CancelListener(ContactMultiSelectFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onCancel(DialogInterface dialog)
    {
        fragment.clearSelection();
    }

}
