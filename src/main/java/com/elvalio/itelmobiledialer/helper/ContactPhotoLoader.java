/*
 * Opens photo streams from the contacts provider for a contact id. openContactPhoto gives the
 * thumbnail, and openDisplayPhoto tries the full-size display photo through an asset file
 * descriptor before falling back to the thumbnail. The caller owns the returned stream and must
 * close it. The stream may be null when the contact has no photo.
 */
package com.elvalio.itelmobiledialer.helper;

import android.content.ContentUris;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;

import java.io.InputStream;

public final class ContactPhotoLoader {
    public static InputStream openContactPhoto(Context mContext, long contactId) {
        return ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
    }

    public static InputStream openDisplayPhoto(Context mContext, long contactId) {
        Uri contactURI = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
        Uri photoURI = Uri.withAppendedPath(contactURI, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
        InputStream photoStream;
        try {
            photoStream = mContext.getContentResolver().openAssetFileDescriptor(photoURI, "r").createInputStream();
        } catch (Exception e) {
            // Fall back to the thumbnail when no full-size photo can be opened
            photoStream = ContactsContract.Contacts.openContactPhotoInputStream(mContext.getContentResolver(), contactURI);
        }
        return photoStream;
    }
}
