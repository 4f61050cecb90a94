/*
 * Turns H.264 packets into VideoFrames for the VideoPlayer, reading the NAL unit that starts at
 * byte 12. SPS and PPS units are stored and reused across calls. Single slice units of type 1 or 5
 * collect in a NalUnitBuffer until a packet with the marker bit closes the frame. FU-A fragments
 * collect in a FrameFragmentBuffer until the first and last fragments of one timestamp are both
 * present, and then become one NAL unit. Frames reach the player only after both SPS and PPS have
 * arrived, and that is also when the player gets the parameter sets and is started.
 */
package com.elvalio.itelmobiledialer.video.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;
import com.elvalio.itelmobiledialer.video.encoding.H264ParameterSets;
import com.elvalio.itelmobiledialer.video.encoding.NalUnit;
import com.elvalio.itelmobiledialer.video.player.VideoFrame;
import com.elvalio.itelmobiledialer.video.player.VideoPlayer;

public final class H264Receiver extends VideoPacketReceiver{
    private static final String TAG = "H264VideoReceiver";
    private H264ParameterSets parameterSets = null;
    private NalUnitBuffer nalBuffer = null;
    private FrameFragmentBuffer fragmentBuffer = null;
    private FrameFragment pendingFragment = null;
    private VideoFrame playerFrame = null;
    private NalUnit sps, pps;

    private boolean keyFrameSeen = false;
    private NalUnit currentNal = null;
    private int nonKeyFrameCount = 0;
    private int lastSequence = -1;
    private boolean initialized = false;

    public H264Receiver(VideoPlayer player) {
        this.player = player;
        this.nalBuffer = new NalUnitBuffer();
        this.fragmentBuffer = new FrameFragmentBuffer(400);
        this.sps = null;
        this.pps = null;
        this.parameterSets = null;
        initialized = false;
        lastSequence = -1;
    }

