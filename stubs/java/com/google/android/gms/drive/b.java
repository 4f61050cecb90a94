package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Stand-in for the Drive API (obfuscated name `b`, as MessageActivity calls it): a(client, id)
 * gives the file with that id; b.a is the result of opening a file's contents.
 */
public interface b {
   d a(GoogleApiClient client, DriveId id);

   interface a extends com.google.android.gms.common.api.f {
      DriveContents c();
   }
}
