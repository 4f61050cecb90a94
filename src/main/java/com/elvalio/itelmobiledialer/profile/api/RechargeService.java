/*
 * Sends account top-ups, package purchases, credit transfers, parent-number changes and
 * call-history requests to a seller service as HTTP form POSTs, then turns the numeric reply into
 * a dialog or toast. The caller fills the outer class's purchase fields (amount, payment type,
 * recipient, package, price), and the inner RechargeTask reads them when the request finishes.
 * RechargeTask is an AsyncTask: onPreExecute shows a progress dialog, doInBackground picks a
 * request by rechargeType, and onPostExecute maps the returned code to UI. Online credit and
 * package purchases post directly. Every other type first fetches a nonce and signs the request
 * with an MD5 of nonce, user and password. Replies are key=value pairs split by commas or "<br/>",
 * of which only the values are kept, by position.
 */
package com.elvalio.itelmobiledialer.profile.api;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.airteltalk.R;
import com.apsalar.sdk.Apsalar;
import com.elvalio.itelmobiledialer.config.BrandConfig;
import com.elvalio.itelmobiledialer.customview.DialogFactory;
import com.elvalio.itelmobiledialer.customview.DialogProvider;
import com.elvalio.itelmobiledialer.dialer.SettingsActivity;
import com.elvalio.itelmobiledialer.dialogues.RedeemDialog;
import com.elvalio.itelmobiledialer.dialogues.ProcessingDialog;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.profile.MyProfileActivity;
import com.elvalio.itelmobiledialer.profile.ShareCredit.ShareCreditFragment;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

/**
 * Holds per-purchase values shared with RechargeTask. RechargeTask is a non-static inner class, so
 * it must be created through an instance, and it reads and rewrites these fields directly from
 * onPostExecute.
 */
public final class RechargeService
{
  /**
   * Used only in share-credit (type 4) messages and in its analytics event, together with
   * recipientMsisdn. The transfer request itself takes its recipient and amount from the task
   * params.
   */
  public String creditAmount;
  /**
   * Must be non-null before a type 2 or 5 task returns 0, because onPostExecute calls
   * equalsIgnoreCase on it. It is then overwritten with "PaypalPro" when it equals "paypal"
   * ignoring case, and with "PaypalCheckout" for any other value.
   */
  public String paymentType;
  public String recipientMsisdn;
  /**
   * Written on the worker thread by rechargeByCard when the reply carries a second value. It is
   * read in onPostExecute for code 118 of a card recharge; null means the
   * card_recharge_successfull string is shown instead.
   */
  String successMessage;
  /**
   * Appears in the success text and both analytics events. For an online credit purchase (type 2)
   * it is also the event's product key; packageId takes that role for packages.
   */
  public String packageName = null;
  public String packageId = null;
  /**
   * Sent as both unit price and revenue in the analytics events, with the currency always given as
   * USD and the quantity as 1.
   */
  public String price;
  /**
   * Every UI step depends on this context. onPreExecute casts it to Activity, several result paths
   * cast it to MyProfileActivity, and showResultDialog shows nothing unless it is
   * MyProfileActivity or SettingsActivity.
   */
  Context context;

  public RechargeService(Context context)
  {
    this.context = context;
  }

