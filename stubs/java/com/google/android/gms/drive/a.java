package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's entry point (obfuscated name `a`, as MessageActivity calls it):
 * h is the Drive API, here over a local folder.
 */
public final class a {
   public static final b h = new LocalDriveApi();

   private a() {
   }
}
