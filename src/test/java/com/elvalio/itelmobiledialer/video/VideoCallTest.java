/*
 * Robolectric tests of the video call path on both sides. device() fakes one back camera and
 * installs fake AVC and 3GPP decoders that record each buffer the app queues in decoded, so a test
 * can compare what reached the player byte for byte. The receiving tests accept a call on the
 * incoming screen, then send hand-built RTP packets over loopback to the port VideoChannel.open()
 * gives. The placing and ringing tests sign in against SipSwitch first and keep the started
 * service in service, which tearDown stops.
 */
package com.elvalio.itelmobiledialer.video;

import static com.elvalio.itelmobiledialer.TestSupport.opened;
import static com.elvalio.itelmobiledialer.TestSupport.receiveSip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.airteltalk.R;
import com.elvalio.itelmobiledialer.TestSupport;
import com.elvalio.itelmobiledialer.customview.CameraPreview;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import com.elvalio.itelmobiledialer.permissions.VideoPermissionRequestActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.IntentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import standin.SipSwitch;

/** Video calls. */
@RunWith(RobolectricTestRunner.class)
public class VideoCallTest {
   private final Application app = RuntimeEnvironment.getApplication();
   /** What the device's decoders were given, one entry per frame. */
   private final LinkedBlockingQueue<byte[]> decoded = new LinkedBlockingQueue<>();

