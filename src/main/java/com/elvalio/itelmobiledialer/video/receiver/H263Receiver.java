/*
 * Reassembles frames from packets whose payload starts at byte 16 and hands them to the
 * VideoPlayer, starting it if it is not playing. Bit 0x04 of byte 12 marks a packet that opens a
 * frame. If the marker is also set, that packet is the whole frame. Otherwise fragments wait in a
 * FrameFragmentBuffer until a marked packet ends the frame and the buffer is assembled.
 */
package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H263Receiver extends VideoPacketReceiver {

    private VideoFrame playerFrame = null;
    private FrameFragment pendingFragment = null;

    private int bufferSize = 400;
    private FrameFragmentBuffer fragmentBuffer = null;

    public H263Receiver(VideoPlayer player) {
        this.player = player;
        fragmentBuffer = new FrameFragmentBuffer(bufferSize);
    }

    @Override
    protected final void processPacket(byte[] data) {
        fragmentBuffer.lastTimestamp = this.timestamp;
        // payload starts after a 16-byte header
        if (this.packetLength < 16) {
            return;
        }

        int numModifiers = (data[12] & 0x04) >> 2;

        if (numModifiers == 1) {
            if (!hasMarker()) {
                // Without the marker, this opening packet is only the first fragment, so nothing
                // is played until a later marked packet arrives.
                pendingFragment = new FrameFragment(data, 16, this.packetLength - 16);
                pendingFragment.isFirst = true;
                fragmentBuffer.add(pendingFragment, this.sequenceNumber);
                return;
            }
            playerFrame = new VideoFrame(data, 16, this.packetLength - 16, 2);
            playerFrame.presentationTime = 0;
        } else {

            pendingFragment = new FrameFragment(data, 16, this.packetLength - 16);
            if (!hasMarker()) {
                fragmentBuffer.add(pendingFragment, this.sequenceNumber);
                return;
            }
            pendingFragment.isLast = true;
            fragmentBuffer.add(pendingFragment, this.sequenceNumber);
            playerFrame = new VideoFrame(fragmentBuffer.assemble(), 2);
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
