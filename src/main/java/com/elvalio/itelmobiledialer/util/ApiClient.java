package com.elvalio.itelmobiledialer.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Helpers for the HttpURLConnection form requests of the API clients.
 */
public final class ApiClient {

   /**
    * Called before each connection is opened. Connection reuse was broken before Froyo (API 8),
    * so keep-alive is switched off there.
    */
   public static void prepare() {
      if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
         System.setProperty("http.keepAlive", "false");
      }
   }

   /**
    * The form body "k1=v1&k2=v2" with UTF-8 URL-encoded values; a null value is sent empty.
    */
   public static String buildPostData(Map<String, String> params, String logTag) throws UnsupportedEncodingException {
      StringBuilder body = new StringBuilder();
      for (Map.Entry<String, String> entry : params.entrySet()) {
         if (body.length() > 0) {
            body.append('&');
         }
         String value = entry.getValue() == null ? "" : entry.getValue();
         body.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
      }
      android.util.Log.d(logTag, "Post data: " + body);
      return body.toString();
   }
}
