package com.elvalio.itelmobiledialer.util;

import android.support.v7.app.AppCompatActivity;

/**
 * Base of the app's AppCompat screens. It reports each screen's visibility to SessionTracker.
 */
public class BaseActivity extends AppCompatActivity {

   @Override
   protected void onResume() {
      super.onResume();
      SessionTracker.activityResumed();
   }

   @Override
   protected void onPause() {
      super.onPause();
      SessionTracker.activityPaused();
   }
}
