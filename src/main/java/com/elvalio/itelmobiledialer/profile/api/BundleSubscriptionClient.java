/*
 * Runs one user's package, subscription, history and payment requests against remote HTTP
 * endpoints from a background AsyncTask, and picks the request by the integer action code passed
 * to execute. Every action first sends form data signed with an empty nonce. Most then treat a
 * first reply whose leading digits are 110 or 106 as a challenge: they take a nonce from its
 * second field, sign again with it and send a second request, and that reply decides the outcome.
 * Results reach the caller only as ProfileListener status codes, some with a message string, plus
 * whatever the PackageInfo parsers write into the ArrayLists the caller passed in. Per-request
 * inputs such as packageId, amount and the time range are plain fields that must be set before the
 * task starts, because the worker thread reads them while it builds each request.
 */
package com.elvalio.itelmobiledialer.profile.api;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.elvalio.itelmobiledialer.profile.Purchase.WebPaymentActivity;
import com.elvalio.itelmobiledialer.util.ApiClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds the credentials, the caller's output lists and the per-request parameters that RequestTask
 * reads. None of this state is synchronised. Tasks started on the thread pool can run at the same
 * time against one instance, and they then read the same parameter fields and fill the same lists.
 */
public final class BundleSubscriptionClient
{
	/**
	 * Receives every outcome. It is called from inside doInBackground, so each callback runs on
	 * the AsyncTask worker thread, not the main thread. Work on views in a listener method has to
	 * be posted back to the main thread.
	 */
	ProfileListener listener;
	/**
	 * Sent as the user field in every request and also fed, with the pin and the current nonce,
	 * into PackageInfo.md5Hex to form the password field.
	 */
	String user;
	/**
	 * Caller-owned list that actions 1, 3, 6 and 7 hand to the PackageInfo parsers. This class
	 * never clears or replaces it after construction, so the caller's own reference sees the
	 * parsed entries.
	 */
	ArrayList<PackageInfo> subscriptions;
	/**
	 * Used only as an input to PackageInfo.md5Hex. The pin itself is never put into any request
	 * map here, only the derived password.
	 */
	String pin;
	Handler handler;
	ArrayList<PackageCategory> records;
	/**
	 * Target list for the credit parsing in actions 5 and 20. Within this class it is assigned
	 * only by loadCreditAmounts, so starting action 5 without that call hands
	 * PackageInfo.parseCredits a null list.
	 */
	ArrayList<CreditValue> packages;
	/**
	 * Used only by action 3, to get the LocalBroadcastManager that sends the show-loader and
	 * hide-loader broadcasts.
	 */
	Context context;
	/**
	 * Sent as packageID by actions 8 and 9. Action 2 takes its id as the second execute argument,
	 * but these two read this field, so it must be set before execute is called.
	 */
	public String packageId;
	/**
	 * Sent as the description field by action 8 in both of its requests. Action 9 sends the fixed
	 * text Share Credit instead.
	 */
	String description;
	/**
	 * Action 10 adds an amount key only when this is non-null, so a null value asks for the
	 * gateway type with no amount. Action 19 always puts the key into its map, even when the value
	 * is null, and leaves the encoding of that null to ApiClient.buildPostData.
	 */
	public String amount = null;
	/**
	 * Sent with amount by action 19 in both its challenge and its signed request.
	 */
	public String paymentGatewayType;
	/**
	 * Start of the range for the history actions 12 to 17. Actions 12, 13, 14 and 17 send it under
	 * the key from_time, while 15 and 16 send it as fromTime. Each endpoint's spelling has to be
	 * kept when one of these requests is edited.
	 */
	public String fromTime;
	/**
	 * End of the range, sent next to fromTime under to_time or toTime with the same key style that
	 * action uses for fromTime.
	 */
	public String toTime;
	/**
	 * Sent only by actions 13 to 16, as current_time for 13 and 14 and as currentTime for 15 and
	 * 16. Actions 12 and 17 do not send it at all.
	 */
	public String currentTime;
	/**
	 * Set only by the seven-argument constructor and read only by action 6, which sends it as
	 * groupID. Instances built with the other constructors hold null here.
	 */
	String groupId;
	/**
	 * Set by the byte-tagged constructor and sent as sharedWithClient by actions 7 and 9. Being
	 * public, it can also be set directly before those actions start.
	 */
	public String sharedWithClient;

	/**
	 * Builds a client with no group id and no share target, which is enough for the actions that
	 * need only the user, the pin and the caller's lists. The dataSet reference is stored as is,
	 * so parsers write straight into the caller's list.
	 */
	public BundleSubscriptionClient(Context context, Handler handler, String user, String pin, ArrayList<PackageInfo> dataSet, ProfileListener listener) {
		this.listener = listener;
		this.user = user;
		this.pin = pin;
		records = null;
		subscriptions = dataSet;
		this.handler = handler;
		this.context = context;
	}

	/**
	 * Same as the first constructor, plus the group id that action 6 sends. All other fields start
	 * as the first constructor leaves them.
	 */
	public BundleSubscriptionClient(Context context, Handler handler, String user, String pin, ArrayList<PackageInfo> dataSet, ProfileListener listener, String groupID) {
		this.listener = listener;
		this.user = user;
		this.pin = pin;
		records = null;
		subscriptions = dataSet;
		this.handler = handler;
		this.context = context;
		this.groupId = groupID;
	}

	// the byte parameter only tells this constructor apart from the group id one
	public BundleSubscriptionClient(Context context, Handler handler, String user, String pin, ArrayList<PackageInfo> dataSet, ProfileListener listener, String id, byte b) {
		this.listener = listener;
		this.user = user;
		this.pin = pin;
		records = null;
		subscriptions = dataSet;
		this.handler = handler;
		this.context = context;
		// Nulling groupId gives the same value the first constructor leaves by default. Action 6
		// run from an instance built this way sends a null groupID.
		this.groupId = null;
		this.sharedWithClient = id;
	}

