/*
 * Plain mutable record of a subscriber's number, name, lookup key, image hash, presence and
 * favourite state; its only logic is the field defaults, such as status 1, priority 100 and rank
 * 1.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class Subscriber {
   public String number;
   public String name;
   public String lookupKey;
   public int id;
   public String imageHash;
   public String presenceNote;
   public short presenceState = 0;
   public short status = 1;
   public short priority = 100;
   public long lastOnlineTime;
   public int rank = 1;
   public boolean favourite;
}