    @Override
    protected final void processPacket(byte[] buffer) {

        nalBuffer.lastTimestamp = this.timestamp;
        // the NAL unit follows the 12-byte RTP header
        currentNal = new NalUnit(buffer, 12, this.packetLength - 12);
        final NalUnit nal = currentNal;

        int type = nal.getType();
        Log.d(TAG, "Received FrameType is " + type + ", seq no: " + this.sequenceNumber + " timestamp : " + this.timestamp);
        // Types 0 and 24 and the listed types return without touching either buffer; types 7 and 8
        // only replace the stored SPS or PPS.
        if (type == 0) {
            return;
        } else if (type == 7) {
            Log.i(TAG, "SPS received");
            sps = nal;
            return;
        } else if (type == 8) {
            Log.i(TAG, "PPS received");
            pps = nal;
            return;
        } else if (type == 24) {
            Log.e(TAG, "STAP-A 24 packet received");
            return;
        } else if (type == 6 || type == 9 || type == 10 || type == 11 || type == 12 || type == 30 || type == 31 || type == 25 ||
                type == 26 || type == 27 || type == 29) {
            Log.w(TAG, type + " type packet received. ignoring..");
            return;
        } else if (type == 5 || type == 1) {    //single paket
            Log.i(TAG, "NAL type : " + type);
            // A full buffer is emptied before the append, which drops the partial frame it held.
            if (nalBuffer.count >= nalBuffer.units.length) {
                nalBuffer.count = 0;
                nalBuffer.hasKeyFrame = false;
            }
            if (type == 5) {
                nalBuffer.hasKeyFrame = true;
            }
            nalBuffer.units[nalBuffer.count] = nal;
            nalBuffer.sequenceNumbers[nalBuffer.count] = this.sequenceNumber;
            nalBuffer.count++;
            nalBuffer.sortBySequence();
            if (!hasMarker()) {
                return;
            }
            Log.i(TAG, "nalUnitBuffer.isAllframesReceived(): " + nalBuffer.isComplete());
            final NalUnit[] nals = nalBuffer.copyUnits();

            // A key frame is packaged with the stored SPS and PPS when both exist; otherwise the
            // units go out alone.
            if (nalBuffer.hasKeyFrame && sps != null && pps != null) {
                playerFrame = new VideoFrame(nalBuffer.copyUnits() , sps, pps);
                playerFrame.isKeyFrame = true;
            } else {
                playerFrame = new VideoFrame(nals);
            }
            playerFrame.presentationTime = 0;
            // Clearing count and hasKeyFrame starts the next frame empty; the copies already taken
            // keep this frame's units.
            nalBuffer.count = 0;
            nalBuffer.hasKeyFrame = false;
        } else if (type == 28) {    //its a fua packer check fragment
            Log.i(TAG, "NAL type : " + type);
            if (this.packetLength < 14) {
                return;
            }
            // Byte 13 is the FU header, with 0x80 as the start bit and 0x40 as the end bit; e.g.
            // 0x85 gives start 1 and end 0.
            int startBit = (buffer[13] & 0x80) >> 7 & 1;
            int endBit = (buffer[13] & 0x40) >> 6 & 1;

            // A changed timestamp means a new frame, so fragments left from an unfinished one are
            // discarded.
            if (this.timestamp != fragmentBuffer.lastTimestamp) {
                fragmentBuffer.reset();
            }

            if (startBit == 1) {
                // rebuild the NAL header from the FU indicator and FU header
                final byte[] header = new byte[this.packetLength - 14 + 1];
                // The top three bits of the FU indicator join the low five type bits of the FU
                // header; e.g. indicator 0x7C and header 0x85 give 0x60 + 0x05 = 0x65.
                header[0] = (byte) ((buffer[12] & 0xE0) + (buffer[13] & 0x1F));

                System.arraycopy(buffer, 14, header, 1, this.packetLength - 14);
                pendingFragment = new FrameFragment(header);
                pendingFragment.isFirst = true;
                Log.d(TAG, "received first fragment");
            } else {
                pendingFragment = new FrameFragment(buffer, 14, this.packetLength - 14);
                if (endBit == 1) {
                    pendingFragment.isLast = true;
                }
            }

            fragmentBuffer.add(pendingFragment, this.sequenceNumber);
            fragmentBuffer.lastTimestamp = this.timestamp;
            // Completion is judged only by these two flags, not by counting the fragments in
            // between.
            if (!fragmentBuffer.hasFirst || !fragmentBuffer.hasLast) {
                return;
            }

            Log.i(TAG, "received all fragments");

            final NalUnit unit = new NalUnit(fragmentBuffer.assemble());
            Log.d("FrameType", "FrameType is fragmented " + unit.getType() + ".");
            if (unit.getType() == 5 && sps != null && pps != null) {
                playerFrame = new VideoFrame(unit, sps, pps);
                playerFrame.isKeyFrame = true;
                nonKeyFrameCount = 0;
            } else {
                // After more than 15 plain frames in a row, the next frame also carries SPS and
                // PPS. Frames 1 to 16 go out alone and raise the count to 16; frame 17 is built
                // with the parameter sets and resets the count.
                if (nonKeyFrameCount > 15 && sps != null && pps != null) {
                    playerFrame = new VideoFrame(unit, sps, pps);
                    nonKeyFrameCount = 0;
                } else {
                    playerFrame = new VideoFrame(unit.getNalUnitData(), 1);
                    nonKeyFrameCount++;
                }
            }
            playerFrame.presentationTime = 0;
            fragmentBuffer.reset();
        }

        if (playerFrame != null && playerFrame.frameType != 4) {
            playerFrame.timestamp = this.timestamp;
            //don't send any frames if SPS PPS is not available.
            if (sps != null && pps != null) {
                this.player.addFrame(playerFrame);
            }

            // Whenever the player is not playing and both sets are known, it gets the parameter
            // sets and is started.
            if (!VideoPlayer.isPlaying && sps != null && pps != null) {
                parameterSets = new H264ParameterSets(sps, pps);
                this.player.setParameterSets(parameterSets);
                startPlayer();
                Log.d(TAG, "isPlaying is " + VideoPlayer.isPlaying + ". Starting Video Player");
            }
        }
    }
}
