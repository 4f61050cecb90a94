package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

/**
 * Stand-in for a Drive file (obfuscated name `d`, as MessageActivity calls it):
 * a(client, listener) opens its contents for reading, reporting progress to the listener, and
 * hands over a b.a result.
 */
public interface d extends f {
   PendingResult a(GoogleApiClient client, d.a listener);

   interface a {
      void a(long bytesDownloaded, long bytesExpected);
   }
}
