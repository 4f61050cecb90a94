package com.elvalio.itelmobiledialer.databaseentry;

/**
 * A file message row: the fields map onto the messages columns filepath, date, number, groupid,
 * messagetype, messagecontent, notification, callerid and deliverystatus.
 */
public final class FileMessage {
   public String filePath;
   public long time;
   public String number;
   public String groupId;
   public int messageType;
   public String content;
   public int readFlag;
   public String callId;
   public int deliveryStatus;
}
