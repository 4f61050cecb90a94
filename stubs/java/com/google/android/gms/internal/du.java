package com.google.android.gms.internal;

import com.google.android.gms.drive.MetadataField;

/**
 * Stand-in for Drive's metadata field table (obfuscated name `du`, as MessageActivity calls it):
 * G is the title, f the file extension, g the file size.
 */
public final class du {
   public static final MetadataField<String> G = new MetadataField<>("title");
   public static final MetadataField<String> f = new MetadataField<>("fileExtension");
   public static final MetadataField<Long> g = new MetadataField<>("fileSize");

   private du() {
   }
}
