package com.elvalio.itelmobiledialer.video.encoding;

import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.VideoChannel;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Takes the camera's preview frames (NV21), encodes them with the call's codec and hands the
 * encoded frames to the RTP packetizer. Encoding and sending run on a thread of their own, so the
 * camera is never held up; a frame that comes while the last one is still being encoded is
 * dropped.
 */
public final class CameraEncoder implements Camera.PreviewCallback {
   private static final String TAG = "CameraEncoder";

   private final RtpPacketizer packetizer;
   private final String codec;
   private final ExecutorService worker = Executors.newSingleThreadExecutor();
   private final long startTime = System.nanoTime();
   private MediaCodec encoder;
   private volatile boolean busy = false;
   private volatile boolean stopped = false;
   private byte[] config = new byte[0];
   private byte[] output = new byte[0];

   public CameraEncoder(RtpPacketizer packetizer, String codec) {
      this.packetizer = packetizer;
      this.codec = codec;
   }

   @Override
   public void onPreviewFrame(final byte[] data, Camera camera) {
      if (stopped || busy || data == null) {
         return;
      }
      Camera.Size size = camera.getParameters().getPreviewSize();
      final int width = size.width;
      final int height = size.height;
      busy = true;
      worker.execute(new Runnable() {
         @Override
         public void run() {
            try {
               encode(data, width, height);
            } catch (Exception e) {
               Log.e(TAG, "frame not sent", e);
            } finally {
               busy = false;
            }
         }
      });
   }

   private void encode(byte[] frame, int width, int height) throws Exception {
      if (stopped) {
         return;
      }
      if (encoder == null) {
         String mime = VideoChannel.mimeType(codec);
         MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
         format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
         format.setInteger(MediaFormat.KEY_BIT_RATE, 384000);
         format.setInteger(MediaFormat.KEY_FRAME_RATE, 15);
         format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
         encoder = MediaCodec.createEncoderByType(mime);
         encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
         encoder.start();
      }
      long presentationUs = (System.nanoTime() - startTime) / 1000;
      int index = encoder.dequeueInputBuffer(10000);
      if (index >= 0) {
         ByteBuffer input = encoder.getInputBuffer(index);
         input.clear();
         int length = Math.min(frame.length, input.remaining());
         // NV21 carries V before U; the encoder takes U first (NV12)
         int chroma = width * height;
         for (int i = chroma; i + 1 < length; i += 2) {
            byte v = frame[i];
            frame[i] = frame[i + 1];
            frame[i + 1] = v;
         }
         input.put(frame, 0, length);
         encoder.queueInputBuffer(index, 0, length, presentationUs, 0);
      }
      MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
      int out;
      while ((out = encoder.dequeueOutputBuffer(info, 10000)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
         if (out < 0) {
            // the output format or buffers changed
            continue;
         }
         ByteBuffer encoded = encoder.getOutputBuffer(out);
         encoded.position(info.offset);
         encoded.limit(info.offset + info.size);
         if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
            // the H.264 parameter sets: sent again in front of each key frame
            config = new byte[info.size];
            encoded.get(config);
         } else {
            boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
            int length = info.size + (keyFrame ? config.length : 0);
            if (output.length < length) {
               output = new byte[length];
            }
            int position = 0;
            if (keyFrame) {
               System.arraycopy(config, 0, output, 0, config.length);
               position = config.length;
            }
            encoded.get(output, position, info.size);
            packetizer.sendFrame(output, length, info.presentationTimeUs * 9 / 100);
         }
         encoder.releaseOutputBuffer(out, false);
      }
   }

   public void stop() {
      stopped = true;
      worker.execute(new Runnable() {
         @Override
         public void run() {
            if (encoder != null) {
               try {
                  encoder.stop();
               } catch (Exception e) {
                  // not started
               }
               encoder.release();
               encoder = null;
            }
         }
      });
      worker.shutdown();
   }
}
