package com.elvalio.itelmobiledialer.video.encoding;

/**
 * The H.264 decoder configuration: the sequence and picture parameter sets the peer sent.
 */
public final class H264ParameterSets {
   public final NalUnit sps;
   public final NalUnit pps;

   public H264ParameterSets(NalUnit sps, NalUnit pps) {
      this.sps = sps;
      this.pps = pps;
   }
}
