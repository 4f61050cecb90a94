package com.elvalio.itelmobiledialer.filereceive;

import android.util.Log;

import com.elvalio.itelmobiledialer.databaseentry.DataHelper;
import com.elvalio.itelmobiledialer.databaseentry.FileMessage;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Outgoing files waiting to be sent over UDP, the pair of {@link FileReceiverQueue}. One
 * {@link SenderThread} sends them in turn and waits on this object while the queue is empty; a
 * file that cannot be sent is marked failed (404).
 */
public final class FileSenderQueue {
	public SIPProvider provider;
	public DataHelper dataHelper;
	public final ConcurrentLinkedQueue<FileMessage> queue = new ConcurrentLinkedQueue<FileMessage>();
	public Thread senderThread = null;

	public FileSenderQueue(SIPProvider provider) {
		this.provider = provider;
		dataHelper = DataHelper.getInstance(provider.service);
	}

	/**
	 * Offers the file to the peer through the switch (a MESSAGE naming it, its size and this
	 * end's UDP address), waits for the peer's keep-alive and sends the chunks of each segment
	 * until the peer acknowledges them all; the peer reports a finished segment (type 6) and is
	 * told in turn to go on to the next one. The message is then marked delivered (200).
	 */
	private void sendFile(FileMessage entry) throws Exception {
		File file = new File(entry.filePath);
		long length = file.length();
		int[] segments = FileTransferBase.splitIntoSegments(length);
		DatagramSocket socket = new DatagramSocket();
		try {
			socket.setSoTimeout(100);
			provider.sendFileOffer(entry.number, entry.callId, file.getName(), length, socket.getLocalPort());
			byte[] buffer = new byte[1500];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
			SocketAddress peer = null;
			long deadline = System.currentTimeMillis() + 30000;
			while (peer == null) {
				if (System.currentTimeMillis() > deadline || provider.isFileOfferRefused(entry.callId)) {
					throw new IOException("the peer did not take the file");
				}
				try {
					socket.receive(packet);
					if (packet.getLength() > 0 && PacketParser.getPacketType(buffer) == 0) {
						peer = packet.getSocketAddress();
					}
				} catch (SocketTimeoutException e) {
					// still waiting
				}
			}
			RandomAccessFile in = new RandomAccessFile(file, "r");
			try {
				for (int segment = 0; segment < segments.length; segment++) {
					int first = segment * FileTransferBase.CHUNKS_PER_SEGMENT;
					int count = segments[segment] == 0 && segments.length == 1 ? 1 : segments[segment];
					int last = first + count - 1;
					boolean[] acked = new boolean[count];
					boolean done = false;
					deadline = System.currentTimeMillis() + 30000;
					while (!done) {
						if (System.currentTimeMillis() > deadline) {
							throw new IOException("the peer stopped answering");
						}
						for (int i = 0; i < count; i++) {
							if (!acked[i]) {
								byte[] chunk = chunk(in, first + i, length);
								socket.send(new DatagramPacket(chunk, chunk.length, peer));
							}
						}
						long until = System.currentTimeMillis() + 200;
						while (!done && System.currentTimeMillis() < until) {
							try {
								socket.receive(packet);
							} catch (SocketTimeoutException e) {
								continue;
							}
							int type = PacketParser.getPacketType(buffer);
							int index = PacketParser.getPacketIndex(buffer);
							if (type == 2) {
								int acks = buffer[index] & 0xff;
								for (int a = 0; a < acks; a++) {
									int seqId = PacketParser.readInt(buffer, index + 1 + a * 4);
									if (seqId >= first && seqId <= last) {
										acked[seqId - first] = true;
									}
								}
								deadline = System.currentTimeMillis() + 30000;
							} else if (type == 6 && PacketParser.parseSeqId(index, buffer) == last) {
								done = true;
							}
						}
					}
					byte[] next = PacketEncoder.encodeSeqId(last);
					for (int i = 0; i < 3; i++) {
						socket.send(new DatagramPacket(next, next.length, peer));
					}
				}
			} finally {
				in.close();
			}
			dataHelper.updateMessageStatus(entry.callId, 200);
		} finally {
			socket.close();
		}
	}

	/** Type 1: seqId, payload length, payload. */
	private static byte[] chunk(RandomAccessFile in, int seqId, long length) throws IOException {
		long offset = (long) seqId * FileTransferBase.CHUNK_SIZE;
		int size = (int) Math.max(0, Math.min(FileTransferBase.CHUNK_SIZE, length - offset));
		byte[] packet = new byte[PacketParser.HEADER_LENGTH + 6 + size];
		packet[0] = 1;
		PacketEncoder.writeInt(packet, 1, seqId);
		packet[5] = (byte) (size >> 8);
		packet[6] = (byte) size;
		in.seek(offset);
		in.readFully(packet, 7, size);
		return packet;
	}

	public final class SenderThread extends Thread {

		public SenderThread() {
			setDaemon(true);
		}

		@Override
		public final void run() {
			try {
				while (true) {
					FileMessage entry;
					synchronized (FileSenderQueue.this) {
						while (queue.isEmpty()) {
							FileSenderQueue.this.wait();
						}
						entry = queue.poll();
					}
					try {
						sendFile(entry);
					} catch (Exception e) {
						Log.w("FileSenderQueue", "file not sent: " + entry.callId + " " + e);
						dataHelper.updateMessageStatus(entry.callId, 404);
					}
				}
			} catch (InterruptedException e) {
				Log.i("FileSenderQueue", "sender stopped");
			}
		}
	}
}
