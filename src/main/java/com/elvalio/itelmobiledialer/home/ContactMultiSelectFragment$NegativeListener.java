package com.elvalio.itelmobiledialer.home;

import android.content.DialogInterface;

/**
 * The negative button discards the selection without changing any contact, then closes the dialog.
 */
final class ContactMultiSelectFragment$NegativeListener implements DialogInterface.OnClickListener
{
    final ContactMultiSelectFragment fragment;

    ContactMultiSelectFragment$NegativeListener(ContactMultiSelectFragment fragment)
    {
        this.fragment = fragment;
    }


    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        fragment.clearSelection();
        dialog.dismiss();
    }

}
