package com.elvalio.itelmobiledialer.util;

/**
 * File names of files kept on the chat file server.
 */
public final class FileNameUtil {

   private FileNameUtil() {
   }

   /**
    * The last element of a server path or URL: "files/12/a.jpg" gives "a.jpg"; a bare name is
    * returned as it is.
    */
   public static String extractFileName(String serverPath) {
      int slash = Math.max(serverPath.lastIndexOf('/'), serverPath.lastIndexOf('\\'));
      return serverPath.substring(slash + 1);
   }
}
