package com.elvalio.itelmobiledialer;

import android.app.Application;
import android.support.v4.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.databaseentry.ContactDataAccess;
import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.helper.MissedCallCounter;
import com.elvalio.itelmobiledialer.helper.PreferenceStore;
import com.elvalio.itelmobiledialer.helper.UnseenImsNotifier;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.testunit.TestCounters;
import com.elvalio.itelmobiledialer.util.IntentUtil;
import com.elvalio.itelmobiledialer.util.Toaster;

/**
 * The one-time set-up of the process, before any screen, service or receiver runs: the
 * preference store, the local broadcasters, the test counters, the database and resolver of
 * ContactDataAccess, and the API base URL. The base URL is the preference "base_url" when set
 * (e.g. "http://127.0.0.1:8080"), else the code's own DialerService.baseUrl.
 */
public class DialerApplication extends Application {

   @Override
   public void onCreate() {
      super.onCreate();
      PreferenceStore.init(this);
      MissedCallCounter.init(this);
      UnseenImsNotifier.init(this);
      TestCounters.initCounters();
      IntentUtil.BroadcastSender.broadcastManager = LocalBroadcastManager.getInstance(this);
      ContactDataAccess.database = DataHelper.getInstance(this).dbHelper;
      ContactDataAccess.contentResolver = getContentResolver();
      Toaster.init(this);

      // setBaseUrl takes the base without a trailing slash.
      String url = PreferenceStore.getString("base_url", DialerService.baseUrl);
      DialerService.baseUrl = url;
      DialerService.setBaseUrl(url.endsWith("/") ? url.substring(0, url.length() - 1) : url);
   }
}
