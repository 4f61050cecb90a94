package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.elvalio.itelmobiledialer.util.ContactInfoUtil;

/**
 * What the voice-call screen (CallFrameGUIActivity) and the video-call screens share. A screen's
 * onCreate finds nameText, statusText, durationText, incomingControls and inCallControls, then
 * calls listen. The screen then shows what DialerService broadcasts on
 * "com.elvalio.dialer.broadcastfromdialer" (call_finish, display_status, display_duration), the
 * caller's name and the intent's "app.intent.incoming_call" = "accept" or "dismiss", and sends
 * accept, reject and its toggles back as "from_call" requests on the GUI action.
 */
public abstract class CallScreenActivity extends Activity {
   protected String number = "";
   protected TextView nameText;
   protected TextView statusText;
   protected TextView durationText;
   protected View incomingControls;
   protected View inCallControls;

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
            durationShown();
         } else {
            otherBroadcast(bundle);
         }
      }
   };

   /**
    * Binds the accept, reject and end buttons, starts listening to DialerService and shows the
    * call of getIntent().
    */
   protected void listen(int acceptId, int rejectId, int endId) {
      findViewById(endId).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            endCall();
         }
      });
      findViewById(rejectId).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            endCall();
         }
      });
      findViewById(acceptId).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            acceptCall();
         }
      });
      LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
            new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
      showCall(getIntent());
   }

   /** After a display_duration broadcast was shown. */
   protected void durationShown() {
   }

   /** A broadcast without call_finish, display_status or display_duration. */
   protected void otherBroadcast(Bundle bundle) {
   }

   /**
    * The screen's own part of showing intent's call, after number and nameText are set.
    *
    * @param name the contact name of number, or null
    */
   protected abstract void showDetails(Intent intent, String name);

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
      showDetails(intent, name);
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

   /** The toggle sends "start_" + command when checked, "stop_" + command when unchecked. */
   protected void bindToggle(int id, final String command) {
      ((ToggleButton) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            toggled(command, isChecked);
         }
      });
   }

   protected void toggled(String command, boolean isChecked) {
      sendCommand("from_call", (isChecked ? "start_" : "stop_") + command);
   }

   protected void sendCommand(String key, String value) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra(key, value);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
      super.onDestroy();
   }
}
