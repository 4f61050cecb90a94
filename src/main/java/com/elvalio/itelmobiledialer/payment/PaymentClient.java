/*
 * Talks to a payment server through form-encoded HTTP POSTs run in Android background tasks, and
 * turns the server's numeric result codes into alerts and toasts. PaymentClient holds the Context
 * used by every dialog, toast and connectivity check. requestClientToken checks connectivity and
 * then starts a PaymentTask. RechargeTask runs card, PIN, balance-transfer and online recharges.
 * Every request except the online recharge and the nonce request itself first gets a one-time
 * nonce, then sends the MD5 hex of nonce, user name and password in place of the password. Network
 * work runs in doInBackground and results are shown in onPostExecute, so tasks are created and
 * executed on the UI thread.
 */
package com.elvalio.itelmobiledialer.payment;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.databaseentry.PurchaseEntry;
import com.elvalio.itelmobiledialer.dialogues.ProcessingDialog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps only a Context. Both inner tasks reach it through PaymentClient.this, so the alerts and
 * toasts from a finished task appear on this same Context.
 */
public final class PaymentClient {

	/**
	 * Shared by the connectivity check, the alert dialogs, the toasts and the progress dialogs of
	 * both inner tasks. showAlert does nothing when it is null.
	 */
	Context context;

	/**
	 * Maps a server response code to its symbolic name, or {@code null} when
	 * the code is not known.
	 */
	static String describeResponse(int responseCode) {

		// Stays null for codes that have no case, such as -1 or 130, so the log lines print "null"
		// for them.
		String description = null;
		// onPostExecute in both tasks also handles codes 130 to 133, which have no symbolic name
		// in this switch.
		switch (responseCode) {
			case 0 :
				description = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
				break;
			case 101 :
				description = "RESPONSE_INTERNAL_SERVER_ERROR";
				break;
			case 103 :
				description = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
				break;
			case 105 :
				description = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
				break;
			case 106 :
				description = "RESPONSE_INVALID_NONCE";
				break;
			case 108 :
				description = "RESPONSE_INVALID_PASSWORD";
				break;
			case 109 :
				description = "RESPONSE_INVALID_USER";
				break;
			case 110 :
				description = "RESPONSE_NEW_NONCE_CREATED";
				break;
			case 114 :
				description = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
				break;
			case 118 :
				description = "RESPONSE_PAYMENT_SUCCESSFUL";
				break;
			case 119 :
				description = "RESPONSE_INVALID_SERIAL_CARD_NO";
				break;
			case 120 :
				description = "RESPONSE_PAYMENT_FAILURE";
				break;
			case 121 :
				description = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
				break;
			case 122 :
				description = "RESPONSE_RECHARGE_HISTORY_FOUND";
				break;
			case 123 :
				description = "RESPONSE_ONLINE_PAYMENT_AMOUNT_UNMATCHED";
				break;
			case 124 :
				description = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
				break;
			case 125 :
				description = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
				break;
			case 201 :
				description = "RESPONSE_BRAINTREE_PAYMENT_FAILED";
				break;
		}

		return description;
	}

	/**
	 * Stores the reference as given. Every task and dialog created later uses it.
	 */
	public PaymentClient(Context context) {
		this.context = context;
	}

	/**
	 * Starts fetching a Braintree client token when a network is available,
	 * otherwise tells the user to check the connection.
	 */
	public final void requestClientToken(String serverUri, String userName, String password, PaymentCallback callback) {
		// The public PaymentTask constructor always sets requestType to the token request, so
		// execute() needs no arguments: that branch reads no params. The callback then gets the
		// token, or null, on the UI thread.
		if (isNetworkAvailable()) {
			new PaymentTask(serverUri, userName, password, callback).execute();
		} else {
			// With no connection no task starts, so the callback is never called and callers
			// should not wait for it.
			showAlert(R.string.error_title_no_internet, R.string.alert_check_internet_connection);
		}
	}

	/**
	 * Checks whether a network connection is available.
	 */

