package com.google.android.gms.drive;

import java.io.File;
import java.util.Date;

/**
 * Stand-in for a Drive file's metadata, read from the local file: the original file name (null
 * when there is no such file), the id, the MIME type guessed from the extension, the modification
 * date, the title, extension and size, and the content availability (a local file is always at
 * hand).
 */
public class Metadata {
   public static final int CONTENT_AVAILABLE_LOCALLY = 1;

   private final DriveId id;
   private final File file;

   Metadata(DriveId id, File file) {
      this.id = id;
      this.file = file;
   }

   public String getOriginalFilename() {
      return file.exists() ? file.getName() : null;
   }

   public DriveId getDriveId() {
      return id;
   }

   public String getMimeType() {
      String ext = getFileExtension();
      String type = ext.length() == 0 ? null
            : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
      return type != null ? type : "application/octet-stream";
   }

   public Date getModifiedDate() {
      return new Date(file.lastModified());
   }

   public String getTitle() {
      return file.getName();
   }

   public String getFileExtension() {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      return dot < 0 ? "" : name.substring(dot + 1);
   }

   public long getFileSize() {
      return file.length();
   }

   public int getContentAvailability() {
      return CONTENT_AVAILABLE_LOCALLY;
   }
}
