package com.google.android.gms.common.api;

import java.io.File;

/**
 * Stand-in for Google Play services' API client (not served to this build). The Drive it
 * reaches is a plain local folder: each file in it is one Drive file, named by its file name.
 */
public class GoogleApiClient {
   public final File folder;

   public GoogleApiClient(File folder) {
      this.folder = folder;
   }
}