   @Before
   public void device() {
      Camera.CameraInfo back = new Camera.CameraInfo();
      back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
      // Cleared first so that camera entries from an earlier test don't sit beside the single back
      // camera.
      ShadowCamera.clearCameraInfo();
      ShadowCamera.addCameraInfo(0, back);
      ShadowMediaCodec.clearCodecs();
      // The two sizes are the input and output buffer sizes. The processor consumes each input
      // whole, records it as one frame and copies it unchanged to the output.
      ShadowMediaCodec.CodecConfig decoder = new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> {
         byte[] frame = new byte[in.remaining()];
         in.get(frame);
         decoded.add(frame);
         out.put(frame);
      });
      ShadowMediaCodec.addDecoder("video/avc", decoder);
      ShadowMediaCodec.addDecoder("video/3gpp", decoder);
   }

   private ServiceController<DialerService> service;

   @After
   public void tearDown() {
      TestSupport.stop(service);
   }

   private static void waitFor(BooleanSupplier done) {
      TestSupport.waitFor(done, 500);
   }

   /** The service of a signed-in user, registered with the switch. */
   private void registered(String user) {
      service = TestSupport.signedIn(user, "pw" + user);
      // Both sides must agree before the test goes on: the switch has the registration and the
      // app's static SIPProvider flag is set.
      waitFor(() -> SipSwitch.isRegistered(user) && SIPProvider.registered);
   }

   private static void idle() {
      // Runs the main looper's pending tasks, so receivers, started activities and posted UI work
      // take effect before the next assertion.
      shadowOf(Looper.getMainLooper()).idle();
   }

   private void broadcastFromDialer(String key, String value) {
      LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("com.elvalio.dialer.broadcastfromdialer").putExtra(key, value));
      idle();
   }

   /** An incoming video call of the codec, accepted and running: the peer's RTP goes to the call's video port. */
   private byte[] receive(String codec, byte[]... packets) throws Exception {
      // codec_type picks which depacketizer the call uses, and number is the peer shown on the
      // screen.
      Intent ring = new Intent(app, IncomingVideoCallAcitivity.class).putExtra("from_dialer", "incoming")
            .putExtra("number", "6587654321").putExtra("codec_type", codec);
      ActivityController<IncomingVideoCallAcitivity> screen = Robolectric.buildActivity(IncomingVideoCallAcitivity.class, ring).setup();
      screen.get().findViewById(R.id.video_accept).performClick();
      // Delivered and idled before any packet is sent, so the screen has handled this duration
      // update before the first RTP arrives.
      broadcastFromDialer("display_duration", "00:01");
      try (DatagramSocket peer = new DatagramSocket()) {
         for (byte[] packet : packets)
            peer.send(new DatagramPacket(packet, packet.length, InetAddress.getLoopbackAddress(), VideoChannel.open()));
         // poll gives null after five seconds with no frame, and the caller's assertArrayEquals
         // then fails.
         return decoded.poll(5, TimeUnit.SECONDS);
      } finally {
         // Runs even when sending or polling throws, so the activity never outlives the test.
         screen.pause().stop().destroy();
      }
   }

   /**
    * Static, so the sequence numbers keep rising across all tests in the class. Only the low 16
    * bits go on the wire: 100 gives 00 64, and 256 gives 01 00.
    */
   private static int sequence = 100;

   /**
    * Builds a 12-byte RTP header. 0x80 is version 2 with no padding, extension or CSRC. Payload
    * type is 96, and the marker sets 0x80 on top of it, giving 0xE0. Every packet has timestamp 90
    * and SSRC 0. Payload ints are cast to bytes.
    */
   private static byte[] rtp(boolean marker, int... payload) {
      byte[] packet = new byte[12 + payload.length];
      packet[0] = (byte) 0x80;
      packet[1] = (byte) (marker ? 0x80 | 96 : 96);
      packet[2] = (byte) (sequence >> 8);
      packet[3] = (byte) sequence++;
      packet[7] = 90;
      for (int i = 0; i < payload.length; i++)
         packet[12 + i] = (byte) payload[i];
      return packet;
   }

   private static byte[] bytes(int... values) {
      // ByteArrayOutputStream.write(int) keeps only the low 8 bits, so 0x80 and above come out as
      // single bytes.
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      for (int v : values)
         out.write(v);
      return out.toByteArray();
   }

   @Test
   public void h264FromThePeerReachesThePlayerWithItsParameterSets() throws Exception {
      // Each NAL unit gets a 00 00 00 01 start code. The FU-A header is rebuilt from the
      // indicator's top three bits and the fragment header's type: (0x7C & 0xE0) | (0x85 & 0x1F) =
      // 0x65, an IDR slice. The end fragment (E bit, 0x45) adds 21 22 with no new start code, and
      // the marker closes the frame.
      byte[] frame = receive("H264",
            rtp(false, 0x67, 0x42, 0x00, 0x1E),                 // SPS
            rtp(false, 0x68, 0xCE, 0x38, 0x80),                 // PPS
            rtp(false, 0x7C, 0x85, 0x88, 0x84, 0x00),           // FU-A start of an IDR slice
            rtp(true, 0x7C, 0x45, 0x21, 0x22));                 // FU-A end, marker
      assertArrayEquals(bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, 0, 0, 0, 1, 0x68, 0xCE, 0x38, 0x80,
            0, 0, 0, 1, 0x65, 0x88, 0x84, 0x00, 0x21, 0x22), frame);
   }

   @Test
   public void h263FromThePeerIsReassembledIntoOnePicture() throws Exception {
      // Each packet starts with a 4-byte mode A header (first bit F is 0), which is stripped. The
      // payloads are joined, and the first already begins with the picture start code 00 00 80.
      byte[] frame = receive("H263",
            rtp(false, 0, 0, 0, 0, 0x00, 0x00, 0x80, 0x02),
            rtp(true, 0, 0, 0, 0, 0x1C, 0x3F));
      assertArrayEquals(bytes(0x00, 0x00, 0x80, 0x02, 0x1C, 0x3F), frame);
   }

   @Test
   public void h263PlusFromThePeerGetsItsStartCodeBack() throws Exception {
      // The 2-byte header 04 00 has the P bit set, so the receiver puts the left-out 00 00 back in
      // front. The second header, 00 00, has no P bit, so 1C 3F is appended as it is.
      byte[] frame = receive("H263-1998",
            rtp(false, 0x04, 0x00, 0x80, 0x02),                 // P bit: picture start, 00 00 left out
            rtp(true, 0x00, 0x00, 0x1C, 0x3F));
      assertArrayEquals(bytes(0x00, 0x00, 0x80, 0x02, 0x1C, 0x3F), frame);
   }

   /** SPS, PPS and an IDR slice, as the device's H.264 encoder gives a camera frame. */
   private static final byte[] ENCODED = bytes(0, 0, 0, 1, 0x67, 0x42, 0x00, 0x1E, 0, 0, 0, 1, 0x68, 0xCE, 0x38, 0x80,
         0, 0, 0, 1, 0x65, 0x88, 0x84, 0x21);

   @Test
   public void placedVideoCallShowsTheCameraAndSendsItsFrames() throws Exception {
      // Each camera frame is consumed whole and turned into the fixed ENCODED bytes. Whatever
      // arrives back can then be checked against a known value.
      ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 4096, (in, out) -> {
         in.position(in.limit());
         out.put(ENCODED);
      }));
      registered("6591330001");
      IntentUtil.startVideoCall(app, "4420555333");
      idle();
      ActivityController<OutgoingVideoCallerAcitivity> controller = opened(OutgoingVideoCallerAcitivity.class);
      OutgoingVideoCallerAcitivity screen = controller.get();
      ViewGroup local = screen.findViewById(R.id.local_preview);
      waitFor(() -> local.getChildCount() == 1); // the call runs: camera and RTP started
      CameraPreview preview = (CameraPreview) local.getChildAt(0);
      // A surface change of 120x160 lets the preview start the camera, which the next lines check.
      shadowOf(preview).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.OPAQUE, 120, 160);
      // camera is a private field of CameraPreview, so it is read by reflection.
      Camera camera = ReflectionHelpers.getField(preview, "camera");
      assertTrue(shadowOf(camera).isPreviewing());
      // 640 * 480 * 3 / 2 = 460800 bytes, the size of one 12-bits-per-pixel preview frame. Its
      // content is all zeros, and the fake encoder ignores it.
      shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
      // the switch echoes the call's video: the sent frame comes back through the receiver to the player
      waitFor(() -> SipSwitch.echoedVideoPackets() >= 3 && !decoded.isEmpty());
      assertArrayEquals(ENCODED, decoded.poll());
      screen.findViewById(R.id.video_end).performClick();
      // callState is static, so this waits for the hang-up to finish before the next test can
      // start a call.
      waitFor(() -> SIPProvider.callState == null);
      controller.pause().stop().destroy();
   }

   @Test
   public void incomingVideoCallRingsAndIsAccepted() throws Exception {
      registered("6591330002");
      // Port 0 gives each socket a free ephemeral port on loopback.
      try (DatagramSocket caller = new DatagramSocket(0, InetAddress.getLoopbackAddress());
           DatagramSocket media = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
         // audio and H.264 video, both to the media socket
         TestSupport.invite(caller, "6598887777", "6591330002", "video-in-1", "m=audio " + media.getLocalPort()
               + " RTP/AVP 0\r\na=rtpmap:0 PCMU/8000\r\nm=video " + media.getLocalPort() + " RTP/AVP 96\r\na=rtpmap:96 H264/90000\r\n");
         ActivityController<IncomingVideoCallAcitivity> controller = opened(IncomingVideoCallAcitivity.class);
         IncomingVideoCallAcitivity screen = controller.get();
         assertEquals("6598887777", ((TextView) screen.findViewById(R.id.video_name)).getText().toString());
         screen.findViewById(R.id.video_accept).performClick();
         assertEquals(View.VISIBLE, screen.findViewById(R.id.video_incall_controls).getVisibility());
         // The answer must be a 200 OK whose SDP carries an audio line, which shows the accept
         // went out over SIP.
         receiveSip(caller, sip -> sip.startsWith("SIP/2.0 200") && sip.contains("m=audio"));
         ViewGroup local = screen.findViewById(R.id.local_preview);
         waitFor(() -> local.getChildCount() == 1); // the call runs: camera and RTP started
         screen.findViewById(R.id.video_end).performClick();
         waitFor(() -> SIPProvider.callState == null);
         controller.pause().stop().destroy();
      }
   }

   @Test
   public void videoCallWithoutCameraPermissionOpensThePermissionScreen() {
      // Created without signing in. Only the permission check is under test here.
      service = Robolectric.buildService(DialerService.class).create();
      // With CAMERA denied, starting a video call must open the permission screen instead of a
      // call screen.
      shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
      // Clears earlier starts, so that getNextStartedActivity returns the one this call caused.
      shadowOf(app).clearNextStartedActivities();
      IntentUtil.startVideoCall(app, "6587654321");
      idle();
      Intent opened = shadowOf(app).getNextStartedActivity();
      assertEquals(VideoPermissionRequestActivity.class.getName(), opened.getComponent().getClassName());
      VideoPermissionRequestActivity screen = Robolectric.buildActivity(VideoPermissionRequestActivity.class, opened).setup().get();
      assertEquals(Manifest.permission.CAMERA, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
   }

   @Test
   public void deviceWithoutCameraSaysVideoCallsAreNotSupported() {
      // Removes the back camera that device() added, so the service sees a device with no camera.
      ShadowCamera.clearCameraInfo();
      VideoSettings.videoCallEnabled = false; // as a fresh process has it
      service = Robolectric.buildService(DialerService.class).create();
      assertTrue(ShadowToast.showedToast("Video calling not supported in this device"));
      assertFalse(VideoSettings.videoCallEnabled);
   }
}
