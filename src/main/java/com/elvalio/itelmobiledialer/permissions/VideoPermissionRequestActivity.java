package com.elvalio.itelmobiledialer.permissions;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.view.Window;

import com.airteltalk.R;

/**
 * Opened by DialerService when a video call needs the camera or microphone permission. It asks for
 * the missing ones and closes once all are granted; the user then starts the call again.
 */
public class VideoPermissionRequestActivity extends Activity {
   private static final int REQUEST_CODE = 1;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);
      setContentView(R.layout.activity_video_permission);
      findViewById(R.id.permission_allow).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View v) {
            requestMissing();
         }
      });
      if (savedInstanceState == null) {
         requestMissing();
      }
   }

   private void requestMissing() {
      String[] missing = PermissionsUtil.getMissingVideoPermissions(this);
      if (missing.length == 0) {
         finish();
      } else {
         ActivityCompat.requestPermissions(this, missing, REQUEST_CODE);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode == REQUEST_CODE && PermissionsUtil.getMissingVideoPermissions(this).length == 0) {
         finish();
      }
   }
}
