package com.elvalio.itelmobiledialer.video;

import android.content.Context;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.elvalio.itelmobiledialer.customview.CameraPreview;
import com.elvalio.itelmobiledialer.video.encoding.CameraEncoder;
import com.elvalio.itelmobiledialer.video.encoding.RtpPacketizer;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;
import com.elvalio.itelmobiledialer.video.receiver.H263PlusReceiver;
import com.elvalio.itelmobiledialer.video.receiver.H263Receiver;
import com.elvalio.itelmobiledialer.video.receiver.H264Receiver;
import com.elvalio.itelmobiledialer.video.receiver.VideoPacketReceiver;

import java.net.DatagramSocket;

/**
 * The video of a running call, as both video screens start it: the peer's RTP on the call's video
 * port goes through the receiver of the codec into a player on the remote surface, and the camera,
 * shown in the local preview, is encoded and sent to the peer.
 */
public final class VideoSession {
   public final VideoPlayer player;
   public final CameraPreview preview;
   private final VideoPacketReceiver receiver;
   private CameraEncoder encoder;

   /**
    * @param codec the codec of the call (VideoChannel names); null or an unknown name means the
    *              one the peer's SDP gave
    */
   public VideoSession(Context context, SurfaceView remoteVideo, ViewGroup localPreview, String codec) {
      if (!VideoChannel.H264.equals(codec) && !VideoChannel.H263.equals(codec) && !VideoChannel.H263_PLUS.equals(codec)) {
         codec = VideoChannel.codec;
      }
      DatagramSocket socket = VideoChannel.getSocket();
      player = new VideoPlayer(remoteVideo.getHolder(), codec);
      if (VideoChannel.H263.equals(codec)) {
         receiver = new H263Receiver(player);
      } else if (VideoChannel.H263_PLUS.equals(codec)) {
         receiver = new H263PlusReceiver(player);
      } else {
         receiver = new H264Receiver(player);
      }
      receiver.start(socket);

      preview = new CameraPreview(context, null);
      if (VideoChannel.remoteAddress != null) {
         encoder = new CameraEncoder(new RtpPacketizer(socket, VideoChannel.remoteAddress, codec,
               VideoChannel.payloadType), codec);
         preview.previewCallback = encoder;
      }
      localPreview.addView(preview, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
   }

   public void stop() {
      if (encoder != null) {
         encoder.stop();
      }
      receiver.stop();
      player.stop();
      VideoChannel.close();
   }
}