	/**
	 * Starts action 3, the subscribed-package load that brackets itself with the loader
	 * broadcasts. From API 11 on it passes THREAD_POOL_EXECUTOR explicitly, because plain execute
	 * there queues every AsyncTask in the process on one serial executor. Below API 11 plain
	 * execute is used, since executeOnExecutor does not exist on those versions.
	 */
	public final void loadSubscribedPackages() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 3);
		} else {
			new RequestTask().execute(3);
		}
	}

	/**
	 * Starts action 20, which loads the global calling credit amounts into into; the listener
	 * gets 251 when they were read, 261 when the reply refused them. Like the package loads it
	 * goes along with, it runs from API 11 only, on the thread pool; older devices load none.
	 */
	public final void loadCreditAmounts(ArrayList<CreditValue> into) {
		// The list is stored before the task starts, so the worker thread finds it when action 20
		// parses the credit amounts; AsyncTask makes fields set before execute visible to
		// doInBackground.
		packages = into;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			new RequestTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 20);
		}
	}

	/**
	 * Carries out one action per execute call. params[0] selects the action, and for actions 2 and
	 * 4 params[1] supplies the package id or the auto-renew value. As an inner class it reads the
	 * outer client's fields directly, so each run uses the credentials and parameters the client
	 * holds at that moment. The String result is always empty when it returns normally, so the
	 * listener calls made during doInBackground are the task's only output.
	 */
	public final class RequestTask extends AsyncTask<Integer, Void, String> {

		/**
		 * Callers outside BundleSubscriptionClient start an action with
		 * client.new RequestTask().execute(action).
		 */
		public RequestTask() {
		}

		@Override
		protected final void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected final void onPostExecute(String matches) {
			super.onPostExecute(matches);
		}

		/**
		 * Runs on an AsyncTask worker thread, so every network call in runAction, and every
		 * listener callback it makes, happens off the main thread.
		 */
		@Override
		protected final String doInBackground(Integer... params) {

			return runAction(params);
		}

		/**
		 * Dispatches on params[0]. An action number with no case, such as 11, matches nothing, and
		 * the method returns the empty string without calling the listener. Inside each case's
		 * try, a SocketTimeoutException is reported as status 4 and any other exception as status
		 * 5. Actions 2 and 4 read params[1] before their try, so starting them without a second
		 * argument, or with a null one, ends doInBackground with an uncaught exception and no
		 * listener call.
		 */
		private String runAction(Integer... params)
		{	HttpURLConnection packageConnection = null;
			String password;
			HashMap<String, String> hashMap1;
			String authPostData;
			PrintWriter out;
			BufferedReader reader;
			// Holds the latest reply body. Each case sets it back to empty before reading, so a
			// non-200 status leaves it empty rather than still holding an earlier reply.
			String response="";
			int status;
			
			switch (params[0]) {

				// Action 1 asks packageApiUrl for the available packages with type
				// getAvailablePackages. The signed second reply goes through
				// PackageInfo.parseHistory into subscriptions.
				case 1: {

					// ApiClient.prepare is called before the first request of every action.
					// ApiClient.buildPostData then turns each map, with the tag BundleManager,
					// into the form body.
					ApiClient.prepare();
					try{
						// Actions 1 to 10 all post to BundleManager.packageApiUrl. The history,
						// payment and recharge actions further down each use their own URL
						// constant.
						URL myUrl = new URL(BundleManager.packageApiUrl);
						packageConnection = (HttpURLConnection) myUrl.openConnection();
						// Both timeouts are 20000 ms. A connect or read that runs past them throws
						// SocketTimeoutException, which the first catch reports as status 4.
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							// The first request is signed with an empty nonce. Its reply is never
							// treated as package data, only as the challenge that supplies the
							// nonce for the second, re-signed request.
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							hashMap.put("type", "getAvailablePackages");

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
						// setDoOutput(true) has to be set before getOutputStream is called, or
						// that call throws, and the body below could not be written.
						packageConnection.setDoOutput(true);

						packageConnection.setRequestMethod("GET");
						// The declared length is the byte count from getBytes in the platform
						// default charset, which is also the charset the PrintWriter writes with,
						// so declared and written sizes agree. A body of abc declares 3, while é
						// counts as 2 bytes in UTF-8 although it is 1 character. Writing a
						// different byte count than declared makes the connection throw an
						// IOException.
						packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

						packageConnection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");

						out = new PrintWriter(
								packageConnection.getOutputStream());
						out.print(postData);

						// close flushes the PrintWriter and ends the fixed-length body. The
						// response code is only asked for once the whole body has gone out.
						out.close();

						response = "";
						// getResponseCode sends the request if needed and blocks until the status
						// line arrives, bounded by the read timeout set above.
						int status1 = packageConnection.getResponseCode();
						Log.d("RateActivity", "HTTP status code " + status1);
						// Only a 200 reply is read. Any other status leaves response empty, which
						// then fails the nonce test and reaches the listener as status 3 with an
						// empty message.
						if (status1 == HttpURLConnection.HTTP_OK) {

							// InputStreamReader decodes the body with the platform default
							// charset, the same one the request body was encoded with.
							reader = new BufferedReader(new InputStreamReader(
									packageConnection.getInputStream()));
							StringBuilder sb = new StringBuilder();
							String line = null;
							// readLine strips the line breaks and the lines are appended with
							// nothing between them, so a reply of a on one line and b on the next
							// becomes ab. Parsers only ever see a single line.
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							reader.close();
							// The joined body is trimmed, so leading and trailing whitespace never
							// reaches the digit checks or the parsers.
							response = sb.toString().trim();
							Log.d("BundleManager", "Response before parsing "
									+ response);

						} else {
							Log.e("BundleManager",
									"HTTP status code is not http ok!!!. status code : "
											+ status1);
						}
						// The first connection is closed before the second is opened. From then
						// on, finally only holds the latest connection object.
						packageConnection.disconnect();
						
						// The challenge is read as comma-separated fields. A reply of
						// code=110,nonce=k9 gives res[0] code=110 and res[1] nonce=k9.
						String res[] = response.split(",");
						// replaceAll removes every non-digit and joins all remaining digits, so
						// errorCode=106 becomes 106, but a first field such as v2 code 10 would
						// become 210.
						String stat = res[0].replaceAll("[^0-9]", "");

						if (stat.equals("110") || stat.equals("106")) { // nonce

							// When the reply has no comma there is no res[1], and reading it
							// throws ArrayIndexOutOfBoundsException, which the generic catch
							// reports as status 5.
							if(res[1]!=null){
								// The nonce is everything after the first = in the second field,
								// so nonce=k9 gives k9. Without any =, indexOf returns -1, the
								// substring starts at 0 and the whole field is used as the nonce.
								String nonce = res[1].substring(res[1]
										.indexOf("=") + 1);
								
								Log.i("BundleManager",
										"First Request ->Nonce Received="
												+ nonce);
	
								// Second request, signed with the nonce
	
								packageConnection = (HttpURLConnection) new URL(
										BundleManager.packageApiUrl).openConnection();
								// A fresh HttpURLConnection is opened because one connection
								// object serves a single request. The 20000 ms timeouts have to be
								// set again on it.
								packageConnection.setConnectTimeout(20000);
								packageConnection.setReadTimeout(20000);
	
								// The second request is signed with the received nonce, so its
								// password field differs from the first request's even though user
								// and pin are unchanged.
								password = PackageInfo.md5Hex(nonce, user, pin);

									hashMap1 = new HashMap<String, String>();
									hashMap1.put("user", user);
									hashMap1.put("password", password);
									hashMap1.put("nonce", nonce);
									hashMap1.put("type", "getAvailablePackages");

									authPostData = ApiClient.buildPostData(hashMap1,"BundleManager");
	
								packageConnection.setDoOutput(true);
	
								packageConnection.setRequestMethod("GET");
								packageConnection
										.setFixedLengthStreamingMode(authPostData
												.getBytes().length);
	
								packageConnection.setRequestProperty(
										"Content-Type",
										"application/x-www-form-urlencoded");
	
								out = new PrintWriter(
										packageConnection.getOutputStream());
								out.print(authPostData);
								out.close();
	
								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								// The second reply is read the same way. A non-200 status leaves
								// response empty, and parseHistory then decides the outcome from
								// an empty string.
								if (status == HttpURLConnection.HTTP_OK) {
	
									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);
	
								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}
	
								packageConnection.disconnect();
								
								// parseHistory's return decides the outcome. Any result other than
								// 0 is passed on as the message of status 6, and 0 gives status
								// 21.
								if (!PackageInfo.parseHistory(response,
										subscriptions).equalsIgnoreCase("0")) {
									listener.onStatusMessage2(6,
											PackageInfo.parseHistory(response,
													subscriptions));
								} else
									listener.onStatus2(21);

							}
							else{
								listener.onStatusMessage2(3,stat);
								
							}

						} else {
							// A first reply whose digits are neither 110 nor 106 goes to the
							// listener as status 3 with those digits. A server code of 104, for
							// example, arrives as 3 with 104, and a non-200 reply arrives as 3
							// with an empty string.
							listener.onStatusMessage2(3,stat);
						}

					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch (Exception ex) {
						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{

						// finally disconnects whichever connection was opened last, so paths that
						// leave through either catch also close it.
						if(packageConnection!=null)
							packageConnection.disconnect();

					}
				}
					break;
				// Action 2 subscribes to the package whose id is the second execute argument, sent
				// as packageID with type subscribePackageID in both requests.
				case 2: {
					// params[1] is auto-unboxed, so a null Integer throws NullPointerException
					// here, and a one-element array throws ArrayIndexOutOfBoundsException. Both
					// happen outside the try.
					int id = params[1];
	
					ApiClient.prepare();
					try{
						URL myUrl = new URL(BundleManager.packageApiUrl);
						packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							// String.valueOf writes the int as decimal text, so an id of 42 is
							// sent as 42 and a negative id keeps its minus sign.
							hashMap.put("type", "subscribePackageID");
							hashMap.put("packageID",String.valueOf(id));

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(
									packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							packageConnection.disconnect();

							Log.i("BundleManager", "Subscription Response"
									+ response);

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");
							if (stat.equals("110") || stat.equals("106")) { // nonce

								if(res[1]!=null){
									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager", "Subscription ->Nonce Received="
											+ nonce);
	
									packageConnection = (HttpURLConnection) new URL(
											BundleManager.packageApiUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);
	
									password = PackageInfo.md5Hex(nonce, user, pin);

										hashMap1 = new HashMap<String,String>();
										hashMap1.put("user", user);
										hashMap1.put("password", password);
										hashMap1.put("nonce", nonce);
										hashMap1.put("type", "subscribePackageID");
										hashMap1.put("packageID",String.valueOf(id));

										authPostData = ApiClient.buildPostData(hashMap1,"BundleManager");
	
									packageConnection.setDoOutput(true);
	
									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);
	
									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");
	
									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();
	
									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {
	
										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);
	
									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}
	
									packageConnection.disconnect();
	
									Log.i("BundleManager",
											"Subscription Second response -> "
													+ response);
									// The final reply is split on <br/>. For code=0<br/>done,
									// resp[0] code=0 has the digits 0 and status 31 follows. For
									// code=5<br/>No credit, status 32 carries resp[1], the text No
									// credit. A non-zero reply with no <br/> has no resp[1], so
									// the index throws and status 5 is reported instead.
									String resp[] = response.split("<br/>");
	
									if (resp[0].replaceAll("[^0-9]", "").equals("0"))
										listener.onStatus2(31);
									else
										listener.onStatusMessage2(32, resp[1]);

								}
								else{

									listener.onStatus2(3);
									
								}
	
							} else {
								// In action 2, any first reply without 110 or 106, including the
								// empty body left by a non-200 status, gives plain status 3 with
								// no code, where action 1 attaches the digits.
								listener.onStatus2(3);
							}
							
	
					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){

						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{

						if(packageConnection!=null)
							packageConnection.disconnect();

						if(packageConnection!=null)
							packageConnection.disconnect();

					}

				}
					break;

				// Action 3 is getSubscribedPackages. A show-loader broadcast goes out before the
				// request. The matching hide-loader broadcast is sent once the action ends, whatever
				// its outcome.
				case 3:

					// The intent action string and the extra key are what a receiver has to
					// register for. LocalBroadcastManager delivers them only to receivers inside
					// this app process.
					Intent intent = new Intent(
							"com.elvalio.itelmobiledialer.dashboardintent");
					intent.putExtra("TYPE_SHOW_LOADER_IN_PACKAGE", true);
					// sendBroadcast can be called from this worker thread. LocalBroadcastManager
					// queues the intent and runs the receivers later on the main thread.
					LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

					ApiClient.prepare();
					try{

						URL myUrl = new URL(BundleManager.packageApiUrl);
							packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String,String>hm = new HashMap<String, String>();
							hm.put("user" ,user);
							hm.put("password",  password);
							hm.put("nonce", "");
							hm.put("type", "getSubscribedPackages");

							String postData = ApiClient.buildPostData(hm,"BundleManager");

							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(
									packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							Log.i("BundleManager",
									"getSubscribedPackageDetails Response"
											+ response);

							// A first reply of code=106,nonce=z gives stat 106 and res[1] nonce=z,
							// which leads to the signed second request with nonce z.
							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");

							if (stat.equals("110") || stat.equals("106")) { // nonce

								if(res[1]!=null){
									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager",
											"getSubscribedPackageDetails ->Nonce Received="
													+ nonce);
	
									// This action does not disconnect right after the first read.
									// The first connection is closed here on the nonce path, and
									// by finally on every other path.
									packageConnection.disconnect();

									packageConnection = (HttpURLConnection) new URL(
										BundleManager.packageApiUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);
	
									password = PackageInfo.md5Hex(nonce, user, pin);

										hm = new HashMap<String,String>();
										hm.put("user", user);
										hm.put("password", password);
										hm.put("nonce", nonce);
										hm.put("type", "getSubscribedPackages");
	
										authPostData = ApiClient.buildPostData(hm,"BundleManager");
									
									packageConnection.setDoOutput(true);
	
									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);
	
									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");
	
									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();
	
									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {
	
										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);
	
									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}
	
									Log.i("BundleManager", response);
	
									// Only resp[0]'s digits are tested. The whole response,
									// including resp[0], is then handed to parseDetails, not just
									// the parts after the first <br/>.
									String resp[] = response.split("<br/>");
									Log.i("BundleManager", "res[0]" + resp[0]);
	
									if (resp[0].replaceAll("[^0-9]", "").equals("0")) {
	
										// parseDetails fills the caller's subscriptions list
										// before status 41 goes out, so the list is already
										// updated when the listener receives 41.
										PackageInfo.parseDetails(response,
												subscriptions);
										listener.onStatus2(41);
										
	
									} else {
										// Any other final code is passed as status 33 with its
										// digits. A reply starting code=7 gives 33 with 7, and an
										// empty second reply gives 33 with an empty string.
										listener.onStatusMessage2(33,
												resp[0].replaceAll("[^0-9]", ""));
									}
									
									

								}
								else{
	
									listener.onStatusMessage2(3,stat);
									
								}

							} else {
								listener.onStatusMessage2(3,stat);
							
							}
	
 
					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){

						ex.printStackTrace();
						listener.onStatus2(5);
					}finally{
		
						if(packageConnection!=null){
							packageConnection.disconnect();
						}
						if(packageConnection!=null){
							packageConnection.disconnect();
						}
						// The hide-loader broadcast is reached after every outcome, as the show-loader
						// broadcast above is.
						Intent intent1 = new Intent(
								"com.elvalio.itelmobiledialer.dashboardintent");
						intent1.putExtra("TYPE_HIDE_LOADER_IN_PACKAGE", true);
						LocalBroadcastManager.getInstance(context).sendBroadcast(intent1);
		
					}



					break;
				// Action 4 changes the auto-renew setting. The second execute argument is read
				// once and the same value is sent as autorenew in both requests.
				case 4:
					int autorenew = params[1];
			
					ApiClient.prepare();
					try{
						URL myUrl = new URL(BundleManager.packageApiUrl);
							packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String,String> hm = new HashMap<String,String>();
							hm.put("user", user);
							hm.put("password", password);
							hm.put("nonce", "");
							hm.put("type", "updateAutoRenewStatus");
							// autorenew goes out as the decimal text of the int argument. This
							// code sends whatever value it is given, with no check on its range.
							hm.put("autorenew",String.valueOf(autorenew));
			
							String postData = ApiClient.buildPostData(hm,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							packageConnection.disconnect();

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");
							if (stat.equals("110") || stat.equals("106")) {

								if(res[1]!=null){
									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager",
											"First Request ->Nonce Received="
													+ nonce);
	
									// Second request, signed with the nonce
	
									packageConnection = (HttpURLConnection) new URL(
											BundleManager.packageApiUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);
	
									password = PackageInfo.md5Hex(nonce, user, pin);

										// The first request's map is cleared and refilled with the
										// same key set, so the empty nonce and the first password
										// are replaced and no stale key is left.
										hm.clear();
										hm.put("user", user);
										hm.put("password", password);
										hm.put("nonce", nonce);
										hm.put("type", "updateAutoRenewStatus");
										hm.put("autorenew",String.valueOf(autorenew));
	
										authPostData = ApiClient.buildPostData(hm,"BundleManager");
	
									packageConnection.setDoOutput(true);
	
									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);
	
									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");
	
									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();
	
									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {
	
										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);
	
									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}
	
									packageConnection.disconnect();
	
									// Action 4 reads its final status as the text after the first
									// = in resp[0], without stripping non-digits. status=0<br/>ok
									// gives 0 and status 51, but status= 0 gives the text space-0,
									// which is not equal to 0. An empty reply still splits into
									// one empty element, so this branch runs and the lookup below
									// throws.
									String resp[] = response.split("<br/>");
									if (resp.length > 0)
									{
	
										// split("=")[1] needs an = in resp[0]. Without one, for
										// instance after a non-200 reply, there is no index 1, and
										// the exception reaches the generic catch as status 5.
										String status1 = resp[0].split("=")[1];
	
										if (status1.equals("0")) {
	
											listener.onStatus2(51);
	
										} else {
											// Any other value is logged and reported as plain
											// status 3, the same code this action sends when no
											// nonce arrives.
											Log.e("Package", "status: " + status1);
											listener.onStatus2(3);
										}
									} else
									{
										Log.e("Package", "response Length: " + resp.length);
										listener.onStatus2(3);
										
									}

								}
								else
									listener.onStatus2(3);
	
							} else {
								listener.onStatus2(3);
							}
	
						
	
					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{
		
						if(packageConnection!=null)
							packageConnection.disconnect();
						
						if(packageConnection!=null)
							packageConnection.disconnect();

					}

				
					break;
				// Action 5 requests type getPackageGroups and parses the signed reply with
				// PackageInfo.parseCredits into packages, the list action 20 fills. packages must
				// therefore have been set through loadCreditAmounts first, or it is null when
				// handed to the parser.
				case 5:
					ApiClient.prepare();
					try{
						
						URL myUrl = new URL(BundleManager.packageApiUrl);
							packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);
							HashMap<String, String> hashMap = new HashMap<String, String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							hashMap.put("type", "getPackageGroups");

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							packageConnection.disconnect();

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");

							if (stat.equals("110") || stat.equals("106")) { // nonce

								if(res[1]!=null){
									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager",
											"First Request ->Nonce Received="
													+ nonce);
	
									// Second request, signed with the nonce
	
									packageConnection = (HttpURLConnection) new URL(
											BundleManager.packageApiUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);
	
									password = PackageInfo.md5Hex(nonce, user, pin);
										// The same map object serves the second request. clear
										// drops the first request's empty nonce and password
										// before the new values go in.
										hashMap.clear();
										hashMap.put("user", user);
										hashMap.put("password", password);
										hashMap.put("nonce", nonce);
										hashMap.put("type", "getPackageGroups");

										authPostData = ApiClient.buildPostData(hashMap,"BundleManager");
									packageConnection.setDoOutput(true);
	
									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);
	
									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");
	
									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();
	
									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {
	
										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);
	
									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}
	
									packageConnection.disconnect();
	
									// parseCredits returning false gives status 6 and true gives
									// 251, the same success number action 20 sends after filling
									// packages.
									if (!PackageInfo.parseCredits(response, packages))
	
										listener.onStatus2(6);
									else
										listener.onStatus2(251);
	
								}
								else{
	
									listener.onStatus2(3);
									
								}

								
	
							} else {
								listener.onStatus2(3);
							}
						
					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{
		
						if(packageConnection!=null){
							packageConnection.disconnect();
						}
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

					
					
					break;
				// Action 6 loads the packages of one group. groupId, from the seven-argument
				// constructor, is sent as groupID in both requests, and the signed reply is parsed
				// into subscriptions.
				case 6:
					ApiClient.prepare();
					try{
	
						URL myUrl = new URL(BundleManager.packageApiUrl);
						packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							hashMap.put("type", "getAvailablePackagesByGroupID");
							// With the other constructors groupId is null. HashMap accepts the
							// null value, and how it is written into the body is left to
							// ApiClient.buildPostData.
							hashMap.put("groupID",groupId);

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							packageConnection.disconnect();

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");

							if (stat.equals("110") || stat.equals("106")) { // nonce

								if(res[1]!=null){



									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager",
											"First Request ->Nonce Received="
													+ nonce);

									// Second request, signed with the nonce

									packageConnection = (HttpURLConnection) new URL(
											BundleManager.packageApiUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);

									password = PackageInfo.md5Hex(nonce, user, pin);
										hashMap.clear();
										hashMap.put("user",user);
										hashMap.put("password",password);
										hashMap.put("nonce",nonce);
										hashMap.put("type","getAvailablePackagesByGroupID");
										hashMap.put("groupID",groupId);

										authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

									packageConnection.setDoOutput(true);

									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);

									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");

									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();

									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {

										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);

									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}

									packageConnection.disconnect();

									// parsePackages returns a boolean here, where actions 1 and 7
									// test parseHistory's string. false gives status 6 and true
									// gives 21, the same success number action 1 uses.
									if (!PackageInfo.parsePackages(response,
											subscriptions))
										listener.onStatus2(6); // No
																// packages
																// available
									else
										listener.onStatus2(21); // Packages
																	// available

								}
								else {

									listener.onStatus2(3);
								}
							} else { // No nonce

								listener.onStatus2(3);
							}
						 

					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{
		
						if(packageConnection!=null){
							packageConnection.disconnect();
						}
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

					break;
				// Action 7 sends the same getAvailablePackages request as action 1, with a
				// sharedWithClient field added to both requests. Unlike action 1, it reports a
				// missing nonce as plain status 3 without the server's digits.
				case 7: {

					ApiClient.prepare();
					try{
					
						URL myUrl = new URL(BundleManager.packageApiUrl);
						packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
	
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							hashMap.put("type", "getAvailablePackages");
							hashMap.put("sharedWithClient", sharedWithClient);

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
						packageConnection.setDoOutput(true);

						packageConnection.setRequestMethod("GET");
						packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

						packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

						out = new PrintWriter(packageConnection.getOutputStream());
						out.print(postData);

						out.close();

						response = "";
						status = packageConnection.getResponseCode();
						Log.d("RateActivity", "HTTP status code " + status);
						if (status == HttpURLConnection.HTTP_OK) {

							reader = new BufferedReader(new InputStreamReader(
									packageConnection.getInputStream()));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							reader.close();
							response = sb.toString().trim();
							Log.d("BundleManager", "Response before parsing "
									+ response);

						} else {
							Log.e("BundleManager",
									"HTTP status code is not http ok!!!. status code : "
											+ status);
						}

						packageConnection.disconnect();

						String res[] = response.split(",");
						String stat = res[0].replaceAll("[^0-9]", "");

						if (stat.equals("110") || stat.equals("106")) { // nonce

							if(res[1]!=null){
								String nonce = res[1].substring(res[1].indexOf("=") + 1);
								Log.i("BundleManager",
										"First Request ->Nonce Received="
												+ nonce);

								// Second request, signed with the nonce

								packageConnection = (HttpURLConnection) new URL(
										BundleManager.packageApiUrl).openConnection();
								packageConnection.setConnectTimeout(20000);
								packageConnection.setReadTimeout(20000);

								password = PackageInfo.md5Hex(nonce, user, pin);

									hashMap.clear();
									hashMap.put("user", user);
									hashMap.put("password", password);
									hashMap.put("nonce", nonce);
									hashMap.put("type", "getAvailablePackages");
									hashMap.put("sharedWithClient", sharedWithClient);

									authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection
										.setFixedLengthStreamingMode(authPostData
												.getBytes().length);

								packageConnection.setRequestProperty(
										"Content-Type",
										"application/x-www-form-urlencoded");

								out = new PrintWriter(
										packageConnection.getOutputStream());
								out.print(authPostData);
								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager",
											"Response before parsing "
													+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								// The parser result is compared with equals here and with
								// equalsIgnoreCase in action 1. For the value 0 the two give the
								// same answer.
								if (!PackageInfo.parseHistory(response,
										subscriptions).equals("0")) {
									listener.onStatusMessage2(6, PackageInfo
											.parseHistory(response,
													subscriptions));

								} else
									listener.onStatus2(21); // Packages
																// available

							} else {
								listener.onStatus2(3);
							}

						} else { // No nonce

							listener.onStatus2(3);
						}
					 

					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{
		
						if(packageConnection!=null){
							packageConnection.disconnect();
						}
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

				}
					break;
				
				// Action 8 subscribes using the packageId and description fields instead of an
				// execute argument. Both requests read the fields again, so they carry the same
				// values only if nothing changes the fields while the task is running.
				case 8: {

					ApiClient.prepare();
					try{
						URL myUrl = new URL(BundleManager.packageApiUrl);
							packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							hashMap.put("type", "subscribePackage");
							hashMap.put("packageID", packageId);
							hashMap.put("description", description);

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
						status = packageConnection.getResponseCode();
						Log.d("RateActivity", "HTTP status code " + status);
						if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
									packageConnection.getInputStream()));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							reader.close();
							response = sb.toString().trim();
							Log.d("BundleManager", "Response before parsing "
									+ response);

						} else {
							Log.e("BundleManager",
									"HTTP status code is not http ok!!!. status code : "
											+ status);
						}

							packageConnection.disconnect();

						Log.i("BundleManager", "Subscription Response"
								+ response);

						String res[] = response.split(",");
						String stat = res[0].replaceAll("[^0-9]", "");

						if (stat.equals("110") || stat.equals("106")) { // nonce

							if(res[1]!=null){
								String nonce = res[1].substring(res[1].indexOf("=") + 1);
								Log.i("BundleManager", "Subscription ->Nonce Received="
										+ nonce);

								packageConnection = (HttpURLConnection) new URL(
										BundleManager.packageApiUrl).openConnection();
								packageConnection.setConnectTimeout(20000);
								packageConnection.setReadTimeout(20000);

								password = PackageInfo.md5Hex(nonce, user, pin);

									hashMap.clear();
									hashMap.put("user", user);
									hashMap.put("password", password);
									hashMap.put("nonce", nonce);
									hashMap.put("type", "subscribePackage");
									hashMap.put("packageID", packageId);
									hashMap.put("description", description);

									authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection
										.setFixedLengthStreamingMode(authPostData
												.getBytes().length);

								packageConnection.setRequestProperty(
										"Content-Type",
										"application/x-www-form-urlencoded");

								out = new PrintWriter(
										packageConnection.getOutputStream());
								out.print(authPostData);
								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager",
											"Response before parsing "
													+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"Subscription Second response -> "
												+ response);
								// Reply handling matches action 2: a final code 0 gives 31, and
								// any other code gives 32 with the text after the first <br/>, or
								// status 5 when there is none.
								String resp[] = response.split("<br/>");

								if (resp[0].replaceAll("[^0-9]", "").equals("0"))
									listener.onStatus2(31);
								else
									listener.onStatusMessage2(32, resp[1]);

							} else {

								listener.onStatus2(3);
								
							}

						} else {
							listener.onStatus2(3);
						}
					 

					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						
						ex.printStackTrace();
						listener.onStatus2(5); // exception
					}finally{
		
						if(packageConnection!=null)
							packageConnection.disconnect();
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

				}
					break;
					
				// Action 9 subscribes packageId with sharedWithClient added. A final code 0 gives
				// 71, and any other code gives 81 with resp[1].
				case 9:

					
					
					ApiClient.prepare();
					try{
							
						URL myUrl = new URL(BundleManager.packageApiUrl);
							packageConnection = (HttpURLConnection) myUrl.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password", password);
							hashMap.put("nonce", "");
							hashMap.put("type", "subscribePackage");
							hashMap.put("packageID", packageId);
							// The description is the fixed text Share Credit in both requests. The
							// description field that action 8 sends plays no part here.
							hashMap.put("description", "Share Credit");
							hashMap.put("sharedWithClient", sharedWithClient);

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
									packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							packageConnection.disconnect();

							Log.i("BundleManager", "Subscription Response"
									+ response);

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");

							if (stat.equals("110") || stat.equals("106")) { // nonce

								if(res[1]!=null){
									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager", "Subscription ->Nonce Received="
											+ nonce);

									packageConnection = (HttpURLConnection) new URL(
											BundleManager.packageApiUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);

									password = PackageInfo.md5Hex(nonce, user, pin);

										hashMap.clear();
										hashMap.put("user", user);
										hashMap.put("password", password);
										hashMap.put("nonce", nonce);
										hashMap.put("type", "subscribePackage");
										hashMap.put("packageID", packageId);
										hashMap.put("description", "Share Credit");
										hashMap.put("sharedWithClient", sharedWithClient);

										authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

									packageConnection.setDoOutput(true);

									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);

									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");

									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();

									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {

										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);

									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}

									packageConnection.disconnect();

									Log.i("BundleManager",
											"Subscription Second response -> "
													+ response);
									String resp[] = response.split("<br/>");

									// resp[0]'s digits are compared with 0 after non-digits are
									// stripped, so code=0 and errorCode=0 both count as success
									// here.
									if (resp[0].replaceAll("[^0-9]", "").equals("0"))
										listener.onStatus2(71);
									else
										listener.onStatusMessage2(81, resp[1]);

								} else {

									listener.onStatus2(3);
									
								}

							} else {
								listener.onStatus2(3);
							}
						

					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						
						ex.printStackTrace();
						listener.onStatus2(5); // exception
					}finally{
		
						if(packageConnection!=null)
							packageConnection.disconnect();
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

					break;
				// Action 10 asks for the payment gateway type, optionally for an amount. A final
				// code 0 sends resp[1] as the message of status 91, and any other code sends a
				// bare 101.
				case 10: {

					ApiClient.prepare();
					try {


							URL myUrl = new URL(BundleManager.packageApiUrl);
						packageConnection = (HttpURLConnection) myUrl
								.openConnection();
						packageConnection.setConnectTimeout(20000);
						packageConnection.setReadTimeout(20000);
						password = PackageInfo.md5Hex("",
								user, pin);

						HashMap<String, String> hashMap = new HashMap<String,String>();
						hashMap.put("user", user);
						hashMap.put("password",  password);
						hashMap.put("nonce", "");
						hashMap.put("type", "getPaymentGatewayType");
						// When amount is null the amount key is left out of the map, not sent
						// empty, and the second request makes the same choice.
						if (amount != null)
							hashMap.put("amount", amount);

						String postData = ApiClient.buildPostData(hashMap,"BundleManager");
						packageConnection.setDoOutput(true);

						packageConnection.setRequestMethod("GET");
						packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

						packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

						out = new PrintWriter(
								packageConnection.getOutputStream());
						out.print(postData);

						out.close();

						response = "";
						status = packageConnection.getResponseCode();
						Log.d("RateActivity", "HTTP status code " + status);
						if (status == HttpURLConnection.HTTP_OK) {

							reader = new BufferedReader(new InputStreamReader(
									packageConnection.getInputStream()));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							reader.close();
							response = sb.toString().trim();
							Log.d("BundleManager", "Response before parsing "
									+ response);

						} else {
							Log.e("BundleManager",
									"HTTP status code is not http ok!!!. status code : "
											+ status);
						}

						packageConnection.disconnect();

						Log.i("BundleManager", "Subscription Response"
								+ response);

						String res[] = response.split(",");
						String stat = res[0].replaceAll("[^0-9]", "");

						if (stat.equals("110") || stat.equals("106")) { // nonce

							if(res[1]!=null){
								String nonce = res[1].substring(res[1].indexOf("=") + 1);
								Log.i("BundleManager", "Subscription ->Nonce Received="
										+ nonce);

								packageConnection = (HttpURLConnection) new URL(
										BundleManager.packageApiUrl).openConnection();
								packageConnection.setConnectTimeout(20000);
								packageConnection.setReadTimeout(20000);

								password = PackageInfo.md5Hex(nonce, user, pin);

									hashMap.clear();
									hashMap.put("user", user);
									hashMap.put("password",password);
									hashMap.put("nonce", nonce);
									hashMap.put("type", "getPaymentGatewayType");
									if (amount != null)
										hashMap.put("amount", amount);

									authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection
										.setFixedLengthStreamingMode(authPostData
												.getBytes().length);

								packageConnection.setRequestProperty(
										"Content-Type",
										"application/x-www-form-urlencoded");

								out = new PrintWriter(
										packageConnection.getOutputStream());
								out.print(authPostData);
								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager",
											"Response before parsing "
													+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"Subscription Second response -> "
												+ response);
								String resp[] = response.split("<br/>");

								// For code=0<br/>X, resp[1] is X and reaches the listener with 91.
								// A 0 reply with nothing after it has no resp[1], so the lookup
								// throws and the action ends as status 5.
								if (resp[0].replaceAll("[^0-9]", "").equals("0")) {
									listener.onStatusMessage2(91, resp[1]);
								} else {
									listener.onStatus2(101);
								}

							} else {

								listener.onStatus2(3);
								
							}

						} else {
							listener.onStatus2(3);
						}
					 

					} catch(SocketTimeoutException socktimeout){

						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout

					}catch (Exception ex) {
						ex.printStackTrace();
						listener.onStatus2(5); // exception
					} finally {

						if (packageConnection != null)
							packageConnection.disconnect();

						if (packageConnection != null)
							packageConnection.disconnect();

					}

				}
				break;

					// Action 12 fetches outgoing call history from callHistoryUrl. Its first
					// request carries only user, password and nonce; service_type 1 and the time
					// range are added only to the signed second request.
					case 12:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(BundleManager.callHistoryUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);

								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");


								String postData = ApiClient.buildPostData(hashMap,"BundleManager");

								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection.setFixedLengthStreamingMode(postData
										.getBytes().length);

								packageConnection.setRequestProperty("Content-Type",
										"application/x-www-form-urlencoded");

								out = new PrintWriter(
										packageConnection.getOutputStream());
								out.print(postData);

								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"getSubscribedPackageDetails Response"
												+ response);

								// Unlike most actions, this one splits the challenge on <br/>
								// instead of commas, so the nonce has to arrive in the second
								// <br/>-separated part. code=110<br/>nonce=q gives stat 110 and
								// nonce q.
								String res[] = response.split("<br/>");
								String stat = res[0].replaceAll("[^0-9]", "");

								if (stat.equals("110") || stat.equals("106")) { // nonce

									if(res[1]!=null){
										String nonce = res[1].substring(res[1].indexOf("=") + 1);
										Log.i("BundleManager",
												"getSubscribedPackageDetails ->Nonce Received="
														+ nonce);

										// Second request, signed with the nonce

										packageConnection = (HttpURLConnection) new URL(
												BundleManager.callHistoryUrl).openConnection();
										packageConnection.setConnectTimeout(20000);
										packageConnection.setReadTimeout(20000);

										password = PackageInfo.md5Hex(nonce, user, pin);

											hashMap.clear();
											hashMap.put("user",user);
											hashMap.put("password",password);
											hashMap.put("nonce",nonce);
											// service_type is the fixed text 1, and from_time and
											// to_time come from the public fields, which must be
											// set before execute.
											hashMap.put("service_type", "1");
											hashMap.put("from_time", fromTime);
											hashMap.put("to_time", toTime);



											authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

										packageConnection.setDoOutput(true);

										packageConnection.setRequestMethod("GET");
										packageConnection
												.setFixedLengthStreamingMode(authPostData
														.getBytes().length);

										packageConnection.setRequestProperty(
												"Content-Type",
												"application/x-www-form-urlencoded");

										out = new PrintWriter(
												packageConnection.getOutputStream());
										out.print(authPostData);
										out.close();

										response = "";
										status = packageConnection.getResponseCode();
										Log.d("RateActivity", "HTTP status code " + status);
										if (status == HttpURLConnection.HTTP_OK) {

											reader = new BufferedReader(new InputStreamReader(
													packageConnection.getInputStream()));
											StringBuilder sb = new StringBuilder();
											String line = null;
											while ((line = reader.readLine()) != null) {
												sb.append(line);
											}
											reader.close();
											response = sb.toString().trim();
											Log.d("BundleManager",
													"Response before parsing "
															+ response);

										} else {
											Log.e("BundleManager",
													"HTTP status code is not http ok!!!. status code : "
															+ status);
										}

										packageConnection.disconnect();

									Log.i("BundleManager",
											"Outgoing Call History Response"
													+ response);
									// A successful reply must contain errorCode=0 and then the
									// column header
									// si;dialed_no;connect_time;duration;region;call_cost. Both
									// are removed with replaceAll; neither pattern holds a regex
									// metacharacter, so each is matched literally. The remainder
									// is trimmed and sent as 111, so errorCode=0<br/>header<br/>r1
									// arrives as <br/><br/>r1, because the separators stay in
									// place. Missing either marker gives a bare 121.
									if (response.contains("errorCode=0")) {
										response = response.replaceAll("errorCode=0","");
										Log.d("BundleManager", "Response after parsing " + response);
										if (response.contains("si;dialed_no;connect_time;duration;region;call_cost")) {
											response = response.replaceAll("si;dialed_no;connect_time;duration;region;call_cost", "").trim();
											Log.d("BundleManager", "Response after parsing " + response);

											listener.onStatusMessage2(111, response);
										} else {
											listener.onStatus2(121);

										}
									} else {
										listener.onStatus2(121);
									}

									} else {

										listener.onStatus2(3);

									}

								} else {

									listener.onStatus2(3);

								}



						}catch(SocketTimeoutException socktimeout){

							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout

						}catch(Exception ex){

							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{

							if(packageConnection!=null)
								packageConnection.disconnect();

							if(packageConnection!=null)
								packageConnection.disconnect();

						}

					break;

					// Action 13 reads package history from packageHistoryUrl. Both requests carry
					// from_time, to_time and current_time in snake_case.
					case 13:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(BundleManager.packageHistoryUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);
								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");
								hashMap.put("from_time", fromTime);
								hashMap.put("to_time", toTime);
								hashMap.put("current_time", currentTime);



								String postData = ApiClient.buildPostData(hashMap,"BundleManager");
								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

								packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

								out = new PrintWriter(packageConnection.getOutputStream());
								out.print(postData);

								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"getSubscribedPackageDetails Response"
												+ response);

								String res[] = response.split(",");
								String stat = res[0].replaceAll("[^0-9]", "");

								if (stat.equals("110") || stat.equals("106")) { // nonce

									if(res[1]!=null){
										String nonce = res[1].substring(res[1].indexOf("=") + 1);
										Log.i("BundleManager",
												"getSubscribedPackageDetails ->Nonce Received="
														+ nonce);

										// Second request, signed with the nonce

										packageConnection = (HttpURLConnection) new URL(
												BundleManager.packageHistoryUrl).openConnection();
										packageConnection.setConnectTimeout(20000);
										packageConnection.setReadTimeout(20000);

										password = PackageInfo.md5Hex(nonce, user, pin);

											hashMap.clear();
											hashMap.put("user",user);
											hashMap.put("password",password);
											hashMap.put("nonce",nonce);
											hashMap.put("from_time", fromTime);
											hashMap.put("to_time", toTime);
											hashMap.put("current_time", currentTime);



											authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

										packageConnection.setDoOutput(true);

										packageConnection.setRequestMethod("GET");
										packageConnection
												.setFixedLengthStreamingMode(authPostData
														.getBytes().length);

										packageConnection.setRequestProperty(
												"Content-Type",
												"application/x-www-form-urlencoded");

										out = new PrintWriter(
												packageConnection.getOutputStream());
										out.print(authPostData);
										out.close();

										response = "";
										status = packageConnection.getResponseCode();
										Log.d("RateActivity", "HTTP status code " + status);
										if (status == HttpURLConnection.HTTP_OK) {

											reader = new BufferedReader(new InputStreamReader(
													packageConnection.getInputStream()));
											StringBuilder sb = new StringBuilder();
											String line = null;
											while ((line = reader.readLine()) != null) {
												sb.append(line);
											}
											reader.close();
											response = sb.toString().trim();
											Log.d("BundleManager",
													"Response before parsing "
															+ response);

										} else {
											Log.e("BundleManager",
													"HTTP status code is not http ok!!!. status code : "
															+ status);
										}

										packageConnection.disconnect();

										Log.i("BundleManager",
												"Subscription Detail Response"
														+ response);

										String resp[] = response.split("<br/>");

										Log.i("BundleManager", "res[0]"
												+ resp[0]);

										// The outcome depends on resp[0]'s digits. 0 sends the
										// whole reply as 131. 1 sends 141 with no text. Any other
										// value sends 141 with the digits, so code=12 gives 141
										// with 12, and a listener handling 141 has to accept both
										// the bare form and the one with a message.
										if (resp[0].replaceAll("[^0-9]", "").equals("0")) {

											listener.onStatusMessage2(131, response);

										} else if (resp[0].replaceAll("[^0-9]", "").equals("1")) {

											listener.onStatus2(141);

										} else {

											listener.onStatusMessage2(141,
													resp[0].replaceAll("[^0-9]", ""));
										}

									} else {

										// A missing nonce is reported as 3 with the first reply's
										// digits, which are empty when that reply's status was not
										// 200.
										listener.onStatusMessage2(3, stat);

									}

								} else {

									listener.onStatusMessage2(3, stat);

								}



						}catch(SocketTimeoutException socktimeout){

							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout

						}catch(Exception ex){

							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{

							if(packageConnection!=null)
								packageConnection.disconnect();

							if(packageConnection!=null)
								packageConnection.disconnect();

						}


					break;

					// Action 14 repeats action 13's requests against packageShareHistoryUrl. A
					// final code 0 sends the whole reply as 151, and anything else gives a bare
					// 161.
					case 14:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(BundleManager.packageShareHistoryUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);
								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");
								hashMap.put("from_time", fromTime);
								hashMap.put("to_time", toTime);
								hashMap.put("current_time", currentTime);



								String postData = ApiClient.buildPostData(hashMap,"BundleManager");
								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

								packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

								out = new PrintWriter(packageConnection.getOutputStream());
								out.print(postData);

								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"getSubscribedPackageDetails Response"
												+ response);

								String res[] = response.split(",");
								String stat = res[0].replaceAll("[^0-9]", "");

								if (stat.equals("110") || stat.equals("106")) { // nonce

									if(res[1]!=null){
										String nonce = res[1].substring(res[1].indexOf("=") + 1);
										Log.i("BundleManager",
												"getSubscribedPackageDetails ->Nonce Received="
														+ nonce);

										// Second request, signed with the nonce

										packageConnection = (HttpURLConnection) new URL(
												BundleManager.packageShareHistoryUrl).openConnection();
										packageConnection.setConnectTimeout(20000);
										packageConnection.setReadTimeout(20000);

										password = PackageInfo.md5Hex(nonce, user, pin);

											hashMap.clear();
											hashMap.put("user",user);
											hashMap.put("password",password);
											hashMap.put("nonce",nonce);
											hashMap.put("from_time", fromTime);
											hashMap.put("to_time", toTime);
											hashMap.put("current_time", currentTime);



											authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

										packageConnection.setDoOutput(true);

										packageConnection.setRequestMethod("GET");
										packageConnection
												.setFixedLengthStreamingMode(authPostData
														.getBytes().length);

										packageConnection.setRequestProperty(
												"Content-Type",
												"application/x-www-form-urlencoded");

										out = new PrintWriter(
												packageConnection.getOutputStream());
										out.print(authPostData);
										out.close();

										response = "";
										status = packageConnection.getResponseCode();
										Log.d("RateActivity", "HTTP status code " + status);
										if (status == HttpURLConnection.HTTP_OK) {

											reader = new BufferedReader(new InputStreamReader(
													packageConnection.getInputStream()));
											StringBuilder sb = new StringBuilder();
											String line = null;
											while ((line = reader.readLine()) != null) {
												sb.append(line);
											}
											reader.close();
											response = sb.toString().trim();
											Log.d("BundleManager",
													"Response before parsing "
															+ response);

										} else {
											Log.e("BundleManager",
													"HTTP status code is not http ok!!!. status code : "
															+ status);
										}

										packageConnection.disconnect();

										Log.i("BundleManager",
												"Subscription Detail Response"
														+ response);

										String resp[] = response.split("<br/>");

										Log.i("BundleManager", "res[0]"
												+ resp[0]);

										// Only resp[0] is examined, but the untouched full reply,
										// <br/> separators included, is what the listener receives
										// with 151.
										if (resp[0].replaceAll("[^0-9]", "").equals("0")) {


											listener.onStatusMessage2(151, response);

										} else {

											listener.onStatus2(161);
										}


									} else {

										listener.onStatus2(3);

									}

								} else {

									listener.onStatus2(3);

								}
							

						}catch(SocketTimeoutException socktimeout){
							
							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout
							
						}catch(Exception ex){

							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{
			
							if(packageConnection!=null)
								packageConnection.disconnect();
							
							if(packageConnection!=null)
								packageConnection.disconnect();
			
						}

						break;

					// Action 15 reads credit share history from creditShareHistoryUrl and sends
					// the camelCase keys fromTime, toTime and currentTime.
					case 15:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(BundleManager.creditShareHistoryUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);
								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");
								// These keys differ in spelling from actions 13 and 14, which send
								// from_time, to_time and current_time to their own endpoints.
								hashMap.put("fromTime", fromTime);
								hashMap.put("toTime", toTime);
								hashMap.put("currentTime", currentTime);



								String postData = ApiClient.buildPostData(hashMap,"BundleManager");
								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

								packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

								out = new PrintWriter(packageConnection.getOutputStream());
								out.print(postData);

								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"getSubscribedPackageDetails Response"
												+ response);

								String res[] = response.split(",");
								String stat = res[0].replaceAll("[^0-9]", "");

								if (stat.equals("110") || stat.equals("106")) { // nonce

									if(res[1]!=null){
										String nonce = res[1].substring(res[1].indexOf("=") + 1);
										Log.i("BundleManager",
												"getSubscribedPackageDetails ->Nonce Received="
														+ nonce);

										// Second request, signed with the nonce

										packageConnection = (HttpURLConnection) new URL(
												BundleManager.creditShareHistoryUrl).openConnection();
										packageConnection.setConnectTimeout(20000);
										packageConnection.setReadTimeout(20000);

										password = PackageInfo.md5Hex(nonce, user, pin);

											hashMap.clear();
											hashMap.put("user",user);
											hashMap.put("password",password);
											hashMap.put("nonce",nonce);
											hashMap.put("fromTime", fromTime);
											hashMap.put("toTime", toTime);
											hashMap.put("currentTime", currentTime);



											authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

										packageConnection.setDoOutput(true);

										packageConnection.setRequestMethod("GET");
										packageConnection
												.setFixedLengthStreamingMode(authPostData
														.getBytes().length);

										packageConnection.setRequestProperty(
												"Content-Type",
												"application/x-www-form-urlencoded");

										out = new PrintWriter(
												packageConnection.getOutputStream());
										out.print(authPostData);
										out.close();

										response = "";
										status = packageConnection.getResponseCode();
										Log.d("RateActivity", "HTTP status code " + status);
										if (status == HttpURLConnection.HTTP_OK) {

											reader = new BufferedReader(new InputStreamReader(
													packageConnection.getInputStream()));
											StringBuilder sb = new StringBuilder();
											String line = null;
											while ((line = reader.readLine()) != null) {
												sb.append(line);
											}
											reader.close();
											response = sb.toString().trim();
											Log.d("BundleManager",
													"Response before parsing "
															+ response);

										} else {
											Log.e("BundleManager",
													"HTTP status code is not http ok!!!. status code : "
															+ status);
										}

										packageConnection.disconnect();

										Log.i("BundleManager",
												"Subscription Detail Response"
														+ response);

										response = response.trim();

										// Success is recognised by the reply starting with the
										// header Amount,Time,MSISDN, not by a status code, and the
										// whole text, header included, goes out as 171. Otherwise
										// the digits of the first comma field go out as 181, so
										// errorCode=3,x gives 181 with 3, and an empty reply gives
										// 181 with an empty string.
										if (response.startsWith("Amount,Time,MSISDN")) {


											listener.onStatusMessage2(171, response);

										} else {

											String statusCode = response.split(",")[0].replaceAll("[^0-9]","");
											listener.onStatusMessage2(181,statusCode);
										}


									} else {

										listener.onStatusMessage2(3, stat);

									}

								} else {

									listener.onStatusMessage2(3, stat);

								}


						}catch(SocketTimeoutException socktimeout){
							
							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout
							
						}catch(Exception ex){

							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{
			
							if(packageConnection!=null)
								packageConnection.disconnect();
							
							if(packageConnection!=null)
								packageConnection.disconnect();
			
						}

						break;

					// Action 16 reads recharge history from rechargeHistoryUrl with the camelCase
					// time keys. It judges the reply by its opening text, as action 15 does.
					case 16:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(BundleManager.rechargeHistoryUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);

								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");
								hashMap.put("fromTime", fromTime);
								hashMap.put("toTime", toTime);
								hashMap.put("currentTime", currentTime);



								String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
								.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
								"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
						status = packageConnection.getResponseCode();
						Log.d("RateActivity", "HTTP status code " + status);
						if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
									packageConnection.getInputStream()));
							StringBuilder sb = new StringBuilder();
							String line = null;
							while ((line = reader.readLine()) != null) {
								sb.append(line);
							}
							reader.close();
							response = sb.toString().trim();
							Log.d("BundleManager", "Response before parsing "
									+ response);

						} else {
							Log.e("BundleManager",
									"HTTP status code is not http ok!!!. status code : "
											+ status);
						}

							packageConnection.disconnect();

							Log.i("BundleManager",
									"getSubscribedPackageDetails Response"
											+ response);

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");

							if (stat.equals("110") || stat.equals("106")) { // nonce

								if(res[1]!=null){
									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager",
											"getSubscribedPackageDetails ->Nonce Received="
													+ nonce);

									// Second request, signed with the nonce

									packageConnection = (HttpURLConnection) new URL(
											BundleManager.rechargeHistoryUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);

									password = PackageInfo.md5Hex(nonce, user, pin);

										hashMap.clear();
										hashMap.put("user",user);
										hashMap.put("password",password);
										hashMap.put("nonce",nonce);
										hashMap.put("fromTime", fromTime);
										hashMap.put("toTime", toTime);
										hashMap.put("currentTime", currentTime);



										authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

									packageConnection.setDoOutput(true);

									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);

									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");

									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();

									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {

										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);

									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}

									packageConnection.disconnect();

									Log.i("BundleManager",
											"Subscription Detail Response"
													+ response);

									response = response.trim();

									// Only the prefix Amount,Time is checked, and startsWith is
									// case-sensitive, so a reply opening amount,time gives the
									// bare 201 rather than 191 with the whole reply.
									if (response.startsWith("Amount,Time")) {


										listener.onStatusMessage2(191, response);

									} else {

										listener.onStatus2(201);
									}


								} else {

									listener.onStatus2(3);

								}

							} else {

								listener.onStatus2(3);

							}

						

					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){

						ex.printStackTrace();
						listener.onStatus2(5); // exception
					}finally{
		
						if(packageConnection!=null)
							packageConnection.disconnect();
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

					break;

					// Action 17 reads SMS history from smsHistoryUrl. Its first request already
					// carries service_type 1 and the time range, whereas action 12 adds them only
					// to its second request.
					case 17:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(BundleManager.smsHistoryUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);
								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");
								hashMap.put("from_time", fromTime);
								hashMap.put("to_time", toTime);
								hashMap.put("service_type", "1");



								String postData = ApiClient.buildPostData(hashMap,"BundleManager");
								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

								packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

								out = new PrintWriter(packageConnection.getOutputStream());
								out.print(postData);

								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								packageConnection.disconnect();

								Log.i("BundleManager",
										"getSubscribedPackageDetails Response"
												+ response);

								String res[] = response.split(",");
								String stat = res[0].replaceAll("[^0-9]", "");

								if (stat.equals("110") || stat.equals("106")) { // nonce

									if(res[1]!=null){
										String nonce = res[1].substring(res[1].indexOf("=") + 1);
										Log.i("BundleManager",
												"getSubscribedPackageDetails ->Nonce Received="
														+ nonce);

										// Second request, signed with the nonce

										packageConnection = (HttpURLConnection) new URL(
												BundleManager.smsHistoryUrl).openConnection();
										packageConnection.setConnectTimeout(20000);
										packageConnection.setReadTimeout(20000);

										password = PackageInfo.md5Hex(nonce, user, pin);

											hashMap.clear();
											hashMap.put("user",user);
											hashMap.put("password",password);
											hashMap.put("nonce",nonce);
											hashMap.put("from_time", fromTime);
											hashMap.put("to_time", toTime);
											hashMap.put("service_type", "1");



											authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

										packageConnection.setDoOutput(true);

										packageConnection.setRequestMethod("GET");
										packageConnection
												.setFixedLengthStreamingMode(authPostData
														.getBytes().length);

										packageConnection.setRequestProperty(
												"Content-Type",
												"application/x-www-form-urlencoded");

										out = new PrintWriter(
												packageConnection.getOutputStream());
										out.print(authPostData);
										out.close();

										response = "";
										status = packageConnection.getResponseCode();
										Log.d("RateActivity", "HTTP status code " + status);
										if (status == HttpURLConnection.HTTP_OK) {

											reader = new BufferedReader(new InputStreamReader(
													packageConnection.getInputStream()));
											StringBuilder sb = new StringBuilder();
											String line = null;
											while ((line = reader.readLine()) != null) {
												sb.append(line);
											}
											reader.close();
											response = sb.toString().trim();
											Log.d("BundleManager",
													"Response before parsing "
															+ response);

										} else {
											Log.e("BundleManager",
													"HTTP status code is not http ok!!!. status code : "
															+ status);
										}

										packageConnection.disconnect();

										Log.i("BundleManager",
												"Subscription Detail Response"
														+ response);

										String resp[] = response.split("<br/>");

										Log.i("BundleManager", "res[0]"
												+ resp[0]);

										// A final code 0 sends the whole reply as 211, and any
										// other code sends a bare 221, the same number action 18
										// uses to deliver its nonce.
										if (resp[0].replaceAll("[^0-9]", "").equals("0")) {


											listener.onStatusMessage2(211, response);

										} else {

											listener.onStatus2(221);
										}


									} else {

										listener.onStatus2(3);

									}

								} else {

									listener.onStatus2(3);

								}


						}catch(SocketTimeoutException socktimeout){
							
							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout
							
						}catch(Exception ex){

							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{
			
							if(packageConnection!=null)
								packageConnection.disconnect();
							
							if(packageConnection!=null)
								packageConnection.disconnect();
			
						}

						break;

					// Action 18 makes a single request to WebPaymentActivity.paymentUrl, and when
					// the reply carries a nonce it passes that nonce to the listener instead of
					// making a second request. The connection is not disconnected before the reply
					// is parsed, so finally closes it on every path.
					case 18:

						ApiClient.prepare();
						try{

							URL myUrl = new URL(WebPaymentActivity.paymentUrl);
								packageConnection = (HttpURLConnection) myUrl.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);

								password = PackageInfo.md5Hex("",
										user, pin);

								HashMap<String, String> hashMap = new HashMap<String,String>();
								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");

								String postData = ApiClient.buildPostData(hashMap,"BundleManager");
								packageConnection.setDoOutput(true);

								packageConnection.setRequestMethod("GET");
								packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

								packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

								out = new PrintWriter(packageConnection.getOutputStream());
								out.print(postData);

								out.close();

								response = "";
								status = packageConnection.getResponseCode();
								Log.d("RateActivity", "HTTP status code " + status);
								if (status == HttpURLConnection.HTTP_OK) {

									reader = new BufferedReader(new InputStreamReader(
											packageConnection.getInputStream()));
									StringBuilder sb = new StringBuilder();
									String line = null;
									while ((line = reader.readLine()) != null) {
										sb.append(line);
									}
									reader.close();
									response = sb.toString().trim();
									Log.d("BundleManager", "Response before parsing "
											+ response);

								} else {
									Log.e("BundleManager",
											"HTTP status code is not http ok!!!. status code : "
													+ status);
								}

								Log.i("BundleManager", "PayWithECMobile Response"
										+ response);

								String res[] = response.split(",");
								String stat = res[0].replaceAll("[^0-9]", "");

								if (stat.equals("110") || stat.equals("106")) { // nonce

									if(res[1]!=null){
										String nonce = res[1].substring(res[1].indexOf("=") + 1);
										Log.i("BundleManager", "PayWithECMobile ->Nonce Received="
												+ nonce);

										password = PackageInfo.md5Hex(nonce, user, pin);


										// Only the nonce string reaches the listener, as status
										// 221. This action sends nothing signed with it.
										listener.onStatusMessage2(221, nonce);


									} else {

										listener.onStatus2(3);

									}

								} else {
									listener.onStatus2(3);
								}


						}catch(SocketTimeoutException socktimeout){
							
							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout
							
						}catch(Exception ex){
							
							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{
			
							if(packageConnection!=null)
								packageConnection.disconnect();
							
						}

						break;

					// Action 19 asks allowedToRechargeUrl whether amount may be recharged through
					// paymentGatewayType, sending both fields in both requests. The signed reply
					// is judged by BundleManager.isStatusOk: false gives 241 and true gives 231.
					case 19:


						ApiClient.prepare();
						try {


							URL myUrl = new URL(BundleManager.allowedToRechargeUrl);
							packageConnection = (HttpURLConnection) myUrl
									.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);
							password = PackageInfo.md5Hex("",
									user, pin);

							HashMap<String, String> hashMap = new HashMap<String,String>();
							hashMap.put("user", user);
							hashMap.put("password",  password);
							hashMap.put("nonce", "");
							hashMap.put("amount", amount);
							hashMap.put("paymentGatewayType", paymentGatewayType);

							String postData = ApiClient.buildPostData(hashMap,"BundleManager");
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

							out = new PrintWriter(
									packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							response = "";
							status = packageConnection.getResponseCode();
							Log.d("RateActivity", "HTTP status code " + status);
							if (status == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status);
							}

							packageConnection.disconnect();

							String res[] = response.split(",");
							String stat = res[0].replaceAll("[^0-9]", "");

							// This is the only action that also accepts 109 as a challenge code.
							// code=109,nonce=m gives stat 109 and nonce m here, but the same reply
							// would be status 3 in any other action.
							if (stat.equals("110") || stat.equals("106") || stat.equals("109")) { // nonce

								if(res[1]!=null){

									String nonce = res[1].substring(res[1].indexOf("=") + 1);
									Log.i("BundleManager",
											"First Request ->Nonce Received="
													+ nonce);

									// Second request, signed with the nonce

									packageConnection = (HttpURLConnection) new URL(
											BundleManager.allowedToRechargeUrl).openConnection();
									packageConnection.setConnectTimeout(20000);
									packageConnection.setReadTimeout(20000);

									password = PackageInfo.md5Hex(nonce, user, pin);

									hashMap.clear();
									hashMap.put("user", user);
									hashMap.put("password", password);
									hashMap.put("nonce", nonce);
									hashMap.put("amount", amount);
									hashMap.put("paymentGatewayType", paymentGatewayType);

									authPostData = ApiClient.buildPostData(hashMap,"BundleManager");

									packageConnection.setDoOutput(true);

									packageConnection.setRequestMethod("GET");
									packageConnection
											.setFixedLengthStreamingMode(authPostData
													.getBytes().length);

									packageConnection.setRequestProperty(
											"Content-Type",
											"application/x-www-form-urlencoded");

									out = new PrintWriter(
											packageConnection.getOutputStream());
									out.print(authPostData);
									out.close();

									response = "";
									status = packageConnection.getResponseCode();
									Log.d("RateActivity", "HTTP status code " + status);
									if (status == HttpURLConnection.HTTP_OK) {

										reader = new BufferedReader(new InputStreamReader(
												packageConnection.getInputStream()));
										StringBuilder sb = new StringBuilder();
										String line = null;
										while ((line = reader.readLine()) != null) {
											sb.append(line);
										}
										reader.close();
										response = sb.toString().trim();
										Log.d("BundleManager",
												"Response before parsing "
														+ response);

									} else {
										Log.e("BundleManager",
												"HTTP status code is not http ok!!!. status code : "
														+ status);
									}

									packageConnection.disconnect();

									if (!BundleManager.isStatusOk(response)) {
										listener.onStatus2(241);
									} else {
										listener.onStatus2(231);
									}

								}
								else
									listener.onStatus2(3);

							} else {
								listener.onStatus2(3);
							}


					}catch(SocketTimeoutException socktimeout){
						
						socktimeout.printStackTrace();
						listener.onStatus2(4); // Timeout
						
					}catch(Exception ex){
						ex.printStackTrace();
						listener.onStatus2(5); // Exception
					}finally{
		
						if(packageConnection!=null)
							packageConnection.disconnect();
						
						if(packageConnection!=null)
							packageConnection.disconnect();
		
					}

					break;

					// Action 20 is a single request with no challenge step. The password is signed
					// with an empty nonce, and the reply goes straight to parseCredits, so even a
					// 110 or 106 reply is parsed as credit data.
					case 20:

						ApiClient.prepare();
						try{

							URL url = new URL(BundleManager.rechargeUrl);
							ApiClient.buildPostData(new HashMap<String, String>(), "BundleManager");
							HashMap<String, String> hashMap = new HashMap<String, String>();
							password = PackageInfo.md5Hex("",
									user, pin);

								hashMap.put("user", user);
								hashMap.put("password", password);
								hashMap.put("nonce", "");
								// This endpoint chooses its operation with the paymentType key,
								// where packageApiUrl requests use type.
								hashMap.put("paymentType", "getPossibleAmount");

								String postData = ApiClient.buildPostData(hashMap,"BundleManager");

							// Here the connection is opened only after the body is built, so if
							// building the password or body throws, packageConnection is still
							// null and finally skips the disconnect.
							packageConnection = (HttpURLConnection) url
									.openConnection();
							packageConnection.setConnectTimeout(20000);
							packageConnection.setReadTimeout(20000);
							packageConnection.setDoOutput(true);

							packageConnection.setRequestMethod("GET");
							packageConnection.setFixedLengthStreamingMode(postData
									.getBytes().length);

							packageConnection.setRequestProperty("Content-Type",
									"application/x-www-form-urlencoded");

							out = new PrintWriter(packageConnection.getOutputStream());
							out.print(postData);

							out.close();

							String response2 = "";
							// status1 and response2 are this action's own locals. A non-200 status
							// leaves response2 empty, and parseCredits then decides the result
							// from an empty string.
							int status1 = packageConnection.getResponseCode();

							Log.d("RateActivity", "HTTP status code " + status1);
							if (status1 == HttpURLConnection.HTTP_OK) {

								reader = new BufferedReader(new InputStreamReader(
										packageConnection.getInputStream()));
								StringBuilder sb = new StringBuilder();
								String line = null;
								while ((line = reader.readLine()) != null) {
									sb.append(line);
								}
								reader.close();
								response2 = sb.toString().trim();
								Log.d("BundleManager", "Response before parsing "
										+ response2);

							} else {
								Log.e("BundleManager",
										"HTTP status code is not http ok!!!. status code : "
												+ status1);
							}
							packageConnection.disconnect();

							// parseCredits fills the list that loadCreditAmounts stored. Its
							// boolean result alone chooses between 261 and 251.
							if (!PackageInfo.parseCredits(response2, packages))

								listener.onStatus2(261); // amount failed
							else
								listener.onStatus2(251); // amount success


						}catch(SocketTimeoutException socktimeout){

							socktimeout.printStackTrace();
							listener.onStatus2(4); // Timeout

						}catch(Exception ex){
							ex.printStackTrace();
							listener.onStatus2(5); // exception
						}finally{

							if(packageConnection!=null)
								packageConnection.disconnect();

						}
					
						break;
			}

			return "";
		}

	}

}
