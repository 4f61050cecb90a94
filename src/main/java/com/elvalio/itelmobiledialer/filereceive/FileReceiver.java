/*
 * Receives one file over UDP from a remote sender and writes each 1024-byte chunk into a local
 * file at that chunk's own offset. The constructor fixes the destination and splits the size into
 * segments. SocketOpener then binds the socket and starts keepAliveThread, the timeout timer and
 * worker, which runs PacketReceiver. PacketReceiver reads the socket, acknowledges chunks in
 * batches and marks them in the shared SequenceWindow. It reports each finished segment, and
 * advances currentSegment when the sender confirms that segment. The result reaches the listener
 * as success once every segment is done, or as failure after 30 consecutive one-second receive
 * timeouts.
 */
package com.elvalio.itelmobiledialer.filereceive;

import android.os.Environment;
import android.util.Log;

import com.elvalio.itelmobiledialer.profile.BitmapDecoder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Timer;

public final class FileReceiver extends FileTransferBase {
	private ReceiveListener listener;

	private long fileSize;
	public boolean complete = false;
	/**
	 * Count of distinct chunks stored so far; it is a double so updateProgress divides without
	 * integer truncation.
	 */
	private double receivedChunks = 0; 

	/**
	 * 1024 + 256 = 1280 bytes, room for one chunk plus its packet header.
	 */
	private static int MAX_PACKET_SIZE = CHUNK_SIZE + 256;

	private int lastPercent = 0;

	Thread worker = null;

	private byte[] keepAliveData = {0, 0};
	/**
	 * Initial buffer of replyPacket; each reply later swaps in its own encoded bytes with setData.
	 */
	private byte[] receiveBuffer = new byte[1400];

	private int timeoutCount = 0;

	/**
	 * Read by keepAliveThread on another thread. It is cleared by the first received packet, by
	 * TimeoutTask after 5 s, or when the worker stops early.
	 */
	volatile boolean receiving = true;

	Timer timeoutTimer = null;

