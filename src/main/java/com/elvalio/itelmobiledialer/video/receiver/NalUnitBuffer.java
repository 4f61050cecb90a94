/*
 * Holds up to 400 NAL units of one frame with their sequence numbers. Callers write units and
 * count directly and then call sortBySequence; copyUnits returns the first count units.
 */
package com.elvalio.itelmobiledialer.video.receiver;

import com.elvalio.itelmobiledialer.video.encoding.NalUnit;

public final class NalUnitBuffer {

    private int capacity = -1;
    NalUnit[] units;
    int[] sequenceNumbers;
    boolean hasKeyFrame = false;

    int count = 0;
    long lastTimestamp = -1;

    public NalUnitBuffer() {
        capacity = 400;
        units = new NalUnit[capacity];
        sequenceNumbers = new int[capacity];
    }

    final void sortBySequence() {
        // One backward pass of adjacent swaps is enough, because only the last appended unit can
        // be out of place.
        for (int i = count - 1; i > 0; i--) {
            if (sequenceNumbers[i - 1] > sequenceNumbers[i]) {
                NalUnit tmp = units[i - 1];
                units[i - 1] = units[i];
                units[i] = tmp;
                sequenceNumbers[i - 1] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
                sequenceNumbers[i] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
                sequenceNumbers[i - 1] = sequenceNumbers[i - 1] ^ sequenceNumbers[i];
            } else {
                break;
            }
        }
    }

    /**
     * Checks if all the NALUnts are received
     *
     * @return true if all NAL Units for a frame are received
     */
    public final boolean isComplete() {
        boolean ret = true;
        // True when the numbers rise by exactly one each step; an empty or single-unit buffer
        // counts as complete, and 10, 11, 13 fails at 13.
        for (int i = 1; i < count; i++) {
            if (sequenceNumbers[i] != sequenceNumbers[i - 1] + 1) {
                ret = false;
                break;
            }
        }
        return ret;
    }

    public final NalUnit[] copyUnits() {
        final NalUnit[] ret = new NalUnit[count];
        System.arraycopy(units, 0, ret, 0, count);
        return ret;
    }
}
