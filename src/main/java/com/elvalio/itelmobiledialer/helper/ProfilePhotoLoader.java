/*
 * Finds and decodes the profile picture saved for a phone number, using BitmapDecoder.
 * getProfilePhotoPath returns the file's absolute path, or null for an empty number or when no
 * picture exists. loadProfileBitmap decodes that file and returns null when there is no path or
 * decoding fails.
 */
package com.elvalio.itelmobiledialer.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.profile.BitmapDecoder;

import java.io.File;

public final class ProfilePhotoLoader {

    public static String getProfilePhotoPath(Context context, String phoneNumber) {
        if (!TextUtils.isEmpty(phoneNumber) && BitmapDecoder.hasProfilePicture(context, phoneNumber)) {
            File file = BitmapDecoder.getProfilePictureFile(context, phoneNumber);
            return file.getAbsolutePath();
        }
        return null;
    }

    public static Bitmap loadProfileBitmap(Context context, String phoneNumber) {
        Bitmap bitmap = null;

        String path = getProfilePhotoPath(context, phoneNumber);

        if (path != null)
            bitmap = BitmapFactory.decodeFile(path);

        return bitmap;
    }
}
