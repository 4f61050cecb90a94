package com.elvalio.itelmobiledialer.service;

import android.app.IntentService;
import android.content.Intent;

import com.elvalio.itelmobiledialer.util.ContactInfoUtil;
import com.elvalio.itelmobiledialer.util.IntentUtil;

/**
 * Refreshes the data that several screens share after the contacts or the subscribers changed.
 * With the extra "RELOAD_COMMON_DATA" = true the contact map is built again from the phone book;
 * in every case the screens' loaders are told that their data changed.
 */
public class CommonDataLoaderService extends IntentService {

   public CommonDataLoaderService() {
      super("CommonDataLoaderService");
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent != null && intent.getBooleanExtra("RELOAD_COMMON_DATA", false)) {
         DialerService.contactCache = ContactInfoUtil.loadContactMap(this);
         synchronized (DialerService.contactLock) {
            DialerService.contactLock.notifyAll();
         }
      }
      IntentUtil.notifyAsyncTaskLoaderDataChanged(this);
   }
}
