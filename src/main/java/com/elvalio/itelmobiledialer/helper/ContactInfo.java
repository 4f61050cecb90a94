/*
 * Plain data holder for one contact's lookup key, name, label, number and photo.
 */
package com.elvalio.itelmobiledialer.helper;

import android.graphics.Bitmap;

public final class ContactInfo {
    public String lookupKey;
    public String name;
    public String label;
    public String number;
    public Bitmap photo;
}
