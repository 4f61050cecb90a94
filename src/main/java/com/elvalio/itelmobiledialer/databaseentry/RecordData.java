/*
 * Plain mutable holder for one call record's type, duration, rate, label, timestamps and flags,
 * with no behaviour of its own.
 */
package com.elvalio.itelmobiledialer.databaseentry;

public final class RecordData {
   public boolean deletable = false;
   public short callType = 0;
   public long duration = 0L;
   public long timestamp;
   public double rate;
   public String label;
   public boolean enabled;
   public long date = 0L;
}
