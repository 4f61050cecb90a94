/*
 * Streams a call's RTP audio over a given UDP socket to one fixed peer address. start() spawns two
 * daemon threads. One records 20 ms frames, u-law encodes them and sends them paced to the clock.
 * The other receives packets, decodes payload-0 ones and plays them. Both run until stop() clears
 * the shared running flag or the socket closes. The sender thread and sendDtmf share the
 * synchronized sendPacket, which keeps sequence numbers unique across them.
 */
package com.elvalio.itelmobiledialer.media;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.util.Log;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Random;

/**
 * The RTP audio of a call: G.711 u-law (payload 0), 20 ms frames at 8 kHz, from the microphone
 * to the peer and from the peer to the speaker. Where no audio device can be opened, silence is
 * sent and what arrives is dropped, so RTP flows either way. While {@code muted} the microphone
 * is not sent (silence goes instead), and so while the call is held. DTMF goes as RFC 2833 events (payload 101).
 */
public final class VoiceEngine {
   /**
    * Samples per frame: 20 ms at 8000 Hz, and also the frame's byte length once u-law encoded, at
    * one byte per sample.
    */
   private static final int FRAME = 160;

   public volatile boolean muted = false;
   /** The client of the call; while it holds the call, no audio is sent. */
   public SIPProvider owner = null;

   private final DatagramSocket socket;
   private final InetSocketAddress remote;
   private volatile boolean running = false;
   /**
    * Random per engine, so each call's stream carries its own source id.
    */
   private final int ssrc = new Random().nextInt();
   /**
    * Starts below 0x7fff; sendPacket increments it before use and wraps it at 16 bits.
    */
   private int sequence = new Random().nextInt(0x7fff);
   /**
    * Media clock in samples, advanced by FRAME per frame under this object's lock.
    */
   private long timestamp = 0;
   private Thread sender;
   private Thread receiver;

   public VoiceEngine(DatagramSocket socket, InetSocketAddress remote) {
      this.socket = socket;
      this.remote = remote;
   }

   public void start() {
      running = true;
      sender = new Thread(new Runnable() {
         @Override
         public void run() {
            sendLoop();
         }
      }, "VoiceEngine-send");
      receiver = new Thread(new Runnable() {
         @Override
         public void run() {
            receiveLoop();
         }
      }, "VoiceEngine-receive");
      sender.setDaemon(true);
      receiver.setDaemon(true);
      sender.start();
      receiver.start();
   }

   /**
    * Only clears the flag: the sender leaves within one 20 ms tick and the receiver within its 200
    * ms receive timeout; the socket stays open.
    */
   public void stop() {
      running = false;
   }

   /** Sends a DTMF tone: 0-9, 10 for '*', 11 for '#'. */
   public void sendDtmf(int digit) {
      byte[] event = new byte[4];
      event[0] = (byte) digit;
      event[1] = 10;
      long start;
      // All four packets carry the timestamp of the event's start and do not advance the media
      // clock.
      synchronized (this) {
         start = timestamp;
      }
      for (int i = 0; i < 4; i++) {
         boolean last = i == 3;
         // The duration grows by one frame per packet: 160, 320, 480, then 640 samples.
         int duration = FRAME * (i + 1);
         // The end bit (0x80) is set on the fourth packet only, beside volume 10.
         event[1] = (byte) (last ? 0x80 | 10 : 10);
         event[2] = (byte) (duration >> 8);
         event[3] = (byte) duration;
         sendPacket(101, i == 0, start, event, event.length);
      }
   }

   /**
    * Builds a 12-byte header with no CSRC list or extension; the timestamp is written as its low
    * 32 bits.
    */
   private synchronized void sendPacket(int payloadType, boolean marker, long ts, byte[] payload, int length) {
      byte[] packet = new byte[12 + length];
      packet[0] = (byte) 0x80;
      packet[1] = (byte) ((marker ? 0x80 : 0) | payloadType);
      sequence = (sequence + 1) & 0xffff;
      packet[2] = (byte) (sequence >> 8);
      packet[3] = (byte) sequence;
      packet[4] = (byte) (ts >> 24);
      packet[5] = (byte) (ts >> 16);
      packet[6] = (byte) (ts >> 8);
      packet[7] = (byte) ts;
      packet[8] = (byte) (ssrc >> 24);
      packet[9] = (byte) (ssrc >> 16);
      packet[10] = (byte) (ssrc >> 8);
      packet[11] = (byte) ssrc;
      System.arraycopy(payload, 0, packet, 12, length);
      try {
         socket.send(new DatagramPacket(packet, packet.length, remote));
         SIPProvider.sentPacketCount++;
      } catch (Exception e) {
         Log.w("VoiceEngine", "RTP not sent: " + e);
      }
   }

