package com.elvalio.itelmobiledialer.video;

import android.content.Intent;
import android.os.Bundle;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.CallScreenActivity;

/**
 * The screen of a ringing video call. DialerService starts it with extras "from_dialer"
 * ("incoming"), "number" and "codec_type"; the incoming-call notification starts it with
 * "app.intent.incoming_call" = "accept" or "dismiss". Accept and reject go to DialerService as
 * "from_call" requests; once the call runs (the first duration broadcast) the camera and the peer's
 * video start. OutgoingVideoCallerAcitivity is the same screen for a call this user placed.
 */
public class IncomingVideoCallAcitivity extends CallScreenActivity {
   private String codecType;
   private boolean videoStarted = false;
   private VideoSession session;
   private SurfaceView remoteVideo;
   private FrameLayout localPreview;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      getWindow().addFlags(incoming() ? WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            : WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      setContentView(R.layout.activity_video_call);
      nameText = findViewById(R.id.video_name);
      statusText = findViewById(R.id.video_status);
      durationText = findViewById(R.id.video_duration);
      remoteVideo = findViewById(R.id.remote_video);
      localPreview = findViewById(R.id.local_preview);
      incomingControls = findViewById(R.id.video_incoming_controls);
      inCallControls = findViewById(R.id.video_incall_controls);
      incomingControls.setVisibility(incoming() ? View.VISIBLE : View.GONE);
      inCallControls.setVisibility(incoming() ? View.GONE : View.VISIBLE);

      bindToggle(R.id.video_speaker, "speaker");
      bindToggle(R.id.video_mute, "mute");
      listen(R.id.video_accept, R.id.video_reject, R.id.video_end);
   }

   /** False on the screen of a call this user placed, which has no ringing state to return to. */
   protected boolean incoming() {
      return true;
   }

   /** The screen of a call this user placed ignores new intents. */
   @Override
   protected void onNewIntent(Intent intent) {
      if (incoming()) {
         super.onNewIntent(intent);
      }
   }

   @Override
   protected void showDetails(Intent intent, String name) {
      if (intent.hasExtra("codec_type")) {
         codecType = intent.getStringExtra("codec_type");
      }
      statusText.setText(incoming() ? R.string.incoming_video_call : R.string.call_progressing);
   }

   /** The first duration broadcast: the call runs. */
   @Override
   protected void durationShown() {
      if (!videoStarted) {
         videoStarted = true;
         startVideo();
      }
   }

   /**
    * Camera frames to the peer as RTP, the peer's frames (codec codecType) into remoteVideo.
    */
   private void startVideo() {
      session = new VideoSession(this, remoteVideo, localPreview, codecType);
   }

   @Override
   protected void onDestroy() {
      if (session != null) {
         session.stop();
      }
      super.onDestroy();
   }
}
