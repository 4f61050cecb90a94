package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

/**
 * Stand-in for a Drive resource: getMetadata(client) fetches its metadata, handed over as a
 * MetadataResult.
 */
public interface DriveResource {
   PendingResult<MetadataResult> getMetadata(GoogleApiClient client);

   interface MetadataResult extends Result {
      Metadata getMetadata();
   }
}
