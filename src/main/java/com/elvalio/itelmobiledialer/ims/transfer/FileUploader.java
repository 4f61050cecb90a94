/*
 * Sends a local file, or only the text fields when no path is given, to a server in a multipart
 * POST addressed to a user or group, reporting upload percentages through MultipartProgressEntity.
 * After the body is streamed, a key=value reply is parsed into an integer status code, and when
 * the reply carries a file name it is stored in the public fileName field for the caller to read
 * after uploadFile returns. The method returns -1 on a non-200 status, an unparsable reply or any
 * caught exception. Because fileName lives on the instance and is not cleared at the start of a
 * call, reuse of one uploader can leave an earlier name in place.
 */
package com.elvalio.itelmobiledialer.ims.transfer;

import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.profile.BitmapDecoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;

public final class FileUploader {
    /**
     * Holds the server-side name from the latest reply that had two or three values; starts empty
     * and keeps its old value when a reply has only one.
     */
    public String fileName = "";
    /**
     * Set from the latest call; the progress entity is handed the same callback directly.
     */
    private BitmapDecoder.UploadCallback listener;


    public final int uploadFile(String fileUploadUrl, String userName,
                                String md5, String nonce, String toUser, String toGroup, String fileNameToUpload, String key,
                                BitmapDecoder.UploadCallback listener) {

        Log.e("HTTPFILEUPLOAD", "*******Inside upload file HttpURLConnection *******");

        this.listener = listener;
        int statusCode = -1;
        // On platforms older than Froyo, keep-alive connections are switched off for the whole
        // process.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO)
            System.setProperty("http.keepAlive", "false");

        HttpURLConnection conn = null;
        try {
            URL url_send = new URL(fileUploadUrl);
            conn = (HttpURLConnection) url_send.openConnection();
            conn.setConnectTimeout(60000);
            conn.setReadTimeout(60000);
            // Only the file's size is the progress denominator, though the text parts and
            // boundaries are also counted as written, so the shown percentage reaches its cap of
            // 100 slightly early; with no path the size stays 0 and progress reads "0".
            long filesize = 0;
            if (fileNameToUpload != null) {
                filesize = new File(fileNameToUpload).length();
                Log.e(" file length", String.valueOf(filesize));
            }
            MultipartProgressEntity reqEntity = new MultipartProgressEntity(listener, key, filesize);
            reqEntity.addPart("requestType", new StringBody("upload"));
            reqEntity.addPart("user", new StringBody(userName));
            reqEntity.addPart("password", new StringBody(md5));
            reqEntity.addPart("nonce", new StringBody(nonce));
            reqEntity.addPart("toUser", new StringBody(toUser));
            reqEntity.addPart("toGroup", new StringBody(toGroup));

            if (fileNameToUpload != null) {
                File file = new File(fileNameToUpload);
                reqEntity.addPart("newFile", new FileBody(file));

            }
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            // Fixed-length mode streams the body straight out instead of buffering the whole file
            // in memory, which needs the exact length, so it must come after every part has been
            // added.
            conn.setFixedLengthStreamingMode((int) reqEntity.getContentLength());
            conn.setRequestProperty("Connection", "close");
            conn.setRequestProperty(reqEntity.getContentType().getName(), reqEntity.getContentType().getValue());

            OutputStream os = conn.getOutputStream();
            reqEntity.writeTo(os);
            os.close();
            Log.e("HTTPFILEUPLOAD", "uploading done");
            int responseCode = conn.getResponseCode();
            Log.e("HTTPFILEUPLOAD", "HTTP status code " + responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                StringBuilder result = new StringBuilder();
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                reader.close();
                Log.e("HTTPFILEUPLOAD", "Response before parsing " + result.toString().trim());

                // Two values give code and name, as in "status=0,name=a.jpg"; three take the name
                // from the third; four or more give -1. A first value that is not an integer makes
                // parseInt throw, caught below as -1.
                String[] status = parseResponse(result.toString().trim());
                if (status != null) {
                    if (status.length == 1) {
                        statusCode = Integer.parseInt(status[0]);
                    } else if (status.length == 2) {
                        statusCode = Integer.parseInt(status[0]);
                        fileName = status[1];
                        Log.d("HTTPFILEUPLOAD", "fileName: " + fileName);
                    } else if (status.length == 3) {
                        statusCode = Integer.parseInt(status[0]);
                        fileName = status[2];
                        Log.d("HTTPFILEUPLOAD", "fileName: " + fileName);
                    } else {
                        statusCode = -1;
                    }
                } else {
                    statusCode = -1;
                    Log.e("HTTPFILEUPLOAD", "Response can not be parsed properly");
                }
                Log.e("HTTPFILEUPLOAD", "statusCode:" + statusCode);
            } else {
                Log.e("HTTPFILEUPLOAD", "HTTP status code is not http ok!!!. status code : " + responseCode);
            }
        } catch (java.net.MalformedURLException mue) {
            Log.e("HTTPFILEUPLOAD", "MalformedURLException in fileUploadRequestHttpPost - " + mue.getMessage());
            mue.printStackTrace();
        } catch (java.net.SocketTimeoutException stoe) {
            Log.e("HTTPFILEUPLOAD", "SocketTimeoutException in fileUploadRequestHttpPost - " + stoe.getMessage());
            stoe.printStackTrace();
        } catch (java.io.IOException ioe) {
            Log.e("HTTPFILEUPLOAD", "IOException in fileUploadRequestHttpPost - " + ioe.getMessage());
            ioe.printStackTrace();
        } catch (Exception e) {
            Log.e("HTTPFILEUPLOAD", "Exception in fileUploadRequestHttpPost - " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return statusCode;
    }

    /**
     * Same rules as the download parser: tags stripped, comma-separated key=value pairs, values
     * returned in order, and null if any token lacks exactly one '='.
     */
    private static String[] parseResponse(String str) {
        Log.e("HTTPFILEUPLOAD", "Trying to parse server response");
        str = str.replaceAll("\\<[^>]*>", "");
        String[] rawTokens = str.split(",");

        for (int ii = 0; ii < rawTokens.length; ii++)
            Log.i("HTTPFILEUPLOAD", rawTokens[ii]);

        String[] tokens = new String[rawTokens.length];

        for (int i = 0; i < rawTokens.length; i++) {
            String[] subString = rawTokens[i].split("=");
            for (int j = 0; j < subString.length; j++) {
                Log.i("HTTPFILEUPLOAD", subString[j]);
            }
            if (subString.length == 2) {
                Log.i("HTTPFILEUPLOAD", rawTokens[i].trim());
                tokens[i] = subString[1];
                Log.i("HTTPFILEUPLOAD", tokens[i] + " " + subString[1]);
            } else {
                tokens = null;
                break;
            }
        }

        return tokens;

    }

}
