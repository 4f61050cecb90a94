/*
 * Holds the state and helpers shared by the UDP file transfer code. This covers the socket, the
 * peer address, the reply and keep-alive packets, and the SequenceWindow. It also defines how a
 * file divides into 1024-byte chunks and segments of up to 32768 chunks. splitIntoSegments fixes
 * segmentSizes, and currentSegment indexes it as the transfer advances.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

public abstract class FileTransferBase {
	public static final int CHUNKS_PER_SEGMENT = 32768;
	public static final int CHUNK_SIZE = 1024;

	protected File file;

	protected String fileName;

	protected DatagramSocket socket;
	protected int port;
	protected InetSocketAddress remoteAddress;

	protected DatagramPacket keepAlivePacket;
	protected DatagramPacket replyPacket;
	protected SequenceWindow window;

	protected int[] segmentSizes;

	protected int currentSegment = 0;

	public boolean running = true;

	/**
	 * Failures are logged rather than thrown, so callers carry on after a lost send.
	 */
	protected final void sendPacket(DatagramPacket packet) {
		if (packet == null || socket == null) {
			Log.w("Mkhan", "sendData: packet is null || mSocket is null");
			return;
		}
		try {
			Log.i("Mkhan", "Local Socket:" + socket.getLocalSocketAddress()
					+ " & Remote Address: " + packet.getSocketAddress().toString()
					+ " PacketLength: " + packet.getLength());
			if (socket != null) {
				socket.send(packet);
			} else {
				Log.e("Mkhan", "Socket  null");
			}
		} catch (IOException e) {
			Log.e("Mkhan", "Exeption in sendData " + e);
			e.printStackTrace();
		}
	}

	protected static double chunkCount(long length) {
		// Example: 2500 bytes gives ceil(2.44) = 3 chunks; an empty file still counts as 1, so
		// progress never divides by zero.
		double numberOfChunks = Math.ceil((double) length / CHUNK_SIZE);
		if (numberOfChunks == 0) {
			numberOfChunks = 1;
		}
		return numberOfChunks;
	}

	protected static int[] splitIntoSegments(long fileLength) {
		Log.d("Mkhan", "Length " + fileLength);
		double numberOfChunks = chunkCount(fileLength);
		Log.d("Mkhan", "Number of total chunks " + numberOfChunks);

		// Example: 40,000,000 bytes is 39063 chunks, giving 2 segments of 32768 and 6295; every
		// segment but the last is full.
		double numberOfSegments = Math.ceil(numberOfChunks / CHUNKS_PER_SEGMENT);
		if (numberOfSegments == 0) {
			numberOfSegments = 1;
		}
		int[] segments = new int[(int) numberOfSegments];
		for (int i = 0; i < segments.length; i++) {
			if (i == segments.length - 1) {
				segments[i] = (int) (numberOfChunks - (double) CHUNKS_PER_SEGMENT * i);
			} else {
				segments[i] = CHUNKS_PER_SEGMENT;
			}
			Log.d("Mkhan", "segment number : " + i + "  segment size : " + segments[i]);
		}
		return segments;
	}

	public void stop() {
		// Subclasses that override this call it so that loops testing running end.
		running = false;
	}
}
