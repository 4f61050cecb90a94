package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A row of the messages table as DataHelper.getMessageByCallerId reads it.
 */
public class MessageRecord {
   public String messageContent;
   public String number;
   public String callerId;
}
