package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Stand-in for a Drive file: open(client, mode, listener) opens its contents (the local file is
 * only read, whatever the mode), reporting progress to the listener, and hands over a
 * DriveApi.DriveContentsResult.
 */
public interface DriveFile extends DriveResource {
   int MODE_READ_ONLY = 268435456;

   PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode, DownloadProgressListener listener);

   interface DownloadProgressListener {
      void onProgress(long bytesDownloaded, long bytesExpected);
   }
}