  /**
   * Builds the request signature by concatenating nonce, user and password in that order, hashing
   * the UTF-8 bytes with MD5, and returning the digest as 32 lowercase hex digits. The plain
   * password itself never leaves this method.
   */
  static String computeMd5(String nonce, String user, String password)
  {
    String md5Code = nonce + user + password;

    Log.d("RechargeLog", "String to be md5 computed");

    MessageDigest md = null;

    try
    {
      md = MessageDigest.getInstance("MD5");
      md.update(md5Code.getBytes("UTF-8"));
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

    byte[] encryptedData = md.digest();
    StringBuffer buffer = new StringBuffer();

    // Adding 0x100 before formatting forces three hex digits, so substring(1) keeps a zero-padded
    // two-digit byte. For example, 0x0A becomes "10a" and then "0a", and -1 (0xFF after masking)
    // becomes "1ff" and then "ff".
    for (int i = 0; i < encryptedData.length; i++)
    {
      buffer.append(Integer.toString(0x0100 + (encryptedData[i] & 0x00FF), 16).substring(1));
    }

    return buffer.toString();
  }
  /**
   * Result of the nonce step: the server's status code plus, when the reply had a second value,
   * the nonce to sign the follow-up request with.
   */
  private static final class NonceResponse
  {
    // -1 until a reply is read, so a missing or unreadable one is not taken for success (0)
    public int responseCode = -1;
    /**
     * Null when the reply carried only a status code. runRequest then skips the follow-up request
     * and returns that status as the task result.
     */
    public String nonce;
  }

  /**
   * Splits on commas and keeps the text after "=" of each pair, by position; keys are ignored, so
   * callers rely on field order. For example, "responseCode=0,nonce=ab12" gives {"0","ab12"}. Any
   * part without exactly one "=", such as "a=b=c", "code=" or an empty reply, makes the whole
   * result null. Values are not trimmed here.
   */
  private static String[] parseCommaResponse(String s)
  {
    Log.d("RechargeLog", "Trying to parse server response");
    String responseValues[] = s.split(",");
    String parsedResponse[] = new String[responseValues.length];
    for (int i = 0; i < responseValues.length; i++)
    {
      String values[] = responseValues[i].split("=");
      if (values.length == 2)
      {
        Log.d("RechargeLog", responseValues[i].trim());
        parsedResponse[i] = values[1];
      }
      else
      {
        parsedResponse = null;
        break;
      }
    }
    return parsedResponse;
  }

  /**
   * Same pair parsing as parseCommaResponse but on "<br/>" separators. For example,
   * "responseCode=110<br/>nonce=ab12" gives {"110","ab12"}, and any malformed part again yields
   * null.
   */
  private static String[] parseBreakResponse(String s)
  {
    Log.d("RechargeLog", "Trying to parse server response");
    String responseValues[] = s.split("<br/>");
    String parsedResponse[] = new String[responseValues.length];
    for (int i = 0; i < responseValues.length; i++)
    {
      String values[] = responseValues[i].split("=");
      if (values.length == 2)
      {
        Log.d("RechargeLog", responseValues[i].trim());
        parsedResponse[i] = values[1];
      }
      else
      {
        parsedResponse = null;
        break;
      }
    }
    return parsedResponse;
  }

  /**
   * Picks the separator from the reply itself: "<br/>" if it appears anywhere, otherwise commas,
   * so a card-recharge reply in either format parses. Unlike the other two parsers it trims each
   * value, so "responseCode=118<br/>message= Done " gives {"118","Done"}. A value containing "=",
   * or a comma in comma format, makes the whole reply null.
   */
  static String[] parseRechargeResponse(String s)
  {
    Log.d("RechargeLog", "Trying to parse server response");
    String responseValues[] = null;
    if (s.contains("<br/>"))
    {
      responseValues = s.split("<br/>");
    }
    else
    {
      responseValues = s.split(",");
    }


    String parsedResponse[] = new String[responseValues.length];
    for (int i = 0; i < responseValues.length; i++)
    {
      String values[] = responseValues[i].split("=");
      if (values.length == 2)
      {
        Log.d("RechargeLog", responseValues[i].trim());
        parsedResponse[i] = values[1].trim();
        Log.d("RechargeLog", "RechargeByCard parsed response:  " + parsedResponse[i]);
      }
      else
      {
        parsedResponse = null;
        break;
      }
    }
    return parsedResponse;
  }

  /**
   * Maps a status code to a constant-style label that is used only in log lines. Codes not listed,
   * such as -1, 123 or 130 to 133, return null, and the log prints "null".
   */
  static String getResponseDescription(int responseCode)
  {
    String responseDesc = null;
    switch (responseCode)
    {

      case 0:
        responseDesc = "RESPONSE_ONLINE_PAYMENT_SUCCESSFUL";
        break;
      case 101:
        responseDesc = "RESPONSE_INTERNAL_SERVER_ERROR";
        break;
      case 103:
        responseDesc = "RESPONSE_ONLINE_PAYMENT_INVALID_PIN";
        break;
      case 105:
        responseDesc = "RESPONSE_ONLINE_PAYMENT_INSUFFICIENT_PARAM";
        break;
      case 106:
        responseDesc = "RESPONSE_INVALID_NONCE";
        break;
      case 108:
        responseDesc = "RESPONSE_INVALID_PASSWORD";
        break;
      case 109:
        responseDesc = "RESPONSE_INVALID_USER";
        break;
      case 110:
        responseDesc = "RESPONSE_NEW_NONCE_CREATED";
        break;
      case 114:
        responseDesc = "RESPONSE_ONLINE_PAYMENT_INVALID_PARAM";
        break;
      case 118:
        responseDesc = "RESPONSE_PAYMENT_SUCCESSFUL";
        break;
      case 119:
        responseDesc = "RESPONSE_INVALID_SERIAL_CARD_NO";
        break;
      case 120:
        responseDesc = "RESPONSE_PAYMENT_FAILURE";
        break;
      case 121:
        responseDesc = "RESPONSE_COUNT_NOT_WITHIN_VALID_RANGE";
        break;
      case 122:
        responseDesc = "RESPONSE_RECHARGE_HISTORY_FOUND";
        break;
      case 124:
        responseDesc = "RESPONSE_ONLINE_PAYMENT_CURRENCY_UNMATCHED";
        break;
      case 125:
        responseDesc = "RESPONSE_ONLINE_PAYMENT_DUPLICATE_PAYMENT_REQUEST";
        break;

    }

    return responseDesc;
  }

  /**
   * Posts only the user name to the seller URL and reads a "<br/>"-separated reply; runRequest
   * uses it only for call-history requests (type 7). Returns null when the POST itself throws.
   * Otherwise it returns a NonceResponse whose code stays -1 if the body is missing or cannot be
   * parsed.
   */
  static NonceResponse getNonceBr(String sellerServiceUrl, String user)
  {
    Log.d("RechargeLog", "**********Inside get nonce new************");
    HttpResponse response;
    NonceResponse nonce = new NonceResponse();
    try
    {
      HttpClient httpClient = new DefaultHttpClient();
      HttpPost httpPost = new HttpPost(sellerServiceUrl);
      List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
      nvp.add(new BasicNameValuePair("user", user));

      httpPost.setEntity(new UrlEncodedFormEntity(nvp));
      response = httpClient.execute(httpPost);

    }
    catch (Exception e)
    {
      Log.e("RechargeLog", "Exeption while http execute of get nonce - " + e);
      e.printStackTrace();
      return null;
    }

    // A missing body leaves the defaults -1 and null, so runRequest returns -1 and sends nothing
    // further.
    if (response.getEntity() == null)
    {
      Log.d("RechargeLog", "responseEntity is null");
    }
    else
    {

      try
      {
        String ret = EntityUtils.toString(response.getEntity());
        Log.d("RechargeLog", "Response before parsing " + ret.trim());

        String parsedResponse[] = parseBreakResponse(ret.trim());
        if (parsedResponse != null)
        {
          // One value is a bare status, for example 109 for an unknown user. Two values are the
          // status followed by the nonce. Three or more values leave the defaults of -1 and null.
          if (parsedResponse.length == 1)
          {
            // A non-numeric status throws NumberFormatException, which neither catch below
            // handles. It propagates to runRequest's catch, which returns -1 because no status was
            // assigned yet.
            nonce.responseCode = Integer.parseInt(parsedResponse[0]);
            nonce.nonce = null;

          }
          else if (parsedResponse.length == 2)
          {
            nonce.responseCode = Integer.parseInt(parsedResponse[0]);
            nonce.nonce = parsedResponse[1];
          }
        }
        else
        {
          nonce.responseCode = -1;
          nonce.nonce = null;
          Log.d("RechargeLog", "Response can not be parsed properly");
        }

      }

      catch (ParseException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return nonce;

  }

  /**
   * Comma-separated counterpart of getNonceBr, used for every nonce-based type except 7. It
   * follows the same rules: null when the POST throws, and -1 with no nonce when the body is
   * missing or unparseable.
   */
  static NonceResponse getNonce(String sellerServiceUrl, String user)
  {
    Log.d("RechargeLog", "**********Inside get nonce new************");
    HttpResponse response;
    NonceResponse nonce = new NonceResponse();
    try
    {
      HttpClient httpClient = new DefaultHttpClient();
      HttpPost httpPost = new HttpPost(sellerServiceUrl);
      List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
      nvp.add(new BasicNameValuePair("user", user));

      httpPost.setEntity(new UrlEncodedFormEntity(nvp));
      response = httpClient.execute(httpPost);

    }
    catch (Exception e)
    {
      Log.e("RechargeLog", "Exeption while http execute of get nonce - " + e);
      e.printStackTrace();
      return null;
    }

    if (response.getEntity() == null)
    {
      Log.d("RechargeLog", "responseEntity is null");
    }
    else
    {

      try
      {
        String ret = EntityUtils.toString(response.getEntity());
        Log.d("RechargeLog", "Response before parsing " + ret.trim());

        String parsedResponse[] = parseCommaResponse(ret.trim());
        if (parsedResponse != null)
        {
          if (parsedResponse.length == 1)
          {
            nonce.responseCode = Integer.parseInt(parsedResponse[0]);
            nonce.nonce = null;

          }
          else if (parsedResponse.length == 2)
          {
            nonce.responseCode = Integer.parseInt(parsedResponse[0]);
            nonce.nonce = parsedResponse[1];
          }
        }
        else
        {
          nonce.responseCode = -1;
          nonce.nonce = null;
          Log.d("RechargeLog", "Response can not be parsed properly");
        }

      }

      catch (ParseException e)
      {
        e.printStackTrace();
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }

    return nonce;

  }

  /**
   * Runs one request per execute call. The String params are positional and their meaning depends
   * on rechargeType; the Integer result is the server status, or -1 for a local failure. Types
   * this code handles: 1 card, 2 online credit, 3 PIN, 4 balance transfer, 5 package, 6 parent
   * number and 7 call history.
   */
  public final class RechargeTask extends AsyncTask<String, Void, Integer>
  {
    /**
     * Holds the progress dialog from onPreExecute and is then replaced by the result dialog. The
     * click listeners dismiss whatever this field refers to at the moment of the click.
     */
    Dialog dialog;
    private String serverUrl;
    private String user;
    private String password;
    private int rechargeType;
    private ProcessingDialog progressDialog;

    /**
     * serverUrl, user and pass must all be non-null, or runRequest returns -1 without any network
     * call. pass is used only as input to computeMd5, and the resulting hash is what goes into the
     * requests.
     */
    public RechargeTask(String sellerServiceUrl, String user, String pass, int rechargeType)
    {
      this.serverUrl = sellerServiceUrl;
      this.user = user;
      password = pass;
      this.rechargeType = rechargeType;
      progressDialog = new ProcessingDialog(context, "Processing", "Please wait...", true);

    }


    /**
     * Runs on a worker thread, so only the network calls and parsing happen here. All dialogs and
     * toasts are left to onPostExecute, which receives this return value.
     */
    protected final Integer doInBackground(String... params)
    {

      return runRequest(params);
    }

    /**
     * Runs on the main thread with runRequest's code. It branches on the code, then on
     * rechargeType within each case. 0 counts as success for every type, 118 for card, package and
     * share-credit requests, and 110 shows nothing. Every other code shows a failure dialog or
     * toast. For example, a card recharge that returns 119 shows a toast and reopens voucher
     * entry.
     */
    @Override
    protected final void onPostExecute(Integer respCode)
    {
      try
      {
        // Sleeps on the calling thread, which keeps the progress dialog on screen two seconds
        // longer before it is dismissed and the result is shown.
        Thread.sleep(2000);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      // Dismisses the progress dialog and clears the field, so the result dialog built below can
      // be stored in the same field.
      if (dialog != null)
      {
        dialog.dismiss();
        dialog = null;
      }
      switch (respCode)
      {

        case 0:
          // Package purchase (type 5): renames paymentType for analytics, then builds its own
          // green dialog. Unlike showResultDialog's dialog, this one is set non-cancelable. In any
          // context other than MyProfileActivity nothing is shown.
          if (rechargeType == 5)
          {
            //Purchase successful

            if (paymentType.equalsIgnoreCase("paypal"))
            {
              paymentType = "PaypalPro";
            }
            else
            {
              paymentType = "PaypalCheckout";
            }
            // Analytics events are skipped for users flagged is_singtel_user in preferences. The
            // event key differs between production builds and all others.
            if (!PreferenceStore.getBoolean("is_singtel_user", false))
            {
              String apsalarKey;
              if (DialerService.buildType == DialerService.BuildType.PRODUCTION)
              {
                apsalarKey = "acmetalk";
              }
              else
              {
                apsalarKey = "acmetalk_dev";
              }

              // The product name sent is username, renamed payment type and package name joined by
              // underscores. For example, "user1_PaypalPro_Gold", with the category "Pack",
              // quantity 1, and price used as both unit price and revenue.
              Apsalar.event("__iap__", "ps", apsalarKey, "pk", packageId, "pn", PreferenceStore.getString("username", "") + "_" + paymentType + "_" + packageName, "pc", "Pack", "pcc", "USD", "pq", 1, "pp", price, "r", price);
              Log.d("RechargeLog", "Apsalar revenue event fired: " + apsalarKey + " " + packageId + " " + PreferenceStore.getString("username", "") + "_" + paymentType + "_" + packageName + " Credit USD " + price);
            }

            String message = "Your purchase of " + packageName + " has been successful. The pack has been applied to your account";
            if (context instanceof MyProfileActivity)
            {
              DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create((MyProfileActivity) context);
              dialogBuilder.title = "Success";
              dialogBuilder.cancelable = false;

              if (message != null)
              {
                dialogBuilder.message = message;
              }
              dialogBuilder.type = DialogProvider.DialogType.GREEN;

              dialogBuilder.listener = new View.OnClickListener()
              {

                public void onClick(View v)
                {
                  dialog.dismiss();
                }
              };

              // Kept in the dialog field so that the OK listener above can dismiss this same
              // dialog.
              dialog = dialogBuilder.build();
              if (dialog != null)
              {
                dialog.show();
              }
            }


          }
          else if (rechargeType == 6)
          {

            showResultDialog("Successful", "Parent account successfully changed", true);
          }
          else if (rechargeType == 2)
          {

            // Online credit purchase (type 2): calls IntentUtil.sendRegistration, renames
            // paymentType in the same way as for packages, fires the credit event, and then shows
            // the success dialog.
            IntentUtil.sendRegistration(context);
            if (paymentType.equalsIgnoreCase("paypal"))
            {
              paymentType = "PaypalPro";
            }
            else
            {
              paymentType = "PaypalCheckout";

            }

            if (!PreferenceStore.getBoolean("is_singtel_user", false))
            {


              String apsalarKey;
              if (DialerService.buildType == DialerService.BuildType.PRODUCTION)
              {
                apsalarKey = "acmetalk";
              }
              else
              {
                apsalarKey = "acmetalk_dev";
              }

              // Differs from the package event: the product key is packageName rather than
              // packageId, and the category is "Credit".
              Apsalar.event("__iap__", "ps", apsalarKey, "pk", packageName, "pn", PreferenceStore.getString("username", "") + "_" + paymentType + "_" + packageName, "pc", "Credit", "pcc", "USD", "pq", 1, "pp", price, "r", price);
              Log.d("RechargeLog", "Apsalar revenue event fired: " + apsalarKey + " " + packageName + " " + PreferenceStore.getString("username", "") + "_" + paymentType + "_Credit " + packageName + " Credit USD " + price);
            }
            showResultDialog("Success", "Your purchase of " + packageName + " has been successful. The credit has been applied to your account", true);

          }
          else
          {
            showResultDialog("Success", "Purchase successful", true);

          }

          // Runs for every type that returned 0, including the package path, so the purchase tabs
          // are refreshed after any of these successes when the screen is MyProfileActivity.
          if (context instanceof MyProfileActivity)
          {
            ((MyProfileActivity) context).refreshPurchaseTabs();
          }

          break;

        // Reached when the nonce step returns 110 without a nonce, or when a request returns 110
        // itself; in either case the task ends with no message.
        case 110:

          break;

        // The failure cases below follow one pattern. The title depends on the type: card
        // recharges use the card_recharge_failed string, type 5 gets a package title, type 6 a
        // parent-account title where one exists, and anything else a calling-credit title. The
        // message quotes the code, for example "Please contact support(109)".
        case 109:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription failed", "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 6)
          {
            showResultDialog("Parent Account change failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Recharge Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 114:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package subscription failed", "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 6)
          {
            showResultDialog("Parent account change failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global calling credit purchase failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 101:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Recharge Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        // Codes 123 and 130 to 133 have no label in getResponseDescription, so their log lines
        // show null, but they still get failure dialogs here.
        case 130:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 131:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(5)", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(5)", false);
          }

          break;

        case 132:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 133:
          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        // Success for card, package and share-credit requests. A balance update is sent first, and
        // any exception from it is swallowed so the dialog still appears. Other types, such as a
        // PIN recharge (3), show no message for 118.
        case 118:

          try
          {
            IntentUtil.sendBalanceUpdate(context);
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
          if (rechargeType == 1)
          {
            // Prefers the text the server sent as the reply's second value, which rechargeByCard
            // stored, over the default resource string.
            if (successMessage == null)
            {
              showResultDialog("Success", context.getString(R.string.card_recharge_successfull), true);
            }
            else
            {
              showResultDialog("Success", successMessage, true);
            }

          }
          else if (rechargeType == 5)
          {
            showResultDialog("Success", "Package subscription successful", true);
          }
          else if (rechargeType == 4)
          {
            // Share credit (4): refreshes the share tabs, fires an analytics event with sender,
            // recipient and amount, and then shows the debit confirmation.
            if (context instanceof MyProfileActivity)
            {
              ((MyProfileActivity) context).updateShareCreditTabs();
            }

            if (!PreferenceStore.getBoolean("is_singtel_user", false))
            {
              Apsalar.event(context.getString(R.string.apsalar_event_share_credit_success), "SenderMSISDN", PreferenceStore.getString("username", ""), "RecipientMSISDN", recipientMsisdn, "Credit", creditAmount);
            }

            showResultDialog("Credit sharing successful", String.format("Your attempt to share Global Calling Credit of US $%s with %s has been successful. Your account has been debited for the same.", creditAmount, recipientMsisdn), true);

            // The cast is unconditional, so a type 4 task must be started from MyProfileActivity.
            // Resetting the form on pager page 2 happens only for the two brands checked.
            MyProfileActivity activity = (MyProfileActivity) context;
            if (BrandConfig.brand == DialerService.DialerBrand.AIRTELTALK || BrandConfig.brand == DialerService.DialerBrand.SAIF2GLOBAL)
            {
              ((ShareCreditFragment) activity.pagerAdapter.getItem(2)).resetForm();
            }

          }

          break;

        case 120:
          // For a card, 120 is reported only as a toast about an already used voucher; other types
          // get a failure dialog.
          if (rechargeType == 1)
          {


            Toast.makeText(context, "This voucher is already used. Please contact customer support", Toast.LENGTH_LONG).show();
          }
          else
          {

            if (rechargeType == 4)
            {
              showResultDialog(String.format("Your attempt to share Global Calling Credit of US $%s with %s has failed.", creditAmount, recipientMsisdn), "Please contact support(" + 108 + ")", false);

            }
            else if (rechargeType == 5)
            {
              showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
            }
            else
            {
              showResultDialog("Global Calling Credit Recharge Failed", "Please contact support(" + respCode + ")", false);
            }
          }

          break;


        case 119:

          // Context must be MyProfileActivity here, since it is cast without a check before the
          // voucher dialog is rebuilt.
          if (rechargeType == 1)
          {

            Toast.makeText(context, "The voucher number is invalid. Please check the number and try again", Toast.LENGTH_LONG).show();
            MyProfileActivity activity = (MyProfileActivity) context;
            String redeemCode = MyProfileActivity.selectedRedeemCode;
            // reopen the voucher entry dialog with the previously entered code
            RedeemDialog dialog = new RedeemDialog(activity);
            // Entry is capped at 12 characters, and the dialog is wired to the activity's own
            // submit and cancel listener classes.
            dialog.maxLength = 12;
            dialog.text = redeemCode;
            dialog.positiveListener = new MyProfileActivity.RedeemSubmitListener(activity, dialog);
            dialog.negativeListener = new MyProfileActivity.RedeemCancelListener(activity, dialog);
            dialog.show();
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Recharge Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 103:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 125:
          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 105:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        // 121 and 122 each show a short toast whatever the type, and no dialog.
        case 121:

          Toast.makeText(context, "Number of Recharge count not within valid range", Toast.LENGTH_SHORT).show();

          break;

        case 122:

          Toast.makeText(context, "Recharge History found", Toast.LENGTH_SHORT).show();

          break;

        case 124:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 108:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Recharge Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        case 123:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Package Subscription Failed", "Please contact support(" + respCode + ")", false);
          }
          else
          {
            showResultDialog("Global Calling Credit Purchase Failed", "Please contact support(" + respCode + ")", false);
          }

          break;

        // Covers -1 (a local, network or parse failure) and any code not listed. Share credit (4)
        // and package (5) get their own texts, which do not quote the code.
        default:

          if (rechargeType == 1)
          {

            showResultDialog(context.getString(R.string.card_recharge_failed), "Please contact support(" + respCode + ")", false);
          }
          else if (rechargeType == 4)
          {
            showResultDialog("Sharing credit failed", String.format("Your attempt to share Global Calling Credit of US $%s with %s has failed. Please try again later.", creditAmount, recipientMsisdn), false);
          }
          else if (rechargeType == 5)
          {
            showResultDialog("Error", "Package subscription failed", false);
          }
          else
          {
            showResultDialog("Error", "Global calling credit recharge failed", false);
          }

          break;

      }

    }

    /**
     * Shows the progress dialog on the main thread before doInBackground starts. Context must be
     * an Activity or the cast throws. The null check keeps a dialog already held from being
     * replaced.
     */
    @Override
    protected final void onPreExecute()
    {
      if (dialog == null)
      {
        dialog = DialogFactory.showProgressDialog((Activity) context);
      }
    }

    /**
     * Builds a green (success) or error dialog through DialogProvider, but only when context is
     * MyProfileActivity or SettingsActivity; from any other context the result is dropped
     * silently. The dialog is kept in the dialog field so its OK button can dismiss it. A null
     * message leaves the builder's own default in place.
     */
    private void showResultDialog(final String title, final String message, final boolean isSuccessful)
    {

      if (context instanceof MyProfileActivity)
      {

        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create((MyProfileActivity) context);
        dialogBuilder.title = title;
        if (message != null)
        {
          dialogBuilder.message = message;
        }
        if (isSuccessful)
        {
          dialogBuilder.type = DialogProvider.DialogType.GREEN;
        }
        else
        {
          dialogBuilder.type = DialogProvider.DialogType.ERROR;
        }
        dialogBuilder.listener = new View.OnClickListener()
        {

          public void onClick(View v)
          {

            dialog.dismiss();

          }
        };
        dialog = dialogBuilder.build();
        if (dialog != null)
        {
          dialog.show();
        }


      }


      // Same construction as above, for the settings screen.
      if (context instanceof SettingsActivity)
      {
        DialogProvider.DialogBuilder dialogBuilder = DialogProvider.create((SettingsActivity) context);
        dialogBuilder.title = title;
        if (message != null)
        {
          dialogBuilder.message = message;
        }
        if (isSuccessful)
        {
          dialogBuilder.type = DialogProvider.DialogType.GREEN;
        }
        else
        {
          dialogBuilder.type = DialogProvider.DialogType.ERROR;
        }
        dialogBuilder.listener = new View.OnClickListener()
        {

          public void onClick(View v)
          {

            dialog.dismiss();

          }
        };
        dialog = dialogBuilder.build();
        if (dialog != null)
        {
          dialog.show();
        }
      }
    }

    /**
     * Chooses and performs the request on the worker thread and returns its status code. Any
     * exception is caught here and the current ret is returned. That is -1 if the exception came
     * before a status was set; otherwise it is the last code assigned, for example the nonce
     * step's status when params are too short.
     */
    private Integer runRequest(String... params)
    {
      int ret = -1;
      try
      {
        // A missing URL, user or password short-circuits to -1, which onPostExecute reports
        // through its default branch.
        if (serverUrl == null || user == null || password == null)
        {

          ret = -1;
        }
        else
        {

          // online credit (2) and package (5) purchases need no nonce; all other types do
          if (rechargeType == 2)
          {

            // Params for type 2, in order: amount, transaction reference, currency, payment type.
            // Fewer than four throws, and the task returns -1.
            String amount = params[0];
            String ref = params[1];
            String currency = params[2];
            String type = params[3];
            Log.d("RechargeLog", "Requesting with payment type: " + type);
            ret = rechargeOnline(user, amount, ref, type, currency);

            Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));

          }
          else if (rechargeType == 5)
          {

            String amount = params[0];
            String ref = params[1];
            String currency = params[2];
            String type = params[3];
            // Type 5 takes the same first four params, plus the package id as the fifth.
            String pckID = params[4];
            Log.d("RechargeLog", "Requesting with payment type: " + type);
            ret = purchasePackageOnline(user, amount, ref, type, currency, pckID);

            Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));

          }
          else
          {
            NonceResponse res;
            // Call history (7) expects a "<br/>"-separated nonce reply; every other nonce-based
            // type expects commas.
            if (rechargeType == 7)
            {
              res = getNonceBr(serverUrl, user);
            }
            else
            {
              res = getNonce(serverUrl, user);
            }

            if (res != null)
            {
              Log.d("RechargeLog", "Status Code :" + res.responseCode + " " + "Nonce :" + res.nonce);
              // When no nonce came back, this status is the task result as is; for example, 109
              // for an unknown user is then reported by onPostExecute.
              ret = res.responseCode;

              Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));
              // A type other than 1, 3, 4, 6 or 7 that does receive a nonce sends nothing further
              // and returns the nonce step's status.
              if (res.nonce != null)
              {
                // The hash goes in the "password" field of the follow-up request, together with
                // the nonce it was computed from.
                String md5Code = computeMd5(res.nonce, user, password);

                // Type 6 is checked on its own. It then also falls into the else branch below,
                // where it matches none of 3, 4 or 7, so its result is kept.
                if (rechargeType == 6)
                {

                  ret = changeParentNumber(params[0], md5Code, res.nonce);
                  Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));
                }
                if (rechargeType == 1)
                {
                  // Type 1 params: card number, then card serial. The serial may be null, and
                  // rechargeByCard then leaves it out of the request.
                  ret = rechargeByCard(params[0], params[1], md5Code, res.nonce);
                  Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));
                }
                else
                {
                  if (rechargeType == 3)
                  {
                    // Type 3 params: PIN number, then PIN password.
                    ret = rechargeByPin(params[0], params[1], md5Code, res.nonce);
                    Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));
                  }
                  else if (rechargeType == 4)
                  {
                    Log.i("TransferLog", "payment type balance transfer");
                    // Type 4 params: the recipient's PIN, then the amount to transfer.
                    ret = rechargeByBalanceTransfer(params[0], params[1], md5Code, res.nonce);
                    Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));
                  }
                  else if (rechargeType == 7)
                  {
                    Log.d("RechargeLog", "payment type outgoing call history");
                    // Type 7 params: start and end times, passed to the server unchanged.
                    ret = requestOutgoingCallHistory(params[0], params[1], md5Code, res.nonce);
                    Log.d("RechargeLog", "Response code : " + ret + " " + "Description : " + getResponseDescription(ret));
                  }
                }
              }
            }
            else
            {
              // getNonce and getNonceBr return null only when the POST threw, so this branch
              // covers network failure.
              ret = -1;
            }
          }
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }

      return ret;
    }

    /**
     * Posts user, nonce and hash with type "recharge" and paymentType "1", adding cardSerial only
     * when it is non-null. The first reply value is the status, and a second one is saved in
     * successMessage for the 118 dialog. Returns -1 when the POST fails, no body comes back, the
     * reply does not parse, or the status is not a number.
     */
    private int rechargeByCard(String cardNo, String cardSerial, String md5Code, String nonce)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside rechargeRequestByCardHttpPost*******");

      try
      {

        Log.d("RechargeLog", "Provided Card serial " + cardSerial + " " + "card no " + cardNo);
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
        nvp.add(new BasicNameValuePair("user", user));
        nvp.add(new BasicNameValuePair("nonce", nonce));
        nvp.add(new BasicNameValuePair("password", md5Code));
        nvp.add(new BasicNameValuePair("type", "recharge"));
        nvp.add(new BasicNameValuePair("paymentType", "1"));
        if (cardSerial != null)
        {
          nvp.add(new BasicNameValuePair("cardSerial", cardSerial));
        }
        nvp.add(new BasicNameValuePair("cardNo", cardNo));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);
      }

      catch (Exception e)
      {
        Log.e("RechargeLog", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
      }

      // response stays null when execute threw above, so a failed POST and an empty reply both
      // take this branch and return -1.
      if (response == null || response.getEntity() == null)
      {
        Log.d("RechargeLog", "responseEntity is null");
      }
      else
      {
        try
        {
          String ret = EntityUtils.toString(response.getEntity());
          Log.d("RechargeLog", "Response before parsing " + ret.trim());
          String parsedResponse[] = parseRechargeResponse(ret.trim());
          if (parsedResponse != null)
          {
            // A non-numeric status lands in the generic catch below and leaves -1. Index 0 always
            // exists here, because a non-null parse has at least one value.
            responseCode = Integer.parseInt(parsedResponse[0]);
            if (parsedResponse.length > 1)
            {
              successMessage = parsedResponse[1].trim();
              Log.d("RechargeLog", "RechargeByCardSuccessfulMessage: " + successMessage);
            }

          }
          else
          {
            responseCode = -1;
          }
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }

      return responseCode;
    }

    /**
     * Posts user, nonce, hash and the new phone number, with no type field. It returns the first
     * comma-separated reply value as the status, or -1 on any failure.
     */
    private int changeParentNumber(String phone, String md5Code, String nonce)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside changeParentNumberByHttpPost*******");

      try
      {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
        nvp.add(new BasicNameValuePair("user", user));
        nvp.add(new BasicNameValuePair("nonce", nonce));
        nvp.add(new BasicNameValuePair("password", md5Code));
        nvp.add(new BasicNameValuePair("phone", phone));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);
      }

      catch (Exception e)
      {
        Log.e("RechargeLog", "Exeption during httpExecute of rechargeRequestByCardHttpPost -" + e);
      }

      if (response == null || response.getEntity() == null)
      {
        Log.d("RechargeLog", "responseEntity is null");
      }
      else
      {
        try
        {
          String ret = EntityUtils.toString(response.getEntity());
          Log.d("RechargeLog", "Response before parsing " + ret.trim());
          String parsedResponse[] = parseCommaResponse(ret.trim());
          if (parsedResponse != null)
          {
            responseCode = Integer.parseInt(parsedResponse[0]);

          }
          else
          {
            responseCode = -1;
          }
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      return responseCode;

    }

    /**
     * Same flow as the card request, with type "recharge", paymentType "3", and the PIN number and
     * password. Only the first comma-separated reply value is used.
     */
    private int rechargeByPin(String pinNo, String pinPassword, String md5Code, String nonce)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside rechargeRequestByPinHttpPost*******");

      try
      {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
        nvp.add(new BasicNameValuePair("user", user));
        nvp.add(new BasicNameValuePair("nonce", nonce));
        nvp.add(new BasicNameValuePair("password", md5Code));
        nvp.add(new BasicNameValuePair("type", "recharge"));
        nvp.add(new BasicNameValuePair("paymentType", "3"));
        nvp.add(new BasicNameValuePair("pinNo", pinNo));
        nvp.add(new BasicNameValuePair("pinPassword", pinPassword));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);
      }

      catch (Exception e)
      {
        Log.e("RechargeLog", "Exeption during httpExecute of rechargeRequestByPinHttpPost -" + e);
      }

      if (response == null || response.getEntity() == null)
      {
        Log.d("RechargeLog", "responseEntity is null");
      }
      else
      {
        try
        {
          String ret = EntityUtils.toString(response.getEntity());
          Log.d("RechargeLog", "Response before parsing " + ret.trim());
          String parsedResponse[] = parseCommaResponse(ret.trim());
          if (parsedResponse != null)
          {
            responseCode = Integer.parseInt(parsedResponse[0]);

          }
          else
          {
            responseCode = -1;
          }
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      return responseCode;

    }

    /**
     * Sends type "balanceTransfer" with the recipient's PIN and the amount. The reply is handled
     * the same way as in rechargeByPin.
     */
    private int rechargeByBalanceTransfer(String pinNoToRecharge, String transferAmount, String md5Code, String nonce)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside rechargeRequestByBalanceTransferHttpPost*******");

      try
      {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
        nvp.add(new BasicNameValuePair("user", user));
        nvp.add(new BasicNameValuePair("nonce", nonce));
        nvp.add(new BasicNameValuePair("password", md5Code));
        nvp.add(new BasicNameValuePair("type", "balanceTransfer"));
        nvp.add(new BasicNameValuePair("pinNoToRecharge", pinNoToRecharge));
        nvp.add(new BasicNameValuePair("transferAmount", transferAmount));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);
      }

      catch (Exception e)
      {
        Log.e("RechargeLog", "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
      }

      if (response == null || response.getEntity() == null)
      {
        Log.d("RechargeLog", "responseEntity is null");
      }
      else
      {
        try
        {
          String ret = EntityUtils.toString(response.getEntity());
          Log.d("RechargeLog", "Response before parsing " + ret.trim());
          String parsedResponse[] = parseCommaResponse(ret.trim());
          if (parsedResponse != null)
          {
            responseCode = Integer.parseInt(parsedResponse[0]);

          }
          else
          {
            responseCode = -1;
          }
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      return responseCode;

    }

    /**
     * Posts service_type "1" with the time range and returns only the status. Any other values in
     * the reply are not kept by this method.
     */
    private int requestOutgoingCallHistory(String fromTime, String toTime, String md5Code, String nonce)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside OutGoing Call History request*******");

      try
      {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
        Log.d("RechargeLog", "*serveruri " + serverUrl);


        Log.d("RechargeLog", "*user " + user);
        Log.d("RechargeLog", "*nonce " + nonce);
        Log.d("RechargeLog", "*password <hidden>");
        Log.d("RechargeLog", "*service_type 1");
        Log.d("RechargeLog", "*from_time " + fromTime);
        Log.d("RechargeLog", "*to_time " + toTime);
        nvp.add(new BasicNameValuePair("user", user));
        nvp.add(new BasicNameValuePair("nonce", nonce));
        nvp.add(new BasicNameValuePair("password", md5Code));
        nvp.add(new BasicNameValuePair("service_type", "1"));
        nvp.add(new BasicNameValuePair("from_time", fromTime));
        nvp.add(new BasicNameValuePair("to_time", toTime));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);
      }

      catch (Exception e)
      {
        Log.e("RechargeLog", "Exeption during httpExecute of rechargeRequestByBalanceTransferHttpPost -" + e);
      }

      if (response == null || response.getEntity() == null)
      {
        Log.d("RechargeLog", "responseEntity is null");
      }
      else
      {
        try
        {
          String ret = EntityUtils.toString(response.getEntity());
          Log.d("RechargeLog", "Response before parsing " + ret.trim());
          String parsedResponse[] = parseCommaResponse(ret.trim());
          if (parsedResponse != null)
          {
            responseCode = Integer.parseInt(parsedResponse[0]);

          }
          else
          {
            responseCode = -1;
          }
        }
        catch (ParseException e)
        {
          e.printStackTrace();
        }
        catch (IOException e)
        {
          e.printStackTrace();
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      return responseCode;
    }

    /**
     * Reports an online payment without a nonce or hash: it posts customer id, payment type,
     * transaction reference, amount and currency. A "<br/>" reply of exactly two parts counts as 0
     * only when the first part is "0", for example "0<br/>OK"; any other two-part reply stays -1.
     * All other replies go through the comma parser, so "responseCode=118,msg=x" gives 118.
     */
    private int rechargeOnline(String uName, String sellingPrice, String transactionID, String paymentType, String currency)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside rechargeRequestForPaypal*******");
      try
      {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);
        nvp.add(new BasicNameValuePair("CustomerID", uName));
        nvp.add(new BasicNameValuePair("paymentType", paymentType));
        nvp.add(new BasicNameValuePair("Transaction_Ref", transactionID));
        nvp.add(new BasicNameValuePair("Amount", sellingPrice));
        nvp.add(new BasicNameValuePair("Currency", currency));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);

        if (response.getEntity() == null)
        {
          Log.d("RechargeLog", "responseEntity is null");
        }
        else
        {
          try
          {
            String ret = EntityUtils.toString(response.getEntity());
            Log.d("RechargeLog", "Response before parsing " + ret.trim());
            String parsedResponsePaypal[] = ret.trim().split("<br/>");
            if (parsedResponsePaypal.length == 2)
            {
              // The bare first part is compared, not a key=value pair, so a reply such as
              // "responseCode=0<br/>msg=x" does not match and returns -1.
              if (parsedResponsePaypal[0].equals("0"))
              {
                responseCode = 0;
              }
            }
            else
            {
              String parsedResponse[] = parseCommaResponse(ret.trim());
              if (parsedResponse != null)
              {
                responseCode = Integer.parseInt(parsedResponse[0]);
              }
            }
          }
          catch (ParseException e)
          {
            e.printStackTrace();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        // This outer catch covers the POST itself; a failure there returns -1.
        Log.e("RechargeLog", "Exeption during rechargeRequestForOnlinePayments -" + e);
      }

      return responseCode;

    }

    /**
     * Same as rechargeOnline, with packageID added to the form. The reply rules are identical,
     * including the two-part "<br/>" check for "0".
     */
    private int purchasePackageOnline(String uName, String sellingPrice, String transactionID, String paymentType, String currency, String packageID)
    {
      int responseCode = -1;
      HttpResponse response = null;
      Log.d("RechargeLog", "*******Inside rechargeRequestForPaypal*******");
      try
      {
        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(serverUrl);
        List<BasicNameValuePair> nvp = new ArrayList<BasicNameValuePair>(1);

        Log.d("RechargeLog", "Package purchase request: User: " + uName + " " + "PaymentType: " + paymentType + " " + "Transaction_ref" + transactionID + " " + "Amount" + sellingPrice + " " + "Currency " + currency + " " + "PackageID" + packageID);
        nvp.add(new BasicNameValuePair("CustomerID", uName));
        nvp.add(new BasicNameValuePair("paymentType", paymentType));
        nvp.add(new BasicNameValuePair("Transaction_Ref", transactionID));
        nvp.add(new BasicNameValuePair("Amount", sellingPrice));
        nvp.add(new BasicNameValuePair("Currency", currency));
        nvp.add(new BasicNameValuePair("packageID", packageID));
        httpPost.setEntity(new UrlEncodedFormEntity(nvp));
        response = httpClient.execute(httpPost);

        if (response.getEntity() == null)
        {
          Log.d("RechargeLog", "responseEntity is null");
        }
        else
        {
          try
          {
            String ret = EntityUtils.toString(response.getEntity());
            Log.d("RechargeLog", "Response before parsing " + ret.trim());
            String parsedResponsePaypal[] = ret.trim().split("<br/>");
            if (parsedResponsePaypal.length == 2)
            {
              if (parsedResponsePaypal[0].equals("0"))
              {
                responseCode = 0;
              }
            }
            else
            {
              String parsedResponse[] = parseCommaResponse(ret.trim());
              if (parsedResponse != null)
              {
                responseCode = Integer.parseInt(parsedResponse[0]);
              }
            }
          }
          catch (ParseException e)
          {
            e.printStackTrace();
          }
          catch (IOException e)
          {
            e.printStackTrace();
          }
          catch (Exception e)
          {
            e.printStackTrace();
          }
        }
      }
      catch (Exception e)
      {
        Log.e("RechargeLog", "Exeption during rechargeRequestForOnlinePayments -" + e);
      }

      return responseCode;

    }


  }
}
