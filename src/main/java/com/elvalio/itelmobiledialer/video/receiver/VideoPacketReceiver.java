package com.elvalio.itelmobiledialer.video.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

/**
 * RTP receive loop shared by the H.264, H.263 and H.263+ receivers. It reads the 12-byte RTP
 * header of each datagram (marker bit, sequence number, timestamp) and hands the whole packet to
 * processPacket, which finds the payload after the header itself.
 */
public abstract class VideoPacketReceiver implements Runnable {
   private static final String TAG = "VideoPacketReceiver";

   protected VideoPlayer player;
   protected long timestamp;
   protected int sequenceNumber;
   /**
    * Length of the datagram, RTP header included.
    */
   protected int packetLength;
   private boolean marker;

   private DatagramSocket socket;
   private volatile boolean running = false;

   protected abstract void processPacket(byte[] buffer);

   /**
    * Parses the RTP header of one datagram and passes it on. Datagrams shorter than the header are
    * dropped.
    */
   public final synchronized void handlePacket(byte[] buffer, int length) {
      if (length < 12) {
         return;
      }
      packetLength = length;
      marker = (buffer[1] & 0x80) != 0;
      sequenceNumber = ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
      timestamp = ((long) (buffer[4] & 0xFF) << 24) | ((buffer[5] & 0xFF) << 16) | ((buffer[6] & 0xFF) << 8)
            | (buffer[7] & 0xFF);
      processPacket(buffer);
   }

   /**
    * True when the RTP marker bit is set, i.e. this packet ends a frame.
    */
   protected boolean hasMarker() {
      return marker;
   }

   protected void startPlayer() {
      player.start();
   }

   /**
    * Receives from the socket on a thread of its own until stop() is called.
    */
   public void start(DatagramSocket socket) {
      this.socket = socket;
      running = true;
      new Thread(this, TAG).start();
   }

   public void stop() {
      running = false;
      if (socket != null) {
         socket.close();
      }
   }

   @Override
   public void run() {
      byte[] buffer = new byte[65536];
      DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
      while (running) {
         try {
            packet.setLength(buffer.length);
            socket.receive(packet);
            handlePacket(buffer, packet.getLength());
         } catch (IOException e) {
            if (running) {
               Log.e(TAG, "receive failed", e);
            }
            running = false;
         } catch (RuntimeException e) {
            // a malformed packet is dropped, the loop goes on
            Log.e(TAG, "bad packet", e);
         }
      }
   }
}
