package com.elvalio.itelmobiledialer.ims.fileimport;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Imports files into a chat. googleApiClient is the connection to Google Drive that
 * MessageActivity uses to fetch a file picked in the Drive picker (request code 10223).
 */
public final class FileImporter {
   public static GoogleApiClient googleApiClient;

   private FileImporter() {
   }
}
