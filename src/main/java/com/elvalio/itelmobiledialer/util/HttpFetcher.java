package com.elvalio.itelmobiledialer.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP GET of a text resource.
 */
public class HttpFetcher {

   /**
    * Returns the body of a 200 reply, its lines joined with "\n", or null on any other status or
    * error. Blocks; call it off the main thread.
    */
   public static String fetch(String url) {
      HttpURLConnection conn = null;
      try {
         conn = (HttpURLConnection) new URL(url).openConnection();
         conn.setConnectTimeout(20000);
         conn.setReadTimeout(20000);
         if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
            return null;
         BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
         StringBuilder body = new StringBuilder();
         String line;
         while ((line = reader.readLine()) != null) {
            if (body.length() > 0)
               body.append('\n');
            body.append(line);
         }
         reader.close();
         return body.toString();
      } catch (Exception e) {
         Log.e("HttpFetcher", "fetch " + url + ": " + e);
         return null;
      } finally {
         if (conn != null)
            conn.disconnect();
      }
   }
}
