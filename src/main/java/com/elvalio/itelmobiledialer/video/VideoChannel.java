package com.elvalio.itelmobiledialer.video;

import android.media.MediaFormat;

import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;

/**
 * The RTP video of the current call. SIPProvider opens the local port it offers in the SDP of a
 * video call (m=video) and sets the peer's address, port and codec from the peer's SDP; the video
 * screens receive on the socket and send the camera to the peer once the call runs.
 */
public final class VideoChannel {
   public static final String H264 = "H264";
   public static final String H263 = "H263";
   public static final String H263_PLUS = "H263-1998";

   public static volatile String codec = H264;
   public static volatile int payloadType = 96;
   public static volatile InetSocketAddress remoteAddress = null;

   private static DatagramSocket socket = null;

   /**
    * Binds the local video port, once per call, and returns it.
    */
   public static synchronized int open() {
      if (socket == null || socket.isClosed()) {
         try {
            socket = new DatagramSocket();
         } catch (SocketException e) {
            throw new IllegalStateException("no video port", e);
         }
      }
      return socket.getLocalPort();
   }

   /** The MediaCodec type of a codec name: H.263 for both H.263 forms, H.264 for any other. */
   public static String mimeType(String codec) {
      return H263.equals(codec) || H263_PLUS.equals(codec) ? MediaFormat.MIMETYPE_VIDEO_H263 : MediaFormat.MIMETYPE_VIDEO_AVC;
   }

   public static synchronized DatagramSocket getSocket() {
      open();
      return socket;
   }

   /**
    * The peer's video as its SDP gives it: address, port and the codec of the rtpmap (H264,
    * H263 or H263-1998) with its payload type.
    */
   public static synchronized void setRemote(String host, int port, String codecName, int type) {
      remoteAddress = new InetSocketAddress(host, port);
      codec = codecName;
      payloadType = type;
   }

   /**
    * The video lines of this side's SDP (offer or answer): the local port and the codecs the
    * receivers read.
    */
   public static String sdpLines() {
      return "m=video " + open() + " RTP/AVP 96 34 98\r\na=rtpmap:96 H264/90000\r\na=rtpmap:34 H263/90000\r\n"
            + "a=rtpmap:98 H263-1998/90000\r\na=sendrecv\r\n";
   }

   /**
    * Takes the peer's video from its SDP: the connection address, the m=video port and its first
    * codec. An SDP without video leaves the channel as it is.
    */
   public static void readSdp(String body) {
      String host = null;
      String videoHost = null;
      int port = 0;
      int type = -1;
      String name = null;
      boolean inVideo = false;
      for (String line : body.split("\r?\n")) {
         if (line.startsWith("m=")) {
            inVideo = line.startsWith("m=video ");
            if (inVideo) {
               String[] parts = line.substring(8).trim().split(" ");
               port = Integer.parseInt(parts[0]);
               type = parts.length > 2 ? Integer.parseInt(parts[2]) : 96;
            }
         } else if (line.startsWith("c=IN IP4 ")) {
            if (inVideo) {
               videoHost = line.substring(9).trim();
            } else if (port == 0) {
               host = line.substring(9).trim();
            }
         } else if (inVideo && name == null && line.startsWith("a=rtpmap:" + type + " ")) {
            name = line.substring(line.indexOf(' ') + 1).split("/")[0].trim().toUpperCase();
         }
      }
      if (port == 0 || (host == null && videoHost == null)) {
         return;
      }
      if (name == null) {
         name = type == 34 ? H263 : H264;
      } else if (name.startsWith("H263-")) {
         name = H263_PLUS;
      }
      setRemote(videoHost != null ? videoHost : host, port, name, type);
   }

   /**
    * Ends the video of the call: the port is freed and the peer forgotten.
    */
   public static synchronized void close() {
      if (socket != null) {
         socket.close();
         socket = null;
      }
      remoteAddress = null;
   }
}
