package com.google.android.gms.drive;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for opened Drive file contents: getInputStream() reads the local file.
 */
public class DriveContents {
   private final java.io.File file;

   DriveContents(java.io.File file) {
      this.file = file;
   }

   public InputStream getInputStream() throws IOException {
      return new FileInputStream(file);
   }
}
