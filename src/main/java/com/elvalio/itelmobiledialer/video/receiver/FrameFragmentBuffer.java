/*
 * Collects the fragments of one frame in sequence-number order and joins their payloads into a
 * single byte array. add stores each fragment, sorts it into place, adds to the total length and
 * notes whether the first and last fragments have arrived. assemble then concatenates the
 * fragments into one array and resets the buffer for the next frame.
 */
package com.elvalio.itelmobiledialer.video.receiver;

import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.FrameFragment;

public final class FrameFragmentBuffer {

    private int capacity = -1;
    private FrameFragment[] fragments;
    private int[] sequenceNumbers;

    boolean hasFirst = false;
    boolean hasLast = false;

    private int totalLength = 0;
    private int count = 0;
    long lastTimestamp = -1;

    public FrameFragmentBuffer(int capacity) {
        this.capacity = capacity;
        fragments = new FrameFragment[this.capacity];
        sequenceNumbers = new int[this.capacity];
    }

    public final void add(FrameFragment fragment, int newSeqNo) {
        // When every capacity slot is used, the stored fragments are dropped and filling restarts
        // at slot zero.
        if (count >= fragments.length) {
            reset();
        }
        totalLength += fragment.data.length;
        fragments[count] = fragment;
        sequenceNumbers[count] = newSeqNo;
        count++;
        // Because of the else-if, a fragment flagged both first and last sets only hasFirst.
        if (fragment.isFirst) {
            hasFirst = true;
        } else if (fragment.isLast) {
            hasLast = true;
        }
        // keep fragments ordered by sequence number (insertion step, XOR swap)
        for (int i = count - 1; i > 0; i--) {
            // Earlier slots are already sorted, so adjacent swaps from the end place the new
            // fragment; e.g. numbers 5, 7 plus a new 6 become 5, 6, 7 after one swap, and 5 < 6
            // stops the loop.
            if (sequenceNumbers[i - 1] > sequenceNumbers[i]) {
                FrameFragment tmp = fragments[i - 1];
                fragments[i - 1] = fragments[i];
                fragments[i] = tmp;
                sequenceNumbers[i - 1] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
                sequenceNumbers[i] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
                sequenceNumbers[i - 1] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
            } else {
                break;
            }
        }
    }

    public final byte[] assemble() {
        byte[] buffer = new byte[totalLength];
        int bufferOffset = 0;
        for (int i = 0; i < count; i++) {
            byte[] fragmentData = fragments[i].getData();
            System.arraycopy(fragmentData, 0, buffer, bufferOffset, fragmentData.length);
            bufferOffset += fragmentData.length;
        }
        reset();
        return buffer;
    }

    public final void reset() {
        Log.d("FrameFragmentBuffer", "resetting frameFragment buffer");
        totalLength = 0;
        count = 0;
        hasFirst = false;
        hasLast = false;
    }
}
