package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

/**
 * One received picture, ready for the decoder. frameType: 0 H.263+, 1 H.264, 2 H.263, 4 not to be
 * played. H.264 frames hold their NAL units in byte-stream form, each behind a 00 00 00 01 start
 * code, with the SPS and PPS in front when they are given; H.263 frames hold the payload as
 * received, and H.263+ frames get back the two zero bytes of the picture start code that the
 * payload (RFC 4629, P bit) leaves out.
 */
public final class VideoFrame {
   private static final byte[] START_CODE = {0, 0, 0, 1};

   public byte[] data;
   public int frameType;
   public boolean isKeyFrame = false;
   public long presentationTime = 0;
   public long timestamp = 0;

   public VideoFrame(byte[] buffer, int offset, int length, int frameType) {
      int start = frameType == 0 ? 2 : 0;
      this.data = new byte[start + length];
      System.arraycopy(buffer, offset, this.data, start, length);
      this.frameType = frameType;
   }

   /**
    * For H.264 (type 1) data is one NAL unit without a start code.
    */
   public VideoFrame(byte[] data, int frameType) {
      this.frameType = frameType;
      if (frameType == 1) {
         this.data = join(new NalUnit[]{new NalUnit(data)});
      } else if (frameType == 0) {
         this.data = new byte[2 + data.length];
         System.arraycopy(data, 0, this.data, 2, data.length);
      } else {
         this.data = data;
      }
   }

   public VideoFrame(NalUnit[] units, NalUnit sps, NalUnit pps) {
      this.frameType = 1;
      NalUnit[] all = new NalUnit[units.length + 2];
      all[0] = sps;
      all[1] = pps;
      System.arraycopy(units, 0, all, 2, units.length);
      this.data = join(all);
   }

   public VideoFrame(NalUnit[] units) {
      this.frameType = 1;
      this.data = join(units);
   }

   public VideoFrame(NalUnit unit, NalUnit sps, NalUnit pps) {
      this(new NalUnit[]{unit}, sps, pps);
   }

   private static byte[] join(NalUnit[] units) {
      int length = 0;
      for (NalUnit unit : units) {
         length += START_CODE.length + unit.getNalUnitData().length;
      }
      byte[] out = new byte[length];
      int position = 0;
      for (NalUnit unit : units) {
         byte[] nal = unit.getNalUnitData();
         System.arraycopy(START_CODE, 0, out, position, START_CODE.length);
         position += START_CODE.length;
         System.arraycopy(nal, 0, out, position, nal.length);
         position += nal.length;
      }
      return out;
   }
}
