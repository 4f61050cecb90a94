package com.elvalio.itelmobiledialer.permissions;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.dialer.SplashScreenActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;

/**
 * Asks for the startup permissions. Once all are granted it goes back to whoever opened it: the
 * service (extra "activity_opened_from" = the service's class name) is started again, otherwise
 * the launcher runs again. A refusal leaves the screen up with a button to ask again.
 */
public class StartupPermissionsActivity extends BaseActivity {

   private static final int REQUEST_STARTUP_PERMISSIONS = 1;
   private String openedFrom;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_startup_permissions);
      openedFrom = getIntent().getStringExtra("activity_opened_from");
      requestMissingPermissions();
   }

   public void onAllow(View view) {
      requestMissingPermissions();
   }

   private void requestMissingPermissions() {
      String[] missing = PermissionsUtil.getMissingStartupPermissions(this);
      if (missing.length == 0) {
         proceed();
      } else {
         ActivityCompat.requestPermissions(this, missing, REQUEST_STARTUP_PERMISSIONS);
      }
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      if (requestCode != REQUEST_STARTUP_PERMISSIONS) {
         return;
      }
      if (PermissionsUtil.allGranted(grantResults)) {
         proceed();
      } else {
         ((TextView) findViewById(R.id.startup_permissions_message)).setText(R.string.startup_permissions_denied);
      }
   }

   private void proceed() {
      if (DialerService.class.getCanonicalName().equals(openedFrom)) {
         startService(new Intent(this, DialerService.class));
      } else {
         Intent intent = new Intent(this, SplashScreenActivity.class);
         intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
         startActivity(intent);
      }
      finish();
   }
}
