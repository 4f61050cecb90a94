package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * State of the contact push to the switch: syncing while one runs, pending while one is still
 * owed.
 */
public final class ContactSync {
   public volatile boolean syncing = false;
   public volatile boolean pending = false;
   final DialerService service;

   public ContactSync(DialerService service) {
      this.service = service;
   }
}
