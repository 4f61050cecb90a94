package com.google.android.gms.drive;

import com.google.android.gms.internal.du;
import com.google.android.gms.internal.dy;

import java.io.File;
import java.util.Date;

/**
 * Stand-in for a Drive file's metadata, read from the local file: a() is the file name,
 * b() the id, c() the MIME type guessed from the extension, d() the modification date, and
 * a(field) the title, extension, size (du.G, du.f, du.g) or content availability (dy.a, 1 as
 * a local file is always at hand).
 */
public class Metadata {
   private final DriveId id;
   private final File file;

   Metadata(DriveId id, File file) {
      this.id = id;
      this.file = file;
   }

   public String a() {
      return file.exists() ? file.getName() : null;
   }

   public DriveId b() {
      return id;
   }

   public String c() {
      String ext = extension();
      String type = ext.length() == 0 ? null
            : android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
      return type != null ? type : "application/octet-stream";
   }

   public Date d() {
      return new Date(file.lastModified());
   }

   @SuppressWarnings("unchecked")
   public <T> T a(MetadataField<T> field) {
      Object value = null;
      if (field == du.G)
         value = file.getName();
      else if (field == du.f)
         value = extension();
      else if (field == du.g)
         value = file.length();
      else if (field == dy.a)
         value = 1;
      return (T) value;
   }

   private String extension() {
      String name = file.getName();
      int dot = name.lastIndexOf('.');
      return dot < 0 ? "" : name.substring(dot + 1);
   }
}
