package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Stand-in for a Drive resource (obfuscated name `f`, as MessageActivity calls it):
 * a(client) fetches its metadata, handed over as an f.a result.
 */
public interface f {
   PendingResult a(GoogleApiClient client);

   interface a extends com.google.android.gms.common.api.f {
      Metadata a();
   }
}
