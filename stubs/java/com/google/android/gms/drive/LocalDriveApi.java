package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

import java.io.File;

/**
 * The Drive API of the stand-in: files are the entries of the client's local folder.
 */
final class LocalDriveApi implements DriveApi {

   @Override
   public DriveFile getFile(GoogleApiClient client, DriveId id) {
      // Unlike the Google Drive API, which finds the id on Drive, this only joins the id's name to
      // the client's local folder and never checks that the file exists.
      return new LocalFile(id, new File(client.folder, id.name));
   }

   private static final class LocalFile implements DriveFile {
      private final DriveId id;
      private final File file;

      LocalFile(DriveId id, File file) {
         this.id = id;
         this.file = file;
      }

      @Override
      public PendingResult<MetadataResult> getMetadata(GoogleApiClient client) {
         final Metadata metadata = new Metadata(id, file);
         return new PendingResult<MetadataResult>(new MetadataResult() {
            @Override
            public Metadata getMetadata() {
               return metadata;
            }
         });
      }

      @Override
      public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener) {
         final DriveContents contents = new DriveContents(file);
         if (listener != null) {
            listener.onProgress(0, file.length());
            listener.onProgress(file.length(), file.length());
         }
         return new PendingResult<DriveApi.DriveContentsResult>(new DriveApi.DriveContentsResult() {
            @Override
            public DriveContents getDriveContents() {
               return contents;
            }
         });
      }
   }
}
