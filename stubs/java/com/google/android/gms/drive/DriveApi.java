package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for the Drive API: getFile(client, id) gives the file with that id;
 * DriveContentsResult is the result of opening a file's contents.
 */
public interface DriveApi {
   DriveFile getFile(GoogleApiClient client, DriveId id);

   interface DriveContentsResult extends Result {
      DriveContents getDriveContents();
   }
}
