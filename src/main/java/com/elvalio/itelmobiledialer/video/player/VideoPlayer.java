/*
 * Frames reach the player through addFrame from a receiver thread, and a single decoder thread
 * started by start() takes them from the queue into a MediaCodec chosen by the call's codec. For
 * H.264, setParameterSets must be called before start(), because decode() reads the SPS and PPS
 * once, when it configures the decoder. stop() clears the flag, interrupts the thread, and drops
 * the queued frames and parameter sets. The decoder thread itself stops and releases the codec.
 */
package com.elvalio.itelmobiledialer.video.player;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.video.VideoChannel;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Plays the frames the video receivers reassemble: a decoder of the call's codec draws them on the
 * remote video surface. Frames wait in a bounded queue, oldest dropped first, until the decoder
 * takes them. isPlaying is static because the receivers test it before they start the player.
 */
public final class VideoPlayer {
   private static final String TAG = "VideoPlayer";
   public static volatile boolean isPlaying = false;

   /**
    * Holds at most 60 frames. The offer in addFrame fails when the queue is full instead of
    * blocking the receiver thread.
    */
   private final LinkedBlockingQueue<VideoFrame> frames = new LinkedBlockingQueue<>(60);
   private final SurfaceHolder holder;
   private final String codec;
   private H264ParameterSets parameterSets;
   private Thread decoderThread;

   /**
    * @param codec the call's codec, one of the VideoChannel names
    */
   public VideoPlayer(SurfaceHolder holder, String codec) {
      this.holder = holder;
      this.codec = codec;
   }

   public void addFrame(VideoFrame frame) {
      // When the queue is full, poll removes the head (the oldest frame) and the offer is retried.
      // It loops because the decoder thread or another caller may change the queue between the two
      // calls.
      while (!frames.offer(frame)) {
         frames.poll();
      }
   }

   public void setParameterSets(H264ParameterSets parameterSets) {
      this.parameterSets = parameterSets;
   }

   public synchronized void start() {
      isPlaying = true;
      // A repeated start() only sets the flag again, so at most one decoder thread runs per
      // player.
      if (decoderThread == null) {
         decoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
               decode();
            }
         }, TAG);
         decoderThread.start();
      }
   }

   public synchronized void stop() {
      isPlaying = false;
      if (decoderThread != null) {
         decoderThread.interrupt();
         decoderThread = null;
      }
      frames.clear();
      parameterSets = null;
   }

   private void decode() {
      String mime = VideoChannel.mimeType(codec);
      boolean h264 = MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime);
      MediaCodec decoder = null;
      try {
         MediaFormat format = MediaFormat.createVideoFormat(mime, 352, 288);
         if (h264 && parameterSets != null) {
            // Each parameter set goes through VideoFrame so it gains its 00 00 00 01 start code in
            // csd-0 and csd-1.
            format.setByteBuffer("csd-0", ByteBuffer.wrap(new VideoFrame(new NalUnit[]{parameterSets.sps}).data));
            format.setByteBuffer("csd-1", ByteBuffer.wrap(new VideoFrame(new NalUnit[]{parameterSets.pps}).data));
         }
         Surface surface = holder != null ? holder.getSurface() : null;
         // Without a valid surface the decoder gets none, and output buffers are released without
         // being drawn.
         boolean render = surface != null && surface.isValid();
         decoder = MediaCodec.createDecoderByType(mime);
         decoder.configure(format, render ? surface : null, null, 0);
         decoder.start();
         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         while (isPlaying && !Thread.currentThread().isInterrupted()) {
            // The 100 ms timeout lets the loop recheck isPlaying and the interrupt even when no
            // frames arrive.
            VideoFrame frame = frames.poll(100, TimeUnit.MILLISECONDS);
            if (frame != null) {
               // The wait is up to 10000 µs. If no input buffer frees up in that time, the frame
               // is lost.
               int index = decoder.dequeueInputBuffer(10000);
               if (index >= 0) {
                  ByteBuffer input = decoder.getInputBuffer(index);
                  input.clear();
                  if (frame.data.length <= input.remaining()) {
                     input.put(frame.data);
                     // Converts RTP ticks to microseconds (ticks × 100 / 9). For example, 9000
                     // ticks give 100000 µs, or 0.1 s.
                     decoder.queueInputBuffer(index, 0, frame.data.length, frame.timestamp * 100 / 9, 0);
                  } else {
                     Log.w(TAG, "frame larger than the decoder's buffer dropped");
                     // Queuing an empty buffer hands the dequeued index back to the codec.
                     decoder.queueInputBuffer(index, 0, 0, 0, 0);
                  }
               }
            }
            int out;
            // Drains every ready output buffer. Negative status codes other than TRY_AGAIN_LATER
            // are skipped.
            while ((out = decoder.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
               if (out >= 0) {
                  decoder.releaseOutputBuffer(out, render);
               }
            }
         }
      } catch (InterruptedException e) {
         // stopped
      } catch (Exception e) {
         Log.e(TAG, "decoder failed", e);
      } finally {
         if (decoder != null) {
            try {
               decoder.stop();
            } catch (Exception e) {
               // already stopped
            }
            decoder.release();
         }
      }
   }
}
