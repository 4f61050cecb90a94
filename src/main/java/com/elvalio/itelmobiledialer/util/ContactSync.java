package com.elvalio.itelmobiledialer.util;

import com.elvalio.itelmobiledialer.service.DialerService;

/**
 * State of the contact push to the switch: syncing while one runs, pending while one is still
 * owed.
 */
public final class ContactSync {
   public volatile boolean syncing = false;
   public volatile boolean pending = false;

   /**
    * The service is not kept; the parameter stays for the callers that pass it.
    */
   public ContactSync(DialerService service) {
   }
}
