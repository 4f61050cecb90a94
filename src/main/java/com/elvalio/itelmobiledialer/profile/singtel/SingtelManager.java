/*
 * Runs account checks, OTP requests and package purchases against the Singtel endpoint on
 * AsyncTask worker threads. Each outcome goes to a SingtelListener as an integer code, sometimes
 * with text. checkSingtel and requestOtp start a SingtelTask whose argument picks the operation.
 * Every operation first sends a form with an empty nonce and pulls a code and a nonce from the
 * reply. Only for certain codes does it send a second form whose password is md5Hex of that nonce,
 * user and pin. The task reads singtelApiUrl, user, pin, packageId and otpToken while it runs, so
 * these must hold their values before it starts.
 */
package com.elvalio.itelmobiledialer.profile.singtel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.elvalio.itelmobiledialer.profile.api.BundleManager;
import com.elvalio.itelmobiledialer.profile.api.PackageInfo;
import com.elvalio.itelmobiledialer.util.ApiClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Requests to the Singtel carrier-billing endpoint, singtelApiUrl as DialerService.setBaseUrl
 * sets it, and the reading of its replies: the status is the digits of the first field (the text
 * before the first "<br/>" or ","), 0 meaning OK, and a failure text may follow after "<br/>".
 */
public final class SingtelManager {
    /**
     * Read by each task when it runs, not when it is created; a null or malformed value makes new
     * URL throw, which the generic catch reports as status 5.
     */
    public static String singtelApiUrl;

    /**
     * Must be non-null: checkSingtel and requestOtp call startsWith on it, and it is sent as the
     * user field and fed to md5Hex in both requests.
     */
    public String user;
    String pin;
    SingtelListener listener;
    Handler handler;
    /**
     * Sent as otpToken only by operation 3; nothing in this class assigns it, so it must be set on
     * the manager before a task with argument 3 starts.
     */
    public String otpToken = null;
    /**
     * Operations 2 and 3 read this on the worker thread when they build both of their forms.
     */
    public String packageId = null;
    Context context;

    /**
     * Only stores the arguments; no request is made until checkSingtel, requestOtp or a
     * SingtelTask is run.
     */
    public SingtelManager(Context context, Handler handler, String user, String pin, SingtelListener listener) {
        this.listener = listener;
        this.user = user;
        this.pin = pin;
        this.handler = handler;
        this.context = context;
    }

