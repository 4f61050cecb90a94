package com.elvalio.itelmobiledialer.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.permissions.PermissionsUtil;
import com.elvalio.itelmobiledialer.permissions.StartupPermissionsActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signup.OnboardingActivity;

/**
 * The launcher. Without the startup permissions it opens the permission screen, which comes back
 * here once they are granted. Otherwise it starts DialerService and goes on to the dashboard when
 * credentials are stored (a username and the account secret), or to onboarding when not.
 */
public class SplashScreenActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_splash);

      Intent intent;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && PermissionsUtil.getMissingStartupPermissions(this).length > 0) {
         intent = new Intent(this, StartupPermissionsActivity.class);
         intent.putExtra("activity_opened_from", SplashScreenActivity.class.getCanonicalName());
      } else {
         startService(new Intent(this, DialerService.class));
         if (OnboardingActivity.isSignedUp()) {
            intent = new Intent(this, DashboardActivity.class);
         } else {
            intent = new Intent(this, OnboardingActivity.class);
         }
      }
      startActivity(intent);
      finish();
   }
}
