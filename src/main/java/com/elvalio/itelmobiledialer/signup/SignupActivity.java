package com.elvalio.itelmobiledialer.signup;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.Country;
import com.elvalio.itelmobiledialer.util.CountryCodes;
import com.elvalio.itelmobiledialer.util.CountrySelectionActivity;

import java.util.Locale;

/**
 * Sign-up with the user's own number. The number (with its calling code) is stored as the
 * username, DialerService restarts its SIP client with it and, once the switch has answered the
 * client's provisioning request ("GOT_STUN_RESPONSE" on the signup action), a "signup" request
 * goes to DialerService, which sends it through the switch. The switch answers with a PIN by
 * SMS; the PIN typed here goes to the service as "pinverification". The service's replies
 * arrive on the signup action: "requesttype" = "sms_ack" (the PIN was sent), "requesttype" =
 * "success" (the PIN is now stored as the account secret) or "failed" with a message.
 */
public class SignupActivity extends BaseActivity {

   private static final int countrySelectRequestCode = 110;

   private Country country;
   private ImageView countryFlag;
   private TextView countryName;
   private TextView dialCodeText;
   private EditText phoneInput;
   private EditText pinInput;
   private View pinRow;
   private TextView statusText;
   private boolean signupPending = false;

   private final BroadcastReceiver signupReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         String type = intent.getStringExtra("requesttype");
         if (intent.hasExtra("GOT_STUN_RESPONSE")) {
            if (signupPending) {
               signupPending = false;
               sendSignupRequest("signup");
            }
         } else if ("sms_ack".equalsIgnoreCase(type)) {
            pinRow.setVisibility(View.VISIBLE);
            statusText.setText(R.string.signup_pin_sent);
         } else if ("success".equalsIgnoreCase(type)) {
            statusText.setText(R.string.signup_done);
            Intent dashboard = new Intent(SignupActivity.this, DashboardActivity.class);
            dashboard.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(dashboard);
            finish();
         } else if (intent.hasExtra("failed")) {
            String message = intent.getStringExtra("failed");
            statusText.setText(message != null && message.length() != 0 ? message : getString(R.string.signup_failed));
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_signup);
      startService(new Intent(this, DialerService.class));

      countryFlag = findViewById(R.id.signup_country_flag);
      countryName = findViewById(R.id.signup_country_name);
      dialCodeText = findViewById(R.id.signup_dial_code);
      phoneInput = findViewById(R.id.signup_phone);
      pinInput = findViewById(R.id.signup_pin);
      pinRow = findViewById(R.id.signup_pin_row);
      statusText = findViewById(R.id.signup_status);

      findViewById(R.id.signup_country_row).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            startActivityForResult(new Intent(SignupActivity.this, CountrySelectionActivity.class), countrySelectRequestCode);
         }
      });
      setCountry(CountryCodes.byIsoCode(defaultRegion()));

      LocalBroadcastManager.getInstance(this).registerReceiver(signupReceiver,
            new IntentFilter("com.elvalio.itelmobiledialer.signupintent"));
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(signupReceiver);
      super.onDestroy();
   }

   /**
    * The SIM's country, else the network's, else the one of the device language.
    */
   private String defaultRegion() {
      TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
      if (telephonyManager != null) {
         String iso = telephonyManager.getSimCountryIso();
         if (iso == null || iso.length() == 0) {
            iso = telephonyManager.getNetworkCountryIso();
         }
         if (iso != null && iso.length() != 0) {
            return iso;
         }
      }
      return Locale.getDefault().getCountry();
   }

   private void setCountry(Country country) {
      if (country == null) {
         return;
      }
      this.country = country;
      countryFlag.setImageResource(country.flagResId);
      countryName.setText(country.countryName);
      dialCodeText.setText("+" + country.dialCode);
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if (requestCode == countrySelectRequestCode && resultCode == RESULT_OK && data != null) {
         setCountry((Country) data.getParcelableExtra("KEY_COUNTRY"));
      }
   }

   /**
    * Button handler. A country and a number are required. Leading zeros of the national number
    * are dropped, so "0812 345" in +65 becomes the username "65812345".
    */
   public void onSignup(View view) {
      String number = phoneInput.getText().toString().replaceAll("\\D", "").replaceFirst("^0+", "");
      if (country == null || number.length() == 0) {
         phoneInput.setError(getString(R.string.signup_enter_number));
         Toast.makeText(this, R.string.signup_enter_number, Toast.LENGTH_SHORT).show();
         return;
      }
      String username = country.dialCode + number;
      PreferenceStore.putString("username", username);
      PreferenceStore.putString("phone", username);
      PreferenceStore.putString("user_country_code", country.dialCode);

      signupPending = true;
      Intent restart = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      restart.putExtra("restart_sip_provider", "");
      LocalBroadcastManager.getInstance(this).sendBroadcast(restart);
      pinRow.setVisibility(View.VISIBLE);
      statusText.setText(R.string.signup_requested);
   }

   /**
    * Button handler. The PIN is required; it is kept as "TEMP_PIN" until the switch accepts it.
    */
   public void onVerifyPin(View view) {
      String pin = pinInput.getText().toString().trim();
      if (pin.length() == 0) {
         pinInput.setError(getString(R.string.signup_enter_pin));
         Toast.makeText(this, R.string.signup_enter_pin, Toast.LENGTH_SHORT).show();
         return;
      }
      PreferenceStore.putString("TEMP_PIN", pin);
      sendSignupRequest("pinverification");
      statusText.setText(R.string.signup_verifying);
   }

   private void sendSignupRequest(String type) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra("requesttype", type);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }
}
