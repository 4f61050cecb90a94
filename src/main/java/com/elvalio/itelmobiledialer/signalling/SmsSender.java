package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.Subscriber;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * Sends an SMS through the SIP switch (not through the phone's SMS service). Each SMS is built in
 * its own request, so tasks started together for several recipients do not share a buffer;
 * {@code pending} is only cleared by DialerService before each task.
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
         // the SMS is kept with the chats (type 4), sending (100) until the switch answers
         Subscriber entry = new Subscriber();
         entry.name = to.toString();
         entry.lookupKey = text.toString();
         entry.presenceState = 4;
         entry.presenceNote = callId.toString();
         entry.priority = 100;
         entry.status = 0;
         entry.lastOnlineTime = System.currentTimeMillis();
         DataHelper.getInstance(provider.service).insertMessage(entry);
         provider.sendSms(to, text, callId);
      }
   }
}
