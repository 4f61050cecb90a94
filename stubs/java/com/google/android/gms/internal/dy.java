package com.google.android.gms.internal;

import com.google.android.gms.drive.MetadataField;

/**
 * Stand-in for Drive's content-availability field (obfuscated name `dy`, as MessageActivity
 * calls it).
 */
public final class dy {
   public static final MetadataField<Integer> a = new MetadataField<>("contentAvailability");

   private dy() {
   }
}