	final boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checks WiFi first, then mobile, then the active network, and the first one that is
		// connected returns true. getNetworkInfo can return null when the device has no network of
		// that type, which is why each check tests for null before isConnected.
		NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}

		networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}

		// This last check catches a connected network that is neither WiFi nor mobile.
		networkInfo = connectivityManager.getActiveNetworkInfo();

		if (networkInfo != null && networkInfo.isConnected()) {
			return true;
		}

		return false;

	}

	/**
	 * Takes string resource ids for the title and the message and shows a dialog with a single
	 * button.
	 */
	final void showAlert(int title, int msg) {

		try {
			// A null Context skips the alert without any message.
			if (context != null) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				// The neutral button has no listener, so pressing it only closes the dialog.
				builder.setMessage(msg).setTitle(title).setNeutralButton("OK", null);
				Log.d("Jdoe", "Showing alert dialog: " + msg);
				AlertDialog alertdialog = builder.create();
				alertdialog.show();
			}
		} catch (Exception ex) {
			// Errors while building or showing the dialog, for example when the Context's window
			// is gone, are printed and dropped, so onPostExecute still runs to the end.
			ex.printStackTrace();
		}
	}

	/**
	 * Hashes the plain concatenation nonce + userName + password, encoded as UTF-8. No separator
	 * is added, so the server has to join the parts in the same order. The token and payment flows
	 * pass an empty nonce on their first request, so that hash covers only the user name and
	 * password.
	 */
	static String md5Hex(String nonce, String userName, String password) {
		String plainText = nonce + userName + password;
		Log.d("Jdoe", "Computing md5 of nonce, user and password");
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			messageDigest.update(plainText.getBytes("UTF-8"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// digest() returns 16 bytes, which become a 32-character lowercase hex string.
		byte[] arr = messageDigest.digest();

		// bytes to hex
		StringBuilder md5hex = new StringBuilder();

		for (final byte b : arr) {
			// Adding 0x100 forces three hex digits, so substring(1) always keeps exactly two,
			// leading zero included. Byte 0x0a gives 10 + 256 = 266, which is "10a", kept as "0a".
			// Byte -1 gives 255 + 256 = 511, which is "1ff", kept as "ff".
			md5hex.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
		}

		return md5hex.toString();
	}

	/**
	 * Turns a comma-separated list of key=value pairs into the values alone, in order, dropping
	 * the keys. "status=110,nonce=abc" gives {"110", "abc"}. If any segment does not split into
	 * exactly two parts, the whole result is null: "a=b=c" fails, as does a segment with no "=",
	 * "status=" (split drops the trailing empty part) and an empty string. Values are not trimmed.
	 */
	private static String[] parseServerResponse(String serverResponse) {
		Log.d("Jdoe", "Trying to parse server response");
		String[] splitResponse = serverResponse.split(",");
		String[] res = new String[splitResponse.length];
		for (int i = 0; i < splitResponse.length; i++) {
			String[] pair = splitResponse[i].split("=");
			if (pair.length != 2) {
				res = null;
				break;
			} else {
				Log.d("Jdoe", splitResponse[i].trim());
				res[i] = pair[1];
			}
		}
		// A null result tells callers the reply was malformed, and they then keep their -1
		// default.
		return res;
	}

	/**
	 * Gets the client token from PaymentTask on the UI thread, or null when either request step
	 * failed.
	 */
	public interface PaymentCallback {
		void onResult(String result);
	}

	/**
	 * Fetches a one-time nonce for the given user from the payment server.
	 * Used by {@link RechargeTask}.
	 */
	static NonceResult fetchNonce(String serverUri, String userName) {
		// Sends only the user name. The server's comma-separated reply is read into a NonceResult.
		Log.d("Jdoe", "**********Inside get nonce new************");
		NonceResult result = new NonceResult();
		HttpURLConnection conn = null;
		configureHttpKeepAlive();
		try {
			URL url = new URL(serverUri);
			conn = (HttpURLConnection) url.openConnection();
			// Allows 15 s to connect and 20 s for each read. Going over either throws
			// SocketTimeoutException, which is caught below and leaves the result at -1 and null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(20000);

			HashMap<String, String> postParams = new HashMap<String, String>();
			postParams.put("user", userName);
			String postData = buildQuery(postParams);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			// Fixed-length streaming has to be set before getOutputStream. The length is the byte
			// count of the query, whose values are URL-encoded and whose keys are ASCII names, so
			// characters and bytes match one to one.
			conn.setFixedLengthStreamingMode(postData.getBytes().length);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			PrintWriter out = new PrintWriter(conn.getOutputStream());
			out.print(postData);
			// Closing the writer flushes the body. getResponseCode then finishes the request and
			// waits for the reply.
			out.close();
			int code = conn.getResponseCode();
			Log.d("Jdoe", "HTTP status code " + code);
			/*
			 * If, response is is OK from the server then read the response
			 * string and status
			 */

			if (code == HttpURLConnection.HTTP_OK) {

				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				StringBuilder strbuilder = new StringBuilder();
				String line;
				// readLine drops line breaks, so a reply spread over several lines is joined into
				// one string before parsing.
				while ((line = br.readLine()) != null) {
					strbuilder.append(line);
				}
				br.close();
				Log.d("Jdoe", "Response before parsing " + strbuilder.toString().trim());
				String[] nonceSplit = parseServerResponse(strbuilder.toString().trim());

				if ((nonceSplit != null)) {
					// One value means a status code with no nonce. Two values mean a code and a
					// nonce: "status=110,nonce=abc" gives 110 and "abc". Three or more values
					// leave the defaults of -1 and null.
					if (nonceSplit.length == 1) {
						// A code that is not a number throws NumberFormatException. The general
						// catch below handles it, and responseCode stays -1.
						result.responseCode = Integer.parseInt(nonceSplit[0]);
						result.nonce = null;
					} else if (nonceSplit.length == 2) {
						result.responseCode = Integer.parseInt(nonceSplit[0]);
						result.nonce = nonceSplit[1];
					}

				} else {
					result.responseCode = -1;
					result.nonce = null;
					Log.d("Jdoe", "Response can not be parsed properly");
				}

			} else {
				Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + code);
				result.responseCode = -1;
				result.nonce = null;
			}

		} catch (MalformedURLException ex) {
			Log.e("Jdoe", "MalformedURLException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} catch (SocketTimeoutException ex) {
			// SocketTimeoutException is a subclass of IOException, so this catch has to stay
			// before the IOException one.
			Log.e("Jdoe", "SocketTimeoutException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} catch (IOException ex) {
			Log.e("Jdoe", "IOException in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} catch (Exception ex) {
			Log.e("Jdoe", "Exception in getNonceHttpPost - " + ex.getMessage());
			ex.printStackTrace();
		} finally {
			// Disconnects on every path, including after an exception, so the connection is
			// released.
			if (conn != null) {
				conn.disconnect();
			}
		}
		// No exception leaves this method: on any failure the caller gets the preset -1 and null.
		return result;
	}

	/**
	 * Result of a nonce fetch. responseCode is a server-defined result code
	 * ({@code -1} on HTTP or parse failure), nonce is {@code null} when the
	 * server did not return one.
	 */
	private static final class NonceResult {
		/**
		 * The fields are preset to failure values and are overwritten only when a reply is parsed.
		 */
		public int responseCode = -1;
		public String nonce = null;
	}

	/**
	 * Joins the entries as key=value with '&' between them and URL-encodes only the values as
	 * UTF-8 form data, so {user -> "a b"} becomes "user=a+b". The order follows the map's
	 * iteration, which a HashMap does not fix, so the server cannot rely on parameter order. An
	 * empty map gives an empty string.
	 */
	public static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (String key : params.keySet()) {
			Log.d("Jdoe", "key :" + key);

			// The flag puts '&' before every entry except the first.
			if (first)
				first = false;
			else
				result.append('&');

			result.append(key).append('=').append(URLEncoder.encode(params.get(key), "UTF-8"));
		}

		return result.toString();
	}

	/**
	 * Sets a system property for the whole process, so on devices below API level 8 keep-alive is
	 * off for all later HttpURLConnection use, not only for this class. On newer devices it
	 * changes nothing. Each request calls it before opening its connection.
	 */
	static void configureHttpKeepAlive() {
		// Disable HTTP keep-alive below API level 8
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
			System.setProperty("http.keepAlive", "false");
		}
	}

	/**
	 * Runs recharge/payment flows. Runs the nonce fetch where needed, then the
	 * payment call for the given flow type. See RechargeTask.doInBackground for
	 * the exact parameter contract per requestType.
	 */
	final class RechargeTask extends AsyncTask<String, Integer, Integer> {
		private String			serverUri;
		private String			userName;
		private String			password;
		/**
		 * The amount sent by the online flow. It stays "0" in the other flows, and onPostExecute
		 * reads it again.
		 */
		private String balance = "0";
		/**
		 * Set to true by the field and by the constructor. It controls whether rechargeDialog is
		 * shown and dismissed.
		 */
		private boolean			dialog	= true;
		private ProcessingDialog	rechargeDialog;
		/**
		 * Selects the flow in doInBackground: 1 is card, 2 is online, 3 is PIN and 4 is balance
		 * transfer. Any other value only fetches a nonce.
		 */
		private int				requestType;

		/**
		 * The constructor shows the processing dialog at once, so the task has to be built on the
		 * UI thread. onPreExecute then changes the message and calls show again.
		 */
		public RechargeTask(String serverURI, String customerId, String customerPassword, int rechargeType) {
			serverUri = serverURI;
			userName = customerId;
			password = customerPassword;
			requestType = rechargeType;
			dialog = true;
			rechargeDialog = new ProcessingDialog(PaymentClient.this.context, "Processing", "Please wait...", false);
			rechargeDialog.show();
		}

		@Override
		protected void onPreExecute() {
			if (dialog) {
				rechargeDialog.message = "One Moment...";
				rechargeDialog.show();
			}
		}

		@Override
		protected Integer doInBackground(String... params) {

			// onPostExecute turns -1 into the generic failure alert. It stays -1 when the server
			// URI or either credential is null.
			int result = -1;

			try {
				// All three values are checked even for the online flow, which sends neither the
				// password nor a nonce.
				if (serverUri == null || userName == null || password == null) {
					result = -1;
				}

				else if (requestType == 2) {
					// Online flow params, in order: amount, transaction id, currency, payment
					// method and product id. No nonce is fetched.
					balance = params[0];
					String transactionId = params[1];
					String currency = params[2];
					String paymentBy = params[3];
					String prodId = params[4];
					result = rechargeOnline(userName, balance, currency, paymentBy, transactionId, prodId);
					Log.d("Jdoe", "Response code : " + result + " Description : " + PaymentClient.describeResponse(result));
				} else {
					// Every other type starts with a nonce request. If no nonce comes back, result
					// keeps the code from that reply (for example 109), and that code decides the
					// message the user sees.
					NonceResult nonceResult = fetchNonce(serverUri, userName);
					Log.d("Jdoe", "Status Code :" + nonceResult.responseCode + " Nonce :" + nonceResult.nonce);
					result = nonceResult.responseCode;
					Log.d("Jdoe", "Response code : " + result + " Description : " + PaymentClient.describeResponse(result));

					if (nonceResult.nonce != null) {
						// The server gets this hash instead of the password, along with the nonce
						// it was computed from.
						String passwordNonce = PaymentClient.md5Hex(nonceResult.nonce, userName, password);

						// Types other than 1, 3 and 4 keep the nonce reply's code here. Often that
						// is 110, for which onPostExecute shows nothing.
						if (requestType == 1) {
							// Card flow params: the card number, then the card serial. A null
							// serial is left out of the request.
							String cardNo = params[0];
							String cardSerial = params[1];
							result = rechargeByCard(cardNo, cardSerial, passwordNonce, nonceResult.nonce);
							Log.d("Jdoe", "Response code : " + result + " Description : " + PaymentClient.describeResponse(result));
						} else if (requestType == 3) {
							// PIN flow params: the PIN number, then the PIN password.
							String pinNo = params[0];
							String pinPass = params[1];
							result = rechargeByPin(pinNo, pinPass, passwordNonce, nonceResult.nonce);
							Log.d("Jdoe", "Response code : " + result + " Description : " + PaymentClient.describeResponse(result));
						} else if (requestType == 4) {
							// Balance transfer params: the PIN number to top up, then the amount.
							String pinNoToRecharge = params[0];
							String amountToTransfer = params[1];
							result = rechargeByBalanceTransfer(pinNoToRecharge, amountToTransfer, passwordNonce, nonceResult.nonce);
							Log.d("Jdoe", "Response code : " + result + " Description : " + PaymentClient.describeResponse(result));
						}

					}

				}

			} catch (Exception ex) {
				// Too few params throw ArrayIndexOutOfBoundsException here. result keeps whatever
				// code was last assigned, or -1 if none was.
				ex.printStackTrace();
			}

			return result;

		}

		/**
		 * POSTs a card recharge with paymentType "1". It returns the first value of the key=value
		 * reply as the result code, or -1 when the HTTP status is not 200, the reply cannot be
		 * parsed, or any exception occurs.
		 */
		private int rechargeByCard(String cardNo, String cardSerial, String nonceBasedPassword, String nonce) {

			Log.d("Jdoe", "*******Inside rechargeRequestByCardHttpPost*******");
			HttpURLConnection connection = null;
			configureHttpKeepAlive();
			Log.d("Jdoe", "Provided Card serial " + cardSerial);
			int result = -1;
			try {
				URL url = new URL(serverUri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);

				HashMap<String, String> paymentParam = new HashMap<String, String>();
				paymentParam.put("user", userName);
				paymentParam.put("nonce", nonce);
				paymentParam.put("password", nonceBasedPassword);
				paymentParam.put("type", "recharge");
				paymentParam.put("paymentType", "1");
				// cardSerial is optional: when it is null the key is left out entirely instead of
				// being sent empty.
				if (cardSerial != null) {
					paymentParam.put("cardSerial", cardSerial);
				}
				paymentParam.put("cardNo", cardNo);

				String body = buildQuery(paymentParam);

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(body.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(body);
				out.close();
				final int responseCode = connection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + responseCode);
				/*
				 * If, response is is OK from the server then read the response
				 * string and status
				 */

				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder buffer = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					reader.close();
					Log.d("Jdoe", "Response before parsing " + buffer.toString().trim());
					String[] paymentResponse = parseServerResponse(buffer.toString().trim());
					if (paymentResponse != null) {
						// Only the first value counts as the code. Any later pairs in the reply
						// are ignored.
						result = Integer.parseInt(paymentResponse[0]);

					}

				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + responseCode);
				}

			} catch (MalformedURLException ex) {
				Log.e("Jdoe", "MalformedURLException in rechargeRequestByCardHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (SocketTimeoutException ex) {
				Log.e("Jdoe", "SocketTimeoutException in rechargeRequestByCardHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.e("Jdoe", "IOException in rechargeRequestByCardHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e("Jdoe", "Exception in rechargeRequestByCardHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Same request and reply handling as rechargeByCard, with paymentType "3" and the PIN
		 * number and PIN password in place of the card fields.
		 */
		private int rechargeByPin(String pinNo, String pinPassword, String nonceBasedPassword, String nonce) {

			Log.d("Jdoe", "*******Inside rechargeRequestByPinHttpPost*******");
			HttpURLConnection connection = null;
			configureHttpKeepAlive();
			Log.d("Jdoe", "Provided pin no " + pinNo);
			int result = -1;
			try {
				URL url = new URL(serverUri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);

				HashMap<String, String> paymentParam = new HashMap<String, String>();
				paymentParam.put("user", userName);
				paymentParam.put("nonce", nonce);
				paymentParam.put("password", nonceBasedPassword);
				paymentParam.put("type", "recharge");
				paymentParam.put("paymentType", "3");
				paymentParam.put("pinNo", pinNo);
				paymentParam.put("pinPassword", pinPassword);

				String body = buildQuery(paymentParam);

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(body.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(body);
				out.close();
				final int responseCode = connection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + responseCode);
				/*
				 * If, response is is OK from the server then read the response
				 * string and status
				 */

				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder buffer = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					reader.close();
					Log.d("Jdoe", "Response before parsing " + buffer.toString().trim());
					String[] rechargeResponse = parseServerResponse(buffer.toString().trim());
					if (rechargeResponse != null) {
						result = Integer.parseInt(rechargeResponse[0]);
					}

				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + responseCode);
				}

			} catch (MalformedURLException ex) {
				Log.e("Jdoe", "MalformedURLException in rechargeRequestByPinHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (SocketTimeoutException ex) {
				Log.e("Jdoe", "SocketTimeoutException in rechargeRequestByPinHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.e("Jdoe", "IOException in rechargeRequestByPinHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e("Jdoe", "Exception in rechargeRequestByPinHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Same pattern again, except type is "balanceTransfer" and no paymentType is sent. The
		 * first value of the reply is the result code, and any failure gives -1.
		 */
		private int rechargeByBalanceTransfer(String pinNoToRecharge, String transferAmount, String nonceBasedPassword, String nonce) {

			Log.d("Jdoe", "*******Inside rechargeRequestByBalanceTransferHttpPost*******");
			HttpURLConnection connection = null;
			configureHttpKeepAlive();
			int result = -1;
			try {
				URL url = new URL(serverUri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);

				HashMap<String, String> paymentParam = new HashMap<String, String>();
				paymentParam.put("user", userName);
				paymentParam.put("nonce", nonce);
				paymentParam.put("password", nonceBasedPassword);
				paymentParam.put("type", "balanceTransfer");
				paymentParam.put("pinNoToRecharge", pinNoToRecharge);
				paymentParam.put("transferAmount", transferAmount);

				String body = buildQuery(paymentParam);

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(body.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(body);
				out.close();
				final int responseCode = connection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + responseCode);
				/*
				 * If, response is is OK from the server then read the response
				 * string and status
				 */

				if (responseCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder buffer = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					reader.close();
					Log.d("Jdoe", "Response before parsing " + buffer.toString().trim());
					String[] paymentResponse = parseServerResponse(buffer.toString().trim());
					if (paymentResponse != null) {
						result = Integer.parseInt(paymentResponse[0]);
					}

				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + responseCode);
				}

			} catch (MalformedURLException ex) {
				Log.e("Jdoe", "MalformedURLException in rechargeRequestByBalanceTransferHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (SocketTimeoutException ex) {
				Log.e("Jdoe", "SocketTimeoutException in rechargeRequestByBalanceTransferHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.e("Jdoe", "IOException in rechargeRequestByBalanceTransferHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e("Jdoe", "Exception in rechargeRequestByBalanceTransferHttpPost - " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Online payment: POSTs the device's payment selection, order id,
		 * amount and currency to the server and returns its result code.
		 */

		private int rechargeOnline(String customerId, String amount, String currency, String paymentType, String orderId, String productId) {

			// Unlike the other flows, this sends no nonce and no password hash, only the customer
			// id, and its parameter names use different capital letters.
			Log.d("Jdoe", "*******Inside rechargeRequestForOnlinePayments*******");
			HttpURLConnection connection = null;
			configureHttpKeepAlive();
			int result = -1;
			try {
				URL url = new URL(serverUri);
				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);

				HashMap<String, String> paymentParam = new HashMap<String, String>();
				paymentParam.put("CustomerID", customerId);
				paymentParam.put("paymentType", paymentType);
				paymentParam.put("Transaction_Ref", orderId);
				paymentParam.put("Amount", amount);
				paymentParam.put("Currency", currency);

				// the product id is only sent for in-app purchases
				if (productId != null && paymentType.equals("inAppPurchase")) {
					paymentParam.put("prod_id", productId);
				}
				String body = buildQuery(paymentParam);

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(body.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter out = new PrintWriter(connection.getOutputStream());
				out.print(body);
				out.close();
				final int httpStatusCode = connection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + httpStatusCode);
				
				if (httpStatusCode == HttpURLConnection.HTTP_OK) {
					BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder buffer = new StringBuilder();
					String line;
					while ((line = reader.readLine()) != null) {
						buffer.append(line);
					}
					reader.close();
					Log.d("Jdoe", "Response before parsing " + buffer.toString().trim());
					// Two reply formats are accepted. A reply that splits into exactly two parts
					// on "<br/>" counts only as success or failure: "0<br/>done" gives 0, while
					// "5<br/>x" leaves -1. Any other reply is parsed as key=value pairs, so
					// "status=123" gives 123. "0<br/>" with nothing after it splits into a single
					// part, fails the key=value parse and ends as -1.
					String[] response = buffer.toString().trim().split("<br/>");
					if (response.length == 2) {
						if (response[0].equals("0")) {
							result = 0;
						}
					} else {
						String[] rechargeResponse = parseServerResponse(buffer.toString().trim());
						if (rechargeResponse != null) {
							result = Integer.parseInt(rechargeResponse[0]);
						}
					}
				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + httpStatusCode);
				}

			} catch (MalformedURLException ex) {
				Log.e("Jdoe", "MalformedURLException in rechargeRequestForOnlinePayments - " + ex.getMessage());
				ex.printStackTrace();
			} catch (SocketTimeoutException ex) {
				Log.e("Jdoe", "SocketTimeoutException in rechargeRequestForOnlinePayments - " + ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.e("Jdoe", "IOException in rechargeRequestForOnlinePayments - " + ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e("Jdoe", "Exception in rechargeRequestForOnlinePayments - " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			return result;
		}

		/**
		 * Runs on the UI thread after doInBackground. It dismisses the processing dialog first so
		 * the dialog does not cover the result alert.
		 */
		@Override
		protected void onPostExecute(Integer result) {

			if (dialog) {
				if (rechargeDialog.isShowing()) {
					rechargeDialog.dismiss();
				}
			}

			// Codes 0 and 118 both show success. 110 shows nothing. 121 and 122 use a short toast
			// instead of a dialog. 103 shows the invalid-user text. -1 and any code without a case
			// show the generic failure message.
			switch (result) {
			case 0:
				showAlert(R.string.success_title, R.string.alert_recharge_successful);
				break;
			case -1:
				showAlert(R.string.error_title, R.string.error_recharge_failed);
				break;
			case 101:
				showAlert(R.string.error_title, R.string.error_recharge_internal_server_error);
				break;
			case 103:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_user);
				break;
			case 105:
				showAlert(R.string.error_title, R.string.error_recharge_insufficient_param);
				break;
			case 108:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_password);
				break;
			case 109:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_user);
				break;
			case 110:
				break;
			case 114:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_param);
				break;
			case 118:
				showAlert(R.string.success_title, R.string.alert_recharge_successful);
				break;
			case 119:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_card_serial);
				break;
			case 120:
				showAlert(R.string.error_title, R.string.error_recharge_payment_failure);
				break;
			case 121:
				Toast.makeText(PaymentClient.this.context, R.string.recharge_count_exceeded, Toast.LENGTH_SHORT).show();
				break;
			case 122:
				Toast.makeText(PaymentClient.this.context, R.string.recharge_history_found, Toast.LENGTH_SHORT).show();
				break;
			case 123:
				showAlert(R.string.error_title, R.string.error_recharge_amount_mismatch);
				break;
			case 124:
				showAlert(R.string.error_title, R.string.error_recharge_currency_mismatch);
				break;
			case 125:
				showAlert(R.string.error_title, R.string.error_recharge_duplicate_request);
				break;
			case 130:
				showAlert(R.string.error_title, R.string.error_recharge_incomplete_payment);
				break;
			case 131:
				showAlert(R.string.error_title, R.string.error_recharge_transaction_canceled);
				break;
			case 132:
				showAlert(R.string.error_title, R.string.error_recharge_refused_by_aquirer);
				break;
			case 133:
				showAlert(R.string.error_title, R.string.error_recharge_uncertain_payment);
				break;
			case 201:
				showAlert(R.string.error_title, R.string.error_payment_unsuccessful);
				break;
			default :
				showAlert(R.string.error_title, R.string.error_recharge_failed);
				break;
			}

			if (result != 118 && result == 0) {
				try {
					Double.parseDouble(balance);
				} catch (Exception e) {
					// ignored
				}

			}

		}
	}

	/**
	 * Runs Braintree payment flows, covering both fetching a client token and
	 * posting a payment nonce. See PaymentTask.doInBackground for the exact
	 * parameter contract per requestType.
	 */
	final class PaymentTask extends AsyncTask<String, Integer, String> {
		private String			serverUri;
		private String			userName;
		private String			password;
		private ProgressDialog	dialog;
		/**
		 * Starts as false, but the private constructor, which the public one also calls, sets it
		 * to true. It controls the progress dialog and the alerts for payment requests.
		 */
		private boolean			showDialog		= false;
		private int				requestType;
		private PaymentCallback	paymentCallback	= null;
		/**
		 * Read only by the background thread started after a payment returns code 0.
		 */
		PurchaseEntry eventData;

		/**
		 * The two values requestType can take. Both constructors set BRAINTREE_TOKEN_REQUEST.
		 */
		static final int BRAINTREE_TOKEN_REQUEST = 1001;
		static final int PAYMENT_REQUEST = 1002;

		/**
		 * Builds a progress dialog on PaymentClient's Context that cannot be cancelled and shows
		 * no progress amount. It is not shown yet; onPreExecute shows it.
		 */
		private PaymentTask(String serverURI, String customerId, String customerPassword, boolean callDialog) {
			serverUri = serverURI;
			userName = customerId;
			password = customerPassword;
			showDialog = true;
			requestType = BRAINTREE_TOKEN_REQUEST;

			dialog = new ProgressDialog(PaymentClient.this.context);
			dialog.setCancelable(false);
			dialog.setIndeterminate(true);
			dialog.setTitle("Processing");
		}

		/**
		 * Also stores the callback that gets the token in onPostExecute.
		 */
		public PaymentTask(String serverURI, String customerId, String customerPassword, PaymentCallback callback) {
			this(serverURI, customerId, customerPassword, true);
			paymentCallback = callback;
		}

		@Override
		protected void onPreExecute() {
			if (showDialog) {
				dialog.setMessage("Communicating with server...");
				dialog.show();
			}
		}

		@Override
		protected String doInBackground(String... params) {

			String result = null;

			if (requestType == BRAINTREE_TOKEN_REQUEST) {
				// The token flow ignores params and returns the client token, or null.
				result = fetchBraintreeClientToken(serverUri, userName, password);
			} else if (requestType == PAYMENT_REQUEST) {
				// The payment flow reads params[1], [2] and [5] to [10]: payment-method nonce,
				// amount, device data, auto-recharge flag ("1" turns it on), card number, recharge
				// amount, recharge threshold and payment method. params[0], [3] and [4] are not
				// read, but the array still needs at least 11 entries.
				String payment_method_nonce = params[1];
				String amount = params[2];
				String device_data = params[5];
				Log.d("Jdoe", "Device data " + device_data);
				String autoRechargeStatus = params[6];
				String creditCardNumber = params[7];
				String rechargeAmount = params[8];
				String rechargeAtBalance = params[9];
				String paymentBy = params[10];

				Log.d("Jdoe", "Enable Auto topup: " + autoRechargeStatus + ", Credit card: " + creditCardNumber
						+ ", Recharge Amount: " + rechargeAmount + ", Recharge at balance: " + rechargeAtBalance);

				String paymentResult = postPaymentNonce(serverUri, userName, password, payment_method_nonce,
						amount, device_data, autoRechargeStatus, creditCardNumber, rechargeAmount, rechargeAtBalance, paymentBy);
				Log.i("Jdoe", "paymentResult response:" + paymentResult);
				if (paymentResult != null) {
					// Keeps only the digits of the part before the first "<br/>", so
					// "status=0<br/>ok" becomes "0". A part with no digits becomes "", which
					// onPostExecute turns into -1.
					String[] splitResponse = paymentResult.split("<br/>");
					result = splitResponse[0].replaceAll("[^0-9]", "");
				}
			}

			return result;

		}

		/**
		 * Sends two POSTs to the same URL. The first carries an empty nonce and the hash of user
		 * name and password, and has to answer with code 110 and a nonce. The second, of type
		 * "token", is signed with that nonce and returns the client token. It returns null when
		 * the nonce step reports another code, when the token reply's code is not 0, or on any
		 * exception.
		 */
		private String fetchBraintreeClientToken(String serverUri, String userName, String password) {
			Log.d("Jdoe", "**********Inside getBraintreeClientToken************");

			HttpURLConnection urlConnection = null;
			HttpURLConnection connection = null;

			configureHttpKeepAlive();
			String clientToken = null;
			try {
				URL url = new URL(serverUri);
				urlConnection = (HttpURLConnection) url.openConnection();
				// connection timeout 15 seconds
				urlConnection.setConnectTimeout(15000);
				// read timeout 20 seconds
				urlConnection.setReadTimeout(20000);
				String nonceBasedPassword = "";
				nonceBasedPassword = md5Hex("", userName, password);

				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("nonce", "");
				postParams.put("password", nonceBasedPassword);
				postParams.put("user", userName);
				String postData = buildQuery(postParams);

				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setFixedLengthStreamingMode(postData.getBytes().length);
				urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				PrintWriter out = new PrintWriter(urlConnection.getOutputStream());
				out.print(postData);
				out.close();

				final int responseCode = urlConnection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + responseCode);
				/*
				 * If, response is is OK from the server then read the response
				 * string and status
				 */
				String nonce = "";

				if (responseCode == HttpURLConnection.HTTP_OK) {

					BufferedReader br = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
					StringBuilder strbuilder = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						strbuilder.append(line);
					}
					br.close();
					Log.d("Jdoe", "Response before parsing " + strbuilder.toString().trim());

					String parseNonce = strbuilder.toString().trim();
					Log.i("Jdoe", "Nonce response:" + parseNonce);
					String[] nonceSplit = parseNonce.split(",");
					// The code is the digits of the first comma-separated field, so
					// "status=110,nonce=abc" matches. The nonce is the text after the first '=' in
					// the second field, here "abc". If that field has no '=', indexOf returns -1
					// and the whole field is taken.
					if (nonceSplit[0].replaceAll("[^0-9]", "").equals("110")) {
						if (nonceSplit[1] != null) {
							// A reply with no second field throws ArrayIndexOutOfBoundsException
							// here. The catch below handles it and the method returns null.
							nonce = nonceSplit[1].substring(nonceSplit[1].indexOf("=") + 1);
						}
					} else {
						Log.e("Jdoe", "Nonce not received");
						// Returning here still runs the finally block, which disconnects the first
						// connection.
						return null;
					}

				} else {
					// On a status other than 200 the nonce stays "", and the token request below
					// is still sent, signed with the empty nonce.
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + responseCode);
				}

				// A second HttpURLConnection is opened because each connection carries one
				// request. The finally block disconnects both.
				connection = (HttpURLConnection) url.openConnection();
				// connection timeout 15 seconds
				connection.setConnectTimeout(15000);
				// read timeout 20 seconds
				connection.setReadTimeout(20000);
				nonceBasedPassword = md5Hex(nonce, userName, password);

				postParams.clear();
				postParams.put("type", "token");
				postParams.put("nonce", nonce);
				postParams.put("password", nonceBasedPassword);
				postParams.put("user", userName);
				postData = buildQuery(postParams);

				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(postData.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				out = new PrintWriter(connection.getOutputStream());
				out.print(postData);
				out.close();

				int response = connection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + response);

				if (response == HttpURLConnection.HTTP_OK) {

					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder strbuilder = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						strbuilder.append(line);
					}
					br.close();
					Log.d("Jdoe", "Response before parsing " + strbuilder.toString().trim());

					String parseNonce = strbuilder.toString().trim();
					Log.i("Jdoe", "Client Token response:" + parseNonce);
					// The token reply separates status and token with "<br/>", not commas, so
					// "0<br/>token=xyz" gives "xyz". Only the first '=' is cut off, so any '='
					// characters later in the token are kept.
					String[] nonceSplit = parseNonce.split("<br/>");
					if (nonceSplit[0].replaceAll("[^0-9]", "").equals("0")) {
						if (nonceSplit[1] != null) {
							clientToken = nonceSplit[1].substring(nonceSplit[1].indexOf("=") + 1);
						}
					} else {
						Log.e("Jdoe", "Client Token not received");
					}

				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + response);
				}

			} catch (MalformedURLException ex) {
				Log.e("Jdoe", "MalformedURLException in getBraintreeClientToken - " + ex.getMessage());
				ex.printStackTrace();
			} catch (SocketTimeoutException ex) {
				Log.e("Jdoe", "SocketTimeoutException in getBraintreeClientToken - " + ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.e("Jdoe", "IOException in getBraintreeClientToken - " + ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e("Jdoe", "Exception in getBraintreeClientToken - " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				// Releases both connections whichever step failed; either one may still be null.
				if (urlConnection != null) {
					urlConnection.disconnect();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			return clientToken;

		}

		/**
		 * Runs the same nonce step as fetchBraintreeClientToken, then sends a "payment" POST
		 * signed with that nonce. It returns the trimmed raw reply, or null on a failed nonce
		 * step, a status other than 200, or any exception.
		 */
		private String postPaymentNonce(String serverUri, String userName, String password, String payment_method_nonce,
				String amount, String device_data, String autoRechargeStatus, String creditCardNumber, String rechargeAmount, String rechargeAtBalance, String paymentBy) {

			Log.d("Jdoe", "*******Inside postPaymentNonceToServer*******");
			HttpURLConnection conn = null;
			HttpURLConnection connection = null;
			configureHttpKeepAlive();
			String paymentResult = null;
			try {
				URL url = new URL(serverUri);
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(15000);
				conn.setReadTimeout(20000);
				String nonceBasedPassword = md5Hex("", userName, password);

				HashMap<String, String> postParams = new HashMap<String, String>();
				postParams.put("nonce", "");
				postParams.put("password", nonceBasedPassword);
				postParams.put("user", userName);
				String postData = buildQuery(postParams);

				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setFixedLengthStreamingMode(postData.getBytes().length);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				PrintWriter out = new PrintWriter(conn.getOutputStream());
				out.print(postData);
				out.close();
				int code = conn.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + code);
				/*
				 * If, response is is OK from the server then read the response
				 * string and status
				 */
				String nonce = "";

				if (code == HttpURLConnection.HTTP_OK) {

					BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					StringBuilder strbuilder = new StringBuilder();
					String line;
					while ((line = br.readLine()) != null) {
						strbuilder.append(line);
					}
					br.close();
					Log.d("Jdoe", "Response before parsing " + strbuilder.toString().trim());

					String parseNonce = strbuilder.toString().trim();
					Log.i("Jdoe", "Nonce response:" + parseNonce);
					String[] nonceSplit = parseNonce.split(",");
					if (nonceSplit[0].replaceAll("[^0-9]", "").equals("110")) {
						if (nonceSplit[1] != null) {
							nonce = nonceSplit[1].substring(nonceSplit[1].indexOf("=") + 1);
						}
					} else {
						Log.e("Jdoe", "Nonce not received");
						return null;
					}

				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + code);
				}

				connection = (HttpURLConnection) url.openConnection();
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(20000);
				nonceBasedPassword = md5Hex(nonce, userName, password);
				// From here the second request is built the same way as in
				// fetchBraintreeClientToken, but with the payment fields.
				Log.d("Jdoe", "postPaymentNonceToServer- ServerURI" + serverUri + " nonce: " + nonce);
				postParams.clear();
				postParams.put("user", userName);
				postParams.put("password", nonceBasedPassword);
				postParams.put("nonce", nonce);
				postParams.put("type","payment");
				postParams.put("paymentBy", paymentBy);
				postParams.put("braintreenonce", payment_method_nonce);
				postParams.put("amount", amount);
				postParams.put("device_data", device_data);
				// The four auto-recharge fields are sent only when the flag is exactly "1".
				// Otherwise the server gets none of them. A null flag throws here, and the method
				// returns null.
				if(autoRechargeStatus.equals("1")){
					postParams.put("autoRechargeStatus", autoRechargeStatus);
					postParams.put("creditCardNumber", creditCardNumber);
					postParams.put("rechargeAmount", rechargeAmount);
					postParams.put("rechargeAtBalance", rechargeAtBalance);
				}
				postData = buildQuery(postParams);
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setFixedLengthStreamingMode(postData.getBytes().length);
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

				out = new PrintWriter(connection.getOutputStream());
				out.print(postData);
				out.close();

				int response = connection.getResponseCode();
				Log.d("Jdoe", "HTTP status code " + response);

				if (response == HttpURLConnection.HTTP_OK) {

					BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
					StringBuilder strbuilder = new StringBuilder();
					String line;

					while ((line = br.readLine()) != null) {
						strbuilder.append(line);
					}

					br.close();
					Log.d("Jdoe", "Response before parsing " + strbuilder.toString().trim());
					// The body goes back unparsed. doInBackground splits it on "<br/>".
					paymentResult = strbuilder.toString().trim();
					Log.d("Jdoe", "Response from server for postPaymentNonceToServer- " + paymentResult);

				} else {
					Log.e("Jdoe", "HTTP status code is not http ok!!!. status code : " + response);
				}

			} catch (MalformedURLException ex) {
				Log.e("Jdoe", "MalformedURLException in postPaymentNonceToServer - " + ex.getMessage());
				ex.printStackTrace();
			} catch (SocketTimeoutException ex) {
				Log.e("Jdoe", "SocketTimeoutException in postPaymentNonceToServer - " + ex.getMessage());
				ex.printStackTrace();
			} catch (IOException ex) {
				Log.e("Jdoe", "IOException in postPaymentNonceToServer - " + ex.getMessage());
				ex.printStackTrace();
			} catch (Exception ex) {
				Log.e("Jdoe", "Exception in postPaymentNonceToServer - " + ex.getMessage());
				ex.printStackTrace();
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
				if (connection != null) {
					connection.disconnect();
				}
			}

			return paymentResult;

		}

		@Override
		protected void onPostExecute(String result) {

			// Checks for null and visibility so dismiss is only called on a dialog that is
			// showing.
			if (showDialog) {
				if (dialog != null) {
					if (dialog.isShowing()) {
						dialog.dismiss();
					}
				}
			}

			// For a token request, the callback gets the token, or null, after the dialog is
			// dismissed.
			if (requestType == BRAINTREE_TOKEN_REQUEST) {
				if (paymentCallback != null) {
					paymentCallback.onResult(result);
				}
			} else if (requestType == PAYMENT_REQUEST) {
				// For a payment request the digit string becomes the code. A null string gives -1,
				// and so does "", because parseInt("") throws and the catch below handles it.
				int response = -1;
				try {
					if (result != null) {
						response = Integer.parseInt(result);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
				Log.d("Jdoe", "Response code : " + response + " Description : " + PaymentClient.describeResponse(response));
				if (showDialog) {
			// Uses the same code-to-message mapping as RechargeTask.onPostExecute, so a change in
			// one should be copied to the other.
			switch (response) {
			case 0:
				showAlert(R.string.success_title, R.string.alert_recharge_successful);
				break;
			case -1:
				showAlert(R.string.error_title, R.string.error_recharge_failed);
				break;
			case 101:
				showAlert(R.string.error_title, R.string.error_recharge_internal_server_error);
				break;
			case 103:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_user);
				break;
			case 105:
				showAlert(R.string.error_title, R.string.error_recharge_insufficient_param);
				break;
			case 108:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_password);
				break;
			case 109:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_user);
				break;
			case 110:
				break;
			case 114:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_param);
				break;
			case 118:
				showAlert(R.string.success_title, R.string.alert_recharge_successful);
				break;
			case 119:
				showAlert(R.string.error_title, R.string.error_recharge_invalid_card_serial);
				break;
			case 120:
				showAlert(R.string.error_title, R.string.error_recharge_payment_failure);
				break;
			case 121:
				Toast.makeText(PaymentClient.this.context, R.string.recharge_count_exceeded, Toast.LENGTH_SHORT).show();
				break;
			case 122:
				Toast.makeText(PaymentClient.this.context, R.string.recharge_history_found, Toast.LENGTH_SHORT).show();
				break;
			case 123:
				showAlert(R.string.error_title, R.string.error_recharge_amount_mismatch);
				break;
			case 124:
				showAlert(R.string.error_title, R.string.error_recharge_currency_mismatch);
				break;
			case 125:
				showAlert(R.string.error_title, R.string.error_recharge_duplicate_request);
				break;
			case 130:
				showAlert(R.string.error_title, R.string.error_recharge_incomplete_payment);
				break;
			case 131:
				showAlert(R.string.error_title, R.string.error_recharge_transaction_canceled);
				break;
			case 132:
				showAlert(R.string.error_title, R.string.error_recharge_refused_by_aquirer);
				break;
			case 133:
				showAlert(R.string.error_title, R.string.error_recharge_uncertain_payment);
				break;
			case 201:
				showAlert(R.string.error_title, R.string.error_payment_unsuccessful);
				break;
			default :
				showAlert(R.string.error_title, R.string.error_recharge_failed);
				break;
					}

					// Only code 0 starts the background thread. Code 118 also shows success but
					// starts nothing.
					if (response == 0) {
						// Run off the main thread.
						new Thread(new Runnable() {
							@Override
							public void run() {
								// Each step in the thread catches its own exceptions, so a failure
								// there stays off the UI thread.
								try {
									Double.parseDouble(eventData.amount);
								} catch (Exception e) {
									// ignored
								}
								try {
									Log.d("Jdoe", "MAT Event sent");
								} catch (Exception ex) {
									ex.printStackTrace();
								}

							}
						}).start();
					}
				}

			}
		}

	}
}
