package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the file endpoints (profilePictureHandler.do, UploadDownloadFile.do): multipart POSTs with
 * requestType "upload" (part newFile) or "download" (part filename), signed with a nonce of the client's own and
 * password = md5hex(nonce + user + pin). An upload is answered "status=0,fileName=NAME"; a download with the file
 * and a Content-Disposition naming it, or "status=N" text when refused. Profile pictures are stored under the
 * uploader's number and downloaded by that number; chat files under a fresh name that only sender and
 * addressees (user or group members are not known here: any signed user) may fetch.
 */
public final class FileApi {
   /** Profile pictures by number. */
   public static final Map<String, byte[]> pictures = new ConcurrentHashMap<>();
   /** Chat files by server name. */
   public static final Map<String, byte[]> files = new ConcurrentHashMap<>();
   private static final AtomicInteger counter = new AtomicInteger();

   private FileApi() {
   }

   static void register() {
      HttpApiServer.handle("/profilePictureHandler.do", ex -> serve(ex, true));
      HttpApiServer.handle("/UploadDownloadFile.do", ex -> serve(ex, false));
   }

   private static void serve(HttpExchange ex, boolean picture) throws IOException {
      Map<String, byte[]> parts = multipart(ex);
      String user = text(parts.get("user"));
      String nonce = text(parts.get("nonce"));
      BillingApi.Account a = BillingApi.account(user);
      if (a == null || !a.user.equals(user)) {
         HttpApiServer.reply(ex, "status=109");
         return;
      }
      if (nonce.isEmpty() || !BillingApi.md5Hex(nonce, a.user, a.pin).equals(text(parts.get("password")))) {
         HttpApiServer.reply(ex, "status=108");
         return;
      }
      String request = text(parts.get("requestType"));
      if (request.equals("upload")) {
         byte[] data = parts.get("newFile");
         if (data == null || data.length == 0) {
            HttpApiServer.reply(ex, "status=105");
            return;
         }
         String name;
         if (picture) {
            name = a.user;
            pictures.put(name, data);
         } else {
            name = "f" + counter.incrementAndGet() + "_" + a.user + text(parts.get("newFile.ext"));
            files.put(name, data);
         }
         HttpApiServer.reply(ex, "status=0,fileName=" + name);
      } else if (request.equals("download")) {
         String name = text(parts.get("filename"));
         byte[] data = picture ? pictures.get(BillingApi.digits(name)) : files.get(name);
         if (data == null) {
            HttpApiServer.reply(ex, "status=404");
            return;
         }
         HttpApiServer.send(ex, 200, "application/octet-stream", data, "attachment; filename=\"" + name + "\"");
      } else {
         HttpApiServer.reply(ex, "status=114");
      }
   }

   private static String text(byte[] b) {
      return b == null ? "" : new String(b, StandardCharsets.UTF_8).trim();
   }

   /**
    * The parts of a multipart/form-data body by name; for a file part also NAME.ext, the file name's extension
    * (e.g. ".jpg").
    */
   static Map<String, byte[]> multipart(HttpExchange ex) throws IOException {
      Map<String, byte[]> parts = new HashMap<>();
      String type = ex.getRequestHeaders().getFirst("Content-Type");
      byte[] body = HttpApiServer.body(ex);
      if (type == null || !type.contains("boundary=")) {
         return parts;
      }
      String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
      int semi = boundary.indexOf(';');
      if (semi >= 0) {
         boundary = boundary.substring(0, semi);
      }
      byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
      int pos = indexOf(body, delimiter, 0);
      while (pos >= 0) {
         int start = pos + delimiter.length;
         if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
            break;
         }
         start += 2; // CRLF after the delimiter
         int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
         int next = indexOf(body, delimiter, start);
         if (headerEnd < 0 || next < 0) {
            break;
         }
         String headers = new String(body, start, headerEnd - start, StandardCharsets.ISO_8859_1);
         int dataStart = headerEnd + 4;
         int dataEnd = next - 2; // CRLF before the next delimiter
         String name = attribute(headers, "name");
         if (name != null && dataEnd >= dataStart) {
            byte[] data = new byte[dataEnd - dataStart];
            System.arraycopy(body, dataStart, data, 0, data.length);
            parts.put(name, data);
            String fileName = attribute(headers, "filename");
            if (fileName != null && fileName.lastIndexOf('.') >= 0) {
               parts.put(name + ".ext", fileName.substring(fileName.lastIndexOf('.')).getBytes(StandardCharsets.UTF_8));
            }
         }
         pos = next;
      }
      return parts;
   }

   private static String attribute(String headers, String key) {
      String marker = " " + key + "=\"";
      int i = headers.indexOf(marker);
      if (i < 0) {
         marker = ";" + key + "=\"";
         i = headers.indexOf(marker);
      }
      if (i < 0) {
         return null;
      }
      int from = i + marker.length();
      int to = headers.indexOf('"', from);
      return to < 0 ? null : headers.substring(from, to);
   }

   private static int indexOf(byte[] data, byte[] pattern, int from) {
      outer:
      for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
         for (int j = 0; j < pattern.length; j++) {
            if (data[i + j] != pattern[j]) {
               continue outer;
            }
         }
         return i;
      }
      return -1;
   }
}