    /**
     * Starts operation 1. Its listener codes are 61 when the second reply passes isStatusOk and 71
     * when it does not. It reports 3 when the first reply lacks an accepted code, 4 on a socket
     * timeout and 5 on any other exception.
     */
    public final void checkSingtel() {
        // A user such as "6512345678" starts the task; one such as "4412345678" returns at once,
        // and the listener is never called for it.
        if (this.user.startsWith("65")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, plain execute runs tasks one at a time on a shared serial
                // executor; the thread pool lets this request run beside other AsyncTasks instead
                // of queueing behind them.
                new SingtelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 1);
            } else {
                new SingtelTask().execute(1);
            }
        }
    }

    /**
     * Starts operation 2. The second reply's status maps to 21 for "0", 31 for "1" and 41 for
     * "136". It maps to 6 when no status digits can be read and to 5 for any other value.
     */
    public final void requestOtp(String packageId) {
        if (this.user.startsWith("65")) {
            // Stored before the task starts so the worker thread sees it; for users not starting
            // with "65" the field is left unchanged.
            this.packageId = packageId;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                new SingtelTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 2);
            } else {
                new SingtelTask().execute(2);
            }
        }
    }

    /**
     * Delegates to BundleManager.isStatusOk; operation 1 uses it on the second reply to choose
     * between 61 and 71.
     */
    public static boolean isStatusOk(String reply) {
        return BundleManager.isStatusOk(reply);
    }

    /**
     * The bare status digits, or "" for an empty or unreadable reply.
     */
    public static String cleanStatus(String reply) {
        return PackageInfo.statusOf(reply);
    }

    /**
     * Makes the same BundleManager.isStatusOk call as isStatusOk; operation 3 uses it to choose 91
     * over a 92 failure message.
     */
    public static boolean isZeroResponse(String reply) {
        return BundleManager.isStatusOk(reply);
    }

    /**
     * Non-static, so each instance reads user, pin, packageId, otpToken and listener from its
     * enclosing manager; an instance can run only once, since AsyncTask rejects a second execute.
     */
    public final class SingtelTask extends AsyncTask<Integer, Void, String> {

        public SingtelTask() {
        }

        @Override
        protected final void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected final String doInBackground(Integer... params) {
            // Runs on the AsyncTask worker thread, so every listener callback made in runRequest
            // also arrives on that thread, not on the main thread.
            return runRequest(params);
        }

        /**
         * params[0] picks the form type: 1 sends checkSingtel, 2 sendOTP, 3
         * purchaseSingtelPackage. Any other value matches no case, makes no request and calls no
         * listener. An empty argument array throws at params[0], before any try block.
         */
        private String runRequest(Integer... params) {
            URL url;
            HttpURLConnection conn = null;
            HttpURLConnection conn2 = null;
            String nonce = "";
            String md5 = "";
            switch (params[0]) {
                case 1:
                    ApiClient.prepare();
                    try {
                        // the first request fetches a nonce, the second one authenticates with it
                        String singtelUrl = singtelApiUrl;
                        url = new URL(singtelUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        // 20 seconds for connecting and 20 for each read; exceeding either raises
                        // SocketTimeoutException, which the first catch reports as status 4.
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(20000);
                        // The first request has no nonce yet, so the hash uses an empty one; the
                        // second request repeats these fields with the nonce the server returned.
                        md5 = PackageInfo.md5Hex("", user, pin);
                        Map<String, String> authorizationParams = new HashMap<>();
                        authorizationParams.put("user", user);
                        authorizationParams.put("password", md5);
                        authorizationParams.put("nonce", "");
                        authorizationParams.put("type", "checkSingtel");
                        // buildPostData receives a HashMap, whose iteration order is not fixed, so
                        // this code does not set the order of fields in the body.
                        String postData = ApiClient.buildPostData(authorizationParams, "SingtelManager");
                        conn.setDoOutput(true);
                        conn.setRequestMethod("GET");
                        // The declared length counts bytes in the platform default charset, the
                        // same one PrintWriter uses below. If the bytes written differed from it,
                        // the connection would throw, and that would be reported as status 5.
                        conn.setFixedLengthStreamingMode(postData.getBytes().length);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        PrintWriter out = new PrintWriter(conn.getOutputStream());
                        out.print(postData);
                        out.close();
                        // A code other than 200 leaves response empty, so the parse below finds an
                        // empty code and takes the no-nonce branch.
                        int resCode = conn.getResponseCode();
                        Log.d("RateActivity", "HTTP status code " + resCode);
                        String response = "";
                        if (resCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            // readLine drops line breaks, so a reply spread over several lines is
                            // joined with no separator before the trim.
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                            in.close();
                            response = sb.toString().trim();
                            Log.d("SingtelManager", "Response before parsing " + response);
                        } else if (!(resCode == HttpURLConnection.HTTP_OK)) {
                            Log.e("SingtelManager", "HTTP status code is not http ok!!!. status code : " + resCode);
                        }
                        conn.disconnect();
                        // An empty response splits into one empty field, giving code "" and the
                        // else branch. If the code is accepted but the reply has no comma,
                        // parts[1] throws ArrayIndexOutOfBoundsException. The generic catch then
                        // reports status 5.
                        String parts[] = response.split(",");
                        // Keeps only the digits of the first field, so a first field "status:110"
                        // gives code "110".
                        String code = parts[0].replaceAll("[^0-9]", "");
                        // Operation 1 accepts 110, 106 and 109 as nonce replies; operations 2 and
                        // 3 accept only 110 and 106.
                        if ((code.equals("110") || code.equals("106") || code.equals("109")) && parts[1] != null) {
                            // Takes the text after the first "=" of the second field: "
                            // nonce=ab12" gives "ab12". With no "=", indexOf returns -1, so the
                            // whole field, leading spaces included, becomes the nonce.
                            nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                            Log.i("SingtelManager", "First Request ->Nonce Received=" + nonce);
                            // A fresh connection to the same URL, since the first one was
                            // disconnected above.
                            url = new URL(singtelUrl);
                            conn2 = (HttpURLConnection) url.openConnection();
                            conn2.setConnectTimeout(20000);
                            conn2.setReadTimeout(20000);
                            // The hash now combines the server's nonce with user and pin; the
                            // nonce is also sent as a field of its own.
                            md5 = PackageInfo.md5Hex(nonce, user, pin);
                            Map<String, String> authorizationParams1 = new HashMap<>();
                            authorizationParams1.put("user", user);
                            authorizationParams1.put("password", md5);
                            authorizationParams1.put("nonce", nonce);
                            authorizationParams1.put("type", "checkSingtel");
                            postData = ApiClient.buildPostData(authorizationParams1, "SingtelManager");
                            conn2.setDoOutput(true);
                            conn2.setRequestMethod("GET");
                            conn2.setFixedLengthStreamingMode(postData.getBytes().length);
                            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            out = new PrintWriter(conn2.getOutputStream());
                            out.print(postData);
                            out.close();
                            resCode = conn2.getResponseCode();
                            Log.d("RateActivity", "HTTP status code " + resCode);
                            response = "";
                            if (resCode == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line = null;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line);
                                }
                                in.close();
                                response = sb.toString().trim();
                                Log.d("SingtelManager", "Response before parsing " + response);
                            } else if (!(resCode == HttpURLConnection.HTTP_OK)) {
                                Log.e("SingtelManager", "HTTP status code is not http ok!!!. status code : " + resCode);
                            }

                            conn2.disconnect();
                            // Only the second reply decides between 61 and 71; a non-200 second
                            // reply is tested as an empty string.
                            if (isStatusOk(response)) {
                                listener.onStatus(61);
                            } else {
                                listener.onStatus(71);
                            }
                        } else {
                            // Reached both for a first reply with another code and for a failed
                            // first request. Unlike operations 2 and 3, operation 1 does not pass
                            // the code on.
                            listener.onStatus(3);
                        }

                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        // SocketTimeoutException is caught before Exception, its superclass; the
                        // reverse order would not compile.
                        listener.onStatus(4);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        listener.onStatus(5);
                    } finally {


                        // Releases whichever connections were opened, including when an exception
                        // skipped the disconnect calls inside the try block.
                        if (conn != null) {
                            conn.disconnect();
                        }

                        if (conn2 != null) {
                            conn2.disconnect();
                        }


                    }
                    break;
                case 2:
                    ApiClient.prepare();
                    try {
                        String singtelUrl = singtelApiUrl;
                        url = new URL(singtelUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(20000);
                        md5 = PackageInfo.md5Hex("", user, pin);
                        Map<String, String> authorizationParams = new HashMap<>();
                        authorizationParams.put("user", user);
                        authorizationParams.put("password", md5);
                        authorizationParams.put("nonce", "");
                        authorizationParams.put("type", "sendOTP");
                        // Operation 2 sends the same fields as operation 1 plus packageID, in both
                        // requests.
                        authorizationParams.put("packageID", packageId);
                        String postData = ApiClient.buildPostData(authorizationParams, "SingtelManager");
                        conn.setDoOutput(true);
                        conn.setRequestMethod("GET");
                        conn.setFixedLengthStreamingMode(postData.getBytes().length);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        PrintWriter out = new PrintWriter(conn.getOutputStream());
                        out.print(postData);
                        out.close();
                        int resCode = conn.getResponseCode();
                        Log.d("RateActivity", "HTTP status code " + resCode);
                        String response = "";
                        if (resCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                            in.close();
                            response = sb.toString().trim();
                            Log.d("SingtelManager", "Response before parsing " + response);
                        } else if (!(resCode == HttpURLConnection.HTTP_OK)) {
                            Log.e("SingtelManager", "HTTP status code is not http ok!!!. status code : " + resCode);
                        }
                        conn.disconnect();
                        String parts[] = response.split(",");
                        String code = parts[0].replaceAll("[^0-9]", "");
                        if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                            nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                            Log.i("SingtelManager", "First Request ->Nonce Received=" + nonce);
                            url = new URL(singtelUrl);
                            conn2 = (HttpURLConnection) url.openConnection();
                            conn2.setConnectTimeout(20000);
                            conn2.setReadTimeout(20000);
                            md5 = PackageInfo.md5Hex(nonce, user, pin);
                            Map<String, String> authorizationParams1 = new HashMap<>();
                            authorizationParams1.put("user", user);
                            authorizationParams1.put("password", md5);
                            authorizationParams1.put("nonce", nonce);
                            authorizationParams1.put("type", "sendOTP");
                            authorizationParams1.put("packageID", packageId);
                            postData = ApiClient.buildPostData(authorizationParams1, "SingtelManager");
                            conn2.setDoOutput(true);
                            conn2.setRequestMethod("GET");
                            conn2.setFixedLengthStreamingMode(postData.getBytes().length);
                            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            out = new PrintWriter(conn2.getOutputStream());
                            out.print(postData);
                            out.close();
                            resCode = conn2.getResponseCode();
                            Log.d("RateActivity", "HTTP status code " + resCode);
                            response = "";
                            if (resCode == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line = null;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line);
                                }
                                in.close();
                                response = sb.toString().trim();
                                Log.d("SingtelManager", "Response before parsing " + response);
                            } else if (!(resCode == HttpURLConnection.HTTP_OK)) {
                                Log.e("SingtelManager", "HTTP status code is not http ok!!!. status code : " + resCode);
                            }

                            conn2.disconnect();
                            // cleanStatus reduces the second reply to its status digits; for
                            // example "136<br/>text" gives "136", which maps to 41.
                            String status = cleanStatus(response);
                            // Empty digits, from an empty, non-200 or unreadable reply, give 6
                            // rather than the generic 5.
                            if (status.length() == 0) {
                                listener.onStatus(6);
                            } else if (status.equalsIgnoreCase("0")) {
                                listener.onStatus(21);
                            } else if (status.equalsIgnoreCase("1")) {
                                listener.onStatus(31);
                            } else if (status.equalsIgnoreCase("136")) {
                                listener.onStatus(41);
                            } else {
                                // Any other status, such as "2", gets the same code 5 as an
                                // unexpected exception, so the listener cannot tell the two apart.
                                listener.onStatus(5);
                            }
                        } else {
                            // Passes the digits of the first reply's first field, possibly "",
                            // along with code 3.
                            listener.onStatusMessage(3, code);
                        }

                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        listener.onStatus(4);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        listener.onStatus(5);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }

                        if (conn2 != null) {
                            conn2.disconnect();
                        }
                    }
                    break;
                case 3:
                    ApiClient.prepare();
                    try {
                        String singtelUrl = singtelApiUrl;
                        url = new URL(singtelUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(20000);
                        conn.setReadTimeout(20000);
                        md5 = PackageInfo.md5Hex("", user, pin);
                        Map<String, String> authorizationParams = new HashMap<>();
                        authorizationParams.put("user", user);
                        authorizationParams.put("password", md5);
                        authorizationParams.put("nonce", "");
                        authorizationParams.put("type", "purchaseSingtelPackage");
                        // Operation 3 is the only one that reads otpToken, and it sends the token
                        // in both of its requests.
                        authorizationParams.put("otpToken", otpToken);
                        authorizationParams.put("packageID", packageId);
                        String postData = ApiClient.buildPostData(authorizationParams, "SingtelManager");
                        conn.setDoOutput(true);
                        conn.setRequestMethod("GET");
                        conn.setFixedLengthStreamingMode(postData.getBytes().length);
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        PrintWriter out = new PrintWriter(conn.getOutputStream());
                        out.print(postData);
                        out.close();
                        int resCode = conn.getResponseCode();
                        Log.d("RateActivity", "HTTP status code " + resCode);
                        String response = "";
                        if (resCode == HttpURLConnection.HTTP_OK) {
                            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                            StringBuilder sb = new StringBuilder();
                            String line = null;
                            while ((line = in.readLine()) != null) {
                                sb.append(line);
                            }
                            in.close();
                            response = sb.toString().trim();
                            Log.d("SingtelManager", "Response before parsing " + response);
                        } else if (!(resCode == HttpURLConnection.HTTP_OK)) {
                            Log.e("SingtelManager", "HTTP status code is not http ok!!!. status code : " + resCode);
                        }

                        conn.disconnect();
                        String parts[] = response.split(",");
                        String code = parts[0].replaceAll("[^0-9]", "");
                        if ((code.equals("110") || code.equals("106")) && parts[1] != null) {
                            nonce = parts[1].substring(parts[1].indexOf("=") + 1);
                            Log.i("SingtelManager", "First Request ->Nonce Received=" + nonce);
                            url = new URL(singtelUrl);
                            conn2 = (HttpURLConnection) url.openConnection();
                            conn2.setConnectTimeout(20000);
                            conn2.setReadTimeout(20000);
                            md5 = PackageInfo.md5Hex(nonce, user, pin);
                            Map<String, String> authorizationParams1 = new HashMap<>();
                            authorizationParams1.put("user", user);
                            authorizationParams1.put("password", md5);
                            authorizationParams1.put("nonce", nonce);
                            authorizationParams1.put("type", "purchaseSingtelPackage");
                            authorizationParams1.put("otpToken", otpToken);
                            authorizationParams1.put("packageID", packageId);
                            postData = ApiClient.buildPostData(authorizationParams1, "SingtelManager");
                            conn2.setDoOutput(true);
                            conn2.setRequestMethod("GET");
                            conn2.setFixedLengthStreamingMode(postData.getBytes().length);
                            conn2.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                            out = new PrintWriter(conn2.getOutputStream());
                            out.print(postData);
                            out.close();
                            resCode = conn2.getResponseCode();
                            Log.d("RateActivity", "HTTP status code " + resCode);
                            response = "";
                            if (resCode == HttpURLConnection.HTTP_OK) {
                                BufferedReader in = new BufferedReader(new InputStreamReader(conn2.getInputStream()));
                                StringBuilder sb = new StringBuilder();
                                String line = null;
                                while ((line = in.readLine()) != null) {
                                    sb.append(line);
                                }
                                in.close();
                                response = sb.toString().trim();
                                Log.d("SingtelManager", "Response before parsing " + response);
                            } else if (!(resCode == HttpURLConnection.HTTP_OK)) {
                                Log.e("SingtelManager", "HTTP status code is not http ok!!!. status code : " + resCode);
                            }

                            conn2.disconnect();
                            String lines[];
                            // A reply that isZeroResponse accepts gives 91; any other reply gives
                            // 92 with its failure text.
                            if (!isZeroResponse(response)) {
                                // The failure text is what follows the first "<br/>": "7<br/> No
                                // credit <br/>x" yields "No credit". Without "<br/>" the split
                                // gives a single piece, and the message is "".
                                lines = response.split("<br/>");
                                listener.onStatusMessage(92, lines.length > 1 ? lines[1].trim() : "");
                            } else {
                                listener.onStatus(91);
                            }
                        } else {
                            listener.onStatusMessage(3, code);
                        }


                    } catch (SocketTimeoutException ste) {
                        ste.printStackTrace();
                        listener.onStatus(4);
                    } catch (Exception exc) {
                        exc.printStackTrace();
                        listener.onStatus(5);
                    } finally {
                        if (conn != null) {
                            conn.disconnect();
                        }

                        if (conn2 != null) {
                            conn2.disconnect();
                        }
                    }
                    break;
            }
            // onPostExecute only passes this to the superclass, so callers learn the outcome
            // solely through the listener.
            return "";
        }
    }
}
