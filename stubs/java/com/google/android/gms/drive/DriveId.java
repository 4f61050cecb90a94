package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's file id (not served to this build). In the local-folder Drive an id
 * is the file's name inside the client's folder; its string form is "DriveId:" + name, which
 * decodeFromString decodes (a plain name is taken as it is).
 */
public class DriveId {
   private static final String PREFIX = "DriveId:";
   public final String name;

   public DriveId(String name) {
      this.name = name;
   }

   public static DriveId decodeFromString(String encoded) {
      return new DriveId(encoded.startsWith(PREFIX) ? encoded.substring(PREFIX.length()) : encoded);
   }

   @Override
   public String toString() {
      return PREFIX + name;
   }
}
