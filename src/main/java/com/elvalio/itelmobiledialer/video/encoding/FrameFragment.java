package com.elvalio.itelmobiledialer.video.encoding;

/**
 * One RTP payload piece of a frame that was split over several packets. FrameFragmentBuffer sums
 * data.length and copies getData(), so both must be the same array.
 */
public final class FrameFragment {
   public byte[] data;
   public boolean isFirst = false;
   public boolean isLast = false;

   /**
    * Copies the slice, because the receivers reuse their packet buffer for the next datagram.
    */
   public FrameFragment(byte[] buffer, int offset, int length) {
      data = new byte[Math.max(length, 0)];
      System.arraycopy(buffer, offset, data, 0, data.length);
   }

   public FrameFragment(byte[] data) {
      this.data = data;
   }

   public byte[] getData() {
      return data;
   }
}
