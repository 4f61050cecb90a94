/*
 * Parcelable triple of a time, an int duration and a call type, used to pass one timed call entry
 * between Android components. Both directions use the order long, int, int.
 */
package com.elvalio.itelmobiledialer.databaseentry;

import android.os.Parcel;
import android.os.Parcelable;

public class TimeEntry implements Parcelable {
   public long time;
   public int duration;
   public int callType;
   /**
    * Reads fields in exactly the order writeToParcel writes them, and the reads must stay aligned
    * with those writes to rebuild the entry.
    */
   public static final Creator<TimeEntry> CREATOR = new Creator<TimeEntry>() {
      @Override
      public final TimeEntry createFromParcel(Parcel parcel) {
         TimeEntry entry = new TimeEntry();
         entry.time = parcel.readLong();
         entry.duration = parcel.readInt();
         entry.callType = parcel.readInt();
         return entry;
      }

      @Override
      public final TimeEntry[] newArray(int size) {
         return new TimeEntry[size];
      }
   };

   @Override
   public int describeContents() {
      return 0;
   }

   @Override
   public void writeToParcel(Parcel parcel, int flags) {
      parcel.writeLong(this.time);
      parcel.writeInt(this.duration);
      parcel.writeInt(this.callType);
   }
}
