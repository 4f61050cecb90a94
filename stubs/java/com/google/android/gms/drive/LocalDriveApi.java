package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

/**
 * The Drive API of the stand-in: files are the entries of the client's local folder.
 */
final class LocalDriveApi implements b {

   @Override
   public d a(GoogleApiClient client, DriveId id) {
      return new LocalFile(id, new File(client.folder, id.name));
   }

   private static final class LocalFile implements d {
      private final DriveId id;
      private final File file;

      LocalFile(DriveId id, File file) {
         this.id = id;
         this.file = file;
      }

      @Override
      public PendingResult a(GoogleApiClient client) {
         final Metadata metadata = new Metadata(id, file);
         return new PendingResult(new f.a() {
            @Override
            public Metadata a() {
               return metadata;
            }
         });
      }

      @Override
      public PendingResult a(GoogleApiClient client, d.a listener) {
         final DriveContents contents = new DriveContents(file);
         if (listener != null) {
            listener.a(0, file.length());
            listener.a(file.length(), file.length());
         }
         return new PendingResult(new b.a() {
            @Override
            public DriveContents c() {
               return contents;
            }
         });
      }
   }
}
