/*
 * Screens outgoing calls using the dialled number carried by the outgoing-call broadcast. The
 * check runs only for a user with a stored username, a stored password and dialer integration
 * turned on. It strips the number to digits, rewrites 00, 011 and 0 prefixes, and lets calls that
 * then start with the user's country code go through. Other numbers that start with "+" or "00",
 * or that libphonenumber accepts as valid, are cancelled; DialerService is started and
 * InternationalCallInterceptDialog opens with the digits. The static
 * DialerService.interceptOutgoingCalls flag makes interception alternate with pass-through.
 */
package com.elvalio.itelmobiledialer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.dialogues.InternationalCallInterceptDialog;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.PhoneNumberFormatter;

public class InternationalCallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            String number;
            final SharedPreferences sharedPreferences = context.getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

            String username = PreferenceStore.getString("username", "");
            String password = CountryCodeProvider.getPassword();
            // All three are required: a stored username, a stored password and the
            // "integratewithdialer" setting. Otherwise the call goes through untouched.
            boolean isRegistered = username.length() != 0 && password.length() != 0 && sharedPreferences.getBoolean("integratewithdialer", false);
            if (isRegistered) {
                String outgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
                String prefix = PhoneNumberFormatter.extractCountryCode(outgoingNumber);
                // When no country code is stored, falls back to the code PhoneNumberFormatter
                // derives from the username.
                String user_country_code = sharedPreferences.getString("user_country_code", PhoneNumberFormatter.countryCodeOf(username));
                number = outgoingNumber.replaceAll("\\D", "");
                Log.i("MobileDialer", "Number to call: " + number);
                // Example with user_country_code "971": "050 123 4567" becomes "0501234567" and
                // then "971501234567", which starts with 971 and passes untouched. "00 44 20 1234"
                // becomes "44201234" and goes on to the international check.
                if (number.startsWith("00")) {
                    Log.i("MobileDialer", "Number to call starts with: 00");
                    number = number.substring(2);
                } else if (number.startsWith("011")) {
                    Log.i("MobileDialer", "Number to call starts with: 011");
                    number = number.substring(3);
                } else if (number.startsWith("0")) {
                    Log.i("MobileDialer", "Number to call starts with: 0 appending country code: " + sharedPreferences.getString("user_country_code", ""));
                    number = sharedPreferences.getString("user_country_code", "") + number.substring(1);
                }

                if (number.startsWith(user_country_code)) {
                    //If number begins with country code, proceed as usual. No need to intercept call.
                } else if (outgoingNumber.startsWith("+") || outgoingNumber.startsWith("00") || isInternationalNumber(outgoingNumber.replaceAll("\\D", ""), prefix)) {
                    // interceptOutgoingCalls is cleared while an offer stands. The call the user
                    // hands on to the phone then passes through and sets it again.
                    if (DialerService.interceptOutgoingCalls) {
                        // Only a leading 00 is dropped here; "+" and other non-digits are removed
                        // when the extra is filled, so the dialog gets bare digits.
                        if (outgoingNumber.startsWith("00")) {
                            outgoingNumber = outgoingNumber.substring(2);
                        }

                        // A null result in this ordered broadcast stops the phone from placing the
                        // call.
                        setResultData(null);
                        Intent serviceIntent = new Intent(context, DialerService.class);
                        context.startService(serviceIntent);
                        Intent interceptDialogIntent = new Intent(context, InternationalCallInterceptDialog.class);
                        interceptDialogIntent.putExtra("number", outgoingNumber.replaceAll("\\D", ""));
                        interceptDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(interceptDialogIntent);
                        DialerService.interceptOutgoingCalls = false;
                    } else {
                        DialerService.interceptOutgoingCalls = true;
                    }
                }
            }
        } catch (Exception e) {
            // An exception above, such as a missing number extra, is only printed. If it happens
            // before setResultData, the call goes ahead as dialled.
            e.printStackTrace();
        }

    }

    /**
     * A "+" is prepended so the digits are read as starting with a country calling code, and
     * countryCode, reduced to digits, picks the default region. A countryCode without digits fails
     * parseInt and an unparsable number fails parse; both return false. Example: "442012345678"
     * becomes "+442012345678", is parsed under country code 44, and isValidNumber gives the
     * result.
     */
    private static boolean isInternationalNumber(String phone, String countryCode) {
        PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
        Phonenumber.PhoneNumber number = null;
        try {
            if(!phone.startsWith("+")){
                phone = "+" + phone;
            }
            number = phoneUtil.parse(phone, phoneUtil.getRegionCodeForCountryCode(Integer.parseInt(countryCode.replaceAll("\\D", ""))));
        } catch (Exception e) {
            System.err.println("NumberParseException was thrown: " + e.toString());
            return false;
        }
        return phoneUtil.isValidNumber(number);
    }
}
