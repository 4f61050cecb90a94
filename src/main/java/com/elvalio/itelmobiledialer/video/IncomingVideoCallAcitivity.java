package com.elvalio.itelmobiledialer.video;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.util.ContactInfoUtil;

/**
 * The screen of a ringing video call. DialerService starts it with extras "from_dialer"
 * ("incoming"), "number" and "codec_type"; the incoming-call notification starts it with
 * "app.intent.incoming_call" = "accept" or "dismiss". Accept and reject go to DialerService as
 * "from_call" requests; once the call runs (the first duration broadcast) the camera and the peer's
 * video start. OutgoingVideoCallerAcitivity is the same screen for a call this user placed.
 */
public class IncomingVideoCallAcitivity extends Activity {
   private String number = "";
   private String codecType;
   private boolean videoStarted = false;
   private VideoSession session;
   private TextView nameText;
   private TextView statusText;
   private TextView durationText;
   private SurfaceView remoteVideo;
   private FrameLayout localPreview;
   private View incomingControls;
   private View inCallControls;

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
            if (!videoStarted) {
               videoStarted = true;
               startVideo();
            }
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(incoming() ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.activity_video_call);
      nameText = (TextView) findViewById(R.id.video_name);
      statusText = (TextView) findViewById(R.id.video_status);
      durationText = (TextView) findViewById(R.id.video_duration);
      remoteVideo = (SurfaceView) findViewById(R.id.remote_video);
      localPreview = (FrameLayout) findViewById(R.id.local_preview);
      incomingControls = findViewById(R.id.video_incoming_controls);
      inCallControls = findViewById(R.id.video_incall_controls);
      incomingControls.setVisibility(incoming() ? View.VISIBLE : View.GONE);
      inCallControls.setVisibility(incoming() ? View.GONE : View.VISIBLE);

      bindToggle(R.id.video_speaker, "speaker");
      bindToggle(R.id.video_mute, "mute");
      findViewById(R.id.video_accept).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            acceptCall();
         }
      });
      findViewById(R.id.video_reject).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            endCall();
         }
      });
      findViewById(R.id.video_end).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            endCall();
         }
      });
      LocalBroadcastManager.getInstance(this).registerReceiver(dialerReceiver,
            new IntentFilter("com.elvalio.dialer.broadcastfromdialer"));
      showCall(getIntent());
   }

   /** False on the screen of a call this user placed, which has no ringing state to return to. */
   protected boolean incoming() {
      return true;
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
      if (incoming()) {
         setIntent(intent);
         showCall(intent);
      }
   }

   private void showCall(Intent intent) {
      if (intent.hasExtra("number")) {
         number = intent.getStringExtra("number");
      }
      if (intent.hasExtra("codec_type")) {
         codecType = intent.getStringExtra("codec_type");
      }
      String name = ContactInfoUtil.getDisplayName(this, number);
      nameText.setText(name != null ? name : number);
      statusText.setText(incoming() ? R.string.incoming_video_call : R.string.call_progressing);
      String action = intent.getStringExtra("app.intent.incoming_call");
      if ("accept".equals(action)) {
         acceptCall();
      } else if ("dismiss".equals(action)) {
         endCall();
      }
   }

   private void acceptCall() {
      sendCommand("accept");
      incomingControls.setVisibility(View.GONE);
      inCallControls.setVisibility(View.VISIBLE);
   }

   private void endCall() {
      sendCommand("reject");
      finish();
   }

   /**
    * Camera frames to the peer as RTP, the peer's frames (codec codecType) into remoteVideo.
    */
   private void startVideo() {
      session = new VideoSession(this, remoteVideo, localPreview, codecType);
   }

   private void bindToggle(int id, final String command) {
      ((ToggleButton) findViewById(id)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
         @Override
         public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            sendCommand((isChecked ? "start_" : "stop_") + command);
         }
      });
   }

   private void sendCommand(String command) {
      Intent intent = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
      intent.putExtra("from_call", command);
      LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager.getInstance(this).unregisterReceiver(dialerReceiver);
      if (session != null) {
         session.stop();
      }
      super.onDestroy();
   }
}
