package com.google.android.gms.drive;

/**
 * Stand-in for Google Drive's entry point: DriveApi is the Drive API, here over a local folder.
 */
public final class Drive {
   public static final DriveApi DriveApi = new LocalDriveApi();

   private Drive() {
   }
}
