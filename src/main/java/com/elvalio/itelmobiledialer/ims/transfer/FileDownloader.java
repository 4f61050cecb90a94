/*
 * Downloads one named file from a server through a multipart POST that carries the user, password
 * hash, nonce and file name, and either streams the body into a local file with percentage
 * progress or reads a short text reply. downloadFile drives the whole exchange: writeFileData
 * handles a file body, while readResponseText, parseResponse and isNumeric turn a text reply into
 * an integer code. The result is 0 when the file was written, the server's own code when the reply
 * parses to a number, and -1 on a non-200 status, an unparsable reply or any caught exception. All
 * methods are static and share no state.
 */
package com.elvalio.itelmobiledialer.ims.transfer;

import android.util.Log;

import com.elvalio.itelmobiledialer.profile.BitmapDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;

public final class FileDownloader {
    public static int downloadFile(String url, String userName, String md5, String nonce, String fileName, File file, BitmapDecoder.StatusListener listener, String key) {
        Log.e("HTTPFILEDOWNLOAD", "*******Inside download file*******");
        Log.e("HTTPFILEDOWNLOAD", "download file HttpURLConnection " + url + " " + userName
                + "  fileName: "+fileName + " Nonce: "+nonce);

        HttpURLConnection conn = null;
        // Stays -1 unless one of the two success branches below assigns it, so every exception
        // path and every non-200 status ends in -1.
        int statusCode = -1;
        try {
            URL url_send = new URL(url);
            conn = (HttpURLConnection) url_send.openConnection();
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);

            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("requestType", new StringBody("download"));
            reqEntity.addPart("user", new StringBody(userName));
            reqEntity.addPart("nonce", new StringBody(nonce));
            reqEntity.addPart("password", new StringBody(md5));
            reqEntity.addPart("filename", new StringBody(fileName));

            conn.setRequestProperty("Connection", "close");
            // The multipart content type carries the boundary string that separates the parts, so
            // the server needs this exact value to split the body.
            conn.setRequestProperty(reqEntity.getContentType().getName(), reqEntity
                    .getContentType().getValue());

            // The body has to be fully written and the stream closed before getResponseCode, which
            // is what sends the request and waits for the reply.
            OutputStream os = conn.getOutputStream();
            reqEntity.writeTo(os);
            os.close();
            int responseCode = conn.getResponseCode();
            Log.e("HTTPFILEDOWNLOAD", "HTTP status code " + responseCode);

            if (responseCode == HttpURLConnection.HTTP_OK) {
                for (Map.Entry<String, List<String>>entry : conn.getHeaderFields().entrySet()) {
                    System.out.println("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
                }
                // Every non-digit is stripped before parsing, so "1,024" becomes 1024; a missing
                // header gives null and the resulting exception ends in -1, and a value of 0 makes
                // the progress division in writeFileData throw, also ending in -1.
                long contentLength=Long.parseLong(conn.getHeaderField("Content-length").replaceAll("\\D", ""));

                String content = conn.getHeaderField("Content-Disposition");
                Log.e("HTTPFILEDOWNLOAD"," total size:"+contentLength + "  content: "+content );

                // A matching Content-Disposition means the body is the file; otherwise it is a status text
                if (content!=null && content.contains(fileName)){
                    writeFileData(conn.getInputStream(), file, contentLength, key, listener);
                    statusCode = 0;
                } else {
                    String response = readResponseText(conn.getInputStream());
                    Log.e("HTTPFILEDOWNLOAD"," response: "+response );
                    // The first parsed value is the code, so "<b>status=404</b>" yields 404; a
                    // null result, or a first value such as " 0" with a space or "abc", yields -1.
                    String[] status = parseResponse(response.trim());
                    statusCode = (status != null && isNumeric(status[0])) ? Integer
                            .parseInt(status[0]) : -1;
                }
            } else {
                Log.e("HTTPFILEDOWNLOAD", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        } catch (java.net.MalformedURLException mue) {
            Log.e("HTTPFILEDOWNLOAD", "MalformedURLException in fileDownloadRequestHttpPost - " + mue.getMessage());
            mue.printStackTrace();
        } catch (java.net.SocketTimeoutException stoe) {
            Log.e("HTTPFILEDOWNLOAD", "SocketTimeoutException in fileDownloadRequestHttpPost - " + stoe.getMessage());
            stoe.printStackTrace();
        } catch (java.io.IOException ioe) {
            Log.e("HTTPFILEDOWNLOAD", "IOException in fileDownloadRequestHttpPost - " + ioe.getMessage());
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e("HTTPFILEDOWNLOAD", "Exception in fileDownloadRequestHttpPost - " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on every path, including after a caught exception, so the connection is always
            // released before returning.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * Lines are joined with no separator, so a two-line reply "a=1," and "b=2" becomes "a=1,b=2";
     * bytes are decoded with the platform default charset.
     */
    private static String readResponseText(InputStream is) throws IOException {
        Log.e("HTTPFILEDOWNLOAD", "NOT A FILE");
        StringBuilder response = new StringBuilder();
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
        String line;
        while ((line = rd.readLine()) != null) {
            response.append(line);
        }
        return response.toString();
    }

    /**
     * Overwrites the target file and reports progress after every chunk read, comparing bytes so
     * far with the header length; with total 200000 the first 65535-byte chunk reports (65535 *
     * 100) / 200000 = 32, shown as "32%".
     */
    private static void writeFileData(InputStream is, File file, long total, String key, BitmapDecoder.StatusListener listener) throws IOException {
        Log.e("HTTPFILEDOWNLOAD", "Write image data");

        FileOutputStream fos = new FileOutputStream(file);
        try {
            byte[] b = new byte[65535];
            int count;
            long prog = 0;
            while ((count = is.read(b)) != -1) {
                fos.write(b, 0, count);
                prog += count;
                long percentage = (prog * 100) / total;
                // Caps the value at 100 when the body turns out longer than the Content-length
                // header claimed.
                if (percentage > 100)
                    percentage = 100;
                listener.onDownloadProgress(key, percentage + "%");
            }
        } finally {
            // Only the file stream is closed here; the input stream belongs to the connection that
            // downloadFile disconnects.
            fos.close();
        }
    }
    /**
     * Accepts an optional leading minus followed by at least one ASCII digit, so "-" and "" are
     * rejected; chars up to '/' or from ':' upward fall outside '0' to '9'. Length is not checked,
     * so "99999999999" passes here and its parseInt overflow ends in -1 through the outer catch.
     */
    private static boolean isNumeric(String str) {
        if (str == null)
            return false;
        int sz = str.length();
        if (sz == 0)
            return false;
        int i = 0;
        if (str.charAt(0) == '-') {
            if (sz == 1) {
                return false;
            }
            i = 1;
        }
        for (; i < sz; i++) {
            char cc = str.charAt(i);
            if (cc <= '/' || cc >= ':') {
                return false;
            }
        }
        return true;
    }

    /**
     * Strips anything shaped like a tag, splits on commas and keeps each value of a key=value pair
     * in order, so "status=0,file=a.jpg" gives ["0", "a.jpg"]. Any token without exactly one '='
     * makes the whole result null, and "key=" counts as such because split drops the trailing
     * empty string; values are not trimmed.
     */
    private static String[] parseResponse(String str) {
        Log.e("HTTPFILEDOWNLOAD", "Trying to parse server response");
        str = str.replaceAll("\\<[^>]*>", "");
        String[] rawTokens = str.split(",");
        for (int ii = 0; ii < rawTokens.length; ii++)
            Log.e("HTTPFILEDOWNLOAD", rawTokens[ii]);
        String[] tokens = new String[rawTokens.length];
        for (int i = 0; i < rawTokens.length; i++) {
            String[] subString = rawTokens[i].split("=");

            for (int j = 0; j < subString.length; j++) {
                Log.i("HTTPFILEDOWNLOAD", subString[j]);
            }
            if (subString.length == 2) {
                Log.i("HTTPFILEDOWNLOAD", rawTokens[i].trim());
                tokens[i] = subString[1];
                Log.i("HTTPFILEDOWNLOAD", tokens[i] + " " + subString[1]);
            } else {
                tokens = null;
                break;
            }
        }
        return tokens;
    }

}
