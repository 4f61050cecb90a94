package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;

/**
 * The voice-call screen. DialerService starts it with extras "from_dialer" ("incoming" or
 * "outgoing") and "number"; the incoming-call notification starts it with
 * "app.intent.incoming_call" = "accept" or "dismiss". It shows what DialerService broadcasts on
 * "com.elvalio.dialer.broadcastfromdialer" and sends its buttons back as "from_call" and
 * "send_dtmf" requests on the GUI action.
 */
public class CallFrameGUIActivity extends Activity {
   public static boolean callFrameVisible = false;
   /**
    * Kept across the call so DialerService.stopRingtone leaves the speaker on when the user chose
    * it.
    */
   public static boolean speakerOn = false;

   private static final String KEYS = "123456789*0#";

   private String number = "";
   private TextView nameText;
   private TextView numberText;
   private TextView statusText;
   private TextView durationText;
   private TextView rateText;
   private TextView dtmfText;
   private LinearLayout dialpad;
   private LinearLayout inCallControls;
   private LinearLayout incomingControls;

   private final BroadcastReceiver dialerReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         Bundle bundle = intent.getExtras();
         if (bundle == null) {
            return;
         }
         if (bundle.containsKey("call_finish")) {
            finish();
         } else if (bundle.containsKey("display_status")) {
            statusText.setText(bundle.getString("display_status"));
         } else if (bundle.containsKey("display_duration")) {
            durationText.setText(bundle.getString("display_duration"));
         } else if (bundle.containsKey("display_rate_during_call")) {
            rateText.setText(bundle.getString("display_rate_during_call"));
         } else if (bundle.containsKey("display_package_during_call")) {
            rateText.setText(bundle.getString("display_package_during_call"));
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      setContentView(R.layout.activity_call_frame);

      nameText = (TextView) findViewById(R.id.call_name);
      numberText = (TextView) findViewById(R.id.call_number);
      statusText = (TextView) findViewById(R.id.call_status);
      durationText = (TextView) findViewById(R.id.call_duration);
      rateText = (TextView) findViewById(R.id.call_rate);
      dtmfText = (TextView) findViewById(R.id.call_dtmf_digits);
      dialpad = (LinearLayout) findViewById(R.id.call_dialpad);
      inCallControls = (LinearLayout) findViewById(R.id.incall_controls);
      incomingControls = (LinearLayout) findViewById(R.id.incoming_controls);
      speakerOn = false;

      bindToggle(R.id.call_speaker, "speaker");
      bindToggle(R.id.call_mute, "mute");
      bindToggle(R.id.call_hold, "hold");
      bindToggle(R.id.call_bluetooth, "bluetooth");
      ((ToggleButton) findViewById(R.id.call_keypad)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            dialpad.setVisibility(isChecked ? View.VISIBLE : View.GONE);
         }
      });
      buildDialpad();

      findViewById(R.id.call_end).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            endCall();
         }
      });
      findViewById(R.id.call_reject).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            endCall();
         }
      });
      findViewById(R.id.call_accept).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            acceptCall();
         }
      });

      LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
            new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
      showCall(getIntent());
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      setIntent(intent);
      showCall(intent);
   }

   private void showCall(Intent intent) {
      if (intent.hasExtra("number")) {
         number = intent.getStringExtra("number");
      }
      String name = ContactInfoUtil.getDisplayName(this, number);
      nameText.setText(name != null ? name : number);
      numberText.setText(name != null ? number : "");
      boolean incoming = "incoming".equals(intent.getStringExtra("from_dialer"));
      if (intent.hasExtra("from_dialer")) {
         statusText.setText(incoming ? R.string.incoming_call : R.string.call_progressing);
         // The screen can open after the answer, whose status broadcast then found no receiver.
         if (!incoming && SIPProvider.callState == CallState._200_OK) {
            statusText.setText(R.string.connected);
         }
         incomingControls.setVisibility(incoming ? View.VISIBLE : View.GONE);
         inCallControls.setVisibility(incoming ? View.GONE : View.VISIBLE);
      }
      String action = intent.getStringExtra("app.intent.incoming_call");
      if ("accept".equals(action)) {
         acceptCall();
      } else if ("dismiss".equals(action)) {
         endCall();
      }
   }

   private void acceptCall() {
      sendCommand("from_call", "accept");
      incomingControls.setVisibility(View.GONE);
      inCallControls.setVisibility(View.VISIBLE);
   }

   /**
    * Rejects a ringing call or hangs up the current one.
    */
   private void endCall() {
      sendCommand("from_call", "reject");
      finish();
   }

   private void bindToggle(int id, final String command) {
      ((ToggleButton) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (command.equals("speaker")) {
               speakerOn = isChecked;
            }
            sendCommand("from_call", (isChecked ? "start_" : "stop_") + command);
         }
      });
   }

   private void buildDialpad() {
      for (int row = 0; row < 4; row++) {
         LinearLayout line = new LinearLayout(this);
         line.setOrientation(LinearLayout.HORIZONTAL);
         for (int column = 0; column < 3; column++) {
            final String key = String.valueOf(KEYS.charAt(row * 3 + column));
            Button button = new Button(this);
            button.setText(key);
            button.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  dtmfText.append(key);
                  sendCommand("send_dtmf", key);
               }
            });
            line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
         }
         dialpad.addView(line);
      }
   }

   private void sendCommand(String key, String value) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra(key, value);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   @Override
   protected void onResume() {
      super.onResume();
      callFrameVisible = true;
   }

   @Override
   protected void onPause() {
      super.onPause();
      callFrameVisible = false;
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
      super.onDestroy();
   }
}
