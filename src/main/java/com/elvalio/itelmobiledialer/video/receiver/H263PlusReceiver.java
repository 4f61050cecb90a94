/*
 * Rebuilds video frames from packets whose payload begins at byte 14 and queues them on the
 * VideoPlayer, starting playback if it is stopped. Bit 0x04 of byte 12, together with the marker
 * bit, decides whether a packet is a whole frame, a first fragment, a middle fragment or a last
 * one. Fragments gather in a FrameFragmentBuffer until a marked packet closes the frame.
 */
package com.elvalio.itelmobiledialer.video.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263PlusReceiver extends VideoPacketReceiver {

    private VideoFrame playerFrame = null;
    private FrameFragment pendingFragment = null;

    private int bufferSize = 400;
    private FrameFragmentBuffer fragmentBuffer = null;

    public H263PlusReceiver(VideoPlayer player) {
        this.player = player;
        fragmentBuffer = new FrameFragmentBuffer(bufferSize);
    }

    @Override
    protected final void processPacket(byte[] buffer) {
        Log.d("ProcessData", "H263+");
        fragmentBuffer.lastTimestamp = this.timestamp;
        // payload starts after a 14-byte header
        if (this.packetLength < 14)
            return;

        // Masking then shifting yields 0 or 1; e.g. 0x06 & 0x04 is 0x04, and shifting right by 2
        // gives 1.
        int pictureStart = (buffer[12] & 0x04) >> 2;


        if (pictureStart == 1) {
            if (!hasMarker()) {
                pendingFragment = new FrameFragment(buffer, 14, this.packetLength - 14);
                pendingFragment.isFirst = true;
                fragmentBuffer.add(pendingFragment, this.sequenceNumber);
                return;
            }
            playerFrame = new VideoFrame(buffer, 14, this.packetLength - 14, 0);
            playerFrame.presentationTime = 0;
        } else {
            pendingFragment = new FrameFragment(buffer, 14, this.packetLength - 14);
            if (!hasMarker()) {
                fragmentBuffer.add(pendingFragment, this.sequenceNumber);
                return;
            }
            pendingFragment.isLast = true;
            fragmentBuffer.add(pendingFragment, this.sequenceNumber);
            // assemble joins the stored payloads in sequence order and already resets the buffer.
            playerFrame = new VideoFrame(fragmentBuffer.assemble(), 0);
            playerFrame.presentationTime = 0;
            fragmentBuffer.reset();
        }

        if (playerFrame != null) {
            this.player.addFrame(playerFrame);
        }
        if (!VideoPlayer.isPlaying) {
            startPlayer();
        }
    }
}