	// Sends the dummy packet every 50 ms while no data has arrived yet
	Thread keepAliveThread = new Thread(new Runnable() {
		@Override
		public final void run() {
			while (receiving) {
				try {
					// Send failures are printed and the loop keeps going; only receiving turning
					// false ends it.
					sendPacket(keepAlivePacket);
					Thread.sleep(50);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	});

	public FileReceiver(FileReceiveInfo info, int port, InetSocketAddress remoteAddress,
			ReceiveListener fileReceiveCompleteListener) {
		this.listener = fileReceiveCompleteListener;
		// Integer.parseInt throws NumberFormatException for a non-numeric size or one beyond int
		// range, which aborts construction.
		this.fileSize = Integer.parseInt(info.fileSize);
		this.fileName = info.fileName;

		File fileDir = BitmapDecoder.getReceivedDir();
		// Only the last path component of the sender's name is kept, so "a/b/photo.jpg" is stored
		// as photo.jpg.
		String localName = new File(info.fileName).getName();
		if (fileDir.isDirectory()) {
			file = new File(fileDir, localName);
		} else {
			// When the received directory is not a directory, the file goes to the root of
			// external storage.
			file = new File(Environment.getExternalStorageDirectory(), localName);
		}
		Log.d("MKhan", "Receiving file path: " + file.getAbsolutePath());

		this.port = port;
		this.remoteAddress = remoteAddress;

		keepAlivePacket = new DatagramPacket(keepAliveData, keepAliveData.length);
		keepAlivePacket.setSocketAddress(this.remoteAddress);
		replyPacket = new DatagramPacket(receiveBuffer, receiveBuffer.length);

		segmentSizes = splitIntoSegments(fileSize);
		// The first segment is the largest one (CHUNKS_PER_SEGMENT, or the whole file when there
		// is only one segment), so this window is big enough for every later reset.
		this.window = new SequenceWindow(currentSegment, segmentSizes[currentSegment]);
		Log.d("Mkhan", "filereceiver bound port " + port + " dest address " + remoteAddress);
	}

	public final String getFilePath() {
		return file != null ? file.getAbsolutePath() : null;
	}

	public final void updateProgress() {
		// Example: a 10240-byte file has 10 chunks, so after 3 stored chunks percent is 30.
		double percent = (receivedChunks / chunkCount(fileSize)) * 100;
		percent = Math.ceil(percent);
		Log.d("Mkhan", "progress percentage " + percent);

		// lastPercent moves only on a jump of more than 5 points or on reaching 100; from 24, a
		// value of 29 is ignored but 30 is stored.
		if (percent - lastPercent > 5 || (percent == 100)) {
			lastPercent = (int) percent;
		}
	}

	public static final class ReceivedChunk {
		public int seqId = 0;
		public byte[] data;
		public String label = null;
	}

	public interface ReceiveListener {
		void onFileReceived();

		void onFileTransferFailed();
	}

	@Override
	public final void stop() {
		super.stop();
		this.running = false;
		if (worker != null) {
			worker.interrupt();
		}
	}

	final class PacketReceiver implements Runnable {

		private RandomAccessFile raf = null;

		private int chunkIndex = 0;
		/**
		 * Ring of the last (up to 10) data sequence IDs, reported to the sender in one
		 * acknowledgement.
		 */
		private int[] pendingSeqs = new int[10];

		private File destFile;

		public PacketReceiver(final File destinationFile) {
			destFile = destinationFile;
			try {
				// "rw" creates the file if it is absent; if opening fails, raf stays null and run
				// ends on its first pass.
				raf = new RandomAccessFile(destFile, "rw");
				// an earlier, longer file of the same name must not keep its tail
				raf.setLength(0);
			} catch (Exception e) {
				Log.w("MKhan","Could not create destination file : " + e.getMessage());
				e.printStackTrace();
			}
		}

		public final void run() {
			byte[] buffer = new byte[MAX_PACKET_SIZE];
			DatagramPacket packet = new DatagramPacket(buffer, buffer.length);

			try {
				int lastSegment = 0;
				// 30 consecutive one-second receive timeouts, about 30 s of silence, end the
				// transfer as failed.
				while (running && timeoutCount < 30) {
					if (raf == null) {
						if (FileReceiver.this.complete) {
							listener.onFileReceived();
						}
						FileReceiver.this.receiving = false;
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer = null;
						}
						Log.d("MKhan", "mRandDestFile is null. Stopping file receiving.");
						return;
					}

					// A type 6 packet advances currentSegment; the window is re-pointed here at
					// the new segment and its size before the next receive.
					if ((lastSegment < currentSegment)
							&& (currentSegment < segmentSizes.length)) {
						window.reset(currentSegment, segmentSizes[currentSegment]);
						lastSegment = currentSegment;
					}
					try {
						Log.d("MKhan", "Waiting for receiving data");
						socket.receive(packet);
						// The first packet shows the path works, so the keep-alive stream and the
						// 5-second timer are stopped.
						FileReceiver.this.receiving = false;
						if (timeoutTimer != null) {
							timeoutTimer.cancel();
							timeoutTimer = null;
						}
						timeoutCount = 0;
					} catch (SocketTimeoutException e1) {
						try {
							// After each timeout one keep-alive packet is sent, in place of the 50
							// ms stream.
							timeoutCount++;
							sendPacket(keepAlivePacket);
						} catch (Exception e) {
							e.printStackTrace();
						}
						Log.e("Mkhan37","FileReceiver sending dummy data - " + e1.getMessage());
						continue;
					} catch (IOException e2) {
						e2.printStackTrace();
						Log.e("Mkhan37","FileReceiver PacketReceiver Socket receive function - " + e2.getMessage());
						continue;
					}

					int type = PacketParser.getPacketType(packet.getData());
					int packetIndex = PacketParser.getPacketIndex(packet.getData());

					switch (type) {
					case 1: // data chunk
						if (currentSegment < segmentSizes.length) {
							ReceivedChunk chunk = PacketParser.parseChunk(packetIndex, packet.getData());
							// Chunks from other segments are neither stored nor acknowledged.
							if (currentSegment == (chunk.seqId / CHUNKS_PER_SEGMENT)) {
								pendingSeqs[chunkIndex] = chunk.seqId;

								// On the tenth slot all ten pending IDs are acknowledged.
								// Otherwise a partial list goes out once the segment has no more
								// than chunkIndex+1 missing chunks, counted before this chunk is
								// marked; for example, 3 missing at chunkIndex 2 sends 3 IDs.
								if (chunkIndex == 10 - 1) {
									try {
										byte[] buf = PacketEncoder.encodeAckList(pendingSeqs, 10);
										replyPacket.setData(buf);
										replyPacket.setLength(buf.length);
										replyPacket.setSocketAddress(remoteAddress);
										sendPacket(replyPacket);
									} catch (Exception e) {
										e.printStackTrace();
									}
								} else if (window.getMissingCount() <= (chunkIndex+1)) {
									try {
										byte[] buf = PacketEncoder.encodeAckList(pendingSeqs,chunkIndex+1);
										replyPacket.setData(buf);
										replyPacket.setLength(buf.length);
										replyPacket.setSocketAddress(remoteAddress);
										sendPacket(replyPacket);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
								chunkIndex = (chunkIndex + 1) % 10;

								// Checking first keeps a duplicate from lowering the missing count
								// or raising the progress count twice.
								if (!window.isReceived(chunk.seqId)) {
									window.markReceived(chunk.seqId);
									receivedChunks++;
									updateProgress();
								}

								try {
									if (raf != null) {
										// seqId is global across segments, so the offset is
										// absolute; seqId 3 lands at byte 3072.
										raf.seek(chunk.seqId * CHUNK_SIZE);
										raf.write(chunk.data);
									}
								} catch (Exception e) {
									e.printStackTrace();
									Log.e("Mkhan", "Unable to write file "+ e.getMessage());
								}
							}

							// This check runs for every data packet, so once the segment is
							// complete each later data packet repeats the segment-done reply.
							if (window.getMissingCount() == 0) {
								// Last global ID of the segment: with sizes [32768, 6295], segment
								// 1 gives 32768 + 6295 - 1 = 39062.
								int lastSeqId = (currentSegment * CHUNKS_PER_SEGMENT)
										+ segmentSizes[currentSegment] - 1;
								try {
									byte[] buf = PacketEncoder.encodeSeqId(lastSeqId);
									replyPacket.setData(buf);
									replyPacket.setLength(buf.length);
									replyPacket.setSocketAddress(remoteAddress);
									sendPacket(replyPacket);
								} catch (Exception e) {
									e.printStackTrace();
								}

								// For the final segment the same reply goes out three more times,
								// after gaps of 20, 40 and 80 ms.
								if (currentSegment == (segmentSizes.length - 1)) {
									try {
										FileReceiver.this.complete = true;
										Thread.sleep(20); 
										sendPacket(replyPacket);
										Thread.sleep(40); 
										sendPacket(replyPacket);
										Thread.sleep(80); 
										sendPacket(replyPacket);
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
							}
						}
						continue;

					case 3:
						continue;

					case 4:
						continue;

					case 5:
						continue;

					case 6: // sender finished a segment
						int seqId = PacketParser.parseSeqId(packetIndex, packet.getData());
						int segment = seqId / CHUNKS_PER_SEGMENT;

						// Only a notice for the current segment advances it, so a repeated notice
						// does not skip a segment.
						if (segment == currentSegment) {
							currentSegment++;

							// Moving past the last segment marks success and ends the loop.
							if (currentSegment > (segmentSizes.length - 1)) {
								Log.d("Mkhan37", "File receive complete");
								FileReceiver.this.complete = true;
								running = false;
							}
						}
						continue;
					}
				}
			} catch (Exception e) {
				Log.e("Mkhan","Exception inside while loop of receive : " + e.getMessage());
				e.printStackTrace();
			} finally {
				try {
					// Failure is reported only after the timeout limit; a loop ended by stop()
					// without completion calls neither listener method.
					if (complete) {
						listener.onFileReceived();
					} else if (timeoutCount >= 30) {
						listener.onFileTransferFailed();
					}

					if (raf != null) {
						raf.close();
					}
					// Closing and clearing socket makes later sendPacket calls return without
					// sending.
					if (socket != null) {
						socket.close();
						socket = null;
					}
					Log.i("MKhan","File receiver thread stopped");
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

	}

}
