/*
 * Tracks which chunks of one segment are still missing. Its nodes array forms a doubly linked list
 * of missing indices, joined by prev and next, with -1 meaning no predecessor and -2 no successor.
 * head and tail are the list's ends, and missingCount is the number of chunks still missing.
 * baseSegment turns global sequence IDs into indices, and every public method is synchronized so
 * the window can be shared between threads.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

public final class SequenceWindow {
	private int size;
	private int head;
	private int tail;
	private int cursor;
	private int missingCount;
	private SequenceNode[] nodes;

	private int baseSegment = 0;

	public SequenceWindow(int segment, int size) {
		nodes = new SequenceNode[size];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new SequenceNode();
		}
		init(segment, size);
	}

	/**
	 * 
	 * @param windowSize
	 *            Should be less than or equal to the initial window size used
	 *            in constructor
	 */
	public synchronized final void reset(int segment, int windowSize) {
		// nodes is allocated once in the constructor, so a later segment must not be larger than
		// the first.
		if (windowSize > nodes.length) {
			throw new ArrayIndexOutOfBoundsException(
					"The new size must be less or equal to the initialized one");
		}
		init(segment, windowSize);
	}

	private synchronized void init(int segment, int windowSize) {
		baseSegment = segment;
		head = 0;
		tail = windowSize - 1;
		cursor = head;
		missingCount = windowSize;
		this.size = windowSize;

		// Example: size 4 links 0-1-2-3 with head 0 and tail 3; size 1 is a single node with both
		// ends unset.
		if (windowSize == 1) {
			nodes[0].prev = -1;
			nodes[0].next = -2;
			nodes[0].received = false;

		} else {
			for (int i = 0; i < windowSize; i++) {
				nodes[i].received = false;
				if (i == head) {
					nodes[i].prev = -1;
					nodes[i].next = i + 1;
				} else if (i == tail) {
					nodes[i].prev = i - 1;
					nodes[i].next = -2;
				} else {
					nodes[i].prev = i - 1;
					nodes[i].next = i + 1;
				}
			}
		}
	}

	public synchronized final void markReceived(int seqId) {
		// IDs from earlier segments are ignored here. Callers check isReceived first, since a
		// repeated ID would lower missingCount again.
		if ((seqId / FileTransferBase.CHUNKS_PER_SEGMENT) < baseSegment) {
			Log.d("Mkhan", "SequenceId from old segment so returning. The id :" + seqId);
			return;
		}

		// Example: with baseSegment 1, ID 32770 becomes index 2.
		seqId -= FileTransferBase.CHUNKS_PER_SEGMENT * baseSegment;

		missingCount--;
		nodes[seqId].received = true;

		if (seqId == head && seqId == tail) {
			return;
		}

		// Removing the head moves head to its successor; removing the tail moves tail to its
		// predecessor; otherwise the node is unlinked from both neighbours.
		if (seqId == head) {
			nodes[nodes[seqId].next].prev = -1;
			head = nodes[seqId].next;
		} else if (seqId == tail) {
			nodes[nodes[seqId].prev].next = -2;
			tail = nodes[seqId].prev;
		} else if (seqId > head || seqId < tail) {
			nodes[nodes[seqId].next].prev = nodes[seqId].prev;
			nodes[nodes[seqId].prev].next = nodes[seqId].next;
		}
	}

	public synchronized final int getHead() {
		return head;
	}

	public synchronized final void resetCursor() {
		cursor = head;
	}

	public synchronized final int nextCursor() {
		// Follows next links starting from head; returns -2 after the tail.
		cursor = nodes[cursor].next;
		return cursor;
	}

	public synchronized final int getMissingCount() {
		return missingCount;
	}

	public synchronized final boolean isReceived(int seqId) {
		if ((seqId / FileTransferBase.CHUNKS_PER_SEGMENT) < baseSegment) {
			Log.d("Mkhan", "SequenceId from old segment so returning. The id :" + seqId);
			// IDs from old segments and out-of-range IDs report true, so the caller treats them as
			// already handled.
			return true;
		}

		seqId -= FileTransferBase.CHUNKS_PER_SEGMENT * baseSegment;
		if (seqId < 0 || seqId >= getSize()) {
			Log.d("Mkhan", "This sequenceId should not yet been received :| " );
			return true;
		}

		return nodes[seqId].received;
	}

	private synchronized int getSize() {
		return size;
	}

	private final class SequenceNode {
		public boolean received = false;
		public int next = 0;
		public int prev = 0;
	}
}
