package com.elvalio.itelmobiledialer.video.player;

import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Takes the frames the video receivers reassemble. Frames wait in a bounded queue, oldest dropped
 * first, until the decoder takes them. isPlaying is static because the receivers test it before
 * they start the player.
 */
public final class VideoPlayer {
   public static boolean isPlaying = false;

   private final LinkedBlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>(60);
   private H264ParameterSets parameterSets;

   public void addFrame(VideoFrame frame) {
      while (!frames.offer(frame)) {
         frames.poll();
      }
   }

   public void setParameterSets(H264ParameterSets parameterSets) {
      this.parameterSets = parameterSets;
   }

   public void start() {
      isPlaying = true;
   }

   public void stop() {
      isPlaying = false;
      frames.clear();
      parameterSets = null;
   }
}
