/*
 * Builds the voice-call screen on top of CallScreenActivity. onCreate first finds the views that
 * the base class and this class write to, then binds the speaker, mute, hold and bluetooth
 * toggles, the keypad toggle and a generated 4 by 3 keypad, and only then calls listen, which
 * shows the intent's call. The base hands over rate and package broadcasts through otherBroadcast
 * and call details through showDetails. Keypad presses go to the service as send_dtmf. The static
 * flags record whether the screen is in front and whether the speaker was chosen.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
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

/**
 * The voice-call screen. DialerService starts it with extras "from_dialer" ("incoming" or
 * "outgoing") and "number"; the incoming-call notification starts it with
 * "app.intent.incoming_call" = "accept" or "dismiss". It shows what DialerService broadcasts on
 * "com.elvalio.dialer.broadcastfromdialer" and sends its buttons back as "from_call" and
 * "send_dtmf" requests on the GUI action.
 */
public class CallFrameGUIActivity extends CallScreenActivity {
   /**
    * Set true in onResume and false in onPause. Being static, it can be read without a reference
    * to the screen.
    */
   public static boolean callFrameVisible = false;
   /**
    * Kept across the call so DialerService.stopRingtone leaves the speaker on when the user chose
    * it.
    */
   public static boolean speakerOn = false;

   /**
    * Keypad labels in reading order. buildDialpad picks index row * 3 + column, so row 3, column 2
    * gives index 11, which is '#'.
    */
   private static final String KEYS = "123456789*0#";

   private TextView numberText;
   private TextView rateText;
   private TextView dtmfText;
   private LinearLayout dialpad;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      // These flags let the call be seen and handled on a locked or dark device, and stop the
      // screen from sleeping during the call.
      getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
      setContentView(R.layout.activity_call_frame);

      // Several of these fields belong to the base class, whose receiver and showCall write to
      // them, so they must be set before listen runs.
      nameText = findViewById(R.id.call_name);
      numberText = findViewById(R.id.call_number);
      statusText = findViewById(R.id.call_status);
      durationText = findViewById(R.id.call_duration);
      rateText = findViewById(R.id.call_rate);
      dtmfText = findViewById(R.id.call_dtmf_digits);
      dialpad = findViewById(R.id.call_dialpad);
      inCallControls = findViewById(R.id.incall_controls);
      incomingControls = findViewById(R.id.incoming_controls);
      // Each new screen starts with speakerOn false; only the speaker toggle sets it to true.
      speakerOn = false;

      // Each toggle sends start_ or stop_ followed by its name. For example, checking mute sends
      // from_call = start_mute.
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

      // Must come last: listen shows the intent's call, which writes to the views found above and
      // may send accept or reject at once.
      listen(R.id.call_accept, R.id.call_reject, R.id.call_end);
   }

   @Override
   protected void otherBroadcast(Bundle bundle) {
      // When a bundle carries both keys, the rate is shown and the package is ignored. Either text
      // is shown as received.
      if (bundle.containsKey("display_rate_during_call")) {
         rateText.setText(bundle.getString("display_rate_during_call"));
      } else if (bundle.containsKey("display_package_during_call")) {
         rateText.setText(bundle.getString("display_package_during_call"));
      }
   }

   @Override
   protected void showDetails(Intent intent, String name) {
      // The number line holds the number only when a contact name was found; otherwise nameText
      // already shows the number and this line stays empty.
      numberText.setText(name != null ? number : "");
      boolean incoming = "incoming".equals(intent.getStringExtra("from_dialer"));
      // Without a from_dialer extra, for example on a notification accept or dismiss intent, the
      // status and both control sets keep their current state.
      if (intent.hasExtra("from_dialer")) {
         statusText.setText(incoming ? R.string.incoming_call : R.string.call_progressing);
         // The screen can open after the answer, whose status broadcast then found no receiver.
         if (!incoming && SIPProvider.callState == CallState._200_OK) {
            statusText.setText(R.string.connected);
         }
         // An incoming call shows the answer and reject buttons; an outgoing one goes straight to
         // the in-call controls.
         incomingControls.setVisibility(incoming ? View.VISIBLE : View.GONE);
         inCallControls.setVisibility(incoming ? View.GONE : View.VISIBLE);
      }
   }

   @Override
   protected void toggled(String command, boolean isChecked) {
      // speakerOn is recorded before the base class sends the start_speaker or stop_speaker
      // request.
      if (command.equals("speaker")) {
         speakerOn = isChecked;
      }
      super.toggled(command, isChecked);
   }

   private void buildDialpad() {
      // Four rows of three buttons, filled from KEYS.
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
                  // The digit is shown in the DTMF line and sent to the service. For example,
                  // pressing 5 sends send_dtmf = "5".
                  dtmfText.append(key);
                  sendCommand("send_dtmf", key);
               }
            });
            // Width 0 with weight 1 gives the three buttons of a row equal widths.
            line.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
         }
         dialpad.addView(line);
      }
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
}
