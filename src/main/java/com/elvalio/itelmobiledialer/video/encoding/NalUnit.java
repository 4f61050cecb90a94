package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One H.264 NAL unit as it came out of an RTP payload, header byte first and without a start code.
 */
public final class NalUnit {
   private final byte[] data;

   /**
    * Copies the slice, because the receivers reuse their packet buffer for the next datagram.
    */
   public NalUnit(byte[] buffer, int offset, int length) {
      data = new byte[Math.max(length, 0)];
      System.arraycopy(buffer, offset, data, 0, data.length);
   }

   public NalUnit(byte[] data) {
      this.data = data;
   }

   /**
    * The nal_unit_type of the header byte (1 slice, 5 IDR slice, 7 SPS, 8 PPS, 24 STAP-A, 28 FU-A).
    * An empty unit reads as type 0, which the receiver ignores.
    */
   public int getType() {
      if (data.length == 0) {
         return 0;
      }
      return data[0] & 0x1F;
   }

   public byte[] getNalUnitData() {
      return data;
   }
}