   private void sendLoop() {
      AudioRecord record = null;
      try {
         // The floor of FRAME*4 (640 bytes) holds two frames of 16-bit samples. It also wins over
         // a negative error result.
         int size = Math.max(AudioRecord.getMinBufferSize(8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 4);
         record = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, 8000, AudioFormat.CHANNEL_IN_MONO,
               AudioFormat.ENCODING_PCM_16BIT, size);
         // If the recorder fails to initialise or throws, record stays null and the loop sends
         // silence.
         if (record.getState() != AudioRecord.STATE_INITIALIZED) {
            record.release();
            record = null;
         } else {
            record.startRecording();
         }
      } catch (Throwable e) {
         record = null;
      }
      short[] pcm = new short[FRAME];
      byte[] ulaw = new byte[FRAME];
      long next = System.currentTimeMillis();
      while (running && !socket.isClosed()) {
         int read = 0;
         if (record != null) {
            try {
               // read may be short or a negative error code; the samples past it encode as
               // silence.
               read = record.read(pcm, 0, FRAME);
            } catch (Throwable e) {
               read = 0;
            }
         }
         for (int i = 0; i < FRAME; i++) {
            // Zero encodes to 0xFF, so muted frames are all 0xFF.
            ulaw[i] = linearToUlaw(muted || i >= read ? 0 : pcm[i]);
         }
         long ts;
         // The clock advances even while the call is held, so it still matches elapsed time when
         // sending resumes.
         synchronized (this) {
            ts = timestamp;
            timestamp += FRAME;
         }
         if (owner == null || !owner.onHold) {
            sendPacket(0, false, ts, ulaw, FRAME);
         }
         // next moves 20 ms per frame from a fixed start, so a slow pass skips its sleep instead
         // of delaying every later frame.
         next += 20;
         long wait = next - System.currentTimeMillis();
         if (wait > 0) {
            try {
               Thread.sleep(wait);
            } catch (InterruptedException e) {
               break;
            }
         }
      }
      if (record != null) {
         try {
            record.stop();
            record.release();
         } catch (Throwable e) {
            // already gone
         }
      }
   }

   private void receiveLoop() {
      AudioTrack track = null;
      try {
         int size = Math.max(AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT), FRAME * 8);
         track = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO,
               AudioFormat.ENCODING_PCM_16BIT, size, AudioTrack.MODE_STREAM);
         track.play();
      } catch (Throwable e) {
         track = null;
      }
      byte[] buffer = new byte[2048];
      short[] pcm = new short[2048];
      try {
         // receive() returns at least every 200 ms, so the loop notices running being cleared even
         // when the line is silent.
         socket.setSoTimeout(200);
      } catch (Exception e) {
         // the socket is closed: the loop ends at once
      }
      while (running && !socket.isClosed()) {
         try {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            // Drops packets shorter than a header and those whose top two bits are not version 2.
            if (packet.getLength() < 12 || (buffer[0] & 0xc0) != 0x80) {
               continue;
            }
            SIPProvider.receivedPacketCount++;
            // Masks off the marker bit and plays payload type 0 only. Other payloads, DTMF
            // included, are counted but not played.
            if ((buffer[1] & 0x7f) == 0 && track != null) {
               // At most 2036 samples, since the buffer holds 2048 bytes.
               int samples = packet.getLength() - 12;
               for (int i = 0; i < samples; i++) {
                  pcm[i] = ulawToLinear(buffer[12 + i]);
               }
               try {
                  track.write(pcm, 0, samples);
               } catch (Throwable e) {
                  track = null;
               }
            }
         } catch (SocketTimeoutException e) {
            // nothing arrived
         } catch (Exception e) {
            break;
         }
      }
      if (track != null) {
         try {
            track.stop();
            track.release();
         } catch (Throwable e) {
            // already gone
         }
      }
   }

   /**
    * Takes sign and magnitude, clips, adds the bias 0x84, finds the segment from the highest set
    * bit, keeps four mantissa bits, then inverts the result. For example, 1000 becomes 1132; bit
    * 0x400 gives exponent 3, mantissa (1132>>6)&15 is 1, and the result is ~0x31, which is 0xCE.
    */
   static byte linearToUlaw(int sample) {
      // An arithmetic shift of a negative int keeps bit 7 set, while 32767 shifts only to 127.
      int sign = (sample >> 8) & 0x80;
      if (sign != 0) {
         sample = -sample;
      }
      // Clipping keeps the biased value within 15 bits: 32635+132=32767.
      if (sample > 32635) {
         sample = 32635;
      }
      sample += 0x84;
      int exponent = 7;
      for (int mask = 0x4000; (sample & mask) == 0 && exponent > 0; mask >>= 1) {
         exponent--;
      }
      int mantissa = (sample >> (exponent + 3)) & 0x0f;
      return (byte) ~(sign | (exponent << 4) | mantissa);
   }

   /**
    * For example, 0xCE gives u=0x31, exponent 3 and mantissa 1. That yields ((8+132)<<3)-132=988,
    * close to the 1000 that encoded to it.
    */
   static short ulawToLinear(byte value) {
      int u = ~value & 0xff;
      int sign = u & 0x80;
      int exponent = (u >> 4) & 0x07;
      int mantissa = u & 0x0f;
      int sample = (((mantissa << 3) + 0x84) << exponent) - 0x84;
      return (short) (sign != 0 ? -sample : sample);
   }
}
