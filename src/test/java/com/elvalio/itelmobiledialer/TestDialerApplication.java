package com.elvalio.itelmobiledialer;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;

import standin.HttpApiServer;

/**
 * The application every test runs (robolectric.properties): starts the stand-in servers on 127.0.0.1 once, points
 * the program's settings at them and grants the start-up permissions before the program's own set-up runs.
 */
public class TestDialerApplication extends DialerApplication {

   @Override
   public void onCreate() {
      // the singletons outlive each test's application: a service left running by one test would hear the next
      DataHelper.instance = null;
      try {
         java.lang.reflect.Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
         broadcasts.setAccessible(true);
         broadcasts.set(null, null);
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException(e);
      }
      getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).edit()
            .putString("base_url", HttpApiServer.start())
            .putString("ipinfo_url", HttpApiServer.start() + "/json")
            .putString("switch_address", "127.0.0.1:" + standin.SipSwitch.start().getPort())
            .commit();
      shadowOf(this).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      super.onCreate();
   }
}
