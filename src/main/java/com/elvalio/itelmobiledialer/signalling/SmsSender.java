package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends an SMS through the SIP switch (not through the phone's SMS service). {@code pending}
 * holds the request last built, so it can be sent again.
 */
public final class SmsSender {
   final SIPProvider provider;
   public ByteArray pending = new ByteArray(1500);

   public SmsSender(SIPProvider provider) {
      this.provider = provider;
   }

   /**
    * Sends one SMS, on its own thread.
    */
   public final class SendTask extends Thread {
      final ByteArray domain;
      final ByteArray user;
      final ByteArray to;
      final ByteArray password;
      final ByteArray displayName;
      final ByteArray text;
      final ByteArray callId;

      public SendTask(ByteArray domain, ByteArray user, ByteArray to, ByteArray password, ByteArray displayName,
                      ByteArray text, ByteArray callId) {
         this.domain = domain;
         this.user = user;
         this.to = to;
         this.password = password;
         this.displayName = displayName;
         this.text = text;
         this.callId = callId;
      }

      @Override
      public void run() {
         throw new UnsupportedOperationException("Signalling: the SIP client and a stand-in switch");
      }
   }
}
