/*
 * Collects an op code together with username, password and an optional phone number, stores them,
 * and moves on to the dashboard. onCreate prefills the fields from stored values. onOk validates
 * the input, then saves the username through PreferenceStore, the password through
 * CountryCodeProvider, and the op code and phone into the shared "MobileDialer" preferences. It
 * then broadcasts a restart request and opens the dashboard on a cleared task. The service binding
 * lasts from onCreate to onDestroy, and SessionTracker is notified on each resume and pause.
 */
package com.elvalio.itelmobiledialer.signup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.helper.CountryCodeProvider;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.dialer.DashboardActivity;
import com.elvalio.itelmobiledialer.service.ServiceHelper;
import com.elvalio.itelmobiledialer.util.SessionTracker;

public class OpenOPCodeActivity extends Activity {

    private EditText usernameField;
    private EditText passwordField;
    private EditText phoneField;
    private EditText opCodeField;
    private SharedPreferences preferences;
    private ServiceHelper serviceHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_opcode);

        preferences = getApplicationContext().getSharedPreferences("MobileDialer", Context.MODE_PRIVATE);

        serviceHelper = new ServiceHelper(this).bind();

        usernameField = findViewById(R.id.username);
        passwordField = findViewById(R.id.password);
        phoneField = findViewById(R.id.phone);
        opCodeField = findViewById(R.id.opcode);

        // Prefilling lets a returning user edit the stored credentials; the op code field always
        // starts empty.
        usernameField.setText(PreferenceStore.getString("username", ""));
        passwordField.setText(CountryCodeProvider.getPassword());
        phoneField.setText(PreferenceStore.getString("phone", ""));
    }

    @Override
    protected void onResume() {
        super.onResume();

        SessionTracker.activityResumed();
    }

    @Override
    protected void onPause() {
        super.onPause();

        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The username field's window token identifies this activity's window, so the keyboard
        // closes whichever field had focus.
        inputMethodManager.hideSoftInputFromWindow(usernameField.getWindowToken(), 0);

        // Pairs with the activityResumed call in onResume.
        SessionTracker.activityPaused();
    }

    @Override
    protected void onDestroy() {
        serviceHelper.unbind();
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void onOk(View view) {
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();
        String phone = phoneField.getText().toString();
        String opCode = opCodeField.getText().toString();
        // Phone is optional; if any of the other three fields is empty, a toast is shown and
        // nothing is stored.
        if (username.length() != 0 && password.length() != 0 && opCode.length() != 0) {
            PreferenceStore.putString("username", username);
            CountryCodeProvider.setPassword(password);
            // An empty phone falls back to the username. commit() writes synchronously, so the op
            // code that OnboardingActivity.signup checks is saved before the restart broadcast
            // goes out.
            preferences.edit().putString("op_code", opCode).putString("phone", phone.length() != 0 ? phone : username).commit();
            sendRestartBroadcast();

            Intent intent = new Intent(OpenOPCodeActivity.this, DashboardActivity.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                // CLEAR_TASK removes onboarding and this screen from the task, so back from the
                // dashboard cannot return here.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            }
            startActivity(intent);
            finish();
        } else {
            Toast.makeText(OpenOPCodeActivity.this, "Please enter OPCode, Username and password and continue", Toast.LENGTH_LONG).show();
        }
    }

    public void onCancel(View view) {
        finish();
    }

    /**
     * A local broadcast reaches only receivers registered inside this app for this action string.
     * The extra carries an empty value, so its key alone marks the restart request.
     */
    private synchronized void sendRestartBroadcast() {
        Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
        intent.putExtra("restart_sip_provider", "");
        LocalBroadcastManager.getInstance(OpenOPCodeActivity.this).sendBroadcast(intent);
    }
}
