package com.google.android.gms.drive;

/**
 * Stand-in for a Drive metadata field: a key read through Metadata.a(field), typed by its value.
 */
public final class MetadataField<T> {
   public final String name;

   public MetadataField(String name) {
      this.name = name;
   }
}
